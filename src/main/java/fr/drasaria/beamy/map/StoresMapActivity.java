/*
 * Shows stores on a map as marker overlays, grouping them by chain name, or by store name when
 * there is no chain, and drawing each group with its logo. The first stores come from the "stores"
 * intent extra. After that, releasing a touch once the center has moved more than 500 from the
 * last reload point posts a "stores" request, and mApiHandler feeds the reply back through
 * addStores. mIsRunning blocks new requests between the api_init and api_eof messages.
 * mStoresGeneration lets late logo downloads from an older batch be dropped. In check-in mode, a
 * successful store screen result closes this map with RESULT_OK.
 */
package fr.drasaria.beamy.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.base.BaseMapActivity;
import fr.drasaria.beamy.type.Store;
import fr.drasaria.beamy.type.StoreGroup;
import fr.drasaria.beamy.widget.TitleBar;
import fr.drasaria.util.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoresMapActivity extends BaseMapActivity {
	private static final String TAG = "StoresMapActivity";
	private static final boolean DEBUG = false;
	/**
	 * Map center at the last reload; each touch release measures its distance from this point.
	 */
	private GeoPoint mOldCenter;
	private boolean mIsRunning = false;
	private boolean mCheckIn;
	/**
	 * Bumped by every addStores; logo callbacks compare it with the value they captured.
	 */
	private int mStoresGeneration = 0;

	public class TouchMapView extends MapView {
		public TouchMapView(Context context, String apiKey) {
			super(context, apiKey);
		}

		public TouchMapView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public TouchMapView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// Acts only on finger release and only while no request is in flight.
			if (ev.getAction() == MotionEvent.ACTION_UP && !mIsRunning) {
				GeoPoint gp = mMapView.getMapCenter();
				// Reload the stores around the new center once the map has moved far enough
				if (Helper.distanceBetween(gp, mOldCenter) > 500) {
					try {
						JSONObject j = new JSONObject();
						// E6 coordinates are divided by 1E6, e.g. 48856613 becomes "48.856613".
						j.put("lat", String.valueOf(gp.getLatitudeE6() / 1E6));
						j.put("lng", String.valueOf(gp.getLongitudeE6() / 1E6));
						mBeamy.getApiRunner().request("POST", "stores", j,
								mApiHandler);
					} catch (JSONException e) {
						mBeamy.reportExceptionToCapptain(e);
					}
					// Moved even if building the request failed, so the next reload needs another
					// 500 move from here.
					mOldCenter = gp;
				}
			}
			return super.onTouchEvent(ev);
		}
	}

	Handler mApiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			JSONObject response = null;
			try {
				Bundle b = msg.getData();
				if (b != null && b.containsKey("json"))
					response = new JSONObject(b.getString("json"));
				switch (msg.what) {
				case R.id.api_init:
					// Raised when a request starts, which stops further touch-triggered requests
					// until api_eof.
					mIsRunning = true;
					break;
				case R.id.api_result_ok:
					if (response.has("stores"))
						addStores(response.getString("stores"));
					break;
				case R.id.api_eof:
					mIsRunning = false;
					break;
				}
			} catch (JSONException e) {
				mBeamy.reportExceptionToCapptain(e);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the presence of the extra matters, not its value.
		mCheckIn = getIntent().hasExtra("checkin");

		mMapView = new TouchMapView(this, getString(R.string.gmaps_api_key));
		mMapView.setClickable(true);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		setContentView(mMapView);

		mTitleBar = new TitleBar(this);
		mBeamy.registerTitleBar(mTitleBar);
		mTitleBar.setInfoText(getString(R.string.carte_magasins));
		mTitleBar.showButton2(R.drawable.ic_title_close,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("stores")) {
				addStores(extras.getString("stores"));
			}
		}

		setupMap();
		// Taken after setupMap so the first distance check starts from the initial view.
		mOldCenter = mMapView.getMapCenter();
	}

	private void addStores(String jsonstorearray) {
		// Each batch replaces all existing markers rather than adding to them.
		mMapView.getOverlays().clear();
		mStoresGeneration++;
		HashMap<String, StoreGroup> storeGroupHash = new HashMap<String, StoreGroup>();
		mStores = new ArrayList<Store>();
		try {
			JSONArray stores = new JSONArray(jsonstorearray);
			for (int i = 0; i < stores.length(); i++) {
				Store store = new Store(stores.getJSONObject(i));
				mStores.add(store);

				// Two stores without a chain but with the same name end up in one group under that
				// name.
				String key = store.getName();
				String url = store.getUrlLogo();
				if (store.getChain() != null) {
					key = store.getChain().getName();
					url = store.getChain().getUrlLogo();
				}

				StoreGroup sg = storeGroupHash.get(key);
				if (sg == null) {
					sg = new StoreGroup(url, key);
					storeGroupHash.put(key, sg);
				}

				sg.add(store);
			}
		} catch (JSONException e) {
			mBeamy.reportExceptionToCapptain(e);
		}
		ArrayList<StoreGroup> groups = new ArrayList<StoreGroup>();
		Iterator<String> ite = storeGroupHash.keySet().iterator();
		while (ite.hasNext()) {
			groups.add(storeGroupHash.get(ite.next()));
		}
		for (final StoreGroup gp : groups) {
			generateMarker(gp);
		}
	}

	private void generateMarker(final StoreGroup gp) {
		// A missing logo or the literal text "null" gets the default marker at once, with no
		// download.
		if (gp.getUrlLogo() == null || gp.getUrlLogo().equals("null")) {
			addOverlay(gp, buildMarker(null));
		} else {
			final int generation = mStoresGeneration;
			Beamy.getInstance().getImageLoader()
					.load(gp.getUrlLogo(), new Handler() {
						public void handleMessage(Message msg) {
							// Skips bitmaps that arrive after a newer addStores has cleared the
							// map, so stale groups are not re-added.
							if (generation != mStoresGeneration)
								return;
							Bitmap b = (Bitmap) msg.obj;
							addOverlay(gp, buildMarker(b));
						}
					});
		}
	}

	private void addOverlay(StoreGroup gp, Drawable marker) {
		StoreItemizedOverlay overlay = new StoreItemizedOverlay(marker,
				mMapView, StoresMapActivity.this, gp, mCheckIn);
		// Items follow gp.getStores() order, which is what the overlay's tap lookup by index
		// relies on.
		for (Store s : gp.getStores()) {
			OverlayItem overlayitem = new OverlayItem(s.getGeoPoint(),
					s.getName(), s.getAddress() + "\n" + s.getZip() + " "
							+ s.getCity());
			overlay.addOverlay(overlayitem);
		}
		mMapView.getOverlays().add(overlay);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes an OK result from the check-in store screen on to the caller and closes the map.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
