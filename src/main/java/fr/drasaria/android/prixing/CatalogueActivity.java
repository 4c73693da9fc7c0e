/*
 * Shows a catalogue as a swipeable pager of page images, read from the content provider and
 * fetched from the API when the local row is missing. onCreate starts the catalogue loader.
 * onLoadFinished parses the row's JSON page list, installs a fragment pager adapter and jumps to
 * the requested page; with no row it calls requestCatalogue, whose handler saves the response and
 * restarts the loader with mReloadAfterSave set, so a second miss becomes an error instead of
 * another request. Every page change ends in setSelectedPage, which broadcasts the page, traces it
 * and updates the subtitle. A fading gallery page selector is toggled from the title bar, and
 * touch listeners sharing gesture flags close it on touches outside it.
 */
package fr.drasaria.android.prixing;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.SynchronizationManager;
import fr.drasaria.android.prixing.dialog.ShopsListDialog;
import fr.drasaria.android.prixing.image.ImageLoader;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.view.ViewAdditions;
import fr.drasaria.android.prixing.view.animation.AnimationListenerAdapter;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.BannerView;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.android.prixing.widget.EnhancedFrameLayout;
import fr.drasaria.android.prixing.widget.OnDispatchTouchListener;
import fr.drasaria.android.prixing.widget.PopupMenu;
import fr.drasaria.android.prixing.widget.PopupMenuItem;
import fr.drasaria.android.prixing.widget.ProportionalLayout;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarHost;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogueActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, PopupMenu.OnPopupMenuItemClickListener {
	public static final String EXTRA_CATALOGUE_ID = "fr.drasaria.beamy.extra.CATALOGUE_ID";
	public static final String EXTRA_PROMOTION_ID = "fr.drasaria.beamy.extra.PROMOTION_ID";
	public static final String EXTRA_CATALOGUE_TITLE = "fr.drasaria.beamy.extra.TITLE";
	public static final String EXTRA_PAGE_NUMBER = "fr.drasaria.beamy.extra.PAGE_NUMBER";
	public static final String EXTRA_CATALOGUE_CHAIN = "fr.drasaria.beamy.extra.CATALOGUE_CHAIN";
    /**
     * Key of the 1-based page number carried by the ACTION_PAGE_CHANGED broadcast sent from
     * setSelectedPage.
     */
    static final String EXTRA_SELECTED_PAGE_NUMBER = "fr.drasaria.beamy.extra.SELECTED_PAGE_NUMBER";
    public static final String EXTRA_CATALOGUE_LAT = "fr.drasaria.beamy.extra.CATALOGUE_LAT";
    public static final String EXTRA_CATALOGUE_LON = "fr.drasaria.beamy.extra.CATALOGUE_LON";
	public static final String EXTRA_COMES_FROM_LIST = "fr.drasaria.beamy.extra.COMES_FROM_LIST";
    /*package*/ static final String ACTION_PAGE_CHANGED = "fr.drasaria.beamy.action.PAGE_CHANGED";
	/**
	 * Request code used when launchPromotionsList starts the promotions list; onActivityResult
	 * reacts only to this code with RESULT_OK.
	 */
	public static final int FROM_PROMOTION = 741;
	public static final long INVALID_ID = -1;
    /**
     * Default for a missing chain or title extra in sendEvent, which then skips the event.
     */
    public static final String INVALID_STRING = "";
    /**
     * Page numbers are 1-based here, while ViewPager and gallery positions are 0-based.
     */
    private static final int DEFAULT_PAGE_NUMBER = 1;
    /**
     * Ids of the popup menu items, matched again in onPopupMenuItemClicked.
     */
    private static final int SHOPS = 1;
    private static final int PROMOTIONS = 0;
	/*package*/ static final int LOADER_CATALOGUE_PAGES = 100;
    /*package*/ static final int LOADER_PAGE_ZONES = 200;

    private boolean mComesFromList;
    /**
     * Page size read from the cursor; the gallery uses height / width as its item ratio.
     */
    private int mWidth, mHeight;
    private String mChainLogoUrl;
    private long mPromotionId;
	private long mCatalogueId;
    /**
     * 1-based page to show once the catalogue is loaded: from the intent, overridden by saved
     * state.
     */
    private int mPageNumber;
    /**
     * Decides whether the popup menu offers promotions; set to 1 in onCreate, then replaced by the
     * provider's count.
     */
    private int mPromotionsCount;
    private ViewPager mViewPager;
    private StatefulView mStatefulView;
    private TitleBarItem mOverflowItem;
	/**
	 * Null until a catalogue row is parsed and again after a loader reset; isCatalogueLoaded and
	 * every page action depend on it.
	 */
	private List<Page> mPages;
    private String mTitle;
	/**
	 * Built lazily on the first openPopupMenu call and reused afterwards.
	 */
	private PopupMenu mPopupMenu;
	/**
	 * True only between a successful API save and the next load result, so an empty result then is
	 * reported as a failure rather than triggering another request.
	 */
	private boolean mReloadAfterSave;
	
	/**
	 * Receives the API request's messages in the order init, result, eof, and decides at eof
	 * whether to reload from the provider or show an error.
	 */
	private HandlerHelper.BasicHandler mApiRequestCatalogueHandler = new HandlerHelper.BasicHandler(this) {
		// True only when a response holding a "catalogues" array was parsed and saved during this
		// request.
		private boolean mSuccess;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
            switch (msg.what) {
                case R.id.api_init:
                    mSuccess = false;
				    mStatefulView.setState(StatefulView.State.Loading);
                    break;
                case R.id.api_result_ok:
				    try {
					    JSONObject responseObject = new JSONObject(msg.getData().getString("json"));
					    // A response without "catalogues" leaves mSuccess false, so eof shows the
					    // error state.
					    if (responseObject.has("catalogues")) {
						    PrixingContract.Catalogues.saveJSONArrayFromApi(responseObject.getJSONArray("catalogues"), getContentResolver());
    						mSuccess = true;
	    				}
			        } catch (JSONException e) {
				        // A malformed response is reported and leaves mSuccess false.
				        PrixingApplication.getInstance().reportExceptionToCapptain(e);
	    			}
                    break;
                case R.id.api_eof:
                    if (mSuccess) {
                        mReloadAfterSave = true;
                        // Rereads the row just saved; onLoadFinished then either shows it or,
                        // still missing, shows the failure.
                        getSupportLoaderManager().restartLoader(LOADER_CATALOGUE_PAGES, null, CatalogueActivity.this);
                    } else {
                        mStatefulView.setState(StatefulView.State.Error);
                        Crouton.makeText(CatalogueActivity.this, getString(R.string.catalogue_failure), 2).show();
                    }
                    break;
            }
		}
	};

    private final ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Pager positions are 0-based, so position 0 selects page 1.
            setSelectedPage(position + 1);
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // On nettoie le cache d'image avant le chargement d'un catalogue
		ImageLoader.get(this).flush();
		System.gc();

        Intent intent = getIntent();
		// -1 matches INVALID_ID; onCreateLoader turns any negative id into the error state.
		mCatalogueId = intent.getLongExtra(EXTRA_CATALOGUE_ID, -1);
		mPromotionId = intent.getLongExtra(EXTRA_PROMOTION_ID, -1);
		mPageNumber = intent.getIntExtra(EXTRA_PAGE_NUMBER, DEFAULT_PAGE_NUMBER);
        mChainLogoUrl = intent.getStringExtra("fr.drasaria.beamy.extra.CATALOGUE_CHAIN_LOGO_URL");
		mComesFromList = intent.getBooleanExtra(EXTRA_COMES_FROM_LIST, false);
        // After a recreation the saved page replaces the page from the intent.
        if (savedInstanceState != null)
            mPageNumber = savedInstanceState.getInt(EXTRA_PAGE_NUMBER);

        setHostContentView(R.layout.catalogue_activity);

        TitleBarHost titleBarHost = (TitleBarHost) findViewById(R.id.pi_title_bar_host);
        // The host reports each touch before and after its own dispatch; together with the gallery
        // container's listener this tells touches inside the selector from touches elsewhere.
        titleBarHost.setOnPreDispatchTouchListener(mPreHostDispatchTouchListener);
        titleBarHost.setOnPostDispatchTouchListener(mPostHostDispatchTouchListener);

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);

        mStatefulView = (StatefulView) findViewById(R.id.state);
        mStatefulView.setDataView(findViewById(R.id.data_container));
        mStatefulView.setLoadingText(R.string.loading);
        mStatefulView.setErrorSpecs(R.string.catalogue_error_title, R.string.catalogue_error_subtitle, R.drawable.ic_empty_prospectus, R.string.retry);

        mGalleryContainer = (EnhancedFrameLayout) findViewById(R.id.gallery_container);
        // The page selector starts hidden and is only shown through showPageSelector.
        mGalleryContainer.setVisibility(View.GONE);
        mGalleryContainer.setOnDispatchTouchListener(mPageSelectorDispatchTouchListener);

        mGallery = (Gallery) findViewById(R.id.gallery);
        mGallery.setOnItemClickListener(mOnGalleryItemClickListener);
        mGallery.setOnItemSelectedListener(mOnGalleryItemSelectedListener);

        mGalleryPage = (TextView) findViewById(R.id.gallery_page);

        getApiRunner().postTrace("Catalogue", mCatalogueId, "view");
        // Lets a popup opened before the load completes still offer promotions; the loader result
        // later replaces this value.
        mPromotionsCount = 1;
        getSupportLoaderManager().restartLoader(LOADER_CATALOGUE_PAGES, null, this);
        // Promotions for this catalogue are synced independently of the page loader.
        SynchronizationManager.get(this).syncPromotions(mCatalogueId);

        BannerView banner = (BannerView) findViewById(R.id.banner);
        if (!banner.isInitialized())
            banner.init(null, this, getString(R.string.banner_ad_detail_catalogue));
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the page number across recreation; onCreate reads it back.
        outState.putInt(EXTRA_PAGE_NUMBER, mPageNumber);
    }

    @Override
	protected void onResume() {
		super.onResume();
        sendView("Catalogues - Détails catalogues");
        sendEvent("Catalogues - Détails catalogues");
	}

	/**
	 * Sends an analytics event only when chain, title and both coordinates are present, labelled
	 * "action - chain - lat:lon - title - hn_id". For example action "A", chain "C", lat 45.0, lon
	 * 5.0, title "T" and no stored hn_id give "A - C - 45.0:5.0 - T - 0".
	 */
	public void sendEvent(String action) {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String catalogueChain = extras.getString(EXTRA_CATALOGUE_CHAIN, INVALID_STRING);
			double catalogueLat = extras.getDouble(EXTRA_CATALOGUE_LAT, 0);
			double catalogueLon = extras.getDouble(EXTRA_CATALOGUE_LON, 0);
			String catalogueTitle = extras.getString(EXTRA_CATALOGUE_TITLE, INVALID_STRING);
			// A coordinate equal to exactly 0 counts as missing, and the event is not sent.
			if (catalogueChain.length() > 0 && catalogueLat != 0 && catalogueLon != 0 && catalogueTitle.length() > 0) {
				sendEvent("Basic-event", "Load", action + " - " + catalogueChain + " - " + catalogueLat + ":" + catalogueLon
						+ " - " + catalogueTitle + " - "
						+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("hn_id", "0"), 0);
			}
		}
	}

    private EnhancedFrameLayout mGalleryContainer;
    private Gallery mGallery;
    private TextView mGalleryPage;

    /**
     * Set for the length of a fade so show and hide requests made meanwhile are ignored.
     */
    private boolean mIsGalleryAnimating;

    /**
     * Applies the target visibility in its constructor, that is before startAnimation is called,
     * so visibility checks in show and hide see the new state at once; showing also logs the
     * gallery view.
     */
    private class GalleryAnimationListener extends AnimationListenerAdapter {
        public GalleryAnimationListener(int visibility) {
            mGalleryContainer.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                sendView("Catalogues - Détails catalogues - Galerie");
                sendEvent("Catalogues - Détails catalogues - Galerie");
            }
        }

        @Override
        public void onAnimationStart(Animation animation) {
            super.onAnimationStart(animation);
            mIsGalleryAnimating = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            super.onAnimationEnd(animation);
            mIsGalleryAnimating = false;
        }
    }

    /**
     * Gallery of small page images; each item keeps the catalogue's height/width ratio, so 800 x
     * 1200 pages give a ratio of 1.5.
     */
    private static class GalleryAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<Page> mPages;
        private float mRatio;

        public GalleryAdapter(Context context, List<Page> pages, float ratio) {
            mInflater = LayoutInflater.from(context);
            mPages = pages;
            mRatio = ratio;
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public Page getItem(int position) {
            return mPages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids; the click listener uses the position directly as the pager
            // index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The ratio is set only on inflation; recycled views already carry it because it is
            // the same for every page.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.catalogue_gallery_item_view, parent, false);
                ((ProportionalLayout) convertView).setRatio(mRatio);
            }

            AsyncImageView imageView = (AsyncImageView) convertView.findViewById(com.hcnx.hello.R.id.image);
            imageView.setUrl(getItem(position).urlSmall);

            return convertView;
        }
    }

    @Override
    public boolean onCreateTitleBarItems(TitleBar titleBar) {
        titleBar.add(R.id.tb_select_a_page, R.string.tb_select_a_page, R.drawable.ic_tb_select_a_page);
        // Kept so the popup menu can anchor to this item's view.
        mOverflowItem = titleBar.add(R.id.tb_more, 0, R.drawable.ic_tb_more_overflow);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FROM_PROMOTION && resultCode == RESULT_OK) {
            mPromotionId = data.getLongExtra(EXTRA_PROMOTION_ID, INVALID_ID);
            // A new adapter recreates the page fragments so they receive the promotion id returned
            // by the list.
            if (mPromotionId != INVALID_ID)
                mViewPager.setAdapter(new PageFragmentsAdapter());

            // Jumps to the page returned by the promotions list, page 1 if none was given.
            moveToPage(data.getIntExtra(EXTRA_PAGE_NUMBER, DEFAULT_PAGE_NUMBER));
        }
    }

    @Override
    public boolean onTitleBarItemSelected(TitleBarItem item) {
        switch (item.getId()) {
            case R.id.tb_select_a_page:
                // The same title bar item toggles the selector open and closed.
                if (mGalleryContainer.getVisibility() == View.VISIBLE)
                    hidePageSelector();
                else
                    showPageSelector();
                return true;
            case R.id.tb_more:
                openPopupMenu();
                return true;
        }

        return super.onTitleBarItemSelected(item);
    }

	@Override
	public void onPopupMenuItemClicked(PopupMenu popupMenu, int position, int id) {
		switch (id) {
			case PROMOTIONS:
                launchPromotionsList();
				break;
			case SHOPS:
                new ShopsListDialog(this, mCatalogueId).show();
				break;
		}
		// The popup is dismissed whatever item was chosen.
		popupMenu.dismiss();
	}

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Only the catalogue loader exists; any other id is a programming error.
        if (id != LOADER_CATALOGUE_PAGES)
            throw new UnsupportedOperationException("Unknown loader id: " + id);

        // A negative catalogue id means none was supplied, so no query is made and the error state
        // is shown.
        if (mCatalogueId < 0) {
            mStatefulView.setState(StatefulView.State.Error);
            return null;
        }

        // Queries the single catalogue row by appending the id to the catalogues URI.
        Uri uri = ContentUris.withAppendedId(PrixingContract.Catalogues.CONTENT_URI, mCatalogueId);
        return new CursorLoader(this, uri, CatalogueQuery.PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        if (cursorLoader.getId() != LOADER_CATALOGUE_PAGES)
            throw new UnsupportedOperationException("Unknown loader id: " + cursorLoader.getId());
        if (cursor == null) {
            mStatefulView.setState(StatefulView.State.Error);
            return;
        }

        // A row exists: fill the fields and build the page list from it.
        if (cursor.moveToFirst()) {
            mReloadAfterSave = false;
            mWidth = cursor.getInt(CatalogueQuery.WIDTH);
            mHeight = cursor.getInt(CatalogueQuery.HEIGHT);
            mTitle = cursor.getString(CatalogueQuery.TITLE);
            mPromotionsCount = cursor.getInt(CatalogueQuery.PROMOTIONS_COUNT);

            setTitle(mTitle);
            try {
                mPages = new ArrayList<Page>(cursor.getCount());
                // The pages column holds a JSON array of objects with id, number, page_small and
                // page_big; a missing key throws and leads to the error state.
                JSONArray jsonArray = new JSONArray(cursor.getString(CatalogueQuery.PAGES));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Page page = new Page();
                    page.id = jsonObject.getLong("id");
                    page.number = jsonObject.getInt("number");
                    page.urlSmall = jsonObject.getString("page_small");
                    page.urlBig = jsonObject.getString("page_big");
                    mPages.add(page);
                }

                mViewPager.setAdapter(new PageFragmentsAdapter());
                // Clearing the gallery adapter makes showPageSelector rebuild it with the new list
                // and ratio.
                mGallery.setAdapter(null);

                // Moves to the requested page now that mPages is set; moveToPage ignores a number
                // outside 1..page count.
                moveToPage(mPageNumber);
                mStatefulView.setState(StatefulView.State.Data);
            } catch (JSONException e) {
                getBeamy().reportExceptionToCapptain(e);
                mStatefulView.setState(StatefulView.State.Error);
            }
        } else if (mReloadAfterSave) {
            mReloadAfterSave = false;
            mStatefulView.setState(StatefulView.State.Error);
            Crouton.makeText(CatalogueActivity.this, getString(R.string.catalogue_failure), 2).show();
        } else {
            mStatefulView.setState(StatefulView.State.Loading);
            requestCatalogue();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        if (cursorLoader.getId() != LOADER_CATALOGUE_PAGES)
            throw new UnsupportedOperationException("Unknown loader id: " + cursorLoader.getId());

        // With mPages null the pager adapter reports 0 pages and page actions return early.
        mPages = null;
    }

    /**
     * Tapping a thumbnail closes the selector and jumps to that page without smooth scrolling; the
     * pager listener then updates the subtitle and broadcast.
     */
    private AdapterView.OnItemClickListener mOnGalleryItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            hidePageSelector();
            mViewPager.setCurrentItem(position, false);
        }
    };
    private AdapterView.OnItemSelectedListener mOnGalleryItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mGalleryPage.setVisibility(View.VISIBLE);
            // Positions are 0-based, so position 2 in a 10-item gallery shows page 3 of 10.
            mGalleryPage.setText(getString(R.string.page_n_on_n_format, position + 1, parent.getCount()));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            mGalleryPage.setVisibility(View.GONE);
        }
    };

    /**
     * Builds each page fragment from the activity's current fields; replacing the adapter is how
     * new values such as mPromotionId reach the fragments.
     */
    private class PageFragmentsAdapter extends FragmentStatePagerAdapter {
        public PageFragmentsAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            return CataloguePageFragment.newInstance(mPages.get(position), mPromotionId, mCatalogueId,
                    mWidth, mHeight, mTitle, mChainLogoUrl, mComesFromList, mPageNumber);
        }

        @Override
        public int getCount() {
            // Zero pages until the catalogue is loaded or after a loader reset.
            return mPages == null ? 0 : mPages.size();
        }
    }

    /**
     * The column indices below must stay in the same order as PROJECTION.
     */
    private interface CatalogueQuery {
        public String[] PROJECTION = {
                "title",
                "pages",
                "width",
                "height",
                "promotions_count"
        };

        public int TITLE = 0;
        public int PAGES = 1;
        public int WIDTH = 2;
        public int HEIGHT = 3;
        public int PROMOTIONS_COUNT = 4;
    }

	/**
	 * One catalogue page parsed from the pages JSON; the pager and gallery address pages by list
	 * position, not by number.
	 */
	public static class Page {
		long id;
		int number;
		String urlSmall;
		String urlBig;
	}

    /**
     * True from the host's ACTION_DOWN until ACTION_UP or ACTION_CANCEL.
     */
    private boolean mIsInGesture;
    /**
     * Set when the current gesture started inside the page selector, which then stays open.
     */
    private boolean mIsPageSelectorConsumingGesture;

    /**
     * For a touch inside the gallery to keep it open, this must run after the host's pre listener
     * has set mIsInGesture and before the post listener checks the flag.
     */
    private OnDispatchTouchListener mPageSelectorDispatchTouchListener = new OnDispatchTouchListener() {
        @Override
        public void onDispatchTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mIsInGesture) {
                        mIsPageSelectorConsumingGesture = true;
                    }
            }
        }
    };
    /**
     * Starts each gesture by assuming it is outside the selector.
     */
    private OnDispatchTouchListener mPreHostDispatchTouchListener = new OnDispatchTouchListener() {
        @Override
        public void onDispatchTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mIsInGesture = true;
                    mIsPageSelectorConsumingGesture = false;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mIsInGesture = false;
                    break;
            }
        }
    };

    /**
     * A down that the selector did not claim closes it; hidePageSelector returns early when it is
     * already hidden.
     */
    private OnDispatchTouchListener mPostHostDispatchTouchListener = new OnDispatchTouchListener() {
        @Override
        public void onDispatchTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (!mIsPageSelectorConsumingGesture)
                        hidePageSelector();
                    break;
            }
        }
    };

	/**
	 * Requests the catalogue by id; the result flows to mApiRequestCatalogueHandler, which saves
	 * it and reloads.
	 */
	private void requestCatalogue() {
		Bundle bundle = new Bundle();
		bundle.putString("ids", String.valueOf(mCatalogueId));
		getApiRunner().requestRails("GET", "v3/catalogues/", bundle, mApiRequestCatalogueHandler);
	}

    private boolean isCatalogueLoaded() {
        return mPages != null;
    }

    /**
     * Takes a 1-based page number. With the pager on index 1 and page 3 requested,
     * setCurrentItem(2) fires the page listener, which calls setSelectedPage(3).
     */
    private void moveToPage(int pageNumber) {
        if (!isCatalogueLoaded())
            return;

        if (pageNumber <= 0 || pageNumber > mPages.size())
            return; // Ne rien faire, demande superflue de changement de page

        int selectedPageIndex = pageNumber - 1;

        // Si le ViewPager est déjà sur la page en question,
        // son "OnPageChangeListener" n'est pas prévenu
        if (selectedPageIndex == mViewPager.getCurrentItem())
            setSelectedPage(pageNumber);
        else
            mViewPager.setCurrentItem(selectedPageIndex);
    }

    /**
     * Clamps the page into 1..page count, e.g. 0 becomes 1 and 15 of 10 pages becomes 10, before
     * broadcasting, tracing and updating the subtitle.
     */
    private void setSelectedPage(int pageNumber) {
        if (!isCatalogueLoaded())
            return;

        if (pageNumber < 1) pageNumber = 1;
        if (pageNumber > mPages.size()) pageNumber = mPages.size();

        Intent pageChangedIntent = new Intent(ACTION_PAGE_CHANGED);
        pageChangedIntent.putExtra(EXTRA_SELECTED_PAGE_NUMBER, pageNumber);
        // Receivers run before this call returns, so they see the new page before the trace and
        // subtitle update.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(pageChangedIntent);

        getApiRunner().postTrace("CataloguePage", mPages.get(pageNumber - 1).id, "view");

        getTitleBar().setSubtitle(getString(R.string.page_n_on_n_format, pageNumber, mPages.size()));
    }

    /**
     * Opens the thumbnail selector on the current page; calls are ignored during a fade, when
     * already open or before loading.
     */
    private void showPageSelector() {
        if (mIsGalleryAnimating || mGalleryContainer.getVisibility() == View.VISIBLE)
            return;

        if (!isCatalogueLoaded())
            return;

        if (mGallery.getAdapter() == null)
            mGallery.setAdapter(new GalleryAdapter(this, mPages, (float) mHeight / mWidth));

        mGallery.setSelection(mViewPager.getCurrentItem());

        ViewAdditions.startAnimation(mGalleryContainer, android.R.anim.fade_in, new GalleryAnimationListener(View.VISIBLE));
    }

    private void hidePageSelector() {
        if (mIsGalleryAnimating || mGalleryContainer.getVisibility() == View.GONE)
            return;

        ViewAdditions.startAnimation(mGalleryContainer, android.R.anim.fade_out, new GalleryAnimationListener(View.GONE));
    }

	/**
	 * Opens the promotions list for this catalogue as a modal; its chosen promotion and page come
	 * back through onActivityResult.
	 */
	private void launchPromotionsList() {
        if (!isCatalogueLoaded())
            return;

		Intent intent = new Intent(this, PromotionsListActivity.class);
		intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
		intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
		intent.putExtra(EXTRA_CATALOGUE_ID, mCatalogueId);
		intent.putExtra("fr.drasaria.beamy.extra.CATALOGUE_TITLE", mTitle);
		intent.putExtra("fr.drasaria.beamy.extra.CATALOGUE_CHAIN_LOGO_URL", mChainLogoUrl);
        intent.putExtra("fr.drasaria.beamy.extra.FROM_CATALOGUE", true);
        intent.putExtra(EXTRA_COMES_FROM_LIST, mComesFromList);

		startActivityForResult(intent, FROM_PROMOTION);
	}

    /**
     * The menu items are fixed when the menu is first built, so the promotions entry depends on
     * mPromotionsCount at that moment.
     */
    private void openPopupMenu() {
		if (mPopupMenu == null) {
			mPopupMenu = new PopupMenu(this, getTitleBar().getViewForItem(mOverflowItem));
			mPopupMenu.setOnPopupMenuItemClickListener(this);

			ArrayList<PopupMenuItem> popupMenuItems = new ArrayList<PopupMenuItem>();
			if (mPromotionsCount > 0)
				popupMenuItems.add(PopupMenuItem.createItem(PROMOTIONS, getString(R.string.show_promotions)));
			popupMenuItems.add(PopupMenuItem.createItem(SHOPS, getString(R.string.show_shops)));

			mPopupMenu.setPopupMenuItems(popupMenuItems.toArray(new PopupMenuItem[popupMenuItems.size()]));
        }

        mPopupMenu.show();
    }
}
