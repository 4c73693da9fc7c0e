/*
 * Shows a grid of current catalogues read from the content provider through a CursorLoader with id
 * 2. The query is narrowed to one shop, to a given list of catalogue ids, to favorite shops, or to
 * unfiltered chains within the search radius, and sorted by a user-chosen order kept in shared
 * preferences. onCreate reads the arguments and the order, optionally asks the API for the given
 * ids, and starts the loader; onLoadFinished maps each cursor row to a Catalogue, dropping rows
 * whose meta_code was already seen, and refills mCatalogues, which CataloguesAdapter binds into
 * the grid. API replies are saved to the database on a background task that restarts the loader
 * when done. A StatefulView switches between loading, empty and data from the list contents and
 * the synchronization state, refreshed by a local broadcast while the fragment is resumed.
 */
package fr.drasaria.android.prixing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.app.SynchronizationManager;
import fr.drasaria.android.prixing.database.CursorAdditions;
import fr.drasaria.android.prixing.dialog.CataloguesFilterDialog;
import fr.drasaria.android.prixing.location.LocatorManager;
import fr.drasaria.android.prixing.model.Shop;
import fr.drasaria.android.prixing.provider.ContentHelper;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.FormatUtils;
import fr.drasaria.android.prixing.util.MathUtils;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.android.prixing.widget.BannerView;
import fr.drasaria.android.prixing.widget.HeadedItemView;
import fr.drasaria.android.prixing.widget.PopupMenu;
import fr.drasaria.android.prixing.widget.PopupMenuItem;
import fr.drasaria.android.prixing.widget.SectionedArrayAdapter;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CataloguesListFragment extends PrixingFragment<Void>
	implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, PopupMenu.OnPopupMenuItemClickListener {

	/**
	 * Preference key holding the chosen sort order (one of the ORDER_* ints); read in onCreate,
	 * written when a sort item is picked.
	 */
	private static final String CATALOGUES_PREFERED_ORDER = "catalogues_prefered_loader";
	
    /**
     * Columns and SQL fragments for the catalogue query; the int constants are positions in
     * PROJECTION, so they must move with any change to the array.
     */
    public interface CataloguesQuery {
        /**
         * Positions 9 and 10 (address, postalcode) have no index constant and are not read.
         * Position 12 is overwritten per query with a computed distance expression, so the
         * "distance" entry here only reserves its slot.
         */
        String[] PROJECTION = new String[] {
        		"Catalogues._id AS _id",
                "title",
                "date_start",
                "date_end",
                "cover_small",
                "pages_count",
                "Catalogues.promotions_count AS catalogues_promotions_count",
                "city",
                "Chains.logo AS chains_logo",
                "address",
                "postalcode",
                "Chains.name AS chains_name",
                "distance",
                "meta_code",
                "Catalogues.is_sticky AS catalogues_sticky",
        };

        int CATALOGUE_ID        = 0;
        int TITLE               = 1;
        int DATE_START          = 2;
        int DATE_END            = 3;
        int COVER_SMALL         = 4;
        int NB_PAGES            = 5;
        int NB_PROMOTIONS 		= 6;
        /**
         * SHOP_NAME points at position 7, the city column, so Catalogue.shop ends up holding the
         * city.
         */
        int SHOP_NAME           = 7;
        int CHAIN_LOGO     		= 8;
        int CHAIN_NAME          = 11;
        int DISTANCE            = 12;
        int META_CODE 			= 13;
        int IS_STICKY 			= 14;

        /**
         * ORDER_* strings are SQL ORDER BY clauses chosen in onCreateLoader from mOrder;
         * ORDER_DATE_START sorts by creation time, newest first, not by date_start.
         */
        String ORDER_TITLE = "title";
        String ORDER_DATE_START = "Catalogues.created_at DESC";
        String ORDER_DATE_END = "date_end";
        String ORDER_CHAIN = "Chains.name";
        String ORDER_DISTANCE= "distance DESC";

        /**
         * Keeps only catalogues whose date_end is later than the current Unix time in seconds, so
         * date_end is compared as seconds; every selection built in onCreateLoader starts with
         * this.
         */
        String SELECTION_DATE = "(date_end > strftime('%s','now'))";
        /**
         * Needs a parenthesised list appended right after it, e.g. "Chains._id NOT IN (3,7)".
         */
        String SELECTION_CHAIN_SELECTED = "Chains._id NOT IN ";
        String SELECTION_STICKY = "Catalogues.is_sticky=1";
        String SELECTION_FAVORITE_SHOPS = "is_favorite=1";
    }

	/**
	 * Argument keys read in onCreate; ARG_FROM_LIST and ARG_LIST_SHOP_NAME are also read in
	 * onResume for analytics.
	 */
	public static final String ARG_LONGITUDE = "arg:longitude";
    public static final String ARG_LATITUDE = "arg:latitude";
    public static final String ARG_LIST_SHOP_NAME = "arg:listShopName";
    public static final String ARG_FROM_LIST = "arg:fromList";
    public static final String ARG_SHOP_ID = "arg:shopId";
    public static final String ARG_CATALOGUE_IDS = "arg:catalogueIds";
    public static final String ARG_SHOULD_REQUEST_CATALOGUE_IDS = "arg:shouldRequestCatalogueIds";
    
    /**
     * Marks that no scroll position is waiting to be restored after the next load.
     */
    private static final int INVALID_POSITION = -1;
    
    /**
     * Sort choices stored in preferences and used as popup item ids; any other stored value falls
     * back to distance order in onCreateLoader.
     */
    private static final int ORDER_DISTANCE = 1;
    private static final int ORDER_CHAIN = 2;
    private static final int ORDER_TITLE = 3;
    private static final int ORDER_DATE_END = 4;
    private static final int ORDER_DATE_START = 5;
    
	private StatefulView mStatefulView;
	private GridView mListView;
    private CataloguesAdapter mCataloguesAdapter;
    private FragmentActivity mActivity;
    private ContentResolver mContentResolver;    
    /**
     * Refilled in place by onLoadFinished and handed to the adapter; its indices are used as grid
     * positions in onItemClick.
     */
    private ArrayList<Catalogue> mCatalogues = new ArrayList<Catalogue>();    

    private static final String POSITION = "position";

    private LoaderManager mLoaderManager;
    private SharedPreferences mPreferences;
    private long mShopId;
    private int mOrder;
    private String mCatalogueIds;
    /**
     * First visible grid position saved in onSaveInstanceState and applied once after the next
     * load; without a saved state it keeps Java's default 0, so the first load scrolls to the top.
     */
    private int mPosition;
    /**
     * Forced coordinates from the arguments; they replace the user location only when both are
     * non-zero.
     */
    private double mForcedLatitude;
	private double mForcedLongitude;
	/**
	 * True when opened from a shopping list: the fragment then prefers the checked-in shop, logs
	 * list analytics and starts the catalogue screen for a result.
	 */
	private boolean mComesFromList;
	private boolean mShouldRequestCatalogueIds;
	private SynchronizationManager mSynchronizationManager;
	private LocatorManager mLocatorManager;
		
	/**
	 * Order matters: mShopId may be replaced by the checked-in shop after the arguments are read,
	 * and both must be set before restartLoader because onCreateLoader reads them. The loader
	 * manager is the activity's, so loader id 2 is scoped to the activity rather than this
	 * fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasTitleBarItems(true);
		mActivity = getActivity();
		mSynchronizationManager = SynchronizationManager.get(mActivity);
		mLocatorManager = (LocatorManager) getPrixingActivity().getPrixingService("prixing:locator");
		mLoaderManager = mActivity.getSupportLoaderManager();
		mContentResolver = mActivity.getContentResolver();
		if (savedInstanceState != null) {
			// Falls back to INVALID_POSITION when the key is absent.
			mPosition = savedInstanceState.getInt(POSITION, INVALID_POSITION);
		}
		Bundle b = getArguments();
		if (b != null) {
			mShopId = b.getLong(ARG_SHOP_ID);
			mCatalogueIds = b.getString(ARG_CATALOGUE_IDS);
			mShouldRequestCatalogueIds = b.getBoolean(ARG_SHOULD_REQUEST_CATALOGUE_IDS);
			mForcedLatitude = b.getDouble(ARG_LATITUDE);
			mForcedLongitude = b.getDouble(ARG_LONGITUDE);
			mComesFromList = b.getBoolean(ARG_FROM_LIST);
		}
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mOrder = mPreferences.getInt(CATALOGUES_PREFERED_ORDER, ORDER_DISTANCE);
		// The API request runs once per creation; the flag is cleared so this instance never
		// repeats it.
		if (mShouldRequestCatalogueIds) {
			requestCataloguesForIds();
			mShouldRequestCatalogueIds = false;
		}
		if (mComesFromList && DeviceManager.get(mActivity).isCheckedInShop()) {
			mShopId = DeviceManager.get(mActivity).getCheckedInShopId();
		}
		restartLoader();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.catalogues_list_fragment, container, false);
	}

	/**
	 * Builds the adapter over the shared mCatalogues list and hands the grid to the StatefulView
	 * so it can be shown or hidden by state.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mCataloguesAdapter = new CataloguesAdapter(mActivity, mCatalogues);
		mListView = (GridView) view.findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mCataloguesAdapter);
		mStatefulView = (StatefulView) view.findViewById(R.id.state);
		mStatefulView.setDataView(mListView);
		BannerView bannerView = (BannerView) view.findViewById(R.id.banner);
		// The banner is initialised and tied to grid scrolling only if that has not already
		// happened.
		if (!bannerView.isInitialized()) {
			bannerView.init(null, getActivity(), getString(R.string.banner_ad_liste_catalogue));
			bannerView.autoHideOnListViewScroll(mListView);
		}
	}
	
	/**
	 * Re-evaluates the loading/empty/data state on each sync-change broadcast, so an empty screen
	 * shows a spinner while a sync runs; registered in onResume and removed in onPause.
	 */
	private BroadcastReceiver mSyncStateChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateStatefulView();
		}
	};
	
	/**
	 * Restarting the loader on every resume rebuilds the query, so filter, radius, favorites and
	 * location changes made elsewhere apply on return. The shopping-list path also reports the
	 * list's shop name and the stored "hn_id" preference (default "0").
	 */
	@Override
    public void onResume() {
        super.onResume();
        registerLocalReceiver(mSyncStateChangedReceiver, new IntentFilter("fr.drasaria.beamy.SYNC_CHANGED"));
        restartLoader();
        if (getActivity() != null) {
        	Bundle b = getArguments();
        	if (b != null && b.getBoolean(CataloguesListFragment.ARG_FROM_LIST)) {
            	((BaseActivity) getActivity()).sendView("Listes de courses - Détails liste de courses - Liste catalogues");
            	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            	String shopName = b!= null ? b.getString(CataloguesListFragment.ARG_LIST_SHOP_NAME) : "";
            	
            	((BaseActivity) getActivity()).sendEvent("Basic-event", "Display", "Listes de courses - Détails liste de courses - Liste catalogues - " + shopName + " - " + preferences.getString("hn_id", "0"), 0l);
            } else {
            	((BaseActivity) getActivity()).sendView("Catalogues - Liste catalogues");
            }
        }        
    }    

    @Override
    public void onPause() {
        super.onPause();
        unregisterLocalReceiver(mSyncStateChangedReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the first visible cell so onLoadFinished can scroll back to it after recreation.
        outState.putInt(POSITION, mListView.getFirstVisiblePosition());
        super.onSaveInstanceState(outState);
    }
    
    /**
     * The filter button is offered only for the general list; with a valid shop id the query takes
     * the shop branch, where the chain filter does not apply, so only sorting is shown.
     */
    @Override
    public boolean onCreateTitleBarItems(TitleBar titleBar) {
    	if (!Shop.isValidId(mShopId)) {
        	titleBar.add(R.id.tb_filter, TitleBarItem.Type.Filter);
        }
        titleBar.add(R.id.tb_sort, TitleBarItem.Type.Sort);
        return true; 
    }
    
    @Override
	public boolean onTitleBarItemSelected(TitleBarItem item) {
		switch (item.getId()) {
		// On confirm, loader 2 is restarted so onCreateLoader rebuilds the selection from the
		// current filter settings, then the dialog closes.
		case R.id.tb_filter:
			final CataloguesFilterDialog dialog = new CataloguesFilterDialog(getActivity());
		    dialog.setOnConfirmClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mLoaderManager.restartLoader(2, null, CataloguesListFragment.this);
					dialog.dismiss();
				}
			});
		    dialog.show();
		    ((BaseActivity) getActivity()).sendView("Catalogues - Liste catalogues - Filtres");
			return true;
		// Anchors a popup to the sort button with one radio item per order, the current mOrder
		// checked; picking one calls onPopupMenuItemClicked.
		case R.id.tb_sort:
    		View view = getPrixingActivity().getTitleBar().getViewForItem(item);
			PopupMenu popupMenu = new PopupMenu(getActivity(), view);
	        popupMenu.setOnPopupMenuItemClickListener(this);
	        popupMenu.setPopupMenuItems(
	        	PopupMenuItem.createRadioItem(ORDER_DISTANCE, getString(R.string.order_distance), mOrder == ORDER_DISTANCE),
	        	PopupMenuItem.createRadioItem(ORDER_DATE_START, getString(R.string.order_date_start), mOrder == ORDER_DATE_START),
	        	PopupMenuItem.createRadioItem(ORDER_DATE_END, getString(R.string.order_date_end), mOrder == ORDER_DATE_END),
	        	PopupMenuItem.createRadioItem(ORDER_CHAIN, getString(R.string.order_chain), mOrder == ORDER_CHAIN),
	        	PopupMenuItem.createRadioItem(ORDER_TITLE, getString(R.string.order_title), mOrder == ORDER_TITLE)
	        );
	        popupMenu.show();
	        ((BaseActivity) getActivity()).sendView("Catalogues - Liste catalogues - Tris");
			return true;
		default:
			return super.onTitleBarItemSelected(item);
		}
	}

	/**
	 * The item id is one of the ORDER_* values; it becomes the new order, is persisted
	 * synchronously with commit so it outlives the fragment, and the loader is restarted to
	 * re-sort.
	 */
	@Override
	public void onPopupMenuItemClicked(PopupMenu popupMenu, int position, int id) {
		mOrder = id;
	    mPreferences.edit().putInt(CATALOGUES_PREFERED_ORDER, mOrder).commit();
	    mLoaderManager.restartLoader(2, null, this);
	    popupMenu.dismiss();
	}

	public void setLoadingMode() {
		mStatefulView.setState(StatefulView.State.Loading);
	}	

	/**
	 * Empty list with any sync state other than Idle shows loading; empty and idle shows the empty
	 * state, with a subtitle worded for a single shop when mShopId is valid; any data shows the
	 * grid. When detached, the subtitle is an empty string instead of a getString call.
	 */
	private void updateStatefulView() {
		if (mCatalogues.isEmpty()) {
        	if (mSynchronizationManager.getSyncState() != SynchronizationManager.SyncState.Idle) {
				mStatefulView.setState(StatefulView.State.Loading);
			} else {
				if (Shop.isValidId(mShopId)) {
					mStatefulView.setEmptySubtitle(getActivity() != null ? getString(R.string.no_catalogue_for_shop_subtitle) : "");
				} else {
					mStatefulView.setEmptySubtitle(getActivity() != null ? getString(R.string.no_catalogue_subtitle) : "");
				}
				mStatefulView.setState(StatefulView.State.Empty);
            }
        } else {
            mStatefulView.setState(StatefulView.State.Data);
        }
	}
		
	public void onDataChanged() {
		restartLoader();
	}

	/**
	 * Only id 2 builds a loader. The distance column and radius use the user location unless both
	 * forced coordinates are non-zero. The selection takes the first matching case: a valid shop
	 * id, then a non-empty id list, then the favorites-only setting, then the chain filter plus
	 * search radius.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		switch (id) {
		case 2:
			Location baseLocation = mLocatorManager.getUserLocation();
			if (mForcedLatitude != 0.0 && mForcedLongitude != 0.0) {
				baseLocation = new Location((String) null);
				baseLocation.setLatitude(mForcedLatitude);
				baseLocation.setLongitude(mForcedLongitude);
			}
			String ordering;
			switch (mOrder) {
        	default:
        	case ORDER_DISTANCE:
        		ordering = CataloguesQuery.ORDER_DISTANCE;
        		break;
        	case ORDER_CHAIN:
        		ordering = CataloguesQuery.ORDER_CHAIN;
        		break;
        	case ORDER_TITLE:
        		ordering = CataloguesQuery.ORDER_TITLE;
        		break;
        	case ORDER_DATE_END:
        		ordering = CataloguesQuery.ORDER_DATE_END;
        		break;
        	case ORDER_DATE_START:
        		ordering = CataloguesQuery.ORDER_DATE_START;
        		break;
			}
			List<String> selectionArgs = new ArrayList<String>();
    		String selection;
    		// Cloned so writing the distance expression leaves the shared static PROJECTION
    		// untouched for later queries.
    		String[] PROJECTION = CataloguesQuery.PROJECTION.clone();
    		// The distance column is computed from the current (or forced) location
    		PROJECTION[CataloguesQuery.DISTANCE] = ContentHelper.buildDistanceProjection(baseLocation);
			if (Shop.isValidId(mShopId)) {
				// Restricts to the one shop; the chain filter and search radius do not apply here.
				selection = "(" + CataloguesQuery.SELECTION_DATE + " AND (" + "Shops._id" + "=" + mShopId + "))";
        	} else if (!TextUtils.isEmpty(mCatalogueIds)) {
        		// Builds one "?" per non-blank id and binds the ids as arguments. For
        		// mCatalogueIds "12, 34,," the pieces "12" and "34" give placeholders "?,?" and
        		// arguments ["12","34"]; blank pieces are skipped.
        		StringBuilder placeholders = new StringBuilder();
        		for (String catalogueId : mCatalogueIds.split(",")) {
        			String trimmedId = catalogueId.trim();
        			if (trimmedId.length() == 0) {
        				continue;
        			}
        			if (placeholders.length() > 0) {
        				placeholders.append(',');
        			}
        			placeholders.append('?');
        			selectionArgs.add(trimmedId);
        		}
        		selection = "(" + CataloguesQuery.SELECTION_DATE + " AND (" + "Catalogues._id" + " IN (" + placeholders + ")))";
        	} else if (DeviceManager.get(getActivity()).shouldShowOnlyCataloguesInFavoriteShops()){
				selection = "(" + CataloguesQuery.SELECTION_DATE + " AND (" + CataloguesQuery.SELECTION_FAVORITE_SHOPS + "))";
        	} else {
				// Excludes chains listed under "prefs:filters:catalogues_chains" and keeps rows
				// inside the configured search radius around baseLocation.
				selection =
                		"(" + CataloguesQuery.SELECTION_DATE + " AND (" +
                				CataloguesQuery.SELECTION_CHAIN_SELECTED +
                				"(" + DeviceManager.get(mActivity).getFilteredIds("prefs:filters:catalogues_chains") + ")" +
                				" AND " +
                				ContentHelper.buildDistanceSelection(baseLocation, Double.valueOf(DeviceManager.get(mActivity).getSearchRadius())) +
                		"))";
        	}
			
            // The arguments array is empty unless the id-list branch ran.
            return new CursorLoader(mActivity,
                    PrixingContract.Catalogues.CONTENT_WITH_SHOPS_AND_CHAINS_STICKY_URI,
                    PROJECTION,
            		selection,
                    selectionArgs.toArray(new String[selectionArgs.size()]),
                    ordering);
		default:
			return null;
		}
	}	
	
	/**
	 * One list row after mapping; distance is in kilometres, shop holds the city column, and
	 * meta_code is the key used to drop repeated rows.
	 */
	private static class Catalogue {
        long id;
        String chain;
        String chain_logo_url;
        long date_start;
        long date_end;
        int nb_pages;
        String title;
        String shop;
        String cover_small;
        String meta_code;
        boolean isSticky;
		double distance;
    }

    private class CataloguesAdapter extends SectionedArrayAdapter<Catalogue> {
    	/**
    	 * Divider height for every cell but the first; starts at 0 and is not changed in this
    	 * class.
    	 */
    	private int mScaledDividerHeight = 0;
    	
        public CataloguesAdapter(Activity activity, ArrayList<Catalogue> items) {
            super(activity, items);
        }

		/**
		 * Here dateEnd holds the days until date_start and dateStart the days until date_end. A
		 * catalogue starting in 3 days shows the plural "in 3 days" text; once the start is
		 * reached (0 or less) it shows the days remaining until date_end instead.
		 */
		@Override
        public void bindRegularView(View view, Context context, int position) {
			Catalogue item = getItem(position);
            ViewHolder holder = (ViewHolder) view.getTag();
            
            if (item.chain != null) {
            	holder.chain.setText(item.chain);
            } else {
            	holder.chain.setText(null);
            }
            holder.title.setText(item.title);

            int dateEnd = FormatUtils.getDaysToTimestamp(item.date_start);
            int dateStart = FormatUtils.getDaysToTimestamp(item.date_end);
            
            if (dateEnd > 0) {
            	holder.date.setText(getResources().getQuantityString(R.plurals.dans_x_jours, dateEnd, dateEnd));
            } else {
            	String text = MessageFormat.format(getResources().getString(R.string.encore_valable_x_jours), dateStart);
            	holder.date.setText(text);
            }
            
            holder.nb_pages.setText(getResources().getQuantityString(R.plurals.pages, item.nb_pages, item.nb_pages));
            
            // When the city column is present the shop line shows only the formatted distance,
            // reusing the holder's StringBuilder rather than a new string per bind.
            if (item.shop != null) {
            	holder.shopBuilder.setLength(0);
            	holder.shopBuilder.append(FormatUtils.distance(item.distance));
            	holder.shop.setText(holder.shopBuilder);
            } else {
            	holder.shop.setText(null);
            }
            
            
            holder.asyncImageView.setUrl(item.cover_small);

            // The first cell gets no divider above it.
            if (view.getParent() instanceof HeadedItemView) {
        		((HeadedItemView) view.getParent()).setDividerHeight(position == 0 ? 0 : mScaledDividerHeight);
            }

            // Only a sticky catalogue in the first position gets the premium background and
            // indicator; every other cell is reset explicitly so a reused view does not keep the
            // premium look.
            if (item.isSticky && position == 0) {
            	view.setBackgroundResource(R.drawable.list_selector_indicator_premium);
            	holder.asyncImageView.setBackgroundResource(R.drawable.list_selector_indicator_premium_normal);
            	holder.premiumIndicator.setVisibility(View.VISIBLE);
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
            	holder.asyncImageView.setBackgroundColor(Color.WHITE);
            	holder.premiumIndicator.setVisibility(View.GONE);
			}
        }
		
        /**
         * Inflates one cell and stores its child views in a ViewHolder tag that bindRegularView
         * reads back.
         */
        @Override
        public View newRegularView(Context context, int position, HeadedItemView parent) {
        	ViewHolder holder = new ViewHolder();
            final View view = mActivity.getLayoutInflater().inflate(R.layout.catalogue_item_view, parent, false);
            holder.chain = (TextView) view.findViewById(R.id.chain);
            holder.shop = (TextView) view.findViewById(R.id.shop);
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.asyncImageView = (AsyncImageView) view.findViewById(R.id.image);
            holder.date = (TextView) view.findViewById(R.id.date);
            holder.nb_pages = (TextView) view.findViewById(R.id.nb_pages);
            holder.premiumIndicator = (ImageView) view.findViewById(R.id.indicator_premium);
            view.setTag(holder);
            return view;
        }

        /**
         * The header reflects the active filter: favorites-only takes precedence, then any
         * excluded chains; with neither, the header is cleared.
         */
        @Override
		public void bindHeader(HeadedItemView headedItemView, int position) {
        	if (DeviceManager.get(mActivity).shouldShowOnlyCataloguesInFavoriteShops()) {
				headedItemView.setHeader(mActivity.getString(R.string.filters_favorites_activated));
			} else if (DeviceManager.get(mActivity).getFilteredIdsCount("prefs:filters:catalogues_chains") > 0) {
        		headedItemView.setHeader(mActivity.getString(R.string.filters_activated));
        	} else {
        		headedItemView.setHeader(null);
        	}
		}

		/**
		 * Only the first cell of the general list gets a header; the shop and id-list queries do
		 * not use these filters, so they show none.
		 */
		@Override
		public boolean isHeaderNecessary(int position) {
			return position == 0 
					&& TextUtils.isEmpty(mCatalogueIds) 
					&& !Shop.isValidId(mShopId);
		}
    }

    /**
     * Cached child views of one cell; shopBuilder is reused across binds for the distance text.
     */
    private static class ViewHolder {
    	public TextView chain;
        public TextView title;
        public AsyncImageView asyncImageView;
        public TextView nb_pages;
        public TextView shop;
        public StringBuilder shopBuilder = new StringBuilder();
        public TextView date;
		public ImageView premiumIndicator;
    }
	
    /**
     * Receives the reply to requestCataloguesForIds: on success a non-empty "json" string is saved
     * in the background, and the init message switches the screen to loading.
     */
    private class ApiCatalogueHandler extends HandlerHelper.ReportHandler {
		public ApiCatalogueHandler(PrixingActivity activity, Activity context) {
			super(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			switch(msg.what) {
			case R.id.api_result_ok:
				String json = data.getString("json");
				if (!TextUtils.isEmpty(json)) {
					new SaveCataloguesInDb().execute(json);
				}
				break;
			case R.id.api_init:
				mStatefulView.setState(StatefulView.State.Loading);
				break;
			}
		}
    }

    /**
     * Parses the API reply off the main thread; only a top-level "catalogues" array is saved
     * through the contract, and a malformed reply is reported rather than thrown. The loader
     * restarts afterwards whether or not anything was saved.
     */
    private class SaveCataloguesInDb extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			if (params == null || params.length < 1) {
				return null;
			}
			JSONObject root;
			JSONArray cataloguesArray;
			try {
				root = new JSONObject(params[0]);
				if (root.has("catalogues")) {
					cataloguesArray = root.getJSONArray("catalogues");
					PrixingContract.Catalogues.saveJSONArrayFromApi(cataloguesArray, mContentResolver);
				}
			} catch (JSONException e) {
				PrixingApplication.getInstance().reportExceptionToCapptain(e);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			restartLoader();
		}
	}
	
	/**
	 * Every reload goes through loader id 2 with no arguments, so onCreateLoader rebuilds the
	 * query from the fields each time.
	 */
	private void restartLoader() {
		mLoaderManager.restartLoader(2, null, this);
	}
    
	/**
	 * Asks the "v3/catalogues" endpoint for the comma-separated ids in mCatalogueIds with "ppc"
	 * set to "1"; the reply reaches ApiCatalogueHandler.
	 */
	private void requestCataloguesForIds() {
		Bundle b = new Bundle();
		b.putString("ids", mCatalogueIds);
		b.putString("ppc", "1");
		getBeamy().getApiRunner().requestRails("GET", "v3/catalogues", b, new ApiCatalogueHandler(getPrixingActivity(), getActivity()));
	}
	
	/**
	 * Linear scan over the catalogues kept so far, so each row during a load costs one pass;
	 * returns true when no kept catalogue has this meta_code.
	 */
	private boolean isUnknownCatalogue(String catalogueId) {
		for (Catalogue catalogue : mCatalogues) {
			if (catalogue.meta_code.equals(catalogueId)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The grid position indexes mCatalogues directly. Opens the catalogue as a modal with its id,
	 * title, chain and logo, plus a location chosen by the same forced-coordinate rule as the
	 * query; from a shopping list it is started for a result with request code 6568 on the
	 * activity, so the activity receives the result.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Catalogue catalogue = mCatalogues.get(position);
		Intent catalogueIntent = new Intent(mActivity, CatalogueActivity.class);
		catalogueIntent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
		catalogueIntent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
		catalogueIntent.putExtra("fr.drasaria.beamy.extra.CATALOGUE_ID", catalogue.id);
		catalogueIntent.putExtra("fr.drasaria.beamy.extra.TITLE", catalogue.title);
		catalogueIntent.putExtra("fr.drasaria.beamy.extra.CATALOGUE_CHAIN", catalogue.chain);
		Location baseLocation = mLocatorManager.getUserLocation();
		if (mForcedLatitude != 0.0 && mForcedLongitude != 0.0) {
			baseLocation = new Location((String) null);
			baseLocation.setLatitude(mForcedLatitude);
			baseLocation.setLongitude(mForcedLongitude);
		}
		catalogueIntent.putExtra("fr.drasaria.beamy.extra.CATALOGUE_LAT", baseLocation.getLatitude());
		catalogueIntent.putExtra("fr.drasaria.beamy.extra.CATALOGUE_LON", baseLocation.getLongitude());
		catalogueIntent.putExtra("fr.drasaria.beamy.extra.COMES_FROM_LIST", mComesFromList);
		catalogueIntent.putExtra("fr.drasaria.beamy.extra.CATALOGUE_CHAIN_LOGO_URL", catalogue.chain_logo_url);
		if (mComesFromList) {
			mActivity.startActivityForResult(catalogueIntent, 6568);
		} else {
			mActivity.startActivity(catalogueIntent);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	/**
	 * Other loader ids are ignored. Rebuilds mCatalogues from scratch, keeping only the first row
	 * for each meta_code, so repeated codes appear once with the values of whichever row comes
	 * first in the chosen order. The state view is updated even for a null cursor.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == 2) {
	        if (cursor != null) {
	            mCatalogues.clear();
	            // Rewinds to before the first row so the loop starts at row 0 wherever the cursor
	            // was left.
	            cursor.moveToPosition(-1);
	            while (cursor.moveToNext()) {
	            	String meta_code = cursor.getString(CataloguesQuery.META_CODE);
             		if (isUnknownCatalogue(meta_code)) {
	                	Catalogue catalogue = new Catalogue();
	                	catalogue.meta_code = meta_code;
	                	catalogue.id = cursor.getLong(CataloguesQuery.CATALOGUE_ID);
	                	catalogue.date_start = cursor.getLong(CataloguesQuery.DATE_START);
	                	catalogue.date_end = cursor.getLong(CataloguesQuery.DATE_END);
	                	catalogue.nb_pages = cursor.getInt(CataloguesQuery.NB_PAGES);
	                	catalogue.chain = cursor.getString(CataloguesQuery.CHAIN_NAME);
	                	catalogue.shop = cursor.getString(CataloguesQuery.SHOP_NAME);
	                	catalogue.chain_logo_url = cursor.getString(CataloguesQuery.CHAIN_LOGO);
	                	catalogue.title = cursor.getString(CataloguesQuery.TITLE);
	                	catalogue.cover_small = cursor.getString(CataloguesQuery.COVER_SMALL);
	                	// The raw distance expression from the query is converted to kilometres
	                	// for display.
	                	catalogue.distance = MathUtils.convertPartialDistanceToKm(cursor.getDouble(CataloguesQuery.DISTANCE));
	                	catalogue.isSticky = CursorAdditions.getBoolean(cursor, CataloguesQuery.IS_STICKY);
	                	mCatalogues.add(catalogue);
	            	}
	            }
	            mCataloguesAdapter.notifyDataSetChanged();
	            // A pending position is applied once and then cleared, so later reloads keep the
	            // user's current scroll.
	            if (mPosition != INVALID_POSITION) {
	            	mListView.setSelection(mPosition);
	            	mPosition = INVALID_POSITION;
	            }
	        }
	        updateStatefulView();
		}
	}
}
