/*
 * Builds the home screen: a sectioned list of premium offers, nearby premium catalogues and recent
 * posts read from a content provider, topped by a swipeable header of premium display banners. The
 * list is filled by chained cursor loaders. buildItemsList starts at the first stage with no
 * cached rows, each onLoadFinished branch starts the next stage, and the posts stage copies the
 * staged mItemsBuild into mItems, which backs ItemsAdapter. Banners come either from a JSON intent
 * extra or from a loader, and reach DisplayPagerAdapter through swapAdapterCursor. Sync
 * broadcasts, API errors and service failures set flags that updateStatefulView turns into a
 * loading, empty, error or data state. The activity also starts ads, crash reporting, a
 * version-gated tutorial and a location-settings prompt.
 */
package fr.drasaria.android.prixing;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.hcnx.hello.callbacks.HelloCallback;
import com.hcnx.hello.configuration.Hello;

import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.app.SynchronizationManager;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.config.Build;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.location.LocatorManager;
import fr.drasaria.android.prixing.model.Offer;
import fr.drasaria.android.prixing.provider.ContentHelper;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.android.prixing.util.PrixingUriMatcher;
import fr.drasaria.android.prixing.view.SquareRelativeLayout;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.BannerView;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.HoloDialogBuilder;
import fr.drasaria.android.prixing.widget.SectionedArrayAdapter;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import greendroid.widget.PageIndicator;

import java.util.ArrayList;
import java.util.Random;
import java.util.Stack;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own loader callbacks, list click listener, fast-access button listener and
 * StatefulView retry listener, so these callbacks all share the fields below.
 */
public class HomeActivity extends BaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, View.OnClickListener, StatefulView.OnActionClickListener {

    private static final String LOG_TAG = HomeActivity.class.getSimpleName();

    /**
     * Intent extra holding one display as JSON. onResume and checkDisplayForRedirect read the keys
     * id, action, url_320, url_480, url_720 and redirect from it.
     */
    public static final String EXTRA_DISPLAY = "fr.drasaria.beamy.extra.DISPLAY";

    /**
     * These hold the same values as the matching Item.TYPE_* constants (7, 5, 6 and 8); the code
     * below compares item types against the Item constants.
     */
    private static final int HEADER_CATALOGUES = 7;
    private static final int HEADER_OFFERS = 5;
    private static final int HEADER_POSTS = 6;
    private static final int GRID_OFFERS = 8;
    /**
     * Caps applied in onLoadFinished: at most 2 catalogues with distinct titles, 8 offers in the
     * grid (one per cell in rows_cells) and 3 posts.
     */
    private static final int MAX_PREMIUM_CATALOGUES = 2;
    private static final int MAX_PREMIUM_OFFERS = 8;
    private static final int MAX_POSTS = 3;
    /**
     * Loader ids read by onCreateLoader and onLoadFinished. The list chain runs OFFERS, then
     * CATALOGUES, then POSTS; DISPLAYS is loaded on its own for the banner pager.
     */
    private static final int LOADER_POSTS = 1;
    private static final int LOADER_OFFERS = 2;
    private static final int LOADER_DISPLAYS = 3;
    private static final int LOADER_CATALOGUES = 4;

    /**
     * Private preferences file holding the last stored version code and whether the
     * location-provider prompt may still be shown.
     */
    private static final String PREFS = "homeActivityPrefs";
    private static final String PREFS_APP_VERSION = "prefs:appVersion";
    private static final String PREFS_CHECK_LOCATION_PROVIDER = "prefs:checkLocationProvider";
    public static final String ARGUMENT_CAMPAIN_FOUND = "argument_campain_found";


    private final String CLIENT_ID = "client";
    private final String CLIENT_PASSWORD = "<client-password>";
    private ListView mListView;
    private ItemsAdapter mAdapter;
    /**
     * Rows shown by ItemsAdapter. They are replaced from mItemsBuild only when the posts loader
     * finishes.
     */
    private ArrayList<Item> mItems;
    /**
     * Cached offer header and grid item from the last non-empty offers load. When this is
     * non-empty, buildItemsList copies it instead of querying offers again.
     */
    private ArrayList<Item> mItemsOffer;
    /**
     * Cached catalogue header and rows. The catalogues load clears it and refills it only when at
     * least one catalogue is kept.
     */
    private ArrayList<Item> mItemsCatalogue;
    /**
     * Total number of rows in the last offers cursor, not just the 8 that are kept. A value above
     * 1 makes the offers header use its plural title.
     */
    private int mOffersCount;
    /**
     * Number of catalogues kept by the last load (0 to 2). It picks the singular or plural header
     * title.
     */
    private int mCataloguesCount;
    /**
     * Header content that wraps the banner pager. It stays hidden until swapAdapterCursor sees at
     * least one display.
     */
    private View mDisplayHeader;
    private ViewPager mViewPager;
    private PageIndicator mPageIndicator;
    /**
     * Grid cell ids in fill order. The grid binding shows the second table row only when there are
     * more than 4 offers, and makes cells past the offer count invisible.
     */
    private final int[] rows_cells = new int[]{R.id.layout_item_1, R.id.layout_item_2, R.id.layout_item_3, R.id.layout_item_4,
            R.id.layout_item_5, R.id.layout_item_6, R.id.layout_item_7, R.id.layout_item_8};
    /**
     * Picks a random starting banner each time the displays load.
     */
    private final Random mRandom = new Random();
    /**
     * Set when the offers cursor holds more than MAX_PREMIUM_OFFERS rows. It shows the see-all
     * button in the offers header.
     */
    private boolean mShowMoreOffers;
    /**
     * Set when the posts cursor has more than MAX_POSTS rows. It shows the see-all button in the
     * posts header.
     */
    private boolean mShowMorePosts;
    private PrixingUriMatcher mPrixingUriMatcher;
    private DisplayPagerAdapter mPagerAdapter;
    /**
     * False until the first posts load completes. Until then updateStatefulView keeps the Loading
     * state, whatever the error flags say.
     */
    private boolean mIsFirstTimeLoaded;
    private StatefulView mStatefulView;
    /**
     * Set by onApiErrorReceived when no network is connected. With an empty list it gives the
     * Empty state, which carries the no-connection text. Cleared by sync().
     */
    private boolean mIsApiError;
    /**
     * Set on a service failure, or when an API error arrives while a network is connected. With an
     * empty list it gives the server-down Error state. Cleared by sync().
     */
    private boolean mIsServiceUnavailable;
    private SynchronizationManager mSynchronizationManager;
    /**
     * l'interstitiel ad
     */
    private PublisherInterstitialAd mPublisherInterstitialAd;

