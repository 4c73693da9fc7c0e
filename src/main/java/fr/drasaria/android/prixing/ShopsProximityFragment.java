/*
 * Lists shops near the user's location from the local content provider, and searches them by text
 * once a search query is set. Location changes, query changes and filter changes all restart the
 * single cursor loader with id 1, whose query onCreateLoader builds from mLocation and mQuery. A
 * query longer than three characters also schedules a delayed server search. Its results are saved
 * to the provider, which reloads the list and then fetches catalogues for the returned shop ids.
 * The host listener is told when that server search starts and stops, and when a shop is clicked.
 */
package fr.drasaria.android.prixing;

import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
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
import fr.drasaria.android.prixing.api.HandlerHelper;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.app.PrixingFragment;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.location.LocatorManager;
import fr.drasaria.android.prixing.model.Shop;
import fr.drasaria.android.prixing.provider.ContentHelper;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.ArraysUtils;
import fr.drasaria.android.prixing.widget.BannerView;
import fr.drasaria.android.prixing.widget.StatefulView;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopsProximityFragment extends PrixingFragment<ShopsProximityFragment.OnShopsProximityFragmentListener> implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, ShopsActivityUpdatableFragment {

	/**
	 * Debounce delay in milliseconds between the last qualifying query change and the server
	 * search.
	 */
	private static final long API_REQUEST_DELAY = 500;
	private static final int MIN_SEARCH_CHAR_COUNT = 3;
	private static final int MESSAGE_REQUEST_API = 666;
	private static final int INVALID_POSITION = -1;
	private static final String POSITION = "position";

	private LoaderManager mLoaderManager;
	private ListView mListView;
	private StatefulView mStatefulView;
	private LocatorManager mLocatorManager;

	/**
	 * List position to restore after the next load, reset to INVALID_POSITION once applied.
	 */
	private int mPosition;
	private Location mLocation;
	private ShopsAdapter mAdapter;

	private String mQuery;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mLoaderManager = getActivity().getSupportLoaderManager();
		mLocatorManager = (LocatorManager) getPrixingActivity().getPrixingService("prixing:locator");

		if (savedInstanceState != null) {
			// Restores the first visible row saved in onSaveInstanceState so onLoadFinished can
			// scroll back to it.
			mPosition = savedInstanceState.getInt(POSITION, INVALID_POSITION);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Location l = mLocatorManager.getUserLocation();

		// The first test catches a change to or from null, the second a different fix held in
		// another object; when both are null or equal, nothing reloads.
		if (l != mLocation || (l != null && !l.equals(mLocation))) {
			onLocationChanged(l);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(POSITION, mListView.getFirstVisiblePosition());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.shops_proximity_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mListView = (ListView) view.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);
		mListView.setFastScrollEnabled(true);
		mStatefulView = (StatefulView) view.findViewById(R.id.state);
		mAdapter = new ShopsWithFilterAdapter(getActivity());
		mListView.setAdapter(mAdapter);

		BannerView banner = (BannerView) view.findViewById(R.id.banner);
		if (!banner.isInitialized()) {
			banner.init(null, getActivity(), getString(R.string.banner_ad_magasin_proximité));
			banner.autoHideOnListViewScroll(mListView);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// The location is stored before the restart because onCreateLoader reads it to build the
		// distance column and radius filter.
		mLocation = location;
		mLoaderManager.restartLoader(1, null, this);
	}

	@Override
	public void onSearchQueryChanged(String query) {
		mQuery = query;
		// The local list is filtered at once, while the server search waits for API_REQUEST_DELAY.
		restartLoader();

		// Only queries of at least four characters reach the server; a pending request is
		// replaced, so only the last such query typed within 500 ms is sent.
		if (mQuery != null && mQuery.length() > MIN_SEARCH_CHAR_COUNT) {
			getContract().onShopProximityStartLoading();
			Message msg = Message.obtain();
			msg.what = MESSAGE_REQUEST_API;
			msg.obj = query;
			mApiRequestHandler.removeMessages(MESSAGE_REQUEST_API);
			mApiRequestHandler.sendMessageDelayed(msg, API_REQUEST_DELAY);
		}
	}

	@Override
	public void onFiltersChanged() {
		restartLoader();
	}

	private void restartLoader() {
		mLoaderManager.restartLoader(1, null, this);
	}

	@Override
	public void onDestroy() {
		// Drops a pending search so it cannot run after the fragment is destroyed.
		mApiRequestHandler.removeMessages(MESSAGE_REQUEST_API);
		super.onDestroy();
	}

	@Override
	public void reloadData() {
		// The loader manager is set in onCreate, so a call before that does nothing.
		if (mLoaderManager != null) {
			mLoaderManager.restartLoader(1, null, this);
		}
	}

	// Sends the search request to the API once the query has stayed unchanged for the delay
	private Handler mApiRequestHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what != MESSAGE_REQUEST_API) {
				super.handleMessage(msg);

			} else {
				String query = (String) msg.obj;
				// A message whose query no longer matches mQuery is stale; for example, 'abcd'
				// stays pending after the user shortens the query to 'abc', which posts no new
				// message, and it then only ends the loading indicator.
				if (query != null && query.equals(mQuery)) {
					Bundle params = new Bundle();
					params.putString(ApiSearchHandler.KEY_QUERY, mQuery);
					getBeamy().getApiRunner().requestRails("GET", "v3/shops", params,
							new ApiSearchHandler(getPrixingActivity()));
				} else if (getContract() != null) {
					getContract().onShopProximityStopLoading();
				}
			}
		}
	};


	public interface OnShopsProximityFragmentListener {
		public void onShopProximityClicked(long id, String idSecondary);
		public void onShopProximityStartLoading();
		public void onShopProximityStopLoading();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Cursor cursor = mAdapter.getCursor();
		// Column 1 of the shop projection is passed as the secondary id alongside the row id.
		if (cursor != null && cursor.moveToPosition(position)) {
			getContract().onShopProximityClicked(id, cursor.getString(1));
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The shared projection is copied so that replacing column 8 with the distance expression
		// for the current location leaves it unchanged.
		String [] project = ArraysUtils.copyOf(Shop.Query.PROJECTION);
		project[8] = ContentHelper.buildDistanceProjection(mLocation);

		String selection;

		List<String> selectionArgs = new ArrayList<String>();

		if (!TextUtils.isEmpty(mQuery)) {
			List<String> selections = new ArrayList<String>();

			// Each whitespace-separated word must match at least one of name, address, city or
			// postal code; 'rue paris' yields two clauses joined by AND and eight arguments, four
			// of '%rue%' and four of '%paris%'.
			String []keys = mQuery.split("\\s+");

			for (String key : keys) {
				selections.add("(Shops.name LIKE ? OR address LIKE ? OR city LIKE ? OR postalcode LIKE ?)");

				key = "%" + key + "%";

				selectionArgs.add(key);
				selectionArgs.add(key);
				selectionArgs.add(key);
				selectionArgs.add(key);
			}

			selection = TextUtils.join(" AND ", selections);

		} else {
			// Without a query, categories the user filtered out are excluded, and a radius
			// selection is added only when a location is known; concatenateWhere returns the
			// category clause unchanged when given null.
			selection = "Categories._id NOT IN (" +
					DeviceManager.get(getActivity()).getFilteredIds("prefs:filters:shops_categories") +
					")";

			selection = DatabaseUtilsCompat.concatenateWhere(selection, mLocation == null ? null : ContentHelper.buildDistanceSelection(mLocation,
				Double.valueOf(DeviceManager.get(getActivity()).getSearchRadius()).doubleValue()));
		}

		return new CursorLoader(getActivity(), PrixingContract.Shops.CONTENT_WITH_CHAINS_AND_CATEGORIES_STICKY_URI, project, selection,
				selectionArgs.toArray(new String[selectionArgs.size()]), null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader.getId() == 1) {
			// The stateful view switches between its empty and data states before the cursor is
			// swapped in.
			if (CursorUtils.isEmpty(data)) {
				mStatefulView.setState(StatefulView.State.Empty);
			} else {
				mStatefulView.setState(StatefulView.State.Data);
			}

			mAdapter.swapCursor(data);

			// The saved scroll position is applied on the first load only, then cleared so later
			// reloads keep the user's place.
			if (mPosition != INVALID_POSITION) {
				mListView.setSelection(mPosition);
				mPosition = INVALID_POSITION;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == 1) {
			// Releases the adapter's reference to the cursor the loader is about to close.
			mAdapter.swapCursor(null);
		}
	}

	/**
	 * Saves catalogues returned for the found shops into the provider; other message codes go to
	 * the base handler, and a result arriving after the fragment has left its activity is ignored.
	 */
	private class ApiCataloguesHandler extends HandlerHelper.BasicHandler {

		public ApiCataloguesHandler(PrixingActivity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(Message message) {
			int what = message.what;

			if (what != R.id.api_result_ok) {
				super.handleMessage(message);

			} else {
				FragmentActivity activity = ShopsProximityFragment.this.getActivity();
				if (activity == null) {
					return;
				}

				try {
					JSONObject result = new JSONObject(message.getData().getString("json"));
					if (result.has("catalogues")) {
						JSONArray catalogues = result.getJSONArray("catalogues");
						PrixingContract.Catalogues.saveJSONArrayFromApi(catalogues, activity.getContentResolver());
					}
				} catch (JSONException e) {
					// A malformed response is reported and nothing is saved.
					PrixingApplication.getInstance().reportExceptionToCapptain(e);
				}
			}
		}
	}

	private class ApiSearchHandler extends HandlerHelper.BasicHandler {

		public final static String KEY_QUERY = "query";

		public ApiSearchHandler(PrixingActivity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(Message message) {
			int what = message.what;

			// End of stream closes the loading indicator, while a result saves shops, reloads the
			// list and chains the catalogue request.
			if (what == R.id.api_eof) {
				if (ShopsProximityFragment.this.getContract() != null) {
					ShopsProximityFragment.this.getContract().onShopProximityStopLoading();
				}

			} else if (what != R.id.api_result_ok) {
				super.handleMessage(message);

			} else {
				FragmentActivity activity = ShopsProximityFragment.this.getActivity();
				if (activity == null) {
					return;
				}

				try {
					JSONObject result = new JSONObject(message.getData().getString("json"));
					if (result.has("shops")) {
						JSONArray shops = result.getJSONArray("shops");
						List<Long> shopIds = PrixingContract.Shops.saveJSONArrayFromApi(shops, activity.getContentResolver());
						// Restarting the loader after saving makes the newly stored shops appear
						// in the local search.
						ShopsProximityFragment.this.restartLoader();

						// Catalogues are requested only when at least one shop was saved, with the
						// ids joined by commas.
						if (shopIds.size() > 0) {
							Bundle params = new Bundle();
							params.putString("ids", TextUtils.join(",", shopIds));
							params.putString("ppc", "1");
							ShopsProximityFragment.this.getBeamy().getApiRunner().requestRails("GET", "v3/catalogues", params,
									new ApiCataloguesHandler(getPrixingActivity()));
						}
					}
				} catch (JSONException e) {
					PrixingApplication.getInstance().reportExceptionToCapptain(e);
				}
			}
		}
	}
}
