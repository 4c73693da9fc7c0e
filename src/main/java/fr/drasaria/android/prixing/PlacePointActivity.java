/*
 * Lets the user pick one point on a map, either by tapping the map, choosing or submitting an
 * address search, or pressing the my-location button. The chosen point lives in mResultPoint and
 * is drawn as the only marker. On Done it is returned as integer microdegrees in pick mode; in
 * locate-myself mode, geocoded addresses are handed to the LocatorManager as a manual position
 * instead. Search text is filtered through a cursor adapter shown in a popup, and each submit,
 * pick or tap starts an AsyncGeocoder request. Only the latest request keeps its listener. Every
 * MapView lifecycle callback is forwarded from the activity.
 */
package fr.drasaria.android.prixing;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListPopupWindow;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.drasaria.android.prixing.adapter.SearchResultsAdapter;
import fr.drasaria.android.prixing.app.BaseMapActivity;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.location.AddressAdditions;
import fr.drasaria.android.prixing.location.AsyncGeocoder;
import fr.drasaria.android.prixing.location.LocatorManager;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.widget.SearchView;
import fr.drasaria.android.prixing.widget.titlebar.TitleBar;
import fr.drasaria.android.prixing.widget.titlebar.TitleBarItem;
import fr.drasaria.beamy.R;

import java.util.Locale;

