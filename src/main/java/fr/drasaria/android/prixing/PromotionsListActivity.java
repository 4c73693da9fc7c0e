/*
 * Shows promotions as a list and as a swipeable pager of detail pages. The data comes either from
 * a cursor over the local content provider or from Promotion objects built from a cursor. onCreate
 * picks the source from the intent extras. One path sends an API request (by ids, category or
 * query), saves the returned JSON to the database, then runs a loader over the saved ids. The
 * other path runs a loader directly over a catalogue or an id list. onCreateLoader builds the SQL
 * from the loader id, the stored sort preference and the search text. onLoadFinished fills the
 * adapters and decides whether to open the pager; a sync receiver, active between onResume and
 * onPause, reruns the current loader once synchronization goes idle.
 */
package fr.drasaria.android.prixing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fr.drasaria.android.prixing.adapter.PromotionsArrayAdapter;
import fr.drasaria.android.prixing.adapter.PromotionsCursorAdapter;
import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.app.SynchronizationManager;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.dialog.ShopsListDialog;
import fr.drasaria.android.prixing.location.LocatorManager;
import fr.drasaria.android.prixing.model.Category;
import fr.drasaria.android.prixing.model.Promotion;
import fr.drasaria.android.prixing.provider.ContentHelper;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.android.prixing.widget.PopupMenu;
import fr.drasaria.android.prixing.widget.PopupMenuItem;
import fr.drasaria.android.prixing.widget.SearchView;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interface listant les promotions d'un catalogue
 *  
 */
