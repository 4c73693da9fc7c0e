/*
 * Shows a grid of pods (shops, promotions and deals) that is filled from a nearby listing request,
 * from a text search, or from the locally stored favorites. Network replies reach mApiHandler as a
 * sequence of messages: api_init resets, api_result_ok appends parsed items to mContentFull, error
 * codes set a flag, and api_eof chooses the screen mode. filterPods then copies the subset allowed
 * by the two check boxes into mContent, which PodsAdapter displays. Favorites skip mContentFull
 * and are reloaded on every resume. Tapping an item opens the store's categories, or fetches one
 * deal or promotion and shows it in a dialog.
 */
package fr.drasaria.beamy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import fr.drasaria.beamy.adapter.PodsAdapter;
import fr.drasaria.beamy.base.BaseListActivity;
import fr.drasaria.beamy.map.PodMapActivity;
import fr.drasaria.beamy.type.Deal;
import fr.drasaria.beamy.type.Pod;
import fr.drasaria.beamy.type.PodStore;
import fr.drasaria.beamy.type.Promotion;
import fr.drasaria.beamy.widget.TitleBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodListActivity extends BaseListActivity implements AdapterView.OnItemClickListener {
	
	/**
	 * Request code for LocationPickerActivity; a RESULT_OK return re-runs the current listing or
	 * search.
	 */
	private static final int RETURN_FROM_LOCATION = 1;
	/**
	 * The same list instance is held by mAdapter, so it is always cleared and refilled in place,
	 * never replaced.
	 */
	private ArrayList<Pod> mContent = new ArrayList<Pod>();
	private ArrayList<Pod> mContentFull = new ArrayList<Pod>(); // All pods received, before filtering
	private GridView mGridView; // Content of this list
	private PodsAdapter mAdapter;
	/**
	 * True when started with "notitlebar" inside a tab; the title bar is then shared with the tab
	 * host and its buttons are set again on each resume.
	 */
	private boolean mUnderTab = false;
	private CheckBox mShowDeals;
	private CheckBox mShowPromos;
	/**
	 * When non-null the activity searches instead of listing; retry and location return both
	 * follow this choice.
	 */
	private String mQuery;
	private EditText mQueryEditText;
	private int mIdCat;
	private int mIdStore;
	private String mTitle;
	/**
	 * Set by the mere presence of the "favorites" extra, whatever its value.
	 */
	private boolean mFavorite;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pod_list_activity);
		// Without "notitlebar" the activity owns a title bar with a close button; otherwise it
		// reuses the one registered with mBeamy by the tab host.
		if(!getIntent().hasExtra("notitlebar")) {
			mTitleBar = new TitleBar(this);
			mTitleBar.showButton2(R.drawable.ic_title_close, new View.OnClickListener() {
				@Override public void onClick(View v) { finish(); } });
		} else {
			mTitleBar = mBeamy.getTitleBar();
			mUnderTab = true;
		}
		// Missing extras leave both ids at 0 and query and title null, which gives a plain
		// listing.
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			mIdStore = extras.getInt("id_store");
			mIdCat = extras.getInt("id_cat");
			mQuery = extras.getString("query");
			mTitle = extras.getString("title");
			mFavorite = extras.containsKey("favorites");
		}
		mGridView = (GridView) findViewById(R.id.gridview);
		mGridView.setOnItemClickListener(this);
		initListComponents(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Retry reloads without the cache, or re-runs the search.
				if (mQuery == null) { requestPods(false); } else { searchPods(); } } }, 
				getString((mQuery != null) ? R.string.deal_recherche_vide : R.string.deal_vide),
				mGridView);
		// Loading state lasts until mApiHandler receives api_eof.
		setLoadingMode();
		mAdapter = new PodsAdapter(this, mContent);
		mGridView.setAdapter(mAdapter);
		// Prepare check boxes
		mShowDeals = (CheckBox)findViewById(R.id.deal);
		// Check box states are persisted in preferences as 1 or 0.
		mShowDeals.setChecked(mBeamy.getPreferences().getInt("get_deals") == 1);
		mShowDeals.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mBeamy.getPreferences().setKey("get_deals", mShowDeals.isChecked() ? 1 : 0);
				// Keeps at least one box checked: unchecking deals while promotions are off
				// re-checks promotions, whose own listener then saves and filters too. Filtering
				// reuses mContentFull, so no new request is made.
				if (!isChecked && !mShowPromos.isChecked()) mShowPromos.setChecked(true);
				filterPods(null); } });
		mShowPromos = (CheckBox)findViewById(R.id.promo);
		mShowPromos.setChecked(mBeamy.getPreferences().getInt("get_promotions") == 1);
		mShowPromos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mBeamy.getPreferences().setKey("get_promotions", mShowPromos.isChecked() ? 1 : 0);
				if (!isChecked && !mShowDeals.isChecked()) mShowDeals.setChecked(true);
				filterPods(null); } });
		// Prepare search
		mQueryEditText = (EditText)findViewById(R.id.query);
		mQueryEditText.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { launchSearchActivity(); } });
		mQueryEditText.addTextChangedListener(new TextWatcher() {
			// Any tap or typing in the field opens SearchActivity; the field itself never holds
			// the query used here.
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { launchSearchActivity(); }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void afterTextChanged(Editable s) { } } );
		// The editor action only hides the keyboard and consumes the event.
		mQueryEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow( 
						mQueryEditText.getWindowToken(), 0); return true; } } );
		// Request pods
		if(mFavorite) {
			// Favorites come from local data and never call the API.
			showFavoritePods();
		} else {
			if(mQuery == null) requestPods(true); else searchPods();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Under a tab, favorites hide the refresh button; other listings get a button that opens
		// the location picker, whose result triggers a reload in onActivityResult.
		if(mUnderTab) {
			if(mFavorite) {
				mTitleBar.hideButton1();
			} else {
				mTitleBar.showButton1(R.drawable.ic_title_refresh, new View.OnClickListener() {
					@Override public void onClick(View v) {
						Intent i = new Intent(PodListActivity.this, LocationPickerActivity.class);
						i.putExtra("pods", "true");
						startActivityForResult(i, RETURN_FROM_LOCATION);
					}
				});
			}
			mTitleBar.showButton2(R.drawable.ic_title_map2, new View.OnClickListener() {
				@Override public void onClick(View v) { launchMapActivity(); } });
		}
		mTitleBar.setInfoText((mTitle != null) ? mTitle : getString((mFavorite) ? R.string.favoris : R.string.promotions_bons_plans));
		// Favorites are reread on every resume, so changes made elsewhere appear when returning to
		// this screen.
		if(mFavorite) showFavoritePods();
	}

	/**
	 * Public refresh hook; it has an effect only on the favorites list.
	 */
	public void updateAdapter() {
		if(mFavorite) showFavoritePods();
	}

	private void launchSearchActivity() {
		Intent i = new Intent(this, SearchActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing SearchActivity in the task to the front
		// instead of stacking a new one.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("id_cat", mIdCat);
		i.putExtra("id_store", mIdStore);
		i.putExtra("pods", "true");
		startActivity(i);
	}

	private void launchMapActivity() {
		// Show map with multiple pods
		if(mContent.size() == 0) return;
		// The map gets the currently filtered list, not mContentFull; nothing happens when that
		// list is empty.
		mBeamy.setPods(mContent);
		Intent i = new Intent(this, PodMapActivity.class);
		startActivity(i);
	}

	private Handler mApiHandler = new Handler() {
		// Reset at api_init, so an error from one request does not carry over into the next one.
		boolean mHasError; // Is an error occurred during request
		@Override
		public void handleMessage(Message msg) {
			JSONObject datas = new JSONObject();
			try {
				Bundle data = msg.getData(); // Read datas from the bundle
				// Messages without a "json" entry keep an empty object, so every has() check below
				// is false.
				if(data != null && data.containsKey("json")) datas = new JSONObject(data.getString("json"));
				switch (msg.what) {
				case R.id.api_init:
					mHasError = false;
					mContentFull.clear();
					setLoadingMode(); // Callback before request
					break;
				case R.id.api_result_ok:
					try { if(datas.has("shops")) {
						JSONArray p = datas.getJSONArray("shops");
						// Parsed in the order shops, promotions, deals; a malformed element stops
						// parsing of the rest of this message, but items already added are kept.
						for(int i = 0; i < p.length(); ++i) mContentFull.add(new PodStore(p.getJSONObject(i))); }
					if(datas.has("promotions")) {
						JSONArray p = datas.getJSONArray("promotions");
						for(int i = 0; i < p.length(); ++i) mContentFull.add(new Promotion(p.getJSONObject(i))); }
					if(datas.has("deals")) {
						JSONArray p = datas.getJSONArray("deals");
						for(int i = 0; i < p.length(); ++i) mContentFull.add(new Deal(p.getJSONObject(i))); }
					} catch (JSONException e) { mBeamy.reportExceptionToCapptain(e); }
					break;
				case R.id.api_eof:
					// Any error gives fail mode even if some items arrived. Otherwise a non-empty
					// result gives normal mode and filtering, which can still show nothing, for
					// example when only deals arrived and the deals box is off.
					if(!mHasError) { if (mContentFull.size() > 0) { setNormalMode(); filterPods(null); } else setEmptyMode(); }
					else setFailMode();
					break;
				case R.id.api_error_io_exception:
				case R.id.api_error_internal:
					mHasError = true;
					break;
				}
			} catch (JSONException e) { mBeamy.reportExceptionToCapptain(e); }
		}
	};
	
	/**
	 * With a query, keeps pods whose title or description, lowercased, contains it, without
	 * lowercasing the query itself; with null, filters by type and check boxes. Every caller here
	 * passes null.
	 */
	private void filterPods(String query) {
		if(mFavorite) return; // Favorites are not filtered and do not come from mContentFull
		ArrayList<Pod> pods = new ArrayList<Pod>();
		for (Pod pod : mContentFull) {
			if(query != null) {
				if ((pod.getTitle() != null && pod.getTitle().toLowerCase().contains(query)) 
						|| (pod.getDescription() != null	&& pod.getDescription().toLowerCase().contains(query))) pods.add(pod);
			} else {
				// Deals follow the deals box; Promotion and PodStore share the promotions box; any
				// other Pod subclass is dropped.
				if (((pod instanceof Deal) && mShowDeals.isChecked()) ||
					((pod instanceof Promotion || pod instanceof PodStore) && mShowPromos.isChecked())) pods.add(pod); }
		}
		loadContent(pods);
		mAdapter.notifyDataSetChanged();
	}

	private void loadContent(ArrayList<Pod> pods) {
		mContent.clear();
		for(Pod pod: pods) mContent.add(pod);
		// Copies into the shared list, then asks the adapter to sort it by distance.
		mAdapter.sortByDistance();
	}

	private void requestPods(boolean useCache) {
		Bundle data = new Bundle();
		// Both kinds are always requested and filtered locally, so toggling a box needs no new
		// request. useCache is true only for the first load from onCreate.
		data.putString("get_promotions", "1"); // All promotions
		data.putString("get_deals", "1"); // All deals
		data.putString("radius", mBeamy.getPreferences().getSearchRadius());
		data.putString("category_id", String.valueOf(mIdCat));
		data.putString("shop_id", String.valueOf(mIdStore));
		// Location parameters are added to the same bundle by LocationPickerActivity.
		LocationPickerActivity.bundleLocatorModifier(data);
		mBeamy.getApiRunner().requestRails("GET", "pods", data, mApiHandler, useCache);
	}

	private void searchPods() {
		String q = null;
		try { q = URLEncoder.encode(mQuery, "UTF-8"); } 
		catch (UnsupportedEncodingException e) { mBeamy.reportExceptionToCapptain(e); }
		// The length test applies to the encoded text: "ab" stays "ab" (2) and is not sent, while
		// "é" becomes "%C3%A9" (6) and is. An encoding failure leaves q null and also sends
		// nothing.
		if(q == null || q.length() < 3) return;
		Bundle data = new Bundle();
		data.putString("get_promotions", "1"); // All promotions
		data.putString("get_deals", "1"); // All deals
		data.putString("radius", mBeamy.getPreferences().getSearchRadius());
		// Unlike the listing, the search sends no shop_id.
		data.putString("category_id", String.valueOf(mIdCat));
		LocationPickerActivity.bundleLocatorModifier(data);
		mBeamy.getApiRunner().requestRails("GET", "pods/search/" + q, data, mApiHandler);
	}

	private void showFavoritePods() {
		// Goes straight to normal mode, even when the favorites list is empty.
		ArrayList<Pod> pods = mBeamy.getDataHelper().getPodFavorites();
		loadContent(pods); 
		setNormalMode();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled location pick keeps the current list.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RETURN_FROM_LOCATION:
				if(mQuery == null) requestPods(false); else searchPods();
				break;
			}
		}
	}

	private void requestPromotion(long podid) {
		Bundle data = new Bundle();
		data.putString("radius", mBeamy.getPreferences().getSearchRadius());
		// shop_id is sent only for a positive store id.
		if(mIdStore > 0) data.putString("shop_id", String.valueOf(mIdStore));
		LocationPickerActivity.bundleLocatorModifier(data);
		mBeamy.getApiRunner().requestRails("GET", "promotions/" + podid, data, new Handler() {
			// Each request has its own handler, so each tap keeps its own result.
			Promotion mPromotion; // Store request result
			@Override
			public void handleMessage(Message msg) {
				JSONObject datas = new JSONObject();
				try {
					Bundle data = msg.getData(); // Read datas from the bundle
					if(data != null && data.containsKey("json")) datas = new JSONObject(data.getString("json"));
					switch (msg.what) {
					case R.id.api_init:
						showIndeterminateProgressDialog(R.string.patientez); // Callback before request
						break;
					case R.id.api_result_ok:
						// A reply without a "promotion" object throws, leaving mPromotion null, so
						// no dialog is shown.
						mPromotion = new Promotion(datas.getJSONObject("promotion"));
						break;
					case R.id.api_eof:
						dismissIndeterminateProgressDialog();
						if(mPromotion != null) { // Show the promotion in a dialog
							new PromotionDialog(PodListActivity.this, mPromotion).show();
						}
						break;
					default:
						// Every other message code, including errors, goes to the shared error
						// notifier.
						mBeamy.notifyError(PodListActivity.this, msg); // General error handling
						break;
					}
				} catch (JSONException e) { mBeamy.reportExceptionToCapptain(e); }
			}
		});
	}

	private void requestDeal(long podid, final Context context) {
		// The deal request carries no parameters; the context is only passed through to
		// DealDialog.
		mBeamy.getApiRunner().requestRails("GET", "deals/" + podid, new Handler() {
			Deal mDeal; // Store request result
			@Override
			public void handleMessage(Message msg) {
				JSONObject datas = new JSONObject();
				try {
					Bundle data = msg.getData(); // Read datas from the bundle
					if(data != null && data.containsKey("json")) datas = new JSONObject(data.getString("json"));
					switch (msg.what) {
					case R.id.api_init:
						showIndeterminateProgressDialog(R.string.patientez); // Callback before request
						break;
					case R.id.api_result_ok:
						mDeal = new Deal(datas.getJSONObject("deal"));
						break;
					case R.id.api_eof:
						dismissIndeterminateProgressDialog();
						if(mDeal != null) { // Show the deal in a dialog
							new DealDialog(PodListActivity.this, context, mDeal).show();
						}
						break;
					default:
						mBeamy.notifyError(PodListActivity.this, msg); // General error handling
						break;
					}
				} catch (JSONException e) { mBeamy.reportExceptionToCapptain(e); }
			}
		});
	}

	/*----------------------------------------------------------------------------------------------------*
	 * Events																							  *
	 *----------------------------------------------------------------------------------------------------*/

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Pod pod = (Pod)parent.getItemAtPosition(position);
		// Any type other than 0, 1 or 3 is ignored.
		switch (pod.getType()) {
		// Show store
		case 0:
			Intent i = new Intent(PodListActivity.this, PodCategoryActivity.class);
			// The id is cast to int, matching the int "id_store" extra this activity reads.
			i.putExtra("id_store", (int)pod.getId());
			i.putExtra("name_store", pod.getTitle()); // Pass the title - avoid a second request
			startActivity(i);
			break;
		// Show deal popup
		case 1:
			requestDeal(pod.getId(), PodListActivity.this);
			break;
		// Show promotion popup
		case 3:
			requestPromotion(pod.getId());
			break;
		}
	}

}
