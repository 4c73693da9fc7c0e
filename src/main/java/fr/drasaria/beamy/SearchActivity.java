/*
 * Lets the user type or pick a search query and sends it to a product search or a pod search. If
 * the text passes the EAN check, it goes straight to a product page instead. onCreate reads mode
 * flags from the launching intent and wires the title bar, list and query field; onResume rebuilds
 * the list of headers, context rows and stored history. Typed queries go through prepareQuery,
 * which records them in history, while history taps skip that step; both end in launchSearch. In
 * pick mode the chosen EAN goes back through setResult, either directly or after
 * SearchResultActivity returns it.
 */
package fr.drasaria.beamy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.widget.TitleBar;
import fr.drasaria.util.Helper;

import java.util.ArrayList;

public class SearchActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, TextView.OnEditorActionListener, AdapterView.OnItemLongClickListener {
	public static final String TAG = "SearchActivity";
	public static final boolean DEBUG = false;

	/**
	 * Request code for the result screen in pick mode; onActivityResult acts only on this code, so
	 * the map picker's result under code 0 is ignored.
	 */
	private static final int PICK_ITEM = 1;
	private ListView mListView;
	/**
	 * Query sent by launchSearch, taken either from the trimmed field text or from a tapped
	 * history row.
	 */
	private String mQuery;
	private EditText mQueryEditText;
	private ImageView mButtonQuery;
	private boolean mPickItem = false;
	private boolean mSearchPods = false;
	private String mPath;
	/**
	 * Sent as id_cat to both result screens; forced back to 0 in onCreate when no path extra was
	 * given.
	 */
	private int mIdCat = 0;
	private int mIdStore = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Only the presence of these keys counts; their values are never read.
			mPickItem = bundle.containsKey("pick_item");
			mSearchPods = bundle.containsKey("pods");
			// Bundle.getInt yields 0 for a missing key, so an absent category or store means 0.
			mIdCat = bundle.getInt("id_cat");
			mIdStore = bundle.getInt("id_store");
			mPath = bundle.getString("path");
			// Without a path the category is dropped, so searches carry id_cat 0 even if one was
			// passed.
			if (mPath == null) {
				mIdCat = 0;
			}
		}
		
		setContentView(R.layout.search_activity);		

		mTitleBar = new TitleBar(this);
		mTitleBar.setInfoText(getString(R.string.dashboard_search));
		// Pod searches get a close button; product searches get a map button that opens the
		// location picker instead.
		if (mSearchPods) {
			mTitleBar.showButton2(R.drawable.ic_title_close, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		} else {
			mTitleBar.showButton1(R.drawable.ic_title_map, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(SearchActivity.this, LocationPickerActivity.class);
					SearchActivity.this.startActivityForResult(i, 0);
				}
			});			
		}		
		
		mListView = (ListView)findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		
		mButtonQuery = (ImageView)findViewById(R.id.query_button);
        mButtonQuery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isQueryValid()) {
					prepareQuery();
				}				
			}        	
        });
        // Starts disabled because the field is empty; the text watcher toggles it as the text
        // crosses the three-character limit.
        mButtonQuery.setEnabled(false);
                
		mQueryEditText = (EditText)findViewById(R.id.query);
		mQueryEditText.setOnEditorActionListener(this);
		mQueryEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mButtonQuery.setEnabled(isQueryValid());
				
				// Checked on every edit against the untrimmed text; a match leaves the screen at
				// once through openProduct, which uses the trimmed text, and nothing is added to
				// history.
				if (Helper.checkEanValidity13(s.toString())) { // can be EAN code
					openProduct();
				}			 
			}        	
        });
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on every resume so entries added or removed meanwhile show up.
		prepareContent();
	}

	private void prepareContent() {
		ArrayList<History> cnt = new ArrayList<History>();

		// A one-character path gets no rows, though mIdCat is still kept and sent.
		if (mPath != null && mPath.length() > 1) {
			cnt.add(new History(true, false, getString(R.string.categorie_recherche)));
			cnt.add(new History(false, false, mPath));
		}
		// The search zone row appears only for pod searches when the location mode equals 2.
		if (mSearchPods && mBeamy.getPreferences().getLocationMode() == 2) {
			cnt.add(new History(true, false, getString(R.string.zone_recherche)));
			cnt.add(new History(false, false, mBeamy.getCheckedInLocationName()));
		}
		
		// History is read from its last element to its first: a stored list a, b, c shows rows c,
		// b, a. Only these rows are created enabled.
		cnt.add(new History(true, false, getString(R.string.historique_recherche)));
		for(int i = mBeamy.getPreferences().getSearchHistory().size() - 1; i >= 0 ; i--) {
			cnt.add(new History(false, true, mBeamy.getPreferences().getSearchHistory().get(i)));
		}

		mListView.setAdapter(new HistoryAdapter(this, cnt));
	}
	
	private boolean isQueryValid() {
		// Trimmed length must be at least 3: "  ab " trims to "ab" and fails, "abc" passes.
		return mQueryEditText.getText().toString().trim().length() >= 3;
	}
	
	private void openProduct() {
		String ean = mQueryEditText.getText().toString().trim();
		
		// Outside pick mode the product page replaces this screen; in pick mode the code goes back
		// to the caller as the ean extra.
		if (!mPickItem) {
			Intent in = new Intent(SearchActivity.this, ProductActivity.class);
			in.putExtra("ean_from_search", ean);
			startActivity(in);
			finish();
		} else {
			Intent in = new Intent();
			in.putExtra("ean", ean);
			setResult(Activity.RESULT_OK, in);
			finish();
		}		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only enabled rows, the history entries, reach here, so h.text is a stored query; it is
		// not added to history again.
		History h = (History)parent.getItemAtPosition(position);
		mQuery = h.text;
		launchSearch();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		
		// Returning false for other actions or for short text leaves the editor's default handling
		// in place.
		if (actionId == EditorInfo.IME_ACTION_SEARCH && isQueryValid()) {
			handled = true;
			prepareQuery();
		}
		return handled;
	}
	
	private void prepareQuery() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden first; the trimmed query is then stored in history before the
		// search starts.
		imm.hideSoftInputFromWindow(mQueryEditText.getWindowToken(), 0);

		mQuery = mQueryEditText.getText().toString().trim();
		mBeamy.getPreferences().addToSearchHistory(mQuery);
		launchSearch();
	}

	private void launchSearch() {
		// Product searches open SearchResultActivity and, in pick mode, wait for its result; pod
		// searches always start PodListActivity with the store id and never wait for a result.
		if (!mSearchPods) {
			Intent i = new Intent(SearchActivity.this, SearchResultActivity.class);
			i.putExtra("query", mQuery);
			i.putExtra("title", mQuery);
			i.putExtra("id_cat", mIdCat);
			if (!mPickItem) {
				startActivity(i);
			} else {
				// SearchResultActivity checks only that this key exists.
				i.putExtra("pick_item", "true");
				startActivityForResult(i, PICK_ITEM);
			}
		} else {
			Intent i = new Intent(SearchActivity.this, PodListActivity.class);
			i.putExtra("query", mQuery);
			i.putExtra("title", mQuery);
			i.putExtra("id_cat", mIdCat);
			i.putExtra("id_store", mIdStore);
			startActivity(i);
		}
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results, including the map picker's, are ignored.
        if (resultCode != RESULT_OK) {
        	return;
        }
        Bundle bundle = data.getExtras();

        Intent i;

        switch (requestCode) {
        // Passes the EAN picked in SearchResultActivity on to this screen's caller and closes, so
        // both screens unwind together.
        case PICK_ITEM :
        	i = new Intent();
        	i.putExtra("ean", bundle.getString("ean"));
        	setResult(Activity.RESULT_OK, i);
        	finish();
            break;
        }
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		History h = (History)parent.getItemAtPosition(position);
		// Removes the entry and rebuilds the list at once; returning true marks the long press as
		// consumed.
		mBeamy.getPreferences().removeFromSearchHistory(h.text);
		prepareContent();
		return true;
	}
	
	/**
	 * Shows two row kinds, separators with a title view and plain text rows; the two view types
	 * keep a recycled row of one kind from being reused for the other.
	 */
	private class HistoryAdapter extends ArrayAdapter<History> {
        Activity mContext;
        ArrayList<History> mContent;

		public HistoryAdapter(Activity context, ArrayList<History> content) {
			super(context, R.layout.list_item, content);
			mContext = context;
			mContent = content;
		}
		
        @Override
        public int getCount() {
            return mContent.size();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
        
        @Override
        public History getItem(int position) {
            return mContent.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType (int position) {
            return getItem(position).separator ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Separators and context rows are disabled, so only history entries respond to clicks
            // and long presses.
            return mContent.get(position).enabled;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewgroup) {
        	History h = mContent.get(position);
        	
            // Separators are inflated fresh each time; plain rows reuse the convert view, which
            // getItemViewType ensures is a plain row.
            if (h.separator) {
                view = View.inflate(mContext, R.layout.list_separator, null);
                ((TextView)view.findViewById(android.R.id.title)).setText(h.text);
            } else {
            	if (view == null) {
            		view = View.inflate(mContext, R.layout.list_item, null);
            	}
            	((TextView)view).setText(h.text);
            }
            return view;
        }		
	}

	/**
	 * One list row: separator picks the header layout, enabled decides whether it takes clicks,
	 * and text is both the label and, for history rows, the stored query.
	 */
	private class History {
		boolean separator;
		boolean enabled;
		String text;
		
		public History(boolean s, boolean e, String t) {
			separator = s;
			enabled = e;
			text = t;
		}
	}
}
