/*
 * Shows up to 100 shops from the local content provider as markers on a MapView, centred first on
 * a copy of the user's location. The provider query skips the filtered-out categories and is
 * re-run whenever a shops API response has been saved into the provider. Each result replaces all
 * markers, and annotations maps each marker to its cursor row for the info window and tap
 * handling. When the user, not the code, moves the camera more than MIN_DISTANCE metres between
 * idle points, the new centre becomes mLocation and new shops are requested for it. Lifecycle
 * callbacks are forwarded to the MapView, and the current cursor is closed when it is replaced or
 * on destroy.
 */
package fr.drasaria.android.prixing;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.drasaria.android.prixing.app.BaseMapActivity;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.database.CursorUtils;
import fr.drasaria.android.prixing.database.NotifyingAsyncQueryHandler;
import fr.drasaria.android.prixing.location.LocatorManager;
import fr.drasaria.android.prixing.provider.ContentHelper;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.widget.AsyncImageView;
import fr.drasaria.beamy.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopsMapActivity extends BaseMapActivity
		implements NotifyingAsyncQueryHandler.AsyncQueryListener {
	
    private interface ShopsMapQuery {
    	public static final String SELECTION_FILTER = "Categories._id NOT IN ";
    	public static final String SORT_ORDER = "distance DESC";
    	public static final int SHOP_ID = 0;
    	public static final int NAME = 1;
    	public static final int SHOP_LOGO = 2;
    	public static final int CHAIN_LOGO = 3;
    	public static final int ADDRESS = 4;
    	public static final int POSTALCODE = 5;
    	public static final int CITY = 6;
    	public static final int DISTANCE = 7;
    	public static final int LATITUDE = 8;
    	public static final int LONGITUDE = 9;
    	
    	/**
    	 * Shared array whose DISTANCE entry queryShops overwrites before every query, so the
    	 * placeholder "distance" string is replaced by an expression built for mLocation.
    	 */
    	String[] PROJECTION = {
    		"Shops._id AS _id",
    		"Shops.name AS shops_name",
    		"Shops.logo AS shops_logo",
    		"Chains.logo AS chains_logo",
    		"address",
    		"postalcode",
    		"city",
    		"distance",
    		"latitude",
    		"longitude",
    	};
	}

	/**
	 * Most markers drawn per result; rows past this count are ignored.
	 */
	private static final int LIMIT = 100;
	/**
	 * Camera shift in metres between two user-driven idle points that triggers a new shops
	 * request.
	 */
	private static final int MIN_DISTANCE = 2000;

	private MapView mMapView;
	private NotifyingAsyncQueryHandler mQueryHandler;

	private Cursor mCursor;

	private Marker lastMarker;
	private View infoWindow;

	/**
	 * Marker to cursor row position, rebuilt on each query result and used to move mCursor to the
	 * marker's shop.
	 */
	private HashMap<Marker, Integer> annotations = new HashMap<Marker, Integer>();
	private Location mLocation;
	private boolean mFirstDisplay = true;
	private boolean shouldRefreshMapOnCameraIdle = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHostContentView(R.layout.activity_shops_map);
		mMapView = (MapView) findViewById(R.id.mapView);
		mMapView.onCreate(savedInstanceState);
		LocatorManager manager = (LocatorManager) getPrixingService("prixing:locator");
		// A fresh Location holding the user's coordinates, so moving it to the camera centre later
		// never changes the object the locator returned.
		mLocation = new Location("MyLocation");
		mLocation.setLatitude(manager.getUserLocation().getLatitude());
		mLocation.setLongitude(manager.getUserLocation().getLongitude());

		mMapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(final GoogleMap googleMap) {
				if (ActivityCompat.checkSelfPermission(ShopsMapActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED ||
						ActivityCompat.checkSelfPermission(ShopsMapActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
						== PackageManager.PERMISSION_GRANTED) {
					googleMap.setMyLocationEnabled(true);
				}
				// Runs through the API, so onCameraMoveStarted sees REASON_API_ANIMATION and this
				// move does not trigger a shops request.
				googleMap.animateCamera(CameraUpdateFactory
						.newLatLngZoom(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 15));

				googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						// Returning false keeps the map's default handling, which centres the
						// marker and opens its info window.
						return false;
					}
				});

				googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
					@Override
					public View getInfoWindow(Marker marker) {
						return null;
					}

					@Override
					public View getInfoContents(final Marker marker) {
						// The inflated view is reused while the same marker is asked again, so a
						// redraw after the logo loads does not restart the image load.
						if (lastMarker == null || !lastMarker.getId().equals(marker.getId()) || infoWindow == null) {
							lastMarker = marker;
							Integer index = annotations.get(marker);
							infoWindow = getLayoutInflater().inflate(R.layout.callout_view, null);
							((TextView) infoWindow.findViewById(com.hcnx.hello.R.id.title)).setText(marker.getTitle());
							((TextView) infoWindow.findViewById(R.id.description)).setText(marker.getSnippet());
							if (index != null) {
								mCursor.moveToPosition(index);
								String logoUrl = mCursor.getString(ShopsMapQuery.SHOP_LOGO);
								// Falls back to the chain logo when the shop has no logo of its
								// own.
								if (TextUtils.isEmpty(logoUrl)) {
									logoUrl = mCursor.getString(ShopsMapQuery.CHAIN_LOGO);
								}
								((AsyncImageView) infoWindow.findViewById(com.hcnx.hello.R.id.image)).setOnAsyncImageViewLoadListener(new AsyncImageView.OnAsyncImageViewLoadListener() {
									@Override
									public void onLoadingStarted(AsyncImageView view) {
									}

									@Override
									public void onLoadingEnded(AsyncImageView view, Bitmap bitmap) {
										if (marker != null && marker.isInfoWindowShown()) {
											// The map draws info window contents once as a static
											// image, so showing it again redraws it with the
											// loaded logo.
											marker.showInfoWindow();
										}
									}

									@Override
									public void onLoadingFailed(AsyncImageView view, Exception exception) {
									}
								});
								((AsyncImageView) infoWindow.findViewById(com.hcnx.hello.R.id.image)).setUrl(logoUrl);
							}
						}
						return infoWindow;
					}
				});


				googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick(Marker marker) {
						if (mCursor == null) {
							return;
						}
						Integer i = annotations.get(marker);
						if (i != null) {
							mCursor.moveToPosition(i);
							Intent intent = new Intent(ShopsMapActivity.this, ShopActivity.class);
							intent.putExtra("fr.drasaria.beamy.extra.SHOW_AS_MODAL", true);
							intent.putExtra("fr.drasaria.beamy.extra.MODAL_STYLE", 2);
							intent.putExtra("fr.drasaria.beamy.extra.SHOP_ID", mCursor.getLong(ShopsMapQuery.SHOP_ID));
							startActivity(intent);
						}
					}
				});

				googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
					@Override
					public void onCameraMoveStarted(int i) {
						// Only gestures and other non-API moves arm the idle refresh, and
						// code-driven animations such as the initial zoom and bounds fit disarm
						// it.
						if (i != GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
							shouldRefreshMapOnCameraIdle = true;
						} else {
							shouldRefreshMapOnCameraIdle = false;
						}
					}
				});

				googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {

					// Double.MIN_VALUE marks that no idle position has been recorded yet, so the
					// first user-driven idle only stores the centre without requesting.
					private double mLatitude = Double.MIN_VALUE;
					private double mLongitude = Double.MIN_VALUE;
					private final float[] mDistance = new float[1];

					@Override
					public void onCameraIdle() {
						if (shouldRefreshMapOnCameraIdle) {
							CameraPosition cameraPosition = googleMap.getCameraPosition();
							LatLng target = cameraPosition.target;
							if (mLatitude != Double.MIN_VALUE && mLongitude != Double.MIN_VALUE) {
								double latitude = target.latitude;
								double longitude = target.longitude;
								// The distance is measured from the previous user-driven idle
								// point, not from the last request. For example, two 1.5 km drags
								// each stay under 2000 m, so neither one fetches.
								Location.distanceBetween(mLatitude, mLongitude, latitude, longitude, mDistance);
								if (mDistance[0] > MIN_DISTANCE) {
									mLocation.setLatitude(latitude);
									mLocation.setLongitude(longitude);
									Bundle params = new Bundle();
									params.putString("lat", String.valueOf(latitude));
									params.putString("lng", String.valueOf(longitude));
									// Moving mLocation first means the follow-up queryShops builds
									// distances from the new camera centre.
									getApiRunner().requestRails("GET", "v3/shops", params, mApiHandler);
								}
							}
							mLatitude = target.latitude;
							mLongitude = target.longitude;
						}

					}
				});


			}
		});

		mQueryHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
		queryShops();
	}

	@Override
	protected void refreshMapWithPermission() {
		mMapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				if (ActivityCompat.checkSelfPermission(ShopsMapActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED ||
						ActivityCompat.checkSelfPermission(ShopsMapActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
								== PackageManager.PERMISSION_GRANTED) {
					googleMap.setMyLocationEnabled(true);
				}
			}
		});
	}

	private final Handler mApiHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				Bundle bundle = msg.getData();
				JSONObject json = (bundle != null && bundle.containsKey("json")) ?
						(new JSONObject(bundle.getString("json"))) : null;
				switch (msg.what) {
				case R.id.api_result_ok:
					// New shops are written to the provider and then re-queried, so markers always
					// come from the provider, not straight from the response.
					if (json.has("shops")) {
						PrixingContract.Shops.saveJSONArrayFromApi(json.getJSONArray("shops"), getContentResolver());
						queryShops();
					}
					break;
				case R.id.api_init:
					// api_init and api_eof bracket a request and toggle the title bar's loading
					// indicator.
					getTitleBar().setLoading(true);
					break;
				case R.id.api_eof:
					getTitleBar().setLoading(false);
					break;
				}
			} catch (JSONException e) {
				// A malformed JSON payload is reported and the message is otherwise dropped.
				getBeamy().reportExceptionToCapptain(e);
			}
		};
	};

	private void queryShops() {
		// Rewrites the distance column for the current mLocation before each query, since the
		// camera idle handler may have moved it.
		ShopsMapQuery.PROJECTION[ShopsMapQuery.DISTANCE] =
				ContentHelper.buildDistanceProjection(mLocation);
		mQueryHandler.startQuery(PrixingContract.Shops.CONTENT_WITH_CHAINS_AND_CATEGORIES_URI, ShopsMapQuery.PROJECTION,
				ShopsMapQuery.SELECTION_FILTER +
						"(" + DeviceManager.get(this).getFilteredIds("prefs:filters:shops_categories") + ")",
				null, ShopsMapQuery.SORT_ORDER);
	}

	@Override
	public void onQueryComplete(int token, Object cookie, final Cursor cursor) {
		// The previous cursor is closed before being replaced, so markers and annotations must not
		// be read against it after this point.
		CursorUtils.closeQuietly(mCursor);
		mCursor = cursor;
		mMapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				// bounds can only be built once at least one point was included
				boolean hasMarkers = false;
				if (cursor != null && !cursor.isClosed()) {
					annotations.clear();
					// Old markers and their row mappings are cleared together, so annotations only
					// refers to markers on the current map.
					googleMap.clear();
					// moveToNext runs before the position test, so with 150 rows markers are added
					// for positions 0 to 99 and the loop stops when position 100 is reached.
					while (cursor.moveToNext() && cursor.getPosition() < LIMIT) {
						String address = mCursor.getString(ShopsMapQuery.ADDRESS);
						String postalcode = mCursor.getString(ShopsMapQuery.POSTALCODE);
						String city = mCursor.getString(ShopsMapQuery.CITY);
						Marker marker = googleMap.addMarker(new MarkerOptions()
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_pin))
								.position(new LatLng(cursor.getDouble(ShopsMapQuery.LATITUDE), cursor.getDouble(ShopsMapQuery.LONGITUDE)))
								.title(mCursor.getString(ShopsMapQuery.NAME))
								.snippet(ShopsActivity.buildShopFullAddress(address, postalcode, city)));
						builder.include(marker.getPosition());
						hasMarkers = true;
						annotations.put(marker, cursor.getPosition());
					}
				}
				// Bounds are fitted with 10 px padding on the first result that has any markers.
				// Later results keep the camera where the user left it.
				if (mFirstDisplay && hasMarkers) {
					googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 10));
					mFirstDisplay = false;
				}
			}
		});
	}

	@Override
	public void onDeleteComplete(int token, Object cookie, int result) {
	}

	@Override
	public void onInsertComplete(int token, Object cookie, Uri uri) {
	}

	@Override
	public void onUpdateComplete(int token, Object cookie, int result) {
	}

	@Override
	protected void onStart() {
		super.onStart();
		mMapView.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
		sendView("Magasins - Carte magasins \u00e0 proximit\u00e9");
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mMapView.onStop();
	}

	@Override
	protected void onDestroy() {
		// MapView needs its lifecycle forwarded; the cursor is closed last, after the map is torn
		// down.
		mMapView.onDestroy();
		super.onDestroy();
		CursorUtils.closeQuietly(mCursor);
	}

}
