/*
 * Shows stores in three tabs: stores near the device, stores saved as favorites, and a text search
 * that loads results in pages. `refreshUi` reads `mListType`, binds that tab's list to the
 * ListView and starts the tab's request through the API runner. The runner's returned Thread is
 * kept in `mThread` so it can be interrupted. Results arrive as Messages at one of three Handler
 * subclasses. Each fills its own list and rebinds the adapter only if its tab is still selected.
 * Location fixes come through an Observer registered in `onResume` and removed in `onPause`. When
 * started with a "checkin" extra, choosing a store checks in and closes the screen with
 * `RESULT_OK`, and success from child screens is passed back the same way.
 */
package fr.drasaria.beamy;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import fr.drasaria.beamy.adapter.ArrayStoreAdapter;
import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.map.StoresMapActivity;
import fr.drasaria.beamy.type.Store;
import fr.drasaria.beamy.widget.TabLayout;
import fr.drasaria.beamy.widget.TitleBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself handles list item clicks, the query button click and editor actions on the
 * query field; the tabs and title bar buttons use anonymous listeners.
 */
public class StoreListActivity extends BaseActivity implements OnItemClickListener, OnClickListener, OnEditorActionListener {
  private static final String TAG = "StoreListActivity";
  private static final boolean DEBUG = false;
  /**
   * Request codes for `startActivityForResult`, both handled in `onActivityResult`.
   */
  private static final int RETURN_FROM_ADD_STORE = 1;
  private static final int RETURN_FROM_VIEW_STORE = 2;
  /**
   * Tab identifiers stored in `mListType`; `refreshUi`, `getStores` and the handlers all switch on
   * them.
   */
  private static final int PROXIMITY = 1;
  private static final int FAVORITES = 2;
  private static final int SEARCH = 3;
  private static final int MAX = 100;

  private EditText mQueryEditText;
  private ListView mListView;
  private TextView mLabel;
  private ProgressBar mProgress;
  private LinearLayout mSearchLayout;
  
  private TextView mModeProximity;
  private TextView mModeFavorite;
  private TextView mModeSearch;
	private ImageButton mButtonQuery;
  
  /**
   * Starting on `PROXIMITY` makes the first `refreshUi` call in `onCreate` open the nearby tab.
   */
  private int mListType = PROXIMITY;

  /**
   * The handlers are created during construction, so each is bound to the looper of the thread
   * that builds the activity, and the runner's messages are handled there.
   */
  private ApiProximityHandler mProximityApiHandler = new ApiProximityHandler();
  private ApiFavoritesHandler mFavoritesApiHandler = new ApiFavoritesHandler();
  private ApiSearchHandler mSearchApiHandler = new ApiSearchHandler();
  private LocationObserver mLocationObserver = new LocationObserver();
  /**
   * The handlers replace these lists with new instances rather than editing them, so an adapter
   * built earlier keeps showing the old list until it is rebound.
   */
  private ArrayList<Store> mProximityStores;
  private ArrayList<Store> mFavoriteStores;
  private ArrayList<Store> mSearchStores;
  private String mQuery;
	/**
	 * Holds the latest request thread from any tab. Before a new search, before opening the add
	 * screen and in `onPause` it is interrupted; proximity and favorites requests just overwrite
	 * it.
	 */
	private Thread mThread;
	/**
	 * True when the launching intent has a "checkin" extra; only its presence counts.
	 */
	private boolean mCheckIn;
	/**
	 * `mLastPosition` is saved in `onPause` and restored in `onResume`. `mLastPositionProximity`
	 * is saved when leaving the proximity tab and restored by `refreshUi`.
	 */
	private int mLastPosition;
	private int mLastPositionProximity;
	/**
	 * Offset sent as "offset" with a search. It is reset to 0 on every text change and raised by
	 * 100 for each load-more tap; after two taps it is 200.
	 */
	int mStart;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    mCheckIn = getIntent().hasExtra("checkin");
    