public class PromotionsListActivity extends BaseActivity implements AdapterView.OnItemClickListener, 
                                                                    LoaderManager.LoaderCallbacks<Cursor>,
                                                                    SearchView.OnQueryListener,
                                                                    PopupMenu.OnPopupMenuItemClickListener {
    
    /**
     * Intent extra keys. onCreate reads most of them; EXTRA_SPLIT_LIST is also read when building
     * the ids query and the list adapters, EXTRA_FROM_CATALOGUE by the array pager adapter, and
     * EXTRA_SHOULD_REQUEST_PROMOTION_IDS makes onCreate fetch the ids from the API before anything
     * else.
     */
    public static final String EXTRA_CATALOGUE_ID = "fr.drasaria.beamy.extra.CATALOGUE_ID";
    public static final String EXTRA_PROMOTION_ID = "fr.drasaria.beamy.extra.PROMOTION_ID";
    public static final String EXTRA_SPLIT_LIST = "fr.drasaria.beamy.extra.SPLIT_PROMOTIONS";
    public static final String EXTRA_CATALOGUE_CHAIN_LOGO_URL = "fr.drasaria.beamy.extra.CATALOGUE_CHAIN_LOGO_URL";
    public static final String EXTRA_CATALOGUE_TITLE = "fr.drasaria.beamy.extra.CATALOGUE_TITLE";
    public static final String EXTRA_PROMOTION_IDS = "fr.drasaria.beamy.extra.PROMOTION_IDS";
    public static final String EXTRA_PROMOTION_QUERY = "fr.drasaria.beamy.extra.PROMOTION_QUERY";
    public static final String EXTRA_CATEGORY_ID = "fr.drasaria.beamy.extra.CATEGORY_ID";
    public static final String EXTRA_LATITUDE = "fr.drasaria.beamy.extra.LATITUDE";
    public static final String EXTRA_LONGITUDE = "fr.drasaria.beamy.extra.LONGITUDE";
    public static final String EXTRA_FROM_CATALOGUE = "fr.drasaria.beamy.extra.FROM_CATALOGUE";
    public static final String EXTRA_COMES_FROM_LIST = "fr.drasaria.beamy.extra.COMES_FROM_LIST";
    public static final String EXTRA_SHOULD_REQUEST_PROMOTION_IDS = "fr.drasaria.beamy.extra.EXTRA_REQUEST_PROMOTION_IDS";
    
    /**
     * Sentinel returned by getLongExtra when a long extra is absent; the source checks in onCreate
     * and most later branches compare against it.
     */
    private static final long INVALID_ID = -1;
    
    /**
     * Loader ids. The id given to initLoader or restartLoader selects the branch in both
     * onCreateLoader and onLoadFinished; mCurrentLoaderId stays 0 until a loader is chosen, and
     * restartLoader and the sort popup test for that.
     */
    private static final int LOADER_PROMOTIONS_FROM_CATALOGUE = 1;
    private static final int LOADER_PROMOTIONS_FROM_IDS = 2;
    private static final int LOADER_PROMOTIONS_FROM_SINGLE_ID = 3;
    
    /**
     * Sort choices, stored in preferences and reused as popup item ids. All are below 7, so
     * onPopupMenuItemClicked can tell them from CATALOGUES and SHOPS. ORDER_CATALOGUE only applies
     * with a catalogue and ORDER_DISTANCE only without one; the popup and onCreateLoader both swap
     * one for the other.
     */
    private static final int ORDER_CATALOGUE = 1;
    private static final int ORDER_CATEGORY = 2;
    private static final int ORDER_PRICE = 3;
    private static final int ORDER_PRICE_DESC = 4;
    private static final int ORDER_ALPHA = 5;
    private static final int ORDER_DISTANCE = 6;
    
    /**
     * Preference key holding the chosen sort order; readers default to 1, which is
     * ORDER_CATALOGUE.
     */
    private static final String PROMOTIONS_PREFERED_ORDER = "promotions_prefered_loader";

    private ViewPager mViewPager;
    private ListView mListView;
    
    private StatefulView mStatefulView;
    
    private long mCatalogueId;
    /**
     * Promotion currently shown. It starts from EXTRA_PROMOTION_ID and is then updated by page
     * changes and by BuildPromotionsArray. It is set to 0 when the search text changes.
     */
    private long mPromotionId = INVALID_ID;
    private String mChainLogoUrl;
    private String mPromotionIds;
    private String mPromotionQuery;
    private long mCategoryId;
    private boolean mComesFromList;
    
    // Index de la promotion à afficher dans le cas où PROMOTION_ID a été spécifiée à la création de l'activité 
    private int mPromotionIndex = -1;
    
    /**
     * Cursor from the catalogue loader, assigned only in onLoadFinished. The list adapter and
     * PromotionFragmentsCursorAdapter both read it, and the page listener moves its position;
     * while it is null, the array-based adapters and mPromotions are used instead.
     */
    private Cursor mCursor;
    
    /**
     * Filled by BuildPromotionsArray for the id and single-id loaders; the array pager adapter and
     * the page listener read it when mCursor is null.
     */
    private ArrayList<Promotion> mPromotions = new ArrayList<Promotion>();
    
    /**
     * Values for mMode, which records whether the list or the pager is visible; onBack,
     * enterSearchUi and onLoadFinished branch on it.
     */
    private static final int VIEWPAGER = 2;
    private static final int LISTVIEW = 1;
    
    private int mMode = LISTVIEW;
    
    private LoaderManager mLoaderManager;
    /**
     * Loader that sort changes, searches and sync completion rerun. It can change mid-flow, for
     * example from the ids loader to the single-id loader when no row is found.
     */
    private int mCurrentLoaderId;
    
    private PromotionsCursorAdapter mListAdapter;
    
    // Indique s'il faut charger directement en mode pager
    private boolean mDirectPagerMode;
    /**
     * Keeps the initial direct-pager flag after mDirectPagerMode is cleared, so onBack does not
     * drop back to a list the user never saw when the screen was opened on one promotion.
     */
    private boolean mWasDirectPagerMode;

    private SearchView mSearchView;
    /**
     * Current trimmed search text, or null when no search is active; restartLoader compares
     * against it to skip redundant reloads.
     */
    private String mQuery;
    
    private SharedPreferences mPreferences;

    private SynchronizationManager mSynchronizationManager;
    
    // SingleMode indique que la liste affiche une seule promotion. Il n'est plus possible de trier, de rechercher...
    private boolean mSingleMode;
    
    /**
     * Limits the catalogue sync attempt for a missing single promotion to one per activity
     * instance.
     */
    private boolean mHasTriedSync;
    
    /**
     * Coordinates from the intent; both must be non-zero to replace the device location, since 0.0
     * is the default when the extras are absent.
     */
    private double mForcedLatitude;
    private double mForcedLongitude;
    
    /**
     * Popup ids for the catalogue and shop actions, kept at 7 and above so they never collide with
     * the sort order ids.
     */
    private static final int CATALOGUES = 7;
    private static final int SHOPS = 8;
    
    /**
     * Reacts to sync state broadcasts by re-evaluating the loading indicator; registered in
     * onResume and unregistered in onPause.
     */
    private BroadcastReceiver mSyncStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateStatefulView();
        }
        
    };
    
    /**
     * Handles two transitions. An empty result while a sync is running shows the spinner instead
     * of the empty state. A spinner still showing once the sync is idle reruns the current loader,
     * whose onLoadFinished then sets Data or Empty. Other combinations leave the view alone.
     */
    private void updateStatefulView() {
        
        if (mStatefulView.getState() == StatefulView.State.Empty 
                && mSynchronizationManager.getSyncState() != SynchronizationManager.SyncState.Idle) {
            mStatefulView.setState(StatefulView.State.Loading);
        }
        
        else if (mStatefulView.getState() == StatefulView.State.Loading 
                && mSynchronizationManager.getSyncState() == SynchronizationManager.SyncState.Idle) {
            // restartLoader rather than initLoader forces a new query, so rows written by the
            // finished sync are picked up.
            mLoaderManager.restartLoader(mCurrentLoaderId, null, this);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Absent extras fall back to INVALID_ID, null, 0.0 or false; the source selection below
        // relies on those defaults.
        mCatalogueId = getIntent().getLongExtra(EXTRA_CATALOGUE_ID, INVALID_ID);
        mPromotionId = getIntent().getLongExtra(EXTRA_PROMOTION_ID, INVALID_ID);
        mChainLogoUrl = getIntent().getStringExtra(EXTRA_CATALOGUE_CHAIN_LOGO_URL);
        mPromotionIds = getIntent().getStringExtra(EXTRA_PROMOTION_IDS);
        mPromotionQuery = getIntent().getStringExtra(EXTRA_PROMOTION_QUERY);
        mCategoryId = getIntent().getLongExtra(EXTRA_CATEGORY_ID, INVALID_ID);
        mForcedLatitude = getIntent().getDoubleExtra(EXTRA_LATITUDE, 0.0d);
        mForcedLongitude = getIntent().getDoubleExtra(EXTRA_LONGITUDE, 0.0d);
        mComesFromList = getIntent().getBooleanExtra(EXTRA_COMES_FROM_LIST, false);
        
        // Si l'id d'une promotion a été spécifiée, on passe en directPagerMode
        // Pour ramener à la liste, le back permettra de revenir dans le mode
        // d'avant le premier lancement du mode pager.
        mDirectPagerMode = mPromotionId != INVALID_ID;
        // mDirectPagerMode is cleared after the pager is first shown; this copy keeps the original
        // value for onBack.
        mWasDirectPagerMode = mDirectPagerMode;

        mHasTriedSync = false;
        
        setHostContentView(R.layout.promotions_list_activity);
        
        String title = getIntent().getStringExtra(EXTRA_CATALOGUE_TITLE);
        
        // Falls back to the generic promotions label when no catalogue title was passed.
        setTitle(title == null ? getString(R.string.promotions) : title);
        
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        mSynchronizationManager = SynchronizationManager.get(this);

        
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // Keeps the list selection, mPromotionId and the view trace in step with the page the user
        // swipes to.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            
            @Override
            public void onPageSelected(int position) {
                mListView.setSelection(position);
                
                if (mCursor != null) {
                    // Moves the shared cursor; the cursor pager adapter also repositions it in
                    // getItem, so code reading mCursor must not rely on an earlier position.
                    mCursor.moveToPosition(position);
                    mPromotionId = mCursor.getLong(PromotionsQuery.PROMOTION_ID);
                } else {
                    mPromotionId = mPromotions.get(position).id;
                }
                addPromotionTrace(mPromotionId);
            }
            
            @Override
            public void onPageScrollStateChanged(int state) { }
        });
        
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setFastScrollEnabled(true);
        
        mStatefulView = (StatefulView) findViewById(R.id.state);
        // The StatefulView shows the list only in the Data state and replaces it with a spinner or
        // an empty message otherwise.
        mStatefulView.setDataView(mListView);
        
        mLoaderManager = getSupportLoaderManager();
        
        // Une promotion seule sans catalogue est chargée comme une liste d'ids
        if (mPromotionId != INVALID_ID && mCatalogueId == INVALID_ID) {
            // A lone promotion id is turned into a one-item id list, for example 42 becomes "42",
            // so the ids loader or the ids request can handle it.
            mPromotionIds = String.valueOf(mPromotionId);
        }
        
        // Only the first matching source runs, in this order: forced ids request, category,
        // catalogue, id list, text query. If none matches, no loader starts and mCurrentLoaderId
        // stays 0.
        if (getIntent().getBooleanExtra(EXTRA_SHOULD_REQUEST_PROMOTION_IDS, false)) {
            requestPromotionsForIds();
        }

        else if (mCategoryId != INVALID_ID) {
        	// Si une catégory id a été passé, on fait une requète API pour tirer la liste des promotions à afficher
        	requestPromotionsForCategory();
        }
        
        else if (mCatalogueId != INVALID_ID) {
            // On charge les promotions du catalogue.
            mCurrentLoaderId = LOADER_PROMOTIONS_FROM_CATALOGUE;
            mLoaderManager.initLoader(mCurrentLoaderId, null, this);
        }
        
        else if (mPromotionIds != null) {
            mCurrentLoaderId = LOADER_PROMOTIONS_FROM_IDS;
            mLoaderManager.initLoader(mCurrentLoaderId, null, this);
        }
        
        else if (mPromotionQuery != null) {
            requestPromotionsForQuery();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        sendView("Catalogues - Promotions - Liste catégories - Liste promotions");
        // The sync receiver is registered for every source, and onPause always unregisters it,
        // so the two calls stay paired.
        registerLocalReceiver(mSyncStateChangedReceiver, new IntentFilter(
                "fr.drasaria.beamy.SYNC_CHANGED"));
        // For category lists, looks up the category name to attach to the analytics event; a
        // missing row still sends the event with an empty name.
        if(mCategoryId != INVALID_ID) {
	        
	        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());	        
	        Cursor categoryCursor = getContentResolver().query(PrixingContract.Categories.CONTENT_URI,  Category.Query.PROJECTION, "_id==?", new String[] {String.valueOf(mCategoryId)}, null);
	        if(categoryCursor != null) {
	        	String categoryName = "";
	        	if(categoryCursor.moveToFirst()) {
	        		int columnIndex = categoryCursor.getColumnIndex("name");
	        		categoryName = categoryCursor.getString(columnIndex);
	        	}
		        sendEvent("Basis-event", "Load", "Catalogues - Promotions - Liste catégories - Liste promotions" +" - "+mCategoryId +" - "+categoryName+" - "+preferences.getString("hn_id", "0"), 0L);
		        categoryCursor.close();
		    }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        unregisterLocalReceiver(mSyncStateChangedReceiver);
    }
    
    @Override
    public boolean onCreateTitleBarItems(TitleBar titleBar) {
        // Single mode shows one promotion, so search and sort are not offered.
        if (!mSingleMode) {
            titleBar.add(R.id.tb_search, TitleBarItem.Type.Search);
            titleBar.add(R.id.tb_sort, TitleBarItem.Type.Sort);
        }
        return true;
    }
    
    @Override
    public boolean onTitleBarItemSelected(TitleBarItem item) {
        switch (item.getId()) {
            case R.id.tb_search:
                enterSearchUi();
                break;

            case R.id.tb_sort:
                PopupMenu menu = new PopupMenu(this, getTitleBar().getViewForItem(item));
                menu.setOnPopupMenuItemClickListener(this);
                
                // The stored order is adjusted for display only, so the radio button that is
                // checked matches the order onCreateLoader will actually use.
                int preferedOrder = mPreferences.getInt(PROMOTIONS_PREFERED_ORDER, 1);
                
                // Inside a catalogue, distance is not offered, so a stored distance preference
                // appears as catalogue order; for example, a stored 6 checks the catalogue-order
                // item. Outside a catalogue the swap runs the other way.
                if (mCatalogueId != INVALID_ID) {
                    if (preferedOrder == ORDER_DISTANCE)
                        preferedOrder = ORDER_CATALOGUE;
                    
                    menu.setPopupMenuItems( PopupMenuItem.createRadioItem(ORDER_CATALOGUE, getString(R.string.order_catalogue), preferedOrder == ORDER_CATALOGUE),
                                            PopupMenuItem.createRadioItem(ORDER_PRICE, getString(R.string.price_promo), preferedOrder == ORDER_PRICE),
                                            PopupMenuItem.createRadioItem(ORDER_PRICE_DESC, getString(R.string.price_promo_desc), preferedOrder == ORDER_PRICE_DESC),
                                            PopupMenuItem.createRadioItem(ORDER_ALPHA, getString(R.string.order_alpha), preferedOrder == ORDER_ALPHA));
                } else {
                    if (preferedOrder == ORDER_CATALOGUE)
                        preferedOrder = ORDER_DISTANCE;
                    
                    menu.setPopupMenuItems( PopupMenuItem.createRadioItem(ORDER_DISTANCE, getString(R.string.order_distance), preferedOrder == ORDER_DISTANCE),
                    						PopupMenuItem.createRadioItem(ORDER_PRICE, getString(R.string.price_promo), preferedOrder == ORDER_PRICE),
                                            PopupMenuItem.createRadioItem(ORDER_PRICE_DESC, getString(R.string.price_promo_desc), preferedOrder == ORDER_PRICE_DESC),
                                            PopupMenuItem.createRadioItem(ORDER_ALPHA, getString(R.string.order_alpha), preferedOrder == ORDER_ALPHA));
                }
                
                menu.show();
                break;
                
            default:
                return super.onTitleBarItemSelected(item);
        }
        
        return true;
    }
    
    @Override
    public boolean onBack() {
        // Back is consumed in this order: by the base class, then by returning from pager to list
        // (unless the screen opened directly on a promotion), then by closing the search bar;
        // otherwise the caller handles it.
        if (super.onBack())
            return true;
        
        if (mMode == VIEWPAGER && !mWasDirectPagerMode) {
            switchToListViewMode();
            return true;
        }
        
        if (mSearchView != null) {
            exitSearchUi();
            return true;
        }
        
        return false;
    }

    @Override
    public void onDataChanged(Bundle args) {
        super.onDataChanged(args);
        
        // Only the two codes below trigger a reload; any other value is ignored here after the
        // base class has handled it.
        int dataChangedWhat = args.getInt("fr.drasaria.android.prixing.extra.DATA_CHANGED");
        
        switch(dataChangedWhat) {
            // Both cases call restartLoader without changing mCurrentLoaderId, so later sort
            // changes or sync completion still rerun the previously chosen loader.
            case 12:
                // rafraîchit la promotion affichée
                if (mPromotionId != INVALID_ID)
                    mLoaderManager.restartLoader(LOADER_PROMOTIONS_FROM_SINGLE_ID, null, this);
                break;
            case 13:
                // rafraîchit les promotions du catalogue
                if (mCatalogueId != INVALID_ID)
                    mLoaderManager.restartLoader(LOADER_PROMOTIONS_FROM_CATALOGUE, null, this);
                break;
        }
    }

    /**
     * Replaces the title bar content with a search field; results are filtered as the text
     * changes, not on submit.
     */
    private void enterSearchUi() {
        mSearchView = new SearchView(this);
        mSearchView.setLoadingIndicatorEnabled(true);
        mSearchView.setQueryHint(getString(R.string.rechercher));
        mSearchView.setOnQueryListener(this);
        mSearchView.setSubmitButtonEnabled(false);
        
        // Search results are shown in the list, so an open pager is closed first.
        if (mMode == VIEWPAGER)
            switchToListViewMode();
        
        getTitleBar().setCustomView(mSearchView);
        
        mSearchView.requestFocus();
    }
    
    private void exitSearchUi() {
        getTitleBar().setCustomView(null);
        // Passing null clears mQuery. The unfiltered list is reloaded only if a search text had
        // been set.
        restartLoader(null);
        
        mSearchView = null;
    }
    
    @Override
    public void onQueryTextChange(SearchView view, String queryText) {
        // Clears the pager target so a filtered reload does not reopen a promotion from the
        // previous result set.
        mPromotionId = 0;
        mPromotionIndex = -1;
        
        if (mMode == VIEWPAGER)
            switchToListViewMode();
            
        // Trimming keeps the word split in onCreateLoader from producing an empty first term.
        // Blank input becomes "", which onCreateLoader treats as no filter.
        restartLoader(queryText.trim());
    }
    
    /**
     * Reloads only when the query actually changed; TextUtils.equals also treats two nulls as
     * equal. mQuery is updated even before any loader exists, so the first loader already applies
     * it.
     */
    private void restartLoader(String query) {
        if (!TextUtils.equals(query, mQuery)) {
            mQuery = query;
            if (mCurrentLoaderId > 0)
                mLoaderManager.restartLoader(mCurrentLoaderId, null, this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A fresh pager adapter is set on every tap, built on the cursor for catalogue lists and
        // on mPromotions otherwise.
        if (mCursor != null) {
            mViewPager.setAdapter(new PromotionFragmentsCursorAdapter());
        }
        
        else {
            mViewPager.setAdapter(new PromotionFragmentsArrayAdapter());
            
            // When the tapped row already is the pager's current item, the trace is posted here;
            // other positions get it from onPageSelected.
            if(position == mViewPager.getCurrentItem()) {
            	addPromotionTrace(mPromotions.get(position).id);
            }
        }
        
        mViewPager.setCurrentItem(position);
        switchToPagerMode();
    }

    /**
     * The two mode switches only toggle visibility and mMode; the adapters stay attached, so
     * switching back shows the same data.
     */
    private void switchToPagerMode() {
        mViewPager.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
        mMode = VIEWPAGER;
    }
    
    private void switchToListViewMode() {
        mViewPager.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
        mMode = LISTVIEW;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        
        // On affiche le spinner de chargement
        mStatefulView.setState(StatefulView.State.Loading);
        // The pager is hidden while loading; the catalogue branch of onLoadFinished shows it again
        // if the screen was in pager mode.
        mViewPager.setVisibility(View.GONE);
        
        // Récupération de l'emplacement GPS de l'utilisateur
        Location userLocation = ((LocatorManager) getPrixingService("prixing:locator")).getUserLocation();
        
        // On remplace l'emplacement si des coordonnées sont forcés
        if (mForcedLatitude != 0.0d && mForcedLongitude != 0.0d) {
            // A provider-less Location object carries the forced coordinates into the distance
            // expression.
            userLocation = new Location((String) null);
            userLocation.setLatitude(mForcedLatitude);
            userLocation.setLongitude(mForcedLongitude);
        }
        
        // Normalises the stored order exactly as the sort popup does, so catalogue order never
        // applies without a catalogue and distance order never applies with one.
        int loaderType = mPreferences.getInt(PROMOTIONS_PREFERED_ORDER, 1);
        
        if (loaderType == ORDER_CATALOGUE && mCatalogueId == INVALID_ID)
            loaderType = ORDER_DISTANCE;
        else if (loaderType == ORDER_DISTANCE && mCatalogueId != INVALID_ID)
            loaderType = ORDER_CATALOGUE;
        
        String sortOrder;
        
        // Unknown stored values fall through to alphabetical order.
        switch (loaderType) {
            case ORDER_CATALOGUE:
                sortOrder = PromotionsQuery.ORDER_CATALOGUE;
                break;
            case ORDER_CATEGORY:
                sortOrder = PromotionsQuery.ORDER_CATEGORY;
                break;
            case ORDER_PRICE:
                sortOrder = PromotionsQuery.ORDER_PRICE;
                break;
            case ORDER_PRICE_DESC:
                sortOrder = PromotionsQuery.ORDER_PRICE_DESC;
                break;
            case ORDER_DISTANCE:
                sortOrder = PromotionsQuery.ORDER_DISTANCE;
                break;
            case ORDER_ALPHA:
            default:
                sortOrder = PromotionsQuery.ORDER_ALPHA;
                break;
        }

        Uri baseUri;
        String selection = null;
        ArrayList<String> selectionArgs = new ArrayList<String>();
        
        // Si on est en train de faire une recherche, on complète la sélection SQL par les mots clés
        if (!TextUtils.isEmpty(mQuery)) {
            ArrayList<String> queryPartsSelection = new ArrayList<String>();
            String searchSelectionFormat = "(Promotions.title LIKE ? OR Promotions.description LIKE ?)";
            for (String queryPart : mQuery.split("\\s+")) {
                queryPartsSelection.add(searchSelectionFormat);
                String searchTerm = "%"+queryPart+"%";
                selectionArgs.add(searchTerm);
                selectionArgs.add(searchTerm);
            }
            selection = TextUtils.join(" AND ", queryPartsSelection); 
        }
        
        // Default projection, used by the catalogue and fallback branches; the other branches
        // switch to their own arrays.
        String[] projection = PromotionsQuery.PROJECTION;
        
        switch (id) {
            case LOADER_PROMOTIONS_FROM_CATALOGUE:
                // The catalogue query puts the promotion id in the distance and chain-logo slots,
                // which keeps the column count and the index constants the same as the full
                // projection.
                projection[PromotionsQuery.DISTANCE] = "Promotions._id";
                projection[PromotionsQuery.CHAIN_LOGO] = "Promotions._id";
                baseUri = PrixingContract.Promotions.CONTENT_WITH_CATALOGUES_AND_CATEGORIES_URI.buildUpon().appendPath(Long.toString(mCatalogueId)).build();
                break;
            case LOADER_PROMOTIONS_FROM_IDS:
                projection = PromotionsQuery.PROJECTION_WITH_SHOP_NAME;
                // The distance column is an SQL expression built from the user or forced location,
                // and it is what ORDER_DISTANCE sorts on.
                projection[PromotionsQuery.DISTANCE] = ContentHelper.buildDistanceProjection(userLocation);
                projection[PromotionsQuery.CHAIN_LOGO] = "Chains.logo";
                baseUri = PrixingContract.Promotions.CONTENT_WITH_CATALOGUES_AND_CATEGORIES_AND_SHOPS_AND_CHAINS_URI;
                
                // " AND " is appended only when a search clause already exists, so the id or
                // category filter joins it correctly.
                if (TextUtils.isEmpty(selection))
                    selection = "";
                else
                    selection += " AND ";
                
                // The id list takes precedence; the category filter applies only when no ids are
                // set and the category id is positive. Ids pass through joinNumericIds before
                // being inlined into the SQL.
                if (!TextUtils.isEmpty(mPromotionIds)) 
                    selection += "Promotions._id IN ("+joinNumericIds(mPromotionIds)+")";
                else if (mCategoryId > 0)
                	selection += "Promotions.category_id=" + mCategoryId;
                
                // Distance becomes a secondary key; for example, a price order becomes
                // "price_promo,distance DESC".
                if (loaderType != ORDER_DISTANCE)
                    sortOrder += "," + PromotionsQuery.ORDER_DISTANCE;
                
                // Rows whose title contains the brand sort first. With brand X, the order becomes
                // "CASE WHEN Promotions.title LIKE '%X%' THEN 0 ELSE 1 END,price_promo,distance
                // DESC" for a price sort.
                if (getIntent().getExtras().containsKey(EXTRA_SPLIT_LIST)) {
                    // Les apostrophes sont doublées pour rester dans le littéral SQL
                    String brand = getIntent().getExtras().getString(EXTRA_SPLIT_LIST);
                    if (brand != null)
                        brand = brand.replace("'", "''");
                    String split = String.format(PromotionsQuery.ORDER_BRAND_FORMAT, brand) + ",";
                    sortOrder = split + sortOrder;
                }
                
                break;
            case LOADER_PROMOTIONS_FROM_SINGLE_ID:
                // Looks up a single promotion with a bound parameter and a shorter projection, in
                // no particular order.
                projection = PromotionsQuery.PROJECTION_SIMPLE;
                baseUri = PrixingContract.Promotions.CONTENT_WITH_CATALOGUES_URI;
                selectionArgs.add(String.valueOf(mPromotionId));
                selection = "Promotions._id=?";
                sortOrder = null;
                break;
            // Any other id is handled like the catalogue loader.
            default:
                projection[PromotionsQuery.DISTANCE] = "Promotions._id";
                projection[PromotionsQuery.CHAIN_LOGO] = "Promotions._id";
                baseUri = PrixingContract.Promotions.CONTENT_WITH_CATALOGUES_AND_CATEGORIES_URI.buildUpon().appendPath(Long.toString(mCatalogueId)).build();
                break;
        }
        
        // The argument list becomes an empty array when there is no search and no bound id.
        CursorLoader loader = new CursorLoader(this,
                baseUri,
                projection,
                selection,
                selectionArgs.toArray(new String[selectionArgs.size()]),
                sortOrder);

        return loader;
    }

    /**
     * Keeps only the comma-separated pieces that parse as longs and writes them back in canonical
     * form. For example, " 12, abc,7 " gives "12,7"; if no piece parses, the result is an empty
     * string.
     */
    private static String joinNumericIds(String ids) {
        ArrayList<String> parts = new ArrayList<String>();
        for (String part : ids.split(",")) {
            try {
                parts.add(String.valueOf(Long.parseLong(part.trim())));
            } catch (NumberFormatException e) {
                // identifiant non numérique ignoré
            }
        }
        return TextUtils.join(",", parts);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each branch decides the visible state and the pager behaviour for its own source.
        switch (loader.getId()) {
            case LOADER_PROMOTIONS_FROM_CATALOGUE:
                // Gérer l'affichage du loader
                if (CursorUtils.isEmpty(cursor)) {
                    mStatefulView.setState(StatefulView.State.Empty);
                } else {
                    mStatefulView.setState(StatefulView.State.Data);
                    
                    if (mMode == VIEWPAGER)
                        mViewPager.setVisibility(View.VISIBLE);
                }
                
                // After a catalogue load, re-checks sync: an empty result while syncing switches
                // to the spinner and waits for the receiver.
                if (mCatalogueId != INVALID_ID)
                    updateStatefulView();
                
                mCursor = cursor;
                
                // mPromotionIndex counts the rows passed before the row with mPromotionId; for
                // example, a match on the third row gives 2. With no match, the count ends at the
                // number of rows.
                if (mPromotionId != INVALID_ID) {
                    mPromotionIndex = 0;
                    
                    if (mCursor != null) {
                        while (mCursor.moveToNext() && mPromotionId != mCursor.getLong(PromotionsQuery.PROMOTION_ID))
                            mPromotionIndex++;
                    }
                }
                
                // The list adapter is created once; later catalogue results only swap its cursor.
                if (mListAdapter == null) {
                    mListAdapter = new PromotionsCursorAdapter(this, getIntent().getExtras().getString(EXTRA_SPLIT_LIST));
                    mListView.setAdapter(mListAdapter);
                }
                
                mListAdapter.swapCursor(mCursor);
                
                // A new pager adapter is set so its page count reflects the new cursor.
                mViewPager.setAdapter(new PromotionFragmentsCursorAdapter());

                // The pager opens on the found promotion only if it was already showing or the
                // screen was launched on that promotion.
                if (mPromotionIndex >= 0 && (mMode == VIEWPAGER || mDirectPagerMode)) {
                    mViewPager.setCurrentItem(mPromotionIndex);
                    switchToPagerMode();
                    
                    // Une fois le viewPager en mode direct lancé, on ferme le mode direct pager
                    // afin que le bouton back repasse en mode ListView et ne quitte pas l'activité.
                    if (mDirectPagerMode)
                        mDirectPagerMode = false;
                }
                
                break;
            case LOADER_PROMOTIONS_FROM_IDS:
                // Aucune promotion trouvée hors recherche : on charge la promotion seule
                if (cursor.getCount() == 0 && mPromotionId != INVALID_ID && TextUtils.isEmpty(mQuery)) {
                    mCurrentLoaderId = LOADER_PROMOTIONS_FROM_SINGLE_ID;
                    mLoaderManager.initLoader(mCurrentLoaderId, null, this);
                    return;
                }
                
                // Deduplication runs off the main thread; the result replaces mPromotions in
                // onPostExecute.
                new BuildPromotionsArray().execute(cursor);

                break;
            case LOADER_PROMOTIONS_FROM_SINGLE_ID:
                // Promotion absente : on tente une seule synchronisation des catalogues
                if (cursor.getCount() == 0 && !mHasTriedSync) {
                    mHasTriedSync = true;
                    mCurrentLoaderId = LOADER_PROMOTIONS_FROM_IDS;
                    mSynchronizationManager.syncCatalogues(mPromotionId);
                } else {
                    // On a hit, or on a second miss, the screen enters single mode. The title bar
                    // drops search and sort, and an empty result ends in the Empty state.
                    mSingleMode = true;
                    invalidateTitleBarItems();
                    new BuildPromotionsArray().execute(cursor);
                }
                break;
        }
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) { }

    @Override
    public void onPopupMenuItemClicked(PopupMenu popupMenu, int position, int id) {
        
        // Ids below 7 are sort orders. The loader is destroyed before initLoader, because
        // initLoader would otherwise reuse the existing loader without calling onCreateLoader. The
        // preference is committed first so that onCreateLoader reads the new order.
        if (id < 7) {
            if (mCurrentLoaderId > 0) {
                mLoaderManager.destroyLoader(mCurrentLoaderId);
                
                mPreferences.edit().putInt(PROMOTIONS_PREFERED_ORDER, id).commit();
                
                mLoaderManager.initLoader(mCurrentLoaderId, null, this);
            }
            
        } else if (id == CATALOGUES) {
            showCatalogue();
        } else if (id == SHOPS) {
        	showShop();
        }
        
        popupMenu.dismiss();
    }
    

    /**
     * Affiche la liste des magasins du catalogue
     */ 
    public void showShop() {
        // Needs a selected promotion (pager mode) or a catalogue list; otherwise a short hint is
        // shown instead.
        if (mMode != VIEWPAGER && mCurrentLoaderId != LOADER_PROMOTIONS_FROM_CATALOGUE) {
        	Crouton.makeText(this, getString(R.string.select_promotion_shops), 3).show();
            return;
        }
        
        long catalogueId = mCatalogueId; 
        
        // For id lists, the catalogue comes from the promotion's first PromotionsPerCatalogues
        // row, or 0 when it has none.
        if (mCurrentLoaderId == LOADER_PROMOTIONS_FROM_IDS)
        	catalogueId = getCatalogueIdFromPromotionId(mPromotionId)[0];
        
        new ShopsListDialog(this, catalogueId).show();
    }
    
    /**
     * Affiche la liste des catalogues
     */ 
    public void showCatalogue() {
        if (mMode != VIEWPAGER && mCurrentLoaderId != LOADER_PROMOTIONS_FROM_CATALOGUE) {
        	Crouton.makeText(this, getString(R.string.select_promotion_catalogue), 3).show();
            return;
        }
        
        // Result extras ask the receiving screen to show the catalogue modally.
        Intent results = new Intent();
        results.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
        results.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
        
        // Holds the catalogue id at index 0 and the page number at index 1 for the current
        // promotion; both are 0 when no row is found.
        long[] idPage = getCatalogueIdFromPromotionId(mPromotionId);
        
        // Both loader cases act the same: with a catalogue id, the activity returns the page and
        // promotion to its caller and finishes; without one, it opens CatalogueActivity. In
        // single-id mode nothing happens.
        switch (mCurrentLoaderId) {
            case LOADER_PROMOTIONS_FROM_CATALOGUE:
                // Ferme l'activité en ramenant l'info sur le catalogue précédent.
                // Permet au catalogue précédent d'être réutilisé.
                if (mCatalogueId != INVALID_ID) {
                    results.putExtra("fr.drasaria.beamy.extra.PAGE_NUMBER", (int)idPage[1]);
                    results.putExtra("fr.drasaria.beamy.extra.PROMOTION_ID", mPromotionId);
                    setResult(RESULT_OK, results);
                    finish();
                }
                // Ou lance le nouveau catalogue dans CatalogueActivity.
                else {
                    Intent intent = new Intent(this, CatalogueActivity.class);
                    intent.putExtra("fr.drasaria.beamy.extra.CATALOGUE_ID", idPage[0]);
                    intent.putExtra("fr.drasaria.beamy.extra.PROMOTION_ID", mPromotionId);
                    intent.putExtra("fr.drasaria.beamy.extra.PAGE_NUMBER", (int)idPage[1]);
                    intent.putExtra("fr.drasaria.beamy.extra.COMES_FROM_LIST", mComesFromList);
                    startActivity(intent);
                }
                break;
            case LOADER_PROMOTIONS_FROM_IDS:
                // Ferme l'activité en ramenant l'info sur le catalogue précédent.
                // Permet au catalogue précédent d'être réutilisé.
                if (mCatalogueId != INVALID_ID) {
                    results.putExtra("fr.drasaria.beamy.extra.PAGE_NUMBER", (int)idPage[1]);
                    results.putExtra("fr.drasaria.beamy.extra.PROMOTION_ID", mPromotionId);
                    setResult(RESULT_OK, results);
                    finish();
                }
                // Ou lance le nouveau catalogue dans CatalogueActivity.
                else {
                    Intent intent = new Intent(this, CatalogueActivity.class);
                    intent.putExtra("fr.drasaria.beamy.extra.CATALOGUE_ID", idPage[0]);
                    intent.putExtra("fr.drasaria.beamy.extra.PROMOTION_ID", mPromotionId);
                    intent.putExtra("fr.drasaria.beamy.extra.PAGE_NUMBER", (int)idPage[1]);
                    intent.putExtra("fr.drasaria.beamy.extra.COMES_FROM_LIST", mComesFromList);
                    startActivity(intent);
                }
                break;
        }
    }
    
    /**
     * Reads only the first matching row, so a promotion listed in several catalogues yields the
     * first one the provider returns. The cursor is closed on every path.
     */
    private long[] getCatalogueIdFromPromotionId(long promotionId) {
        long[] catalogueId = new long[2];
        
        Cursor cursor = getContentResolver().query(PrixingContract.PromotionsPerCatalogues.CONTENT_URI,
                                                    new String[] { "PromotionsPerCatalogues.catalogue_id", "PromotionsPerCatalogues.page" },
                                                    "PromotionsPerCatalogues.promotion_id=?",
                                                    new String[] { String.valueOf(promotionId) },
                                                    null);
        
        if (cursor != null && cursor.moveToFirst()) {
            catalogueId[0] = cursor.getLong(0);
            catalogueId[1] = cursor.getInt(1);
        }
        
        if (cursor != null)
            cursor.close();
        
        return catalogueId;
    }
    
    /**
     * The three request methods hit the same endpoint and differ only in the parameter sent;
     * ApiPromotionHandler saves the response and starts the ids loader.
     */
    private void requestPromotionsForCategory() {
        Bundle params = new Bundle();
        params.putString("category_id", String.valueOf(mCategoryId));
        getBeamy().getApiRunner().requestRails("GET", "v3/promotions", params, new ApiPromotionHandler(this, this));
    }
    
    private void requestPromotionsForQuery() {
        Bundle params = new Bundle();
        params.putString("query", mPromotionQuery);
        getBeamy().getApiRunner().requestRails("GET", "v3/promotions", params, new ApiPromotionHandler(this, this));
    }
    
    private void requestPromotionsForIds() {
        Bundle params = new Bundle();
        params.putString("ids", mPromotionIds);
        getBeamy().getApiRunner().requestRails("GET", "v3/promotions", params, new ApiPromotionHandler(this, this));
    }
    
    /**
     * Construit la liste des promotions du curseur, sans doublons.
     */
    private class BuildPromotionsArray extends AsyncTask<Cursor, Void, ArrayList<Promotion>> {

        @Override
        protected ArrayList<Promotion> doInBackground(Cursor... params) {
            // Keeps the first row for each promotion id; a promotion repeated on several joined
            // rows, such as one per shop, appears once.
            ArrayList<Promotion> promotions = new ArrayList<Promotion>();
            
            if (params == null || params.length < 1)
                return promotions;
            
            Cursor cursor = params[0];
            
            if (cursor != null) {
                boolean isAdd;

                // Rewinds before reading, so the whole cursor is read whatever position the
                // adapters left it in.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    isAdd = true;
                    
                    // Column 0 is the promotion id in every PromotionsQuery projection.
                    long promotionId = cursor.getLong(0);
                    
                    for (Promotion promotion : promotions) {
                        if (promotion.id == promotionId) {
                            isAdd = false;
                            break;
                        }
                    }
                    
                    if (isAdd)
                        promotions.add(new Promotion(cursor, mSingleMode));
                }
                
            }
            
            return promotions;
            
        }
        
        @Override
        protected void onPostExecute(ArrayList<Promotion> result) {
            // Runs on the main thread, so replacing mPromotions here is ordered with the adapters
            // that read it.
            mPromotions = result;
            
            // An existing array adapter is notified; a cursor adapter, or no adapter, is replaced
            // so the pager reads mPromotions.
            PagerAdapter pagerAdapter = mViewPager.getAdapter();
            if (pagerAdapter instanceof PromotionFragmentsArrayAdapter)
                pagerAdapter.notifyDataSetChanged();
            else
                mViewPager.setAdapter(new PromotionFragmentsArrayAdapter());
            
            if (result.size() > 0)
                mStatefulView.setState(StatefulView.State.Data);
            else
                mStatefulView.setState(StatefulView.State.Empty);
            
            // The first promotion becomes the current one, matching the pager's first page.
            if (mPromotions.size() > 0)
                mPromotionId = mPromotions.get(0).id;
            
            // A new list adapter is built for each result, with the same brand split as the cursor
            // adapter.
            mListView.setAdapter(new PromotionsArrayAdapter(PromotionsListActivity.this, result, getIntent().getExtras().getString(EXTRA_SPLIT_LIST)));
            
            // In direct mode, the pager is shown once on the first result and the flag is cleared,
            // so later results leave the list-or-pager choice to the user.
            if (mDirectPagerMode) {
                switchToPagerMode();
                mDirectPagerMode = false;
            }
        }
        
    }
    
    private class ApiPromotionHandler extends HandlerHelper.ReportHandler {
        
        public ApiPromotionHandler(PrixingActivity prixingActivity, Activity activity) {
            super(prixingActivity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            // The base handler runs first. api_init shows the spinner and api_result_ok saves the
            // JSON; other message codes are left to the base handler.
            super.handleMessage(msg);
            Bundle data = msg.getData();
            
            if (msg.what == R.id.api_init) {
                mStatefulView.setState(StatefulView.State.Loading);
            } else if (msg.what == R.id.api_result_ok) {
                new SavePromotionsInDb().execute(data.getString("json"));
            }
        }
    }
    
    /**
     * Enregistre en base les promotions reçues de l'API puis charge la liste correspondante.
     */
    private class SavePromotionsInDb extends AsyncTask<String, Integer, String> {
        /**
         * Ids returned by the database save; they start empty so a response without promotions
         * yields no ids.
         */
        private ArrayList<Long> mIds;
        
        @Override
        protected void onPreExecute() {
            mIds = new ArrayList<Long>();
        }
        
        @Override
        protected String doInBackground(String... params) {
            String json = params[0];
            try {
                JSONObject object = new JSONObject(json);
                // A response without a "promotions" key leaves mIds empty, so null is returned and
                // the Empty state is shown.
                if (object.has("promotions"))
                    mIds = PrixingContract.Promotions.saveJSONArrayFromApi(object.getJSONArray("promotions"), getContentResolver());
                
                if (mIds.size() > 0)
                    return TextUtils.join(",", mIds);
            } catch (JSONException e) {
                // A malformed response is reported through the application and also ends in the
                // Empty state.
                PrixingApplication.getInstance().reportExceptionToCapptain(e);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(String ids) {
            // The saved ids replace mPromotionIds, and the ids loader shows exactly the promotions
            // the API returned.
            if (ids != null) {
                mPromotionIds = ids;
                mCurrentLoaderId = LOADER_PROMOTIONS_FROM_IDS;
                mLoaderManager.initLoader(mCurrentLoaderId, null, PromotionsListActivity.this);
            } else {
                mStatefulView.setState(StatefulView.State.Empty);
            }
        }
    }
    
    private class PromotionFragmentsArrayAdapter extends FragmentStatePagerAdapter {
        
        public PromotionFragmentsArrayAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is built from mPromotions, so the pager must be notified or replaced
            // whenever that list changes, as onPostExecute does.
            return PromotionFragment.newInstance(mPromotions.get(position), 
                                                getIntent().getBooleanExtra(EXTRA_FROM_CATALOGUE, false),
                                                mComesFromList,
                                                mSingleMode);
        }

        @Override
        public int getCount() {
            return mPromotions.size();
        }
        
    }
    
    private class PromotionFragmentsCursorAdapter extends FragmentStatePagerAdapter {
        
        public PromotionFragmentsCursorAdapter() {
            super(getSupportFragmentManager());
        }
        
        @Override
        public Fragment getItem(int position) {
            // The fragment factory reads the row under the cursor, so the shared cursor is moved
            // to the requested page first; the adapter is only set once mCursor is assigned.
            mCursor.moveToPosition(position);
            return PromotionFragment.newInstance(mCursor, mChainLogoUrl, mCatalogueId, true, mComesFromList);
        }

        @Override
        public int getCount() {
            return mCursor.getCount();
        }

    }
    
    /**
     * Posts a view trace and a screen view for the promotion. For category lists, it also sends an
     * event with the category name and the fourth column of Promotion.Query.PROJECTION. Ids of 0
     * or below skip the database lookup.
     */
    private void addPromotionTrace(long promotionId) {
        getApiRunner().postTrace("Promotion", promotionId, "view");
        sendView("Catalogues - Détails promotion");
        if(promotionId > 0) {	        
	        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());	        
	        Cursor promotionCursor = getContentResolver().query(PrixingContract.Promotions.buildPromotionUri(promotionId),  Promotion.Query.PROJECTION, null, null, null);
	        if(promotionCursor != null) {
	        	if(promotionCursor.moveToFirst()) {
	        		if(mCategoryId != INVALID_ID) {
	        			Category category = Category.find(mCategoryId, getApplicationContext());
	        			sendEvent("Basis-event", "Load", "Catalogues - Détails promotion" +" - "+mCategoryId +" - "+(category != null ? category.name : "null")+" - "+promotionCursor.getString(3)+" - "+preferences.getString("hn_id", "0"), 0L);
	        		}
	        	}
				CursorUtils.closeQuietly(promotionCursor);
	        }
        }
    }
    
    /**
     * The three projections share the same column order, so one set of index constants fits all of
     * them. PROJECTION_SIMPLE stops at EXPIRED (12), and PROJECTION_WITH_SHOP_NAME adds SHOP_NAME
     * at 17.
     */
    public interface PromotionsQuery {
        String[] PROJECTION = new String[] {
                "Promotions._id",
                "Promotions.title",
                "Promotions.description",
                "url_image_small",
                "price_normal",
                "price_promo",
                "date_start",
                "date_end",
                "url_image_big",
                "url_image_brand",
                "page",
                "mecanique",
                "date_end<strftime('%s','now')",
                "Categories.name",
                "distance",
                "Chains.logo",
                "Promotions.category_id"
        };
        
        String[] PROJECTION_WITH_SHOP_NAME = new String[] {
                "Promotions._id",
                "Promotions.title",
                "Promotions.description",
                "url_image_small",
                "price_normal",
                "price_promo",
                "date_start",
                "date_end",
                "url_image_big",
                "url_image_brand",
                "page",
                "mecanique",
                "date_end<strftime('%s','now')",
                "Categories.name",
                "distance",
                "Chains.logo",
                "Promotions.category_id",
                "Shops.name"
        };

        /*
         * Types of data: promotion_id(int) title(string) description(string) image_small(string)
         * price_normal(float) price_promo(float) date_start(int) date_end(int) image_big(string)
         * page(int) mecanique(string)
         */
        static final String[] PROJECTION_SIMPLE = new String[] {
            "Promotions._id",
            "Promotions.title",
            "Promotions.description",
            "url_image_small",
            "price_normal",
            "price_promo",
            "date_start",
            "date_end",
            "url_image_big",
            "url_image_brand",
            "page",
            "mecanique",
            "date_end<strftime('%s','now')"
        };

        /**
         * Column indexes into the projections above; DISTANCE and CHAIN_LOGO are also the slots
         * that onCreateLoader overwrites per loader.
         */
        int PROMOTION_ID = 0;
        int TITLE = 1;
        int DESCRIPTION = 2;
        int URL_IMAGE_SMALL = 3;
        int PRICE_NORMAL = 4;
        int PRICE_PROMO = 5;
        int DATE_START = 6;
        int DATE_END = 7;
        int URL_IMAGE_BIG = 8;
        int URL_IMAGE_BRAND = 9;
        int PAGE_NUMBER = 10;
        int MECANIQUE = 11;
        /**
         * SQLite's strftime('%s','now') returns the current Unix time in seconds, so this column
         * is 1 when date_end has already passed and 0 otherwise.
         */
        int EXPIRED = 12;
        int CATEGORY_NAME = 13;
        int DISTANCE = 14;
        int CHAIN_LOGO = 15;
        int CATEGORY_ID = 16;
        int SHOP_NAME = 17;

        // Filtre pour ne récupérer que les promotions non expirées
        String DATE_SELECTION = "(date_end > strftime('%s','now'))";

        String COLUMN_EXPIRED = "date_end<strftime('%s','now')";

        /**
         * ORDER BY fragments chosen in onCreateLoader; the catalogue order follows page and then
         * rank within the page.
         */
        String ORDER_CATALOGUE = "PromotionsPerCatalogues.page,PromotionsPerCatalogues.rank";
        String ORDER_CATEGORY = "Categories.name";
        String ORDER_PRICE = "price_promo";
        String ORDER_PRICE_DESC = "price_promo DESC";
        String ORDER_ALPHA = "Promotions.title";
        /**
         * Format string for String.format, where each %% becomes a literal % so the LIKE matches
         * the brand anywhere in the title.
         */
        String ORDER_BRAND_FORMAT = "CASE WHEN Promotions.title LIKE '%%%s%%' THEN 0 ELSE 1 END";
        /**
         * Sorts by the computed distance column, which only the ids loader fills with a real
         * value.
         */
        String ORDER_DISTANCE = "distance DESC";
    }

	/**
	 * Submitting does nothing extra: results already follow each text change, and enterSearchUi
	 * disables the submit button.
	 */
	@Override
	public boolean onQueryTextSubmit(SearchView searchView, String query) {
		return true;
	}
}
