/*
 * Shows product results for a keyword or, when no query is given, a category, fetching them page
 * by page from the API and appending each page to one list. query picks the request type, the API
 * runner answers through ApiHandler messages, and mOffset grows by each page's size so the next
 * request continues where the last ended. mQueryRunning is set on the init message and cleared on
 * eof, and any request made in between is dropped. Tapping a product opens it, or in pick mode
 * returns its EAN to the caller.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fr.drasaria.beamy.adapter.ProductSnippetAdapter;
import fr.drasaria.beamy.base.BaseListActivity;
import fr.drasaria.beamy.type.ProductSnippet;
import fr.drasaria.beamy.widget.LoadMoreView;
import fr.drasaria.beamy.widget.TitleBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends BaseListActivity implements
		AdapterView.OnItemClickListener {
	public static final String TAG = "SearchResultActivity";
	public static final boolean DEBUG = false;

	private ListView mListView;
	private int mId = 0;
	/**
	 * Number of products received so far; sent as offset so each request asks for the next page.
	 */
	private int mOffset = 0;
	private ArrayList<ProductSnippet> mProducts;
	private ProductSnippetAdapter mAdapter;
	private LoadMoreView mFooter;
	/**
	 * True between the api_init and api_eof messages; both query methods return early while it is
	 * set.
	 */
	private boolean mQueryRunning = false;
	private boolean mPickItem;
	private String mQuery;
	/**
	 * Tracks whether mFooter is attached, so it is added or removed only when the more_results
	 * flag changes.
	 */
	boolean mHasFooter = false;
	
	private ApiHandler mApiHandler = new ApiHandler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.listview_loader_layout);
        
        mProducts = new ArrayList<ProductSnippet>();       
        
		mTitleBar = new TitleBar(this);
		
		mTitleBar.showButton1(R.drawable.ic_title_map, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(SearchResultActivity.this, LocationPickerActivity.class);
				SearchResultActivity.this.startActivityForResult(i, 0);
			}
		});			
		
		mListView = (ListView)findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);
		// The retry click handed to the list helpers reruns query with the current offset.
		initListComponents(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchResultActivity.this.query();
			}
		},
		getString(R.string.aucun_produit), mListView);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mPickItem = bundle.containsKey("pick_item");
			// Missing extras leave mId at 0 and mQuery null, which selects the category request.
			mId = bundle.getInt("id_cat");		
			mQuery = bundle.getString("query");
			mTitleBar.setInfoText(bundle.getString("title"));
		}
		

		mFooter = new LoadMoreView(this);
		
		query();
	}
	
	private void query() {
		// A non-null query selects the keyword request; otherwise the category id alone drives the
		// search.
		if (mQuery != null) {
			queryProductsByKeyword();			
		} else {
			queryProductsByCategory();
		}
	}
	
    private class ApiHandler extends Handler {
        public ApiHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
        	JSONObject json = null;
        	try {
        		Bundle b = msg.getData();
        		if (b != null && b.containsKey("json")) {
        			json = new JSONObject(b.getString("json"));
        		}
            
        		switch(msg.what) {
        		case R.id.api_process_score:
        			mBeamy.processScore(json.getString("score"));
        			break;
        		case R.id.api_init:
        			mQueryRunning = true;
        			// Only the first page shows the full-screen loader; later pages use the
        			// footer's own loading state.
        			if (mProducts.size() == 0) {
        				setLoadingMode();
        			}
        			break;
        		case R.id.api_eof:
        			mQueryRunning = false;
        			break;
        		case R.id.api_result_ok:
        			setNormalMode();
        			mFooter.setNormalMode();

        			if (json.has("products")) {
        				JSONArray products = json.getJSONArray("products");
        				for(int i = 0 ; i < products.length(); i++) {
        					mProducts.add(new ProductSnippet(products.getJSONObject(i)));
        				}
        				// After pages of 20 and 15 products, the next request asks for offset 35.
        				mOffset += products.length();
        				// The footer stays only while the server reports more_results; a page
        				// without that key removes it.
        				if (json.has("more_results") && !mHasFooter) {
        					mListView.addFooterView(mFooter);
        					mHasFooter = true;
        				} else if (mHasFooter && !json.has("more_results")) {
        					mListView.removeFooterView(mFooter);
        					mHasFooter = false;
        				}
        			}
        				
        			if (mProducts.size() > 0) {
        				// The adapter wraps mProducts itself, so later pages need only
        				// notifyDataSetChanged.
        				if (mAdapter == null) {
        					mAdapter = new ProductSnippetAdapter(
        							SearchResultActivity.this,
        							mProducts,
        							false);
        					mListView.setAdapter(mAdapter);
        				} else {
        					mAdapter.notifyDataSetChanged();
        				}
        			} else {
        				// Reached when no page so far has brought any products.
        				setEmptyMode();
        			}
        			break;
        		case R.id.api_error_io_exception:
        			setFailMode();
        			break;
        		default:
        			mBeamy.notifyError(SearchResultActivity.this, msg);
        			break;
        		}
        	} catch(JSONException e) {
        		mBeamy.reportError(SearchResultActivity.this, e);
        	}
        }
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
        // The footer row loads the next page; if a request is already running, the call returns
        // without sending anything.
        if (view == mFooter) {
    		mFooter.setLoadingMode();          
    		if (mQuery != null) {
    			queryProductsByKeyword();			
    		} else {
    			queryProductsByCategory();
    		}        	
        } else {
			ProductSnippet p = (ProductSnippet)parent.getItemAtPosition(position);
			// Rows without an EAN do nothing when tapped.
			if (p.ean != null) {
				// In pick mode the EAN goes back to SearchActivity, which forwards it to its own
				// caller.
				if (mPickItem) {
					Intent in = new Intent();
					in.putExtra("ean", p.ean);
					setResult(Activity.RESULT_OK, in);
					finish();
				} else {
					Intent in = new Intent(SearchResultActivity.this, ProductActivity.class);
					in.putExtra("ean_from_search", p.ean);
					startActivity(in);
				}
			}
        }
	}
	
    private void queryProductsByCategory() {
        if (mQueryRunning) {
            return;
        }

        Bundle params = new Bundle();
        // Category requests send string parameters in a Bundle, while keyword requests send a JSON
        // object.
        params.putString("id_cat", String.valueOf(mId));
        params.putString("offset", String.valueOf(mOffset));
        
        mBeamy.getApiRunner().request("POST", "query_products_by_category",
                params, mApiHandler);
    }	
	
    private void queryProductsByKeyword() {
        if (mQueryRunning) {
            return;
        }

        try {
        	JSONObject param = new JSONObject();
        	param.put("query", mQuery);
        	// id_cat goes with a keyword only when positive, so 0 means no category filter.
        	if (mId > 0) {
        		param.put("id_cat", mId);
        	}
        	param.put("offset", mOffset);

            mBeamy.getApiRunner().request("POST", "query_products",
                    param, mApiHandler);
        } catch(JSONException e) {
        	mBeamy.reportError(this, e);
        }
    }
}