    setContentView(R.layout.store_list_activity);
    mTitleBar = new TitleBar(this);
    mTitleBar.showButton1(R.drawable.ic_title_map2, new OnClickListener() {
			@Override
			public void onClick(View view) {
				launchMapActivity();
			}
    });
    mTitleBar.showButton2(R.drawable.ic_title_add, new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Stops the running request before leaving for the add screen.
				if (mThread != null && mThread.isAlive()) {
					mThread.interrupt();
				}

		    Intent i = new Intent(StoreListActivity.this, AddStoreActivity.class);
        startActivityForResult(i, RETURN_FROM_ADD_STORE);
			}
    });
    
    mListView = (ListView)findViewById(R.id.store_listview);
    mListView.setOnItemClickListener(this);
    mLabel = (TextView)findViewById(R.id.store_list_label);
    mProgress = (ProgressBar)findViewById(R.id.store_list_progress);
    mSearchLayout = (LinearLayout)findViewById(R.id.layout_search);

    mModeProximity = (TextView)findViewById(R.id.tab_proximity);
    mModeProximity.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        mListType = PROXIMITY;
        refreshUi();
      }
    });
    mModeFavorite = (TextView)findViewById(R.id.tab_favorite);
    mModeFavorite.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // The proximity scroll position is saved only when leaving that tab, so `refreshUi` can
        // restore it on return.
        if (mListType == PROXIMITY) {
        	mLastPositionProximity = mListView.getFirstVisiblePosition();
        }
        mListType = FAVORITES;
        refreshUi();
      }
    });
    mModeSearch = (TextView)findViewById(R.id.tab_search);
    mModeSearch.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mListType == PROXIMITY) {
        	mLastPositionProximity = mListView.getFirstVisiblePosition();
        }
        mListType = SEARCH;
        refreshUi();
      }
    });
    
    mButtonQuery = (ImageButton)findViewById(R.id.store_list_query_button);
    mButtonQuery.setOnClickListener(this);
    mButtonQuery.setEnabled(false);
    mQueryEditText = (EditText)findViewById(R.id.store_list_query);
    mQueryEditText.setOnEditorActionListener(this);
    mQueryEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit restarts paging from the first page, so the handler replaces the
				// results instead of appending to them.
				mStart = 0;
				// Each keystroke that leaves a valid query starts a search at once. An invalid one
				// empties the results and rebinds through `refreshUi`.
				if (isQueryValid()) {
					mButtonQuery.setEnabled(true);
					prepareQuery();
				}
				else {
					mButtonQuery.setEnabled(false);
					mSearchStores.clear();
					refreshUi();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
    });

    mProximityStores = new ArrayList<Store>();
    mSearchStores = new ArrayList<Store>();

    // Favorites
    mFavoriteStores = new ArrayList<Store>();
    // Favorites are stored as comma-separated ids. Entries that are not numbers, or that have no
    // local store, are skipped, so the list can be shorter than the id string.
    String favorites = mBeamy.getPreferences().getString("store_favorites_id");
    if (favorites != null) {
      String[] ids = favorites.split(",");
      for (String id : ids) {
        try {
          Store store = mBeamy.getDataHelper().loadStore(Integer.valueOf(id));
          if (store != null) {
            mFavoriteStores.add(store);
          }
        }
        catch(NumberFormatException e) {
        }
      }
      // And we sort
      Comparator<Store> c = new Comparator<Store>() {
        public int compare(Store s1, Store s2) {
          return s1.getDistance().compareTo(s2.getDistance());
        }
      };
      // Nearest first, ordered by each store's distance value.
      Collections.sort(mFavoriteStores, c);
    }
    refreshUi();
  }

  /**
   * Valid means at least two characters after trimming; "  a " trims to "a", length 1, and is
   * rejected.
   */
  private boolean isQueryValid() {
    String q = mQueryEditText.getText().toString().trim();
    return q.length() >= 2;
  }
  
  /**
   * Every view is first reset to its default state, then the current tab sets up only what it
   * needs. Both the proximity and favorites tabs send a new request on every call, including the
   * call from `onResume`.
   */
  private void refreshUi() {
    TabLayout.unselect(mModeProximity);
    TabLayout.unselect(mModeFavorite);
    TabLayout.unselect(mModeSearch);
    mListView.setVisibility(View.VISIBLE);
    mSearchLayout.setVisibility(View.GONE);
    mLabel.setVisibility(View.GONE);
    mProgress.setVisibility(View.GONE);

    switch(mListType) {
    case PROXIMITY:
      TabLayout.select(mModeProximity);
      // The keyboard is hidden because the query field is only useful on the search tab.
      InputMethodManager imm1 = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm1.hideSoftInputFromWindow(mQueryEditText.getWindowToken(), 0);
      mListView.setAdapter(new ArrayStoreAdapter(this, mProximityStores));
      if (mLastPositionProximity > 0) {
        mListView.setSelection(mLastPositionProximity);
      }
      mTitleBar.setInfoText(getString(R.string.magasins_proximite));
      if (mBeamy.getPreferences().isGeoLocationAuthorized()) {
        // The last known location may be null; `getStoresAtLocation` then shows a message instead
        // of sending a request.
        getStoresAtLocation(mBeamy.getLastKnownLocation());
      }
      else {
        mLabel.setText(getString(R.string.geolocalisation_inactive));
        mLabel.setVisibility(View.VISIBLE);
      }
      break;
    case FAVORITES:
      TabLayout.select(mModeFavorite);
      InputMethodManager imm2 = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm2.hideSoftInputFromWindow(mQueryEditText.getWindowToken(), 0);
      mListView.setAdapter(new ArrayStoreAdapter(this, mFavoriteStores));
      mTitleBar.setInfoText(getString(R.string.magasins_favoris));
      try {
        String favorites = mBeamy.getPreferences().getString("store_favorites_id");
        if (favorites != null) {
          JSONObject json = new JSONObject();
          // The raw preference string is sent after "fav=" as the query; `ApiFavoritesHandler`
          // replaces the list with the answer and saves each store locally.
          json.put("query", "fav="+favorites);
          mThread = mBeamy.getApiRunner().request("POST", "query_stores", json, mFavoritesApiHandler);
        }
        else {
        	mLabel.setText(getString(R.string.aucun_favori));
        	mLabel.setVisibility(View.VISIBLE);
        }
      }
      catch (JSONException e) {
        mBeamy.reportError(this, e);
      }
      break;
    case SEARCH:
      TabLayout.select(mModeSearch);
      	// The search tab sends no request here; it shows the results already held, and new
      	// searches start from the text watcher.
      	mSearchLayout.setVisibility(View.VISIBLE);
        mListView.setAdapter(new ArrayStoreAdapter(this, mSearchStores));
        mTitleBar.setInfoText(getString(R.string.recherche_magasins));
    	break;
    }
  }

  /**
   * Returns the list behind the current tab, or null if `mListType` holds none of the three
   * values.
   */
  private ArrayList<Store> getStores() {
    ArrayList<Store> stores = null;
    switch (mListType) {
    case PROXIMITY:
      stores = mProximityStores;
      break;
    case FAVORITES:
      stores = mFavoriteStores;
      break;
    case SEARCH:
      stores = mSearchStores;
      break;
    }
    return stores;
  }
  
  /**
   * Does nothing for an empty list. Otherwise it passes the stores to the map screen as a JSON
   * array string. In check-in mode the map is opened for a result, so success there also closes
   * this screen through `RETURN_FROM_VIEW_STORE`.
   */
  private void launchMapActivity() {
    ArrayList<Store> stores = getStores();
    if (stores == null || stores.size() == 0) {
      return;
    }
    try {
      JSONArray a = new JSONArray();
      for (Store store : stores) {
        a.put(store.toJSONObject());
      }
      Intent map = new Intent(StoreListActivity.this, StoresMapActivity.class);
      map.putExtra("stores", a.toString());
  		if (mCheckIn) {
  		  map.putExtra("checkin", mCheckIn);
        startActivityForResult(map, RETURN_FROM_VIEW_STORE);
  		}
  		else {
  		  startActivity(map);
  		}
    }
    catch(JSONException e) {
      mBeamy.reportError(this, e);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saved here so `onResume` can restore it after `refreshUi` has replaced the adapter.
    mLastPosition = mListView.getFirstVisiblePosition();
    if (mBeamy.getPreferences().isGeoLocationAuthorized()) {
      // Guarded by the same preference check as the registration in `onResume`, so each observer
      // added there is removed here.
      mBeamy.removeGpsObserver(mLocationObserver);
    }
    if (mThread != null && mThread.isAlive()) {
    	mThread.interrupt();
    	// The title progress is hidden because the interrupted request may not reach its end
    	// message.
    	mTitleBar.setProgressVisible(false);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (mBeamy.getPreferences().isGeoLocationAuthorized()) {
      // Registered before `refreshUi` so later location fixes keep refreshing the nearby list.
      mBeamy.registerGpsObserver(mLocationObserver);
    }
    refreshUi();
    // Runs after `refreshUi`, so this position overrides the one `refreshUi` restored on the
    // proximity tab.
    if (mLastPosition > 0) {
      mListView.setSelection(mLastPosition);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Store store = (Store) parent.getItemAtPosition(position);
    // An item with id -1 is treated as a load-more entry. It moves the offset on by 100 and reruns
    // the current text; with `mStart` going from 0 to 100, the handler then appends instead of
    // replacing.
    if (store.getIdStore() == -1) { // Load more
    	mStart += 100;
      prepareQuery();
    }
    else {
    	try {
      	// In check-in mode the tap checks in and returns `RESULT_OK` to the caller. Otherwise the
      	// store is opened as JSON in `StoreActivity`.
      	if (mCheckIn) {
        	mBeamy.checkIn(store);
        	setResult(RESULT_OK);
      		finish();
      	}
      	else {
          Intent i = new Intent(StoreListActivity.this, StoreActivity.class);
          i.putExtra("store", store.toJSONObject().toString());
          startActivity(i);
      	}
    	}
    	catch(JSONException e) {
        mBeamy.reportError(this, e);
    	}
    }
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Always returns false, so the field's default handling of the action still runs; this only
    // hides the keyboard.
    boolean handled = false;
	  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mQueryEditText.getWindowToken(), 0);
    return handled;
  }

  @Override
  public void onClick(View v) {
    // The button only hides the keyboard, since searches already start as the text changes.
    if (v == mButtonQuery) {
    	if (isQueryValid()) {
      	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(mQueryEditText.getWindowToken(), 0);
    	}
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      // After a store is added, its details open in check-in mode with the returned store JSON and
      // optional score. The result is awaited under `RETURN_FROM_VIEW_STORE`, so success also
      // closes this list.
      case RETURN_FROM_ADD_STORE:
        if (resultCode == RESULT_OK) {
          Bundle b = data.getExtras();
          String store = b.getString("store");
          String score = b.getString("score");							
					Intent i = new Intent(StoreListActivity.this, StoreActivity.class);
					i.putExtra("store", store);
					i.putExtra("checkin", true);
					if (score != null) {
						i.putExtra("score", score);
					}
					startActivityForResult(i, RETURN_FROM_VIEW_STORE);
        }
        break;
      case RETURN_FROM_VIEW_STORE:
      	// Success in the child screen is passed on to whoever started this screen.
      	if (resultCode == RESULT_OK) {
      		setResult(RESULT_OK);
      		finish();
      	}
      	break;
    }
  }

  private void prepareQuery() {
  	// The trimmed text is kept in `mQuery` for the request and for the session event.
  	mQuery = mQueryEditText.getText().toString().trim();
  	queryStores();
  }

  private void getStoresAtLocation(Location location) {
    // With no location, the label text is set, and the label is shown only while the proximity
    // tab is displayed.
    if (location == null) {
      // The label text depends on whether geolocation is disabled or simply has no fix yet.
      if (! mBeamy.getPreferences().isGeoLocationAuthorized()) {
        mLabel.setText(getString(R.string.geolocalisation_inactive));
      }
      else {
        mLabel.setText(getString(R.string.geolocalisation_impossible));
      }
      // The label is shown only on the proximity tab, since location updates can arrive while
      // another tab is shown.
      if (mListType == PROXIMITY) {
        mLabel.setVisibility(View.VISIBLE);
      }
    }
    else {
      try {
        JSONObject json = new JSONObject();
        // Coordinates are sent as strings, not numbers.
        json.put("lat", String.valueOf(location.getLatitude()));
        json.put("lng", String.valueOf(location.getLongitude()));
        // Any earlier request in `mThread` is replaced without being interrupted.
        mThread = mBeamy.getApiRunner().request("POST", "stores", json, mProximityApiHandler);
      }
      catch (JSONException e) {
        mBeamy.reportError(this, e);
      }
    }
  }

  private void queryStores() {
    try {
      JSONObject json = new JSONObject();
      json.put("query", mQuery);
      json.put("offset", mStart);
      // The previous request thread is interrupted before the new one starts, which matters when
      // typing fires a search on each keystroke.
      if (mThread != null && mThread.isAlive()) {
      	mThread.interrupt();
      }
			mThread = mBeamy.getApiRunner().request("POST", "query_stores", json, mSearchApiHandler);
			Bundle eventAttributes = new Bundle();
			eventAttributes.putString("query", mQuery);
			// Records a session event carrying the query text each time a search is sent.
			getCapptainAgent().sendSessionEvent("query_stores", eventAttributes);
    }
    catch (JSONException e) {
      mBeamy.reportError(this, e);
    }
  }

  /**
   * Expects a Location as the update data. Every fix sends a new proximity request whichever tab
   * is shown; a null fix only updates the label.
   */
  private class LocationObserver implements Observer {
    @Override
    public void update(Observable observable, Object data) {
      Location location = (Location)data;
      getStoresAtLocation(location);
    }
  }

  /**
   * Handles the runner's messages for the nearby request, chosen by `msg.what`. `mError` is
   * cleared at `api_init` and set on an IO error. While it is set, `api_eof` leaves the error
   * label in place and does not rebind the list.
   */
  private class ApiProximityHandler extends Handler {
  	boolean mError;
  	
    @Override
    public void handleMessage(Message msg) {
      JSONObject json = null;
      try {
		    Bundle bundle = msg.getData();
		    if (bundle != null && bundle.containsKey("json")) {
		      json = new JSONObject(bundle.getString("json"));
		    }
	      switch(msg.what) {
	      case R.id.api_init:
	      	mError = false;
	      	// Progress is shown only when there is nothing to show yet, so a refresh after the
	      	// first load keeps the old list visible.
	      	if (mProximityStores.size() == 0 && mListType == PROXIMITY) {
		        mProgress.setVisibility(View.VISIBLE);
		        mLabel.setVisibility(View.VISIBLE);
		        mLabel.setText(getString(R.string.recherche_en_cours));
	      	}
	        break;
        case R.id.api_result_ok:
          if (json.has("stores")) {
          	// A new list replaces the old one; it is shown only when `api_eof` rebinds the
          	// adapter.
          	mProximityStores = new ArrayList<Store>();
            JSONArray stores = json.getJSONArray("stores");
            for (int i = 0; i < stores.length(); i++) {
              mProximityStores.add(new Store(stores.getJSONObject(i)));
            }
          }
          break;
        case R.id.api_eof:
	        mProgress.setVisibility(View.GONE);
	        if (! mError) {
	        	if (mProximityStores.size() > 0) {
	        		mLabel.setVisibility(View.GONE);
	        	}
	        	else if (mListType == PROXIMITY) {
	        		mLabel.setVisibility(View.VISIBLE);
	        		mLabel.setText(getString(R.string.aucun_magasin));
	        	}
	        	if (mListType == PROXIMITY) {
	        		// The first visible row is read before rebinding and reapplied afterwards, so
	        		// a refresh from a new location fix does not jump to the top.
	        		int p = mListView.getFirstVisiblePosition();
	        		mListView.setAdapter(new ArrayStoreAdapter(StoreListActivity.this, mProximityStores));
	        		mListView.setSelection(p);
	        	}
	        }
	        break;
        case R.id.api_process_score:
          mBeamy.processScore(json.getString("score"));
          break;
        case R.id.api_error_io_exception:
          mError = true;
          if (mListType == PROXIMITY) {
        		mLabel.setVisibility(View.VISIBLE);
      			mLabel.setText(getString(R.string.api_error_no_network));
          }
          break;
        default:
          // Message codes not handled here are passed to the app's shared error notifier.
          mBeamy.notifyError(StoreListActivity.this, msg);
          break;
      }
      }
      catch (JSONException e) {
      	mBeamy.reportError(StoreListActivity.this, e);
      }
    }
  }

  /**
   * Handles the favorites request. The list is hidden during a first load with nothing cached, and
   * on success every store is also written to the local database.
   */
  private class ApiFavoritesHandler extends Handler {
  	boolean mError;
  	
    @Override
    public void handleMessage(Message msg) {
      JSONObject json = null;
      try {
		    Bundle bundle = msg.getData();
		    if (bundle != null && bundle.containsKey("json")) {
		      json = new JSONObject(bundle.getString("json"));
		    }
	      switch(msg.what) {
	      case R.id.api_init:
	      	mError = false;
	      	if (mFavoriteStores.size() == 0) {
		        mListView.setVisibility(View.GONE);
		        mProgress.setVisibility(View.VISIBLE);
		        mLabel.setVisibility(View.VISIBLE);
		        mLabel.setText(getString(R.string.recherche_en_cours));
	      	}
	        break;
        case R.id.api_result_ok:
          if (json.has("stores")) {
          	mFavoriteStores = new ArrayList<Store>();
            // All saves run in one transaction, committed only if `setTransactionSuccessful` is
            // reached; a JSONException partway leaves `endTransaction` to end it uncommitted.
            mBeamy.getDataHelper().getDb().beginTransaction();
            try {
              JSONArray stores = json.getJSONArray("stores");
              for (int i = 0; i < stores.length(); i++) {
                Store store = new Store(stores.getJSONObject(i));
                mFavoriteStores.add(store);
                Beamy.getInstance().getDataHelper().saveStore(store);
              }
              mBeamy.getDataHelper().getDb().setTransactionSuccessful();
            }
            finally {
              mBeamy.getDataHelper().getDb().endTransaction();
            }
          }
          break;
        case R.id.api_eof:
	        mProgress.setVisibility(View.GONE);
	        // The list is made visible again whatever the outcome, because `api_init` may have
	        // hidden it.
	        mListView.setVisibility(View.VISIBLE);
	        if (! mError) {
	        	if (mFavoriteStores.size() > 0) {
	        		mLabel.setVisibility(View.GONE);
	        	}
	        	else if (mListType == FAVORITES) {
	        		mLabel.setVisibility(View.VISIBLE);
	        		mLabel.setText(getString(R.string.aucun_magasin));
	        	}
	        	if (mListType == FAVORITES) {
	        		mListView.setAdapter(new ArrayStoreAdapter(StoreListActivity.this, mFavoriteStores));
	        	}
	        }
	        break;
        case R.id.api_process_score:
          mBeamy.processScore(json.getString("score"));
          break;
        case R.id.api_error_io_exception:
          // Unlike the other tabs, an IO error here shows no network message; only `mError` is
          // set, which stops the rebinding at `api_eof`.
          mError = true;
          break;
        default:
          mBeamy.notifyError(StoreListActivity.this, msg);
          break;
      }
      }
      catch (JSONException e) {
      	mBeamy.reportError(StoreListActivity.this, e);
      }
    }
  }

  /**
   * Handles search requests. `lastPos` carries the scroll position from `api_result_ok` to
   * `api_eof`, so appending a further page keeps the user's place.
   */
  private class ApiSearchHandler extends Handler {
  	boolean mError;
  	int lastPos = 0;
  	
    @Override
    public void handleMessage(Message msg) {
      JSONObject json = null;
      try {
		    Bundle bundle = msg.getData();
		    if (bundle != null && bundle.containsKey("json")) {
		      json = new JSONObject(bundle.getString("json"));
		    }
	      switch(msg.what) {
	      case R.id.api_init:
	        mError = false;
	        // The list is hidden on every search, load-more pages included, until `api_eof` shows
	        // it again.
	        mListView.setVisibility(View.GONE);
	        mProgress.setVisibility(View.VISIBLE);
	        mLabel.setVisibility(View.VISIBLE);
	        mLabel.setText(getString(R.string.recherche_en_cours));
	        break;
        case R.id.api_result_ok:
          if (json.has("stores")) {
          	// Only the first page replaces the list and resets the scroll position. A later page,
          	// such as `mStart` 100, is appended, and the current first visible row is saved to
          	// restore after rebinding.
          	if (mStart == 0) {
          		mSearchStores = new ArrayList<Store>();
          		lastPos = 0;
          	}
          	else {
          		lastPos = mListView.getFirstVisiblePosition();
          	}
            JSONArray stores = json.getJSONArray("stores");
            for (int i = 0; i < stores.length(); i++) {
              mSearchStores.add(new Store(stores.getJSONObject(i)));
            }
          }
          break;
        case R.id.api_eof:
	        mProgress.setVisibility(View.GONE);
	        mListView.setVisibility(View.VISIBLE);
	        if (! mError) {
      			if (mSearchStores.size() > 0) {
      				mLabel.setVisibility(View.GONE);
      			}
	        	else if (mListType == SEARCH) {
	        		mLabel.setVisibility(View.VISIBLE);
	        		mLabel.setText(getString(R.string.aucun_magasin));
	        	}
	        	if (mListType == SEARCH) {
	        		mListView.setAdapter(new ArrayStoreAdapter(StoreListActivity.this, mSearchStores));
	        		// The position is restored only when above 0, so a new first page starts at
	        		// the top.
	        		if (lastPos > 0) {
	        			mListView.setSelection(lastPos);
	        		}
        		}
	        }
        		break;
        case R.id.api_process_score:
          mBeamy.processScore(json.getString("score"));
          break;
        case R.id.api_error_io_exception:
          mError = true;
          // The no-network message is shown only while the search tab is selected.
          if (mListType == SEARCH) {
        		mLabel.setVisibility(View.VISIBLE);
      			mLabel.setText(getString(R.string.api_error_no_network));
          }
          break;
        default:
          mBeamy.notifyError(StoreListActivity.this, msg);
          break;
      }
      }
      catch (JSONException e) {
      	mBeamy.reportError(StoreListActivity.this, e);
      }
    }
  }
}
