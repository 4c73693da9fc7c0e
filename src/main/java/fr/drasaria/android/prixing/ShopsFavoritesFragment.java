/*
 * Lists the user's favourite shops, matching the search words, in a list fed by a CursorLoader
 * with id 2 on the activity's LoaderManager. The query excludes the shop categories the user
 * filtered out and sorts on a distance column computed from the user location. Location updates,
 * filter changes, search changes and reloadData each restart that loader, and onLoadFinished sets
 * the empty or data state and restores the saved scroll position. A row tap notifies the host's
 * listener and then logs an analytics event.
 */
package fr.drasaria.android.prixing;

import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.database.DatabaseUtilsCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import fr.drasaria.android.prixing.adapter.ShopsAdapter;
import fr.drasaria.android.prixing.adapter.ShopsWithFilterAdapter;
import fr.drasaria.android.prixing.app.BaseActivity;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.location.LocatorManager;
import fr.drasaria.android.prixing.model.Shop;
import fr.drasaria.android.prixing.provider.ContentHelper;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.ArraysUtils;
import fr.drasaria.android.prixing.widget.BannerView;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.beamy.R;

import java.util.ArrayList;

public class ShopsFavoritesFragment extends PrixingFragment<ShopsFavoritesFragment.OnShopsFavoritesFragmentListener>
		implements AdapterView.OnItemClickListener,
		ShopsActivityUpdatableFragment, LoaderManager.LoaderCallbacks<Cursor> {
	
	public interface OnShopsFavoritesFragmentListener {
		public void onShopFavoriteClicked(long id, String name);
	}
	
	/**
	 * Bundle key under which onSaveInstanceState stores the first visible list row, read back in
	 * onCreate.
	 */
	private static final String KEY_POSITION = "key:position";
	
	/**
	 * Marks that no scroll restore is pending, so onLoadFinished leaves the list position alone.
	 */
	private static final int INVALID_POSITION = -1;
	
	/**
	 * Set in onCreate, so any onLocationChanged call made before the fragment is created returns
	 * without touching the loader or views.
	 */
	private boolean mIsInitialized;
	private String mQuery;
	private ShopsAdapter mAdapter;
	private Location mLocation;
	private ListView mListView;
	private StatefulView mStatefulView;
	/**
	 * Taken from the activity, so loader id 2 lives at activity level rather than per fragment
	 * instance.
	 */
	private LoaderManager mLoaderManager;
	/**
	 * Row to scroll to after the next load finishes; onLoadFinished applies it once and resets it
	 * to INVALID_POSITION.
	 */
	private int mPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsInitialized = true;
		mLoaderManager = getActivity().getSupportLoaderManager();
		if (savedInstanceState != null) {
			mPosition = savedInstanceState.getInt(KEY_POSITION, INVALID_POSITION);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Starts a load here whether or not a location is known yet; onLocationChanged later
		// reuses or restarts this same loader id.
		getActivity().getSupportLoaderManager().restartLoader(2, null, this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LocatorManager manager = (LocatorManager) getPrixingActivity().getPrixingService("prixing:locator");
		// Re-reads the locator's current location on every resume, so a resume with a location
		// already known forces a reload with the current query.
		onLocationChanged(manager.getUserLocation());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(KEY_POSITION, mListView.getFirstVisiblePosition());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.shops_favorites_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mListView = (ListView) view.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);
		mStatefulView = (StatefulView) view.findViewById(R.id.state);
		mAdapter = new ShopsWithFilterAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		BannerView banner = (BannerView) view.findViewById(R.id.banner);
		if (!banner.isInitialized()) {
			banner.init(null, getActivity(), null);
			banner.autoHideOnListViewScroll(mListView);
		}
	}


	@Override
	public void onFiltersChanged() {
		mLoaderManager.restartLoader(2, null, this);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		if (!mIsInitialized) {
			return;
		}
		// The old value decides the path: the first non-null location only calls initLoader, which
		// reuses an existing loader id 2. A later one forces a restart so distances are
		// recomputed. A null location shows the empty state without reloading.
		Location oldLocation = mLocation;
		mLocation = location;
		if (mLocation != null) {
	    	if (oldLocation == null) {
		    	initLoader();
	    	} else {
	    		restartLoader(mQuery, true);
	    	}
		} else {
			mStatefulView.setState(StatefulView.State.Empty);			
		}
	}
	
	private void initLoader() {
		mLoaderManager.initLoader(2, null, this);
	}
	
	public void restartLoader(String query, boolean force) {
		// TextUtils.equals treats two nulls as equal, so retyping the same text (for example "bio"
		// then "bio") skips the reload unless force is true.
		if (!TextUtils.equals(query, mQuery) || force) {
			mQuery = query;
			mLoaderManager.restartLoader(2, null, this);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor cursor = mAdapter.getCursor();
		if (cursor != null) {
			// Positions the adapter's cursor on the tapped row so the name, network and
			// coordinates read below belong to that shop.
			cursor.moveToPosition(position);
			getContract().onShopFavoriteClicked(id, cursor.getString(ShopsFavoritesQuery.SHOP_NAME));
			// The cursor is checked again after the listener returns, so the analytics event is
			// only built from a cursor that is still open.
			if (!cursor.isClosed()) {
				String network = cursor.getString(ShopsFavoritesQuery.NETWORK_NAME);
				long constructedShopId = cursor.getLong(ShopsFavoritesQuery.SHOP_ID);
				String shopName = cursor.getString(ShopsFavoritesQuery.SHOP_NAME);
				String latLngAsStr = cursor.getString(ShopsFavoritesQuery.LATITUDE) + ":" + cursor.getString(ShopsFavoritesQuery.LONGITUDE);
				((BaseActivity) getActivity()).sendEvent("Basic-event", "Tap",
						"Magasins - Favoris - " + network + " - " + constructedShopId + " - " + shopName + " - " + latLngAsStr, 0L);
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = ArraysUtils.copyOf(Shop.Query.PROJECTION);
		// Index 8 of the projection is replaced by a distance expression built from the locator's
		// current user location, which the sort order then uses.
		projection[ShopsFavoritesQuery.DISTANCE] =
				ContentHelper.buildDistanceProjection(((LocatorManager) getPrixingActivity().getPrixingService(
						"prixing:locator")).getUserLocation());
		ArrayList<String> args0 = new ArrayList<String>();
		// Excludes the category ids read from the shops-categories filter preference, and
		// concatenateWhere then ANDs this with the favourite test.
		String filter = ShopsFavoritesQuery.SELECTION_FILTER +
				"(" + DeviceManager.get(getActivity()).getFilteredIds("prefs:filters:shops_categories") + ")";
		String selection = DatabaseUtilsCompat.concatenateWhere(filter, ShopsFavoritesQuery.SELECTION_FAV);		
		if (!TextUtils.isEmpty(mQuery)) {
			String[] parts = mQuery.split("\\s+"); // split on spaces, support any number of spaces
			ArrayList<String> query = new ArrayList<String>();
			for (String part : parts) {
				// Each word adds one parenthesised four-way LIKE clause and four identical
				// arguments, one per placeholder in SELECTION_SEARCH. For "rue lyon" the args are
				// "%rue%" four times, then "%lyon%" four times.
				query.add("(" + ShopsFavoritesQuery.SELECTION_SEARCH + ")");
				String wildcardPart = "%" + part + "%";
				args0.add(wildcardPart);
				args0.add(wildcardPart);
				args0.add(wildcardPart);
				args0.add(wildcardPart);
			}
			// Words are ANDed, so a shop must match every word, each in any of name, address, city
			// or postal code.
			String searchSelection = TextUtils.join(" AND ", query);
			selection = DatabaseUtilsCompat.concatenateWhere(selection, searchSelection);
		}
		
		return new CursorLoader(getActivity(),
				PrixingContract.Shops.CONTENT_WITH_CHAINS_AND_CATEGORIES_URI, projection, selection,
				args0.toArray(new String[args0.size()]), ShopsFavoritesQuery.SORT_ORDER);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case 2:
			// An empty or null cursor shows the empty state, but the cursor is still swapped in so
			// the adapter never keeps an older result.
			if (CursorUtils.isEmpty(data)) {
				mStatefulView.setState(StatefulView.State.Empty);
			} else {
				mStatefulView.setState(StatefulView.State.Data);
			}
			mAdapter.swapCursor(data);
			if (mPosition != INVALID_POSITION) {
				mListView.setSelection(mPosition);
				mPosition = INVALID_POSITION;
			}
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case 2:
			// Drops the adapter's reference before the loader releases its cursor.
			mAdapter.swapCursor(null);
			break;
		}
	}
	
	/**
	 * Indexes here point into the projection built in onCreateLoader, so they must follow any
	 * change to Shop.Query.PROJECTION.
	 */
	private interface ShopsFavoritesQuery {
		
		public static final String SELECTION_FILTER = "Categories._id NOT IN ";
		
		public static final String SELECTION_FAV = "is_favorite != 0";
		
		public static final String SELECTION_SEARCH = "Shops.name LIKE ? " +
				"OR address LIKE ? " +
				"OR city LIKE ? " +
				"OR postalcode LIKE ?";
		
		/**
		 * Rows come back in descending order of the computed distance column.
		 */
		public static final String SORT_ORDER = "distance DESC";
		
    	public static final int SHOP_ID = 0;
    	public static final int SHOP_NAME = 1;
    	public static final int DISTANCE = 8;
    	public static final int LATITUDE = 10;
    	public static final int LONGITUDE = 11;
    	public static final int NETWORK_NAME = 12;
	}

	@Override
	public void onSearchQueryChanged(String query) {
		restartLoader(query, false);
	}
	
	@Override
	public void reloadData() {
		if (mLoaderManager != null) {
			mLoaderManager.restartLoader(2, null, ShopsFavoritesFragment.this);
		}
	}
}