    /**
     * Registered in onResume and unregistered in onPause, so sync-state changes refresh the state
     * view only while the activity is resumed.
     */
    private BroadcastReceiver mSyncStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateStatefulView();
        }
    };
    /**
     * Display JSON from the launching intent. It is set to null once a redirect display is
     * handled, so later resumes use the displays loader instead.
     */
    private String mDisplayJson;
    /**
     * Staging list filled across the chained loaders before it is copied into mItems.
     */
    private ArrayList<Item> mItemsBuild;
    /**
     * Guard against overlapping builds. buildItemsList sets it and the end of the posts load
     * clears it, so calls made while a chain is running return at once.
     */
    private boolean mIsBuilding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        mDisplayJson = i.getStringExtra(EXTRA_DISPLAY);

        mSynchronizationManager = SynchronizationManager.get(this);
        mPrixingUriMatcher = new PrixingUriMatcher(this);


        // Compares the stored version code with the current one. This runs before the home layout
        // is set, and it may launch the tutorial.
        doCheckUpdate();

        setHostContentView(R.layout.home_activity);
        // These lists must exist before the adapter is created and before onResume calls
        // buildItemsList.
        mItems = new ArrayList<Item>();
        mItemsOffer = new ArrayList<Item>();
        mItemsCatalogue = new ArrayList<Item>();

        setTitle(R.string.menu_f_news);

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);

        // Empty uses the no-connection specs and Error uses the server-down specs. Both retry
        // buttons reach sync() through onEmptyActionClicked and onErrorActionClicked.
        mStatefulView = (StatefulView) findViewById(R.id.state);
        mStatefulView.setEmptySpecs(R.string.home_no_connection_title, R.string.home_no_connection_subtitle,
                R.drawable.ic_empty_no_connection, R.string.retry);
        mStatefulView.setErrorSpecs(R.string.home_server_down_title, R.string.home_server_down_subtitle,
                R.drawable.ic_empty_server_down, R.string.retry);
        mStatefulView.setLoadingText(R.string.content_loading);
        mStatefulView.setOnActionClickListener(this);
        mStatefulView.setDataView(mListView);
        // Starts in Loading. updateStatefulView keeps it there until the first posts load sets
        // mIsFirstTimeLoaded.
        mStatefulView.setState(StatefulView.State.Loading);

        mPagerAdapter = new DisplayPagerAdapter();
        // The banner header is inflated with the list as parent but attached through
        // addHeaderView, so list positions given to onItemClick are shifted by the header count.
        final View header = getLayoutInflater()
                .inflate(R.layout.display_premium_view, mListView, false);
        mDisplayHeader = header.findViewById(R.id.header_content);
        mDisplayHeader.setVisibility(View.GONE);
        // Sizes the banner to the full display width, with a layout weight of 1.
        mDisplayHeader.setLayoutParams(new LinearLayout.LayoutParams(DeviceManager.getDisplayWidth(this), LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        mViewPager = (ViewPager) header.findViewById(R.id.view_pager);
        mViewPager.setAdapter(mPagerAdapter);
        // The listener traces a view for each selected banner and moves the active dot.
        mViewPager.setOnPageChangeListener(mOnDisplayPageChangeListener);
        mPageIndicator = (PageIndicator) header.findViewById(R.id.page_indicator);
        mPageIndicator.setDotType(0);
        // The header is added before setAdapter, which older ListView versions require. It carries
        // no data, so getItemAtPosition returns null for it.
        mListView.addHeaderView(header);

        findViewById(R.id.fast_access_fidelity_cards).setOnClickListener(this);
        findViewById(R.id.fast_access_scan).setOnClickListener(this);
        findViewById(R.id.fast_access_lists).setOnClickListener(this);

        // The location-provider dialog is considered here only when fine location is already
        // granted; otherwise checkLocator is reached only through onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            checkLocator();
        }

        // Given mItems. The posts load refills that list and then calls notifyDataSetChanged.
        mAdapter = new ItemsAdapter(this, mItems);
        mListView.setAdapter(mAdapter);

        mPublisherInterstitialAd = new PublisherInterstitialAd(this);
        mPublisherInterstitialAd.setAdUnitId(getString(R.string.interstitiel_ad_unit_id));
        // The listener shows the interstitial as soon as it finishes loading; closing it triggers
        // nothing.
        mPublisherInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The interstitiel ad loads asynchronously, so here we show the ad
                // as soon as it's ready
                mPublisherInterstitialAd.show();
            }

            @Override
            public void onAdClosed() {
            }
        });

        requestNewInterstitial();

        final BannerView banner = (BannerView) findViewById(R.id.banner);
        // Initialisation is skipped when the banner reports it is already set up. Otherwise its
        // hiding is tied to scrolling of the list.
        if (!banner.isInitialized()) {
            banner.init(null, this, getString(R.string.banner_ad_home));
            banner.autoHideOnListViewScroll(mListView);
        }

        Hello.getInstance(getApplicationContext()).showLog(false);

        // A consumer id is set only when UserManager returns a user; the user id is used as a
        // string.
        if (UserManager.get(getApplicationContext()).getUser() != null) {
            String id = String.valueOf(UserManager.get(getApplicationContext()).getUser().getIdUser());
            Hello.getInstance(getApplicationContext()).setConsumerId(String.valueOf(id));
        }
        // The callback stores whatever id the registration returns under "hn_id" in the default
        // preferences, whether or not isSuccess is true.
        Hello.getInstance(getApplicationContext()).register(new HelloCallback() {
            @Override
            public void onRequestFinished(boolean isSuccess, String hospitalNetId, Integer errorCode) {
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("hn_id", hospitalNetId).commit();
            }
        });

        checkForUpdates();

    }

    // Requests an interstitial ad; it is shown once loaded
    private void requestNewInterstitial() {
        // Marks the listed devices as test devices, then starts loading the ad; the listener's
        // onAdLoaded shows it.
        final PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                .addTestDevice(getResources().getString(R.string.test_device_id_1))
                .addTestDevice(getResources().getString(R.string.test_device_id_2))
                .addTestDevice("82F838D5767EEA7BA7ABDA04D2A80235")
                .build();
        mPublisherInterstitialAd.loadAd(adRequest);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list on each resume. The call returns at once if a build chain is still
        // running.
        buildItemsList();
        // This must run before the check below: a redirect display clears mDisplayJson, which
        // sends this resume down the loader path.
        checkDisplayForRedirect();

        // Without a JSON extra, banners come from the displays loader. With one, that single
        // display is shown without a query.
        if (TextUtils.isEmpty(mDisplayJson)) {
            LoaderManager.getInstance(this).restartLoader(LOADER_DISPLAYS, null, this);
        } else {
            MatrixCursor cursor = null;
            try {
                final JSONObject json = new JSONObject(mDisplayJson);
                // Builds a one-row cursor in DisplaysQuery.PROJECTION order, so the pager binds it
                // exactly like a loader row.
                cursor = new MatrixCursor(DisplaysQuery.PROJECTION);
                cursor.newRow()
                        .add(json.getLong("id"))
                        .add(json.getString("action"))
                        .add(json.getString("url_320"))
                        .add(json.getString("url_480"))
                        .add(json.getString("url_720"))
                ;

            } catch (JSONException e) {
                // If parsing fails before the cursor is created, null is passed below and the
                // banner header is hidden.
                getBeamy().reportExceptionToCapptain(e);
            }

            swapAdapterCursor(cursor);
        }


        // Paired with the unregister call in onPause.
        registerLocalReceiver(mSyncStateChangedReceiver, new IntentFilter("fr.drasaria.beamy.SYNC_CHANGED"));

        checkForCrashes();

        sendView("Home");
    }


    @Override
    public void onPause() {
        super.onPause();
        unregisterLocalReceiver(mSyncStateChangedReceiver);

        UpdateManager.unregister();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void checkForCrashes() {
        // Registers the crash manager with the app id from resources; onResume calls this each
        // time.
        CrashManager.register(this, getString(R.string.hockeyapp_id));
    }

    private void checkForUpdates() {
    }

    @Override
    public boolean onCreateTitleBarItems(TitleBar titleBar) {
        // Cards and scan items. onTitleBarItemSelected maps their ids to the same features as the
        // fast-access buttons.
        titleBar.add(R.id.tb_cards, TitleBarItem.Type.Cards);
        titleBar.add(R.id.tb_scan, TitleBarItem.Type.Scan);
        return true;
    }

    @Override
    public boolean onTitleBarItemSelected(TitleBarItem titleBarItem) {
        if (titleBarItem.getId() == R.id.tb_cards) {
            startFeature(PrixingActivity.Feature.FidelityCards);
        }

        if (titleBarItem.getId() == R.id.tb_scan) {
            startFeature(PrixingActivity.Feature.Scan);
        }
        // The base class is still called after a feature is started.
        return super.onTitleBarItemSelected(titleBarItem);
    }

    @Override
    public void onDataChanged(Bundle data) {
        super.onDataChanged(data);
        // The change code comes from the bundle passed by the base class. Codes not listed below
        // are ignored.
        int changeType = data.getInt("fr.drasaria.android.prixing.extra.DATA_CHANGED");
        switch (changeType) {
            // Code 1 drops both caches, so buildItemsList starts at the offers query and runs the
            // whole chain again.
            case 1:
                mItemsOffer.clear();
                mItemsCatalogue.clear();
                buildItemsList();
                break;

            // These codes keep the caches. When both offers and catalogues are cached, only the
            // posts query runs.
            case 9:
            case 12:
            case 14:
                buildItemsList();
                break;

            // Code 15 reloads only the banners.
            case 15:
                LoaderManager.getInstance(this).restartLoader(LOADER_DISPLAYS, null, this);
                break;

            default:
                // noop
                break;
        }
    }

    @Override
    public void onApiErrorReceived(Bundle data) {
        // The base error handling is skipped only when the message equals the no-network string.
        // The flags below are still updated either way.
        boolean showError = true;

        if (data != null) {
            String error = data.getString("fr.drasaria.android.prixing.extra.ERROR_MESSAGE");
            if (error != null) {
                String err = error;
                if (err.equals(getString(R.string.api_error_no_network))) {
                    showError = false;
                }
            }
        }

        if (showError) {
            super.onApiErrorReceived(data);
        }

        // A connected network means the server side failed, which maps to the Error state. No
        // connection maps to the Empty state with the no-connection text.
        if (checkNetwork()) {
            mIsServiceUnavailable = true;
        } else {
            mIsApiError = true;
        }
        updateStatefulView();
    }

    @Override
    public void onServiceUnavailable(Bundle data) {
        super.onServiceUnavailable(data);
        // Marks the service as down, so an empty list shows the server-down Error state.
        mIsServiceUnavailable = true;
        updateStatefulView();
    }

    /**
     * Starts the loader chain at the first stage that has no cache. An empty offer cache starts at
     * offers. Cached offers with no cached catalogues copies the offers and starts at catalogues.
     * With both cached, it copies both and loads only posts. Example: after change code 9 with
     * both caches filled, mItemsBuild gets the offer header, the grid, the catalogue header and
     * the catalogues, and the posts loader then appends the posts.
     */
    private void buildItemsList() {

        if (mIsBuilding)
            return;

        mIsBuilding = true;

        // Uses a fresh staging list for each build, so mItems keeps showing the previous rows
        // until the posts load swaps the new ones in.
        mItemsBuild = new ArrayList<Item>();

        // set offers and posts lists
        if (mItemsOffer.isEmpty()) {
            getSupportLoaderManager().restartLoader(LOADER_OFFERS, null, this);
        } else {

            for (final Item i : mItemsOffer) {
                mItemsBuild.add(i);
            }

            if (mItemsCatalogue.isEmpty()) {
                getSupportLoaderManager().restartLoader(LOADER_CATALOGUES, null, this);
            } else {

                for (final Item i : mItemsCatalogue) {
                    mItemsBuild.add(i);
                }

                getSupportLoaderManager().restartLoader(LOADER_POSTS, null, this);
            }
        }
    }

    /**
     * Removes from mItemsBuild every item whose type is in types. Walking backwards keeps the
     * remaining indexes valid after each removal, and the inner break moves on after the first
     * matching type. A reloaded section therefore replaces its earlier rows instead of duplicating
     * them.
     */
    private void removeBuildItems(int... types) {
        for (int i = mItemsBuild.size() - 1; i >= 0; i--) {
            for (final int type : types) {
                if (mItemsBuild.get(i).type == type) {
                    mItemsBuild.remove(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The banner header was added without data, so tapping it returns null here and the method
        // exits.
        final Item item = (Item) mListView.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        Intent intent;

        // Each type posts a trace before it navigates. Posts and grid cells also send an analytics
        // event.
        switch (item.type) {
            case Item.TYPE_POST:
                getApiRunner().postTrace("Post", item.id, "view");
                startPostActivity(item.id);
                sendEvent("Basic-event", "Tap",
                        "Home - Actualités - " + item.id + " - " + item.title, 0L);
                break;

            case Item.TYPE_OFFER:
                getApiRunner().postTrace("Offer", item.id, "home_click");
                intent = new Intent(this, OfferActivity.class);
                intent.putExtra("fr.drasaria.beamy.extra.OFFER_ID", item.id);
                startActivity(intent);
                break;

            // For grid rows, the id argument is the cell index passed by the grid cell click
            // handler, not a row id.
            case Item.TYPE_GRID:
                Item subItem = item.subItems.get((int) id);
                if (subItem != null) {
                    getApiRunner().postTrace("Offer", subItem.id, "home_click");
                    intent = new Intent(this, OfferActivity.class);
                    intent.putExtra("fr.drasaria.beamy.extra.OFFER_ID", subItem.id);
                    startActivity(intent);
                }

                sendEvent("Basic-event", "Tap",
                        "Home - Réduction à la une - " + subItem.id + " - " + subItem.title, 0L);
                break;

            // Catalogues open as a modal with style 2.
            case Item.TYPE_CATALOGUE:
                getApiRunner().postTrace("Catalogue", item.id, "home_click");
                intent = new Intent(this, CatalogueActivity.class);
                intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
                intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
                intent.putExtra("fr.drasaria.beamy.extra.CATALOGUE_ID", item.id);
                startActivity(intent);
                break;

            default:
                // noop
                break;
        }
    }

    /**
     * Chooses the state. Before the first posts load it is Loading. After it, with no rows: an API
     * error gives Empty, a service failure gives Error, an ongoing sync gives Loading, and
     * otherwise Empty. Any rows give Data. Example: loaded, 0 rows and mIsApiError true gives
     * Empty with the no-connection text.
     */
    private void updateStatefulView() {
        boolean hasContent = !mItems.isEmpty();
        // Any sync state other than Idle counts as syncing.
        boolean isSyncing = mSynchronizationManager.getSyncState() != SynchronizationManager.SyncState.Idle;

        if (!mIsFirstTimeLoaded) {
            mStatefulView.setState(StatefulView.State.Loading);
        } else {

            if (!hasContent && mIsApiError) {
                mStatefulView.setState(StatefulView.State.Empty);
            } else if (!hasContent && mIsServiceUnavailable) {
                mStatefulView.setState(StatefulView.State.Error);
            } else {

                if (isSyncing) {
                    if (!hasContent) {
                        mStatefulView.setState(StatefulView.State.Loading);
                    } else {
                        mStatefulView.setState(StatefulView.State.Data);
                    }
                } else {
                    if (!hasContent) {
                        mStatefulView.setState(StatefulView.State.Empty);
                    } else {
                        mStatefulView.setState(StatefulView.State.Data);
                    }
                }
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Stays null for an id that no case handles.
        Loader<Cursor> loader = null;

        switch (id) {
            case LOADER_POSTS:
                loader = new CursorLoader(this, PrixingContract.Posts.CONTENT_URI, PostsQuery.PROJECTION, null,
                        null, PostsQuery.ORDER);
                break;

            case LOADER_OFFERS:
                // Premium offers within their start and end dates (compared in unix seconds),
                // excluding offers that have an accepted or pending coupon. Random order lets the
                // 8 grid cells vary between loads.
                loader = new CursorLoader(this, PrixingContract.Offers.CONTENT_WITH_COUPONS_AND_CATEGORIES_URI,
                        Offer.Query.PROJECTION_WITH_CATEGORY,
                        "(date_start< strftime('%s','now') AND date_end > strftime('%s','now'))"
                                + " AND NOT EXISTS (SELECT * FROM Coupons WHERE offer_id=Offers._id AND (status='accepted' OR status='pending'))"
                                + " AND premium=1",
                        null, "RANDOM()");
                break;

            case LOADER_CATALOGUES:
                // The user location from the locator service feeds both the distance column and
                // the radius filter.
                final Location loc = ((LocatorManager) getPrixingService("prixing:locator")).getUserLocation();
                String[] projection = CataloguesQuery.PROJECTION;
                // projection refers to the interface's own PROJECTION array, so this writes the
                // distance expression into that shared array's DISTANCE slot.
                projection[CataloguesQuery.DISTANCE] = ContentHelper.buildDistanceProjection(
                        loc);
                // The resulting selection reads ((date_end > now) AND premium=1 AND (distance
                // filter within the device search radius)).
                String selection = "(" + CataloguesQuery.SELECTION_DATE
                        + CataloguesQuery.SELECTION_PREMIUM + " AND ";
                selection += "(" + ContentHelper.buildDistanceSelection(
                        loc, Double.valueOf(DeviceManager.get(this).getSearchRadius()))
                        + ")";
                selection += ")";
                loader = new CursorLoader(this,
                        PrixingContract.Catalogues.CONTENT_WITH_SHOPS_AND_CHAINS_URI,
                        projection,
                        selection,
                        null, CataloguesQuery.ORDER_RANDOM);
                break;

            case LOADER_DISPLAYS:
                // Premium-format displays that are running now, in random order.
                loader = new CursorLoader(this, PrixingContract.Displays.CONTENT_URI, DisplaysQuery.PROJECTION,
                        (DisplaysQuery.SELECTION_DATE + DisplaysQuery.SELECTION_PREMIUM), null, DisplaysQuery.ORDER_RANDOM);
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {

            // Last stage of the chain: it replaces post rows in staging, publishes staging to
            // mItems and ends the build.
            case LOADER_POSTS:
                removeBuildItems(Item.TYPE_HEADER_POSTS, Item.TYPE_POST);
                if (CursorUtils.moveToFirst(cursor)) {
                    ArrayList<Item> posts = new ArrayList<Item>();
                    mShowMorePosts = false;
                    // Reads rows until one past MAX_POSTS. With 5 rows, i = 0 to 2 add posts and i
                    // = 3 sets mShowMorePosts and stops. With 2 rows, the loop ends when
                    // moveToNext fails.
                    for (int i = 0; true; i++) {
                        if (i < MAX_POSTS) {
                            posts.add(new Item(cursor, Item.TYPE_POST));
                        } else if (i == MAX_POSTS) {
                            mShowMorePosts = true;
                            break;
                        }

                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                    if (posts.size() > 0) {
                        // The header Item reads no columns, because the cursor constructor handles
                        // only the post, offer and catalogue types.
                        mItemsBuild.add(new Item(cursor, Item.TYPE_HEADER_POSTS));
                        mItemsBuild.addAll(posts);
                    }
                }

                // Copies staging into the adapter's list in one step, so the visible list changes
                // once per chain.
                mItems.clear();
                for (final Item i : mItemsBuild) {
                    mItems.add(i);
                }

                // Marks the first load as done even when nothing was found, which lets
                // updateStatefulView leave Loading.
                mIsFirstTimeLoaded = true;
                mAdapter.notifyDataSetChanged();
                updateStatefulView();
                // Releases the guard set in buildItemsList; any later build is dropped until this
                // point.
                mIsBuilding = false;
                break;

            case LOADER_OFFERS:
                // Walks every row to count them but keeps the first 8. With 10 rows, rows 0 to 7
                // go to the grid, the row at count 8 sets mShowMoreOffers, and mOffersCount ends
                // at 10.
                mOffersCount = 0;
                if (CursorUtils.moveToFirst(cursor)) {
                    ArrayList<Item> offers = new ArrayList<Item>();
                    mShowMoreOffers = false;
                    do {
                        if (mOffersCount < MAX_PREMIUM_OFFERS) {
                            offers.add(new Item(cursor, Item.TYPE_OFFER));
                        } else if (mOffersCount == MAX_PREMIUM_OFFERS) {
                            mShowMoreOffers = true;
                        }
                        mOffersCount++;

                    } while (cursor.moveToNext());
                    if (offers.size() > 0) {
                        // Only a non-empty result resets staging and the offer cache to a header
                        // plus one grid item holding all kept offers. With no offers, both lists
                        // are left as they were.
                        mItemsBuild.clear();
                        mItemsOffer.clear();
                        mItemsBuild.add(new Item(cursor, Item.TYPE_HEADER_OFFERS));
                        mItemsOffer.add(new Item(cursor, Item.TYPE_HEADER_OFFERS));
                        Item item = new Item(offers, Item.TYPE_GRID);

                        mItemsBuild.add(item);
                        mItemsOffer.add(item);
                    }
                }
                // Continues to catalogues whether or not any offers were found.
                LoaderManager.getInstance(this).restartLoader(LOADER_CATALOGUES, null, HomeActivity.this);
                break;

            case LOADER_CATALOGUES:
                mCataloguesCount = 0;
                // Drops catalogue rows already in staging, so a reload replaces them rather than
                // appending.
                removeBuildItems(Item.TYPE_HEADER_CATALOGUES, Item.TYPE_CATALOGUE);
                mItemsCatalogue.clear();
                if (CursorUtils.moveToFirst(cursor)) {
                    final ArrayList<Item> catalogues = new ArrayList<Item>();
                    final ArrayList<String> titles = new ArrayList<String>();
                    do {
                        // Keeps at most 2 catalogues with distinct titles. Rows titled A, A, B, C
                        // give A and B, and the scan still runs to the end of the cursor.
                        final String catalogueTitle = cursor.getString(CataloguesQuery.TITLE);
                        if (!titles.contains(catalogueTitle)) {
                            if (mCataloguesCount < MAX_PREMIUM_CATALOGUES) {
                                catalogues.add(new Item(cursor, Item.TYPE_CATALOGUE));
                                mCataloguesCount++;
                                titles.add(catalogueTitle);
                            }
                        }
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    } while (true);
                    if (catalogues.size() > 0) {
                        // The header reads no columns, so the cursor being on its last row has no
                        // effect on it.
                        final Item catalogueHeader = new Item(cursor, Item.TYPE_HEADER_CATALOGUES);
                        mItemsBuild.add(catalogueHeader);
                        mItemsBuild.addAll(catalogues);
                        mItemsCatalogue.add(catalogueHeader);
                        mItemsCatalogue.addAll(catalogues);
                    }
                }
                // Continues to posts whatever the result.
                LoaderManager.getInstance(this).restartLoader(LOADER_POSTS, null, HomeActivity.this);
                break;


            case LOADER_DISPLAYS:
                // Swaps the pager data, then picks a random starting page.
                swapAdapterCursor(cursor);

                final int count = mPagerAdapter.getCount();
                if (count == 0) break;

                int randomPage = mRandom.nextInt(count);
                // ViewPager does not report onPageSelected when the current item is set again, so
                // the listener is called directly to trace the view and set the dot.
                if (randomPage == mViewPager.getCurrentItem()) {
                    mOnDisplayPageChangeListener.onPageSelected(randomPage);
                } else {
                    mViewPager.setCurrentItem(randomPage);
                }
                break;

        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case LOADER_DISPLAYS:
                // The display cursor is the only cursor kept outside the callbacks; Items copy
                // their values out of the cursor.
                mPagerAdapter.swapCursor(null);
                break;
        }
    }

    @Override
    public void onErrorActionClicked(StatefulView view) {
        sync();
    }

    @Override
    public void onEmptyActionClicked(StatefulView view) {
        sync();
    }

    /**
     * Starts a sync and clears both error flags, so the view falls back to Loading or Data while
     * the sync runs.
     */
    private void sync() {
        SynchronizationManager.get(this).sync();
        mIsApiError = false;
        mIsServiceUnavailable = false;
        updateStatefulView();
    }

    /**
     * One list row: a section header, a post, a catalogue, or a grid of offers held in subItems.
     * isHeaderNecessary compares rows by this type.
     */
    private static class Item {
        public static final int TYPE_POST = 1;
        public static final int TYPE_OFFER = 2;
        public static final int TYPE_CATALOGUE = 4;
        public static final int TYPE_GRID = 8;
        public static final int TYPE_HEADER_OFFERS = 5;
        public static final int TYPE_HEADER_CATALOGUES = 7;
        public static final int TYPE_HEADER_POSTS = 6;

        public int type;
        public long id;
        public String title;
        public String subtitle;
        public String urlImg;
        public long dateStart;
        public long dateEnd;
        public ArrayList<Item> subItems = new ArrayList<Item>();

        /**
         * Reads columns through the query constants for posts and catalogues, and by fixed indexes
         * for offers. Header types read nothing.
         */
        public Item(Cursor c, int type) {
            this.type = type;
            switch (type) {
                case TYPE_POST:
                    id = c.getLong(PostsQuery.ID);
                    title = c.getString(PostsQuery.TITLE);
                    subtitle = c.getString(PostsQuery.SUBTITLE);
                    urlImg = c.getString(PostsQuery.LOGO);
                    break;

                case TYPE_OFFER:
                    id = c.getLong(0);
                    title = c.getString(1);
                    // subtitle is overwritten on the next line with the formatted value of column
                    // 2.
                    subtitle = c.getString(6);
                    subtitle = FormatUtils.getValueFormat(c.getInt(2));
                    dateStart = c.getLong(4);
                    dateEnd = c.getLong(5);
                    urlImg = c.getString(3);
                    break;

                case TYPE_CATALOGUE:
                    id = c.getLong(CataloguesQuery.CATALOGUE_ID);
                    title = c.getString(CataloguesQuery.TITLE);
                    subtitle = c.getString(CataloguesQuery.CHAIN_NAME);
                    dateStart = c.getLong(CataloguesQuery.DATE_START);
                    dateEnd = c.getLong(CataloguesQuery.DATE_END);
                    urlImg = c.getString(CataloguesQuery.COVER_SMALL);
                    break;
            }
        }

        /**
         * The grid constructor copies the given list. For any other type, subItems stays empty.
         */
        public Item(ArrayList<Item> subItems, int type) {
            this.type = type;
            if (type == TYPE_GRID) {
                this.subItems.clear();
                this.subItems.addAll(subItems);
            }
        }
    }

    /**
     * Binds every row type into one inflated layout that has header, offer, grid and post
     * sections, and toggles section visibility by type.
     */
    private class ItemsAdapter extends SectionedArrayAdapter<Item> {
        private int mPadding;

        public ItemsAdapter(Context context, ArrayList<Item> items) {
            super(context, items);
            mPadding = context.getResources().getDimensionPixelSize(R.dimen.margin_large);
        }

        @Override
        public void bindRegularView(View view, Context context, int position) {
            ViewHolder holder = (ViewHolder) view.getTag();

            // Sets the divider of the wrapping HeadedItemView to zero height.
            if (view.getParent() instanceof HeadedItemView) {
                HeadedItemView headedItemView = (HeadedItemView) view.getParent();
                context.getResources().getDimensionPixelSize(R.dimen.divider_normal);
                headedItemView.setDividerHeight(0);
            }

            Item item = (Item) getItem(position);

            ViewGroup parent = null;
            if (view.getParent() instanceof HeadedItemView) {
                parent = (HeadedItemView) view.getParent();
            }

            // Every case below sets the header and all three section visibilities, because views
            // are reused across row types.
            holder.more.setVisibility(View.GONE);
            switch (item.type) {

                case Item.TYPE_HEADER_CATALOGUES:
                    holder.layoutOfferGrid.setVisibility(View.GONE);
                    holder.layoutOffer.setVisibility(View.GONE);
                    holder.layoutPost.setVisibility(View.GONE);
                    holder.header.setVisibility(View.VISIBLE);
                    holder.headerAction.setVisibility(View.GONE);
                    // Singular or plural title, based on the count kept by the last catalogues
                    // load.
                    holder.headerTitle.setText(getString(mCataloguesCount > 1 ? R.string.catalogues_caps : R.string.catalogue_caps));
                    break;

                case Item.TYPE_HEADER_OFFERS:
                    holder.layoutOfferGrid.setVisibility(View.GONE);
                    holder.layoutOffer.setVisibility(View.GONE);
                    holder.layoutPost.setVisibility(View.GONE);

                    holder.header.setVisibility(View.VISIBLE);
                    // The click listener is attached only when the button is shown.
                    holder.headerAction.setVisibility(mShowMoreOffers ? View.VISIBLE : View.GONE);
                    if (mShowMoreOffers) {
                        holder.headerAction.setText(getString(R.string.see_all_offers));
                        holder.headerAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startFeature(PrixingActivity.Feature.Offers);
                            }
                        });
                    }
                    // Uses the total offers count, so a single offer gives the singular title.
                    holder.headerTitle.setText(getString(mOffersCount > 1 ? R.string.offers_caps : R.string.offer_caps));
                    break;

                case Item.TYPE_HEADER_POSTS:
                    holder.layoutOfferGrid.setVisibility(View.GONE);
                    holder.layoutOffer.setVisibility(View.GONE);
                    holder.layoutPost.setVisibility(View.GONE);

                    holder.header.setVisibility(View.VISIBLE);
                    holder.headerAction.setVisibility(mShowMorePosts ? View.VISIBLE : View.GONE);
                    if (mShowMorePosts) {
                        holder.headerAction.setText(getString(R.string.see_all_news));
                        holder.headerAction.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(HomeActivity.this, PostsListActivity.class));
                            }
                        });
                    }
                    holder.headerTitle.setText(getString(R.string.news_caps));
                    break;

                case Item.TYPE_POST:
                    holder.header.setVisibility(View.GONE);
                    holder.postTitle.setText(item.title);
                    holder.postSubtitle.setText(item.subtitle);
                    holder.postImage.setUrl(item.urlImg);

                    holder.layoutOfferGrid.setVisibility(View.GONE);
                    holder.layoutOffer.setVisibility(View.GONE);
                    holder.layoutPost.setVisibility(View.VISIBLE);
                    holder.postImage.setDefaultImageResource(R.drawable.ic_default_product);
                    holder.postTitle.setTextColor((getResources().getColor(R.color.dark_grey)));
                    holder.postSubtitle.setTextColor(getResources().getColor(R.color.dark_grey));
                    holder.bgImage.setImageDrawable(getResources().getDrawable(R.drawable.background_white));
                    break;

                case Item.TYPE_CATALOGUE:
                    holder.header.setVisibility(View.GONE);
                    holder.offerTitle.setText(item.title);
                    holder.offerValue.setText(item.subtitle);
                    holder.offerValue.setTextColor(getResources().getColor(R.color.gram_primary_light));
                    // Formats the stored start and end timestamps into the valid-from-to string.
                    String date = getResources().getString(R.string.valable_du_au,
                            FormatUtils.timestampToDate(item.dateStart),
                            FormatUtils.timestampToDate(item.dateEnd));
                    holder.offerDate.setText(date);
                    holder.offerImage.setUrl(item.urlImg);

                    holder.layoutOfferGrid.setVisibility(View.GONE);
                    holder.layoutOffer.setVisibility(View.VISIBLE);
                    holder.layoutPost.setVisibility(View.GONE);
                    break;

                case Item.TYPE_GRID:
                    holder.header.setVisibility(View.GONE);
                    holder.layoutOfferGrid.setVisibility(View.VISIBLE);
                    holder.layoutOffer.setVisibility(View.GONE);
                    holder.layoutPost.setVisibility(View.GONE);

                    // Example: 5 offers show both rows, fill cells 0 to 4, and make cells 5 to 7
                    // invisible, which keeps their space in the table.
                    if (item.subItems != null && item.subItems.size() > 0) {
                        TableLayout table = (TableLayout) holder.layoutOfferGrid.findViewById(R.id.layout_table);

                        TableRow r1 = (TableRow) table.findViewById(R.id.layout_row_1);
                        r1.setVisibility(item.subItems.size() > 0 ? View.VISIBLE : View.GONE);
                        TableRow r2 = (TableRow) table.findViewById(R.id.layout_row_2);
                        r2.setVisibility(item.subItems.size() > 4 ? View.VISIBLE : View.GONE);

                        // Hides cells left over when this view was last bound with more offers.
                        for (int i = item.subItems.size(); i < rows_cells.length; i++) {
                            table.findViewById(rows_cells[i]).setVisibility(View.INVISIBLE);
                        }

                        for (int i = 0; i < item.subItems.size(); i++) {
                            Item subItem = item.subItems.get(i);
                            if (subItem != null) {
                                SquareRelativeLayout layout = (SquareRelativeLayout) table.findViewById(rows_cells[i]);
                                layout.setVisibility(View.VISIBLE);

                                AsyncImageView img = (AsyncImageView) layout.findViewById(R.id.image);
                                img.setUrl(subItem.urlImg);

                                TextView textView = (TextView) layout.findViewById(R.id.text);
                                if (subItem.subtitle != null && subItem.subtitle.length() > 0) {
                                    textView.setText(subItem.subtitle);
                                    textView.setVisibility(View.VISIBLE);
                                } else {
                                    textView.setVisibility(View.GONE);
                                }

                                layout.setBackgroundResource(R.drawable.list_selector);
                                // A cell click goes through onItemClick with the list position
                                // (adapter position plus header count) and the cell index as the
                                // id.
                                final int cellIndex = i;
                                layout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        HomeActivity.this.onItemClick(null, view, position + mListView.getHeaderViewsCount(), cellIndex);
                                    }
                                });
                            }
                        }
                    }
                    break;

                default:
                    // noop
                    break;
            }

        }

        @Override
        public void bindHeader(HeadedItemView headedItemView, int i) {
            // noop
        }

        /**
         * Requests a header for the first row and wherever the type differs from the previous row.
         * Example: HEADER_OFFERS, GRID, HEADER_POSTS, POST, POST gives true for positions 0 to 3
         * and false for 4. bindHeader draws nothing.
         */
        @Override
        public boolean isHeaderNecessary(int position) {
            if (position == 0) {
                return true;
            }
            Item current = getItem(position - 1);
            Item next = getItem(position);
            return current.type != next.type;
        }

        /**
         * Inflates one layout holding every section and stores its subviews in a ViewHolder tag,
         * which bindRegularView reads.
         */
        @Override
        public View newRegularView(Context context, int position, HeadedItemView headedItemView) {
            View view = getLayoutInflater().inflate(R.layout.home_item_view, headedItemView, false);
            ViewHolder holder = new ViewHolder();

            holder.header = view.findViewById(R.id.layout_home_header);
            holder.headerTitle = (TextView) view.findViewById(R.id.home_header_title);
            holder.headerAction = (Button) view.findViewById(R.id.home_header_action);

            holder.layoutOfferGrid = view.findViewById(R.id.layout_offer_grid);
            holder.layoutOffer = view.findViewById(R.id.layout_offer);
            holder.layoutOffer.setBackgroundResource(R.drawable.list_selector);
            holder.offerTitle = (TextView) holder.layoutOffer.findViewById(R.id.title);
            holder.offerValue = (TextView) holder.layoutOffer.findViewById(R.id.value);
            holder.offerDate = (TextView) holder.layoutOffer.findViewById(R.id.date);
            holder.offerImage = (AsyncImageView) holder.layoutOffer.findViewById(R.id.image);

            holder.layoutPost = view.findViewById(R.id.layout_post);
            holder.layoutPost.setBackgroundResource(R.drawable.list_selector);
            holder.postTitle = (TextView) holder.layoutPost.findViewById(R.id.title);
            holder.postSubtitle = (TextView) holder.layoutPost.findViewById(R.id.subtitle);
            holder.postImage = (AsyncImageView) holder.layoutPost.findViewById(R.id.image);
            holder.bgImage = (AsyncImageView) holder.layoutPost.findViewById(R.id.bg_image);

            holder.more = view.findViewById(R.id.more);
            holder.moreText = (TextView) view.findViewById(R.id.more_text);

            view.setTag(holder);
            return view;
        }
    }

    private static class ViewHolder {
        View header;
        TextView headerTitle;
        Button headerAction;

        View layoutOfferGrid;

        View layoutOffer;
        TextView offerTitle;
        TextView offerValue;
        TextView offerDate;
        AsyncImageView offerImage;

        View layoutPost;
        TextView postTitle;
        TextView postSubtitle;
        AsyncImageView postImage;
        AsyncImageView bgImage;

        View more;
        TextView moreText;
    }

    /**
     * The index constants must follow PROJECTION order. onCreateLoader replaces the DISTANCE entry
     * with the distance expression at load time. Dates are compared in unix seconds.
     */
    private interface CataloguesQuery {
        String SELECTION_DATE = "(date_end > strftime('%s','now'))";
        String ORDER_RANDOM = "RANDOM()";
        String SELECTION_PREMIUM = " AND premium=1";

        final int CATALOGUE_ID = 0;
        final int TITLE = 1;
        final int DATE_START = 2;
        final int DATE_END = 3;
        final int COVER_SMALL = 4;
        final int CHAIN_NAME = 5;
        final int DISTANCE = 6;


        String[] PROJECTION = {
                "Catalogues._id",
                "title",
                "date_start",
                "date_end",
                "cover_small",
                "Chains.name",
                "distance",
        };
    }


    /**
     * Newest first. startPostActivity checks the CONTENT column for an http or https URL.
     */
    private interface PostsQuery {
        String ORDER = "created_at DESC";

        final int ID = 0;
        final int TITLE = 1;
        final int SUBTITLE = 2;
        final int CONTENT = 3;
        final int LOGO = 4;


        String[] PROJECTION = {
                "_id",
                "title",
                "subtitle",
                "content",
                "logo",
        };
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request 300 with an empty or denied first result, the location dialog may be shown.
        // Every other result, including other request codes, starts network location updates.
        if (requestCode == 300 && (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            checkLocator();
        } else {
            LocatorManager.get(getApplicationContext()).startNetworkUpdates(getApplicationContext());
        }
    }

    /**
     * Displays running now with format 'premium'. The indexes follow PROJECTION, which the
     * JSON-built cursor in onResume also uses.
     */
    private interface DisplaysQuery {
        String SELECTION_DATE = "(date_start< strftime('%s','now') AND date_end > strftime('%s','now'))";
        String ORDER_RANDOM = "RANDOM()";
        String SELECTION_PREMIUM = " AND format='premium'";
        final int ID = 0;
        final int ACTION = 1;
        final int URL_320 = 2;
        final int URL_480 = 3;
        final int URL_720 = 4;

        String[] PROJECTION = {
                "_id",
                "action",
                "url_320",
                "url_480",
                "url_720"
        };
    }

    /**
     * Pages over the display cursor and reuses removed page views from a stack.
     */
    private class DisplayPagerAdapter extends PagerAdapter {

        private Cursor mCursor;
        private final Stack<View> mRecycleBin = new Stack<View >();

        public DisplayPagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Positions the shared cursor first, because bindView and getPreferredUrl read mCursor
            // rather than their cursor argument.
            mCursor.moveToPosition(position);
            final View view;
            if (mRecycleBin.isEmpty()) {
                view = newView(getApplication(), mCursor, container);
            } else {
                view = mRecycleBin.pop();
            }
            bindView(view, HomeActivity.this, mCursor);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            // Detached views are kept for reuse by instantiateItem.
            mRecycleBin.push(view);
        }

        public Cursor getCursor() {
            return mCursor;
        }

        @Override
        public int getCount() {
            return mCursor == null ? 0 : mCursor.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged, so a
            // swapped cursor shows at once.
            return POSITION_NONE;
        }

        /**
         * Returns the previous cursor without closing it, or null when the same cursor is passed
         * again.
         */
        public Cursor swapCursor(Cursor cursor) {
            if (cursor == mCursor) {
                return null;
            }
            final Cursor oldCursor = mCursor;
            mCursor = cursor;
            notifyDataSetChanged();
            return oldCursor;
        }

        private void bindView(View view, final Context context, Cursor cursor) {
            final DisplayViewHolder holder = (DisplayViewHolder) view.getTag();

            final String action = mCursor.getString(DisplaysQuery.ACTION);
            final long displayId = mCursor.getLong(DisplaysQuery.ID);

            // Only displays with a non-empty action and a positive id get the selector and a click
            // handler.
            if (!TextUtils.isEmpty(action) && displayId > 0) {
                holder.container.setForeground(HomeActivity.this.getResources().getDrawable(R.drawable.list_selector));
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDisplayClicked(displayId, action);
                    }
                });
            } else {
                holder.container.setForeground(null);
                holder.container.setClickable(false);
            }

            holder.image.setUrl(getPreferredUrl());
        }

        private View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = LayoutInflater.from(getApplicationContext())
                    .inflate(R.layout.display_premium_view_page, parent, false);

            DisplayViewHolder holder = new DisplayViewHolder();
            holder.container = (FrameLayout) view.findViewById(R.id.image_container);
            holder.image = (AsyncImageView) view.findViewById(R.id.image);

            view.setTag(holder);
            return view;
        }

        /**
         * Matches the exact screen width: 320 uses url_320, 480 uses url_480, and any other width,
         * such as 360 or 1080, uses url_720.
         */
        private String getPreferredUrl() {
            String url;
            final int widthScreen = DeviceManager.getScreenWidth(getApplicationContext());
            switch (widthScreen) {
                case 320:
                    url = mCursor.getString(DisplaysQuery.URL_320);
                    break;

                case 480:
                    url = mCursor.getString(DisplaysQuery.URL_480);
                    break;

                default:
                    url = mCursor.getString(DisplaysQuery.URL_720);
                    break;
            }
            return url;
        }
    }

    private static class DisplayViewHolder {
        FrameLayout container;
        AsyncImageView image;
    }

    private ViewPager.OnPageChangeListener mOnDisplayPageChangeListener =
            new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {

                }

                @Override
                public void onPageSelected(int i) {
                    // Moves the cursor to the selected page to read its id for the view trace, and
                    // updates the active dot.
                    final Cursor cursor = mPagerAdapter.getCursor();
                    if (cursor != null) {
                        cursor.moveToPosition(i);
                        final long displayId = cursor.getLong(DisplaysQuery.ID);
                        mPageIndicator.setActiveDot(i);
                        getApiRunner().postTrace("Display", displayId, "view");
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                    // State 0 is idle. While dragging or settling, the pager asks its parents not
                    // to intercept touches, which keeps the list from taking horizontal swipes.
                    mViewPager.requestDisallowInterceptTouchEvent(i != 0);
                }
            };

    /**
     * Traces a click, then opens the action with ACTION_VIEW only when the URI matcher returns -1;
     * any other match code returns here. A failure to start the activity is reported, not thrown.
     */
    private void onDisplayClicked(long displayId, String action) {
        if (displayId > 0 && !TextUtils.isEmpty(action)) {
            getApiRunner().postTrace("Display", displayId, "click");
            long code = mPrixingUriMatcher.match(action);
            if (code != -1) {
                return;
            }

            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action)));
            } catch (Exception e) {
                PrixingApplication.getInstance().reportError(e);
            }
        }
    }

    /**
     * Queries the post by id. An http or https content value opens through ACTION_VIEW; otherwise
     * PostActivity receives the post id. Nothing happens when no row is found, and the cursor is
     * closed in every non-null case.
     */
    private void startPostActivity(long postId) {
        Cursor cursor = getContentResolver().query(
                ContentUris.withAppendedId(PrixingContract.Posts.CONTENT_URI, postId),
                PostsQuery.PROJECTION, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String uri = cursor.getString(PostsQuery.CONTENT);
                if (URLUtil.isHttpUrl(uri) || URLUtil.isHttpsUrl(uri)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                    } catch (Exception e) {
                        PrixingApplication.getInstance().reportError(e);
                    }
                } else {
                    Intent intent = new Intent(this, PostActivity.class);
                    intent.putExtra("fr.drasaria.beamy.extra.POST_ID", cursor.getLong(PostsQuery.ID));
                    startActivity(intent);
                }
            }
            cursor.close();
        }
    }

    private void doCheckUpdate() {
        SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int appVersion = sp.getInt(PREFS_APP_VERSION, -1);

        // A missing value reads as -1, so fresh installs and stored versions below 81 show the
        // tutorial and enable the menu hint.
        if (appVersion < 81) {
            getRootView().setMenuHintEnabled(true);
            startActivity(new Intent(this, TutorialActivity.class));
        }

        // Stores the current version code only when it is higher, so a lower current code leaves
        // the stored value unchanged.
        if (appVersion < Build.VERSION_CODE) {
            sp.edit().putInt(PREFS_APP_VERSION, Build.VERSION_CODE).commit();
        }
    }

    /**
     * With redirect 1, the display is traced as a click and its action is opened as in
     * onDisplayClicked, then mDisplayJson is cleared so this happens once. A missing redirect key
     * throws JSONException, which is reported and leaves mDisplayJson set.
     */
    private void checkDisplayForRedirect() {
        if (TextUtils.isEmpty(mDisplayJson)) {
            return;
        }

        try {
            final JSONObject json = new JSONObject(mDisplayJson);
            final int redirect = json.getInt("redirect");
            if (redirect == 1) {
                getApiRunner().postTrace("Display", json.getLong("id"), null, "click", false);
                final String action = json.getString("action");
                long code = mPrixingUriMatcher.match(action);
                if (code == -1) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(json.getString("action"))));
                    } catch (Exception e) {
                        PrixingApplication.getInstance().reportError(e);
                    }
                }

                mDisplayJson = null;
            }
        } catch (JSONException e) {
            getBeamy().reportExceptionToCapptain(e);
        }
    }

    /**
     * Prompts when either the network or the GPS provider is off and the stored flag, which
     * defaults to true, still allows it. OK opens location settings, no-thanks stores false to
     * stop future prompts, and later only dismisses the dialog.
     */
    private void checkLocator() {
        LocatorManager mLocator = (LocatorManager) getPrixingService("prixing:locator");
        if ((!mLocator.isNetworkProviderEnabled() || !mLocator.isGpsProviderEnabled())) {
            SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (sp.getBoolean(PREFS_CHECK_LOCATION_PROVIDER, true)) {
                final HoloDialogBuilder db = new HoloDialogBuilder(HomeActivity.this);
                db.setTitle(getString(R.string.attention));
                db.setMessage(getString(R.string.home_turn_on_localization));
                db.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        dialog.dismiss();
                    }
                });
                db.setNeutralButton(getString(R.string.no_thanks), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences sharedPreferences = getSharedPreferences(PREFS, MODE_PRIVATE);
                        sharedPreferences.edit().putBoolean(PREFS_CHECK_LOCATION_PROVIDER, false).commit();
                        dialog.dismiss();
                    }
                });
                db.setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                db.show();
            }
        }
    }

    /**
     * Null or 0 displays hide the header; 1 shows it without dots; more show one dot per display.
     * Example: 3 displays show the header and a 3-dot indicator.
     */
    private void swapAdapterCursor(Cursor cursor) {
        mPagerAdapter.swapCursor(cursor);
        if (cursor == null) {
            mDisplayHeader.setVisibility(View.GONE);
        } else {
            final int count = cursor.getCount();
            if (count == 0) {
                mDisplayHeader.setVisibility(View.GONE);
            } else if (count == 1) {
                mDisplayHeader.setVisibility(View.VISIBLE);
                mPageIndicator.setVisibility(View.GONE);
            } else {
                mDisplayHeader.setVisibility(View.VISIBLE);
                mPageIndicator.setVisibility(View.VISIBLE);
                mPageIndicator.setDotCount(count);
            }
        }
    }

    /**
     * True only for an active network that reports itself connected. A missing manager or no
     * active network gives false.
     */
    private boolean checkNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo == null) {
            return false;
        }

        return netInfo.isConnected();
    }

    /**
     * Maps the three fast-access buttons to features; other ids are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.fast_access_fidelity_cards:
                startFeature(PrixingActivity.Feature.FidelityCards);
                break;

            case R.id.fast_access_lists:
                startFeature(PrixingActivity.Feature.Lists);
                break;

            case R.id.fast_access_scan:
                startFeature(PrixingActivity.Feature.Scan);
                break;
        }
    }
}