public class PlacePointActivity extends BaseMapActivity
		implements Filter.FilterListener, SearchView.OnQueryListener, AdapterView.OnItemClickListener {
	public final static String ACTION_PICK_LOCATION = "fr.drasaria.beamy.action.PICK_LOCATION";
	public final static String ACTION_LOCATE_MYSELF = "fr.drasaria.beamy.action.LOCATE_MYSELF";
	/**
	 * Both extras carry integer microdegrees, on the way in through the starting intent and on the
	 * way out through the Done result.
	 */
	public final static String EXTRA_LATITUDE = "fr.drasaria.beamy.extra.LATITUDE";
	public final static String EXTRA_LONGITUDE = "fr.drasaria.beamy.extra.LONGITUDE";

	/**
	 * mHandler acts only on messages whose what equals this value.
	 */
	private final static int MSG_NEW_LOCATION = 0xBEEF;
	/**
	 * Fallback camera target used when neither the intent extras nor the locator give a start
	 * point; it is shown at zoom 7 instead of the usual 17.
	 */
	private static final float PARIS_LATITUDE = 48.856583f;
	private static final float PARIS_LONGITUDE = 2.351074f;
	private static final int PARIS_ZOOM_LEVEL = 7;
	private static final int DEFAULT_ZOOM_LEVEL = 17;

	/**
	 * The currently picked point. It is null until it is set from the extras, the locator, a map
	 * tap, a geocoded address or the fallback in the map-ready callback.
	 */
	private LatLng mResultPoint;
	private AsyncGeocoder mAsyncGeocoder;
	private LocatorManager mLocatorManager;
	/**
	 * True when started with ACTION_LOCATE_MYSELF. It decides whether Done returns a result and
	 * whether addresses become manual positions.
	 */
	private boolean mIsLocatingMyself;

	private MapView mMapView;
	private SearchView mSearchView;
	private CursorAdapter mAdapter;
	private ListPopupWindow mPopup;

	/**
	 * The in-flight geocoder request, or null when none is pending. While it is set, mHandler
	 * ignores new locations so a fresh result is not overwritten.
	 */
	private AsyncGeocoder.AsyncGeocoderRequest mRequest;

	/**
	 * With a threshold of 0, any non-empty query runs the filter.
	 */
	private final static int QUERY_THRESHOLD = 0;

	/**
	 * Re-enables the my-location layer once permission is available, using the same button
	 * behaviour as onCreate.
	 */
	@Override
	protected void refreshMapWithPermission() {
		mMapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				// If neither fine nor coarse location is granted, the layer stays off.
				if (ActivityCompat.checkSelfPermission(PlacePointActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(PlacePointActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
				googleMap.setMyLocationEnabled(true);
				googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
					@Override
					public boolean onMyLocationButtonClick() {
						// In locate-myself mode the button also switches the locator back to
						// automatic positioning.
						if (mIsLocatingMyself) {
							Toast.makeText(PlacePointActivity.this, R.string.switch_to_fix_mode_auto, Toast.LENGTH_SHORT).show();
							mLocatorManager.enableAutoPositioning();
						}
						final Location userLocation = mLocatorManager.getUserLocation();
						// Without a known fix nothing is moved here. Returning false lets the map
						// run its default my-location handling as well.
						if (userLocation == null) {
							return false;
						}
						LatLng myPosition = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
						setUserLocation(myPosition);

						return false;
					}
				});
			}
		});
	}

	/**
	 * Sets up the location manager and performs other objects initialization tasks.
	 */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAsyncGeocoder = AsyncGeocoder.get(this);
		mLocatorManager = (LocatorManager) getPrixingService("prixing:locator");
		final Intent intent = getIntent();

		// The action chosen by the caller decides the mode for the whole lifetime of the activity.
		mIsLocatingMyself = ACTION_LOCATE_MYSELF.equals(intent.getAction());
		// Sets up the UI, get references and listeners
		setHostContentView(R.layout.place_point_activity);
		mMapView = (MapView) findViewById(R.id.mapView);
		mMapView.onCreate(savedInstanceState);

		if (intent.hasExtra(EXTRA_LATITUDE) && intent.hasExtra(EXTRA_LONGITUDE)) {
			// Both extras must be present. They are divided back from microdegrees, e.g. 48856583
			// / 1E6 = 48.856583.
			mResultPoint = new LatLng(intent.getIntExtra(EXTRA_LATITUDE, 0) / 1E6, intent.getIntExtra(EXTRA_LONGITUDE, 0) / 1E6);
		} else {
			final Location location = mLocatorManager.getUserLocation();
			if (location != null) {
				mResultPoint = new LatLng(location.getLatitude(), location.getLongitude());
			}
		}

		// The 1 passed here is the same type value that onQueryTextSubmit uses when reading and
		// writing search rows.
		mAdapter = new SearchResultsAdapter(this, 1);
		mPopup = new ListPopupWindow(this, null, com.hcnx.hello.R.attr.popupMenuStyle);
		mPopup.setAdapter(mAdapter);
		mPopup.setOnItemClickListener(this);

		mSearchView = (SearchView) findViewById(R.id.search_view);
		mSearchView.setQueryHint(getString(R.string.search_for_adress));
		mSearchView.setSubmitButtonEnabled(true);
		mSearchView.setQueryHintColor(Color.argb(200, 255, 255, 255));
		mSearchView.setOnQueryListener(this);
		mSearchView.setImeOnFocusEnabled(false);

		mMapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					googleMap.setMyLocationEnabled(true);
					googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
						@Override
						public boolean onMyLocationButtonClick() {
							if (mIsLocatingMyself) {
								Toast.makeText(PlacePointActivity.this, R.string.switch_to_fix_mode_auto, Toast.LENGTH_SHORT).show();
								mLocatorManager.enableAutoPositioning();
							}
							final Location userLocation = mLocatorManager.getUserLocation();
							if (userLocation == null) {
								return false;
							}
							LatLng myPosition = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
							setUserLocation(myPosition);

							return false;
						}
					});
				}


				// Tapping the map moves the pin and starts a reverse geocode, through
				// mOnMapViewClickListener.
				googleMap.setOnMapClickListener(mOnMapViewClickListener);
				int zoomLevel = DEFAULT_ZOOM_LEVEL;

				// The top padding equals the search view height, which keeps map controls and the
				// camera centre below the overlaid search bar.
				googleMap.setPadding(0, mSearchView.getHeight(), 0, 0);

				// Still null here means the extras and the locator gave nothing, so the camera
				// falls back to Paris at the wider zoom.
				if (mResultPoint == null) {
					mResultPoint = new LatLng(PARIS_LATITUDE, PARIS_LONGITUDE);
					zoomLevel = PARIS_ZOOM_LEVEL;
				}
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mResultPoint, zoomLevel));
			}
		});
		// Only a point from the extras or the locator is marked here. The Paris fallback is
		// assigned later, inside the map callback.
		if (this.mResultPoint != null) {
			updateAnnotation(this.mResultPoint);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
		// The popup is dismissed so it does not stay open while the activity is in the background.
		if (mPopup.isShowing()) {
			mPopup.dismiss();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// MapView gets onCreate, onStart, onResume, onPause, onStop and onDestroy forwarded from this activity.
		mMapView.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mMapView.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}

	@Override
	public int getLayoutStyle() {
		return -1;
	}

	@Override
	public boolean onCreateTitleBarItems(TitleBar titleBar) {
		titleBar.add(R.id.tb_done, TitleBarItem.Type.Done);

		return true;
	}

	@Override
	public boolean onTitleBarItemSelected(TitleBarItem item) {
		if (item.getId() == R.id.tb_done) {
			// Only pick mode returns coordinates. In locate-myself mode the choice has already
			// gone to the locator through setLocation.
			if (!mIsLocatingMyself) {
				Intent intent = new Intent();
				// Callers read the point as integer microdegrees.
				intent.putExtra(EXTRA_LATITUDE, (int) (mResultPoint.latitude * 1E6));
				// The int cast truncates toward zero, so a longitude of 2.3510749 becomes 2351074
				// and anything below a microdegree is lost.
				intent.putExtra(EXTRA_LONGITUDE, (int) (mResultPoint.longitude * 1E6));
				setResult(Activity.RESULT_OK, intent);
			}

			// The activity finishes in both modes; in locate-myself mode it sets no result.
			finish();
			return true;
		}

		return super.onTitleBarItemSelected(item);
	}


	/**
	 * Expects a LatLng in message.obj. Such a point is applied only in locate-myself mode, in
	 * automatic positioning, with no geocoder request pending.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (message.what == MSG_NEW_LOCATION) {
				// Only follow new locations in automatic positioning mode
				if (mLocatorManager.getPositioningMode() == 0 && mRequest == null && mIsLocatingMyself) {
					final LatLng geoPoint = (LatLng) message.obj;
					if (geoPoint != null) {
						setUserLocation(geoPoint);
					}
				}
			}
		}
	};

	/**
	 * Forwards touches that land within the top bar's rectangle to the search view.
	 */
	private TouchDelegate mTopBarTouchDelegate;
	private final Rect mTopBarRect = new Rect();
	private int mPreviousOrientation = Configuration.ORIENTATION_UNDEFINED;

	@Override
	public void onGlobalLayout() {
		super.onGlobalLayout();
		final View topBar = findViewById(R.id.top_bar);

		if (mTopBarTouchDelegate == null) {
			mTopBarTouchDelegate = new TouchDelegate(mTopBarRect, mSearchView);
			topBar.setTouchDelegate(mTopBarTouchDelegate);
		}

		topBar.getDrawingRect(mTopBarRect);

		final int currentOrientation = getResources().getConfiguration().orientation;

		if (mPreviousOrientation != currentOrientation) {
			mPreviousOrientation = currentOrientation;
		}
	}

	@Override
	public void onFilterComplete(final int count) {
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (!mPopup.isShowing()) {
					final Resources res = getResources();
					// The width is at least half the screen, e.g. 540 px on a 1080 px display, or
					// the preferred popup dimension if that is larger.
					mPopup.setContentWidth(Math.max(res.getDisplayMetrics().widthPixels / 2, res.getDimensionPixelSize(R.dimen.popup_menu_prefered_width)));
					mPopup.setAnchorView(mSearchView);
					// INPUT_METHOD_NEEDED keeps the keyboard usable while the list is showing.
					mPopup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
					mPopup.show();
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Cursor cursor = mAdapter.getCursor();
		if (cursor != null && cursor.moveToPosition(position)) {
			final String geocodingQuery = cursor.getString(1);
			if (!TextUtils.isEmpty(geocodingQuery)) {
				final ContentValues values = new ContentValues();
				// A row used 3 times is stored with 4.
				values.put("use_count", cursor.getInt(2) + 1);
				getContentResolver().update(ContentUris.withAppendedId(PrixingContract.Searches.CONTENT_URI, id), values, null, null);

				// The listener is detached while the text is replaced, so setQuery does not re-run
				// the filter and reopen the popup that is about to be dismissed.
				mSearchView.setOnQueryListener(null);
				mSearchView.setQuery(cursor.getString(1));
				mSearchView.setOnQueryListener(this);
				mSearchView.clearFocus();
				mPopup.dismiss();
				startRequest(AsyncGeocoder.AsyncGeocoderRequest.fromName(geocodingQuery, mOnAsyncGeocoderRequestListener));
			}
		}
	}

	@Override
	public boolean onQueryTextSubmit(SearchView view, String queryString) {
		mPopup.dismiss();
		startRequest(AsyncGeocoder.AsyncGeocoderRequest.fromName(view.getQuery().toString(), mOnAsyncGeocoderRequestListener));

		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(PrixingContract.Searches.CONTENT_URI, CategoriesListActivity.SearchQuery.PROJECTION,
					"query = ? AND type = ?", new String[]{queryString, Integer.toString(1)}, null);

			ContentValues values = new ContentValues();
			if (CursorUtils.moveToFirst(cursor)) {
				values.put("use_count", cursor.getInt(2) + 1);
				// Column 0 of the projection supplies the row id and column 2 supplies the current
				// count.
				getContentResolver().update(ContentUris.withAppendedId(PrixingContract.Searches.CONTENT_URI, cursor.getLong(0)), values, null, null);
			} else {
				values.put("use_count", 0);
				values.put("query", queryString);
				values.put("type", 1);
				getContentResolver().insert(PrixingContract.Searches.CONTENT_URI, values);
			}
		} finally {
			CursorUtils.closeQuietly(cursor);
		}

		// Returning true reports the submit as handled.
		return true;
	}

	@Override
	public void onQueryTextChange(SearchView view, String queryString) {
		// A null or empty query closes the suggestions instead of filtering.
		if (queryString == null || queryString.length() <= QUERY_THRESHOLD) {
			mPopup.dismiss();
		} else {
			// Filtering runs asynchronously and reports back through onFilterComplete.
			mAdapter.getFilter().filter(queryString, this);
		}
	}

	/**
	 * Updates the annotation
	 */

	private void updateAnnotation(final LatLng point) {
		// clear() removes every marker first, so the map shows at most one pin.
		mMapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				googleMap.clear();

				googleMap.addMarker(
						new MarkerOptions().position(point).title(getString(R.string.my_position_prixing)).icon(BitmapDescriptorFactory
								.fromResource(R.drawable.ic_map_pin)));
			}
		});
	}

	/**
	 * Sets the user location on the map.
	 *
	 * @param point The location to set
	 */

	private void setUserLocation(final LatLng point) {
		mResultPoint = point;
		updateAnnotation(mResultPoint);
		// The camera pans to mResultPoint as read when the map is ready, and the current zoom is
		// kept.
		mMapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				googleMap.animateCamera(CameraUpdateFactory.newLatLng(mResultPoint));
			}
		});
	}

	/**
	 * In pick mode nothing happens here, because the result is read from mResultPoint when Done is
	 * pressed.
	 */
	private void setLocation(final Address address) {
		if (mIsLocatingMyself) {
			mLocatorManager.enableManualPositioning(address);
		}
	}

	/**
	 * Shows the loading state and detaches the previous request's listener, so its late answer is
	 * dropped; only mRequest's callbacks clear the loading state.
	 */
	private void startRequest(AsyncGeocoder.AsyncGeocoderRequest request) {
		getTitleBar().setLoading(true);

		if (mRequest != null) {
			mRequest.setOnAsyncGeocoderRequestListener(null);
		}

		mRequest = request;
		mAsyncGeocoder.loadRequest(request);
	}

	/**
	 * An address that fails isGeoValid only produces the no-result toast. A valid one is applied,
	 * and the map recentres on it only when asked to.
	 */
	private void onAddressReceived(Address address, boolean centerMapOnLocation) {
		if (AddressAdditions.isGeoValid(address)) {
			setLocation(address);

			if (centerMapOnLocation) {
				setUserLocation(new LatLng(address.getLatitude(), address.getLongitude()));
			}

			// In locate-myself mode the toast shows the locator's address after
			// enableManualPositioning; in pick mode it shows the geocoded address.
			Toast.makeText(this, mIsLocatingMyself ? getString(R.string.switch_to_fix_mode_manual_format,
					mLocatorManager.getAddress()) : getString(R.string.pick_location_format,
					AddressAdditions.getCompleteAddress(address)), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, R.string.no_result_found, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Requests with method 1 recentre the map on the found address, while method 2 results leave
	 * the camera where it is. Both branches end by clearing the loading state and mRequest, which
	 * lets mHandler follow locations again.
	 */
	private AsyncGeocoder.OnAsyncGeocoderRequestListener mOnAsyncGeocoderRequestListener = new AsyncGeocoder.OnAsyncGeocoderRequestListener() {
		@Override
		public void onAsyncGeocoderRequestEnded(AsyncGeocoder.AsyncGeocoderRequest request, Address address) {
			switch (request.getMethod()) {
				case 1: {
					onAddressReceived(address, true);
					break;
				}
				case 2: {
					onAddressReceived(address, false);
					break;
				}
			}

			getTitleBar().setLoading(false);
			mRequest = null;
		}

		@Override
		public void onAsyncGeocoderRequestFailed(AsyncGeocoder.AsyncGeocoderRequest request, Exception e) {
			switch (request.getMethod()) {
				case 1: {
					Toast.makeText(PlacePointActivity.this, R.string.unable_to_determine_the_address, Toast.LENGTH_SHORT).show();
					break;
				}
				case 2: {
					// A failed method 2 request is turned into an Address at the current point, so
					// it still goes through onAddressReceived.
					final Address address = new Address(Locale.FRANCE);
					address.setLatitude(mResultPoint.latitude);
					address.setLongitude(mResultPoint.longitude);
					onAddressReceived(address, false);
					break;
				}
			}

			getTitleBar().setLoading(false);
			mRequest = null;
		}
	};

	private GoogleMap.OnMapClickListener mOnMapViewClickListener = new GoogleMap.OnMapClickListener() {
		@Override
		public void onMapClick(LatLng point) {
			// The pin and camera move at once; the reverse geocode only adds the address
			// afterwards.
			setUserLocation(point);

			// The Location is built with an empty provider name and carries only the tapped
			// coordinates.
			final Location location = new Location("");
			location.setLatitude(point.latitude);
			location.setLongitude(point.longitude);
			startRequest(AsyncGeocoder.AsyncGeocoderRequest.fromLocation(location, mOnAsyncGeocoderRequestListener));
		}
	};
}
