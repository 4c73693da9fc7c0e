/*
 * Shows the prices of followed products for one store, whose ID comes from the intent's "id_store"
 * extra. onCreate builds the title bar and list, then calls request, which sends a GET
 * "get_store_prices" call through the app's API runner. The anonymous Handler reacts to each
 * message by msg.what: init switches to loading mode, each ok result appends parsed ProductSnippet
 * objects to mContent, and end of data or an error chooses between normal, empty and fail mode.
 * mContent is filled by the handler and then handed to ResultAdapter. Tapping a row opens
 * ProductActivity with that product's EAN.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.beamy.base.BaseListActivity;
import fr.drasaria.beamy.type.ProductSnippet;
import fr.drasaria.beamy.widget.TitleBar;
import fr.drasaria.util.Helper;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorePricesActivity extends BaseListActivity implements AdapterView.OnItemClickListener {
	public static final String TAG = StorePricesActivity.class.getSimpleName();
	public static final boolean DEBUG = false;

	private ListView mListView;
	private int mIdStore;
	/**
	 * Collects products across every result message of one request; the retry listener replaces it
	 * with a new list before requesting again.
	 */
	private ArrayList<ProductSnippet> mContent;


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_prices_activity);
        mTitleBar = new TitleBar(this);
        mTitleBar.showButton2(R.drawable.ic_title_close, new View.OnClickListener() {			
			public void onClick(View v) {
				finish();
			}
		});
        mTitleBar.setInfoText(getString(R.string.prix_produits_suivis));
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setOnItemClickListener(this);
        mContent = new ArrayList<ProductSnippet>();
        // Defaults to 0 when the extra is missing, so the query is then sent as "0".
        mIdStore = getIntent().getIntExtra("id_store", 0);
        // Retrying starts from a fresh mContent, so products from earlier responses are not
        // appended twice.
        initListComponents(new View.OnClickListener() {			
			public void onClick(View v) {
				mContent = new ArrayList<ProductSnippet>();
				request();		
			}
		});
        request();
    }
	
	/**
	 * Sends the store ID as "id_store_query"; the result arrives through the handler's messages,
	 * not as a return value.
	 */
	private void request() {
		Bundle bundle = new Bundle();
	    bundle.putString("id_store_query", String.valueOf(mIdStore));
	    mBeamy.getApiRunner().request("GET", "get_store_prices", bundle, new Handler() {
			 // Each request creates its own handler, so this flag starts false for every attempt
			 // and only records errors of that attempt.
			 boolean mHasError;
			 @Override
			 public void handleMessage(Message msg) {
				try {
					// Starting from an empty object lets messages with no "json" entry still reach
					// the switch, where json.has("products") is then false.
					JSONObject json = new JSONObject();
					Bundle bundle = msg.getData();
					if (bundle != null && bundle.containsKey("json")) {
						// A malformed "json" string throws here, is reported by the outer catch,
						// and the switch is skipped for that message.
						json = new JSONObject(bundle.getString("json"));
					}
					switch(msg.what)
					{	
						case R.id.api_init:
							setLoadingMode();
							break;
						case R.id.api_result_ok:
							if (json.has("products")) {
								JSONArray array = json.getJSONArray("products");
								for (int i = 0; i < array.length(); i++) {
									// A single malformed product is reported and skipped, so the
									// rest of the array is still added.
									try {
										mContent.add(new ProductSnippet(array.getJSONObject(i)));
									}
									catch (JSONException e) {
										mBeamy.reportExceptionToCapptain(e);
									}
								}
							}
							break;
						case R.id.api_error_io_exception:
						case R.id.api_error_internal:
							setFailMode();
							mHasError = true;
							// falls through: the list state is refreshed as on end of data
						case R.id.api_eof:
							// Products received before an error are still shown in normal mode;
							// with none, fail mode stays after an error.
							if (mContent.size() > 0) {
								setNormalMode();
								// The adapter is built only at end of data or error, so rows
								// appear all at once; each call creates a new adapter over the
								// same list.
								mListView.setAdapter(new ResultAdapter(StorePricesActivity.this, mContent));
							}
							else if (!mHasError) {
								setEmptyMode();								
							}
							break;
						default:
							break;
					}
				}
				catch(JSONException e) {
					mBeamy.reportExceptionToCapptain(e);
				}
			}
		});  
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The cast holds because the list's adapter is a ResultAdapter of ProductSnippet items.
		ProductSnippet product = (ProductSnippet) parent.getItemAtPosition(position);
		Intent myIntent = new Intent(this, ProductActivity.class);
		myIntent.putExtra("ean_from_list", product.ean);
		startActivity(myIntent);
	}
	
	/**
	 * Reuses the cart result cell layout; its mContent refers to the list it was given, which is
	 * the activity's list at the time it was built.
	 */
	class ResultAdapter extends ArrayAdapter<ProductSnippet>{

		Activity mContext;
		ArrayList<ProductSnippet> mContent;
		
		ResultAdapter(Activity context, ArrayList<ProductSnippet> content) {
			super(context, R.layout.cart_result_detail_cell, content);
			mContext = context;
			mContent = content;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
	        // Views are looked up only when a row is first inflated; recycled rows take them from
	        // the ViewHolder tag.
	        if (convertView == null) {				
				holder = new ViewHolder();
				convertView = View.inflate(mContext, R.layout.cart_result_detail_cell, null);	
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.prix1 = (TextView) convertView.findViewById(R.id.prix1);
				holder.prix2 = (TextView) convertView.findViewById(R.id.prix2);
				holder.detail1 = (TextView) convertView.findViewById(R.id.detail1);			
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			ProductSnippet product = mContent.get(position);
			mBeamy.getImageLoader().load(holder.image, product.url_image);
			holder.name.setText(product.title);
			holder.prix2.setText(product.getMediumPriceFormat());
			// The relative date is always set but hidden when scantime is 0 or below; new Date(0)
			// would otherwise show a date at the start of the epoch.
			holder.detail1.setText(getString(R.string.releve, Helper.buildRelativeDate(new Date(product.scantime))));
			holder.detail1.setVisibility(product.scantime > 0 ? View.VISIBLE : View.GONE);
			holder.prix1.setText(product.getPriceFormat());
			return convertView;
		}
		
		private class ViewHolder {
			ImageView image;
			TextView name;
			TextView prix1;
			TextView prix2;
			TextView detail1;
		}
			
	}
		
}
