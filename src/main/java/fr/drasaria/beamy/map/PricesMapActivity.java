/*
 * Shows local prices on a full-screen map. The "groups" extra holds a JSON array; each element
 * becomes a LocalPriceGroup and gets one PriceItemizedOverlay with one item per price, placed at
 * that price's store. Markers use the group's logo, loaded asynchronously, or buildMarker(null)
 * when there is no logo URL. Each addOverlay appends the stores to the shared mStores list and
 * calls setupMap. A JSON error stops the loop, and groups already added stay on the map.
 */
package fr.drasaria.beamy.map;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.base.BaseMapActivity;
import fr.drasaria.beamy.type.LocalPrice;
import fr.drasaria.beamy.type.LocalPriceGroup;
import fr.drasaria.beamy.widget.TitleBar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class PricesMapActivity extends BaseMapActivity {

	private static final String TAG = "PricesMapActivity";
	private static final boolean DEBUG = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mMapView = new MapView(this, getString(R.string.gmaps_api_key));
		mMapView.setClickable(true);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();

		setContentView(mMapView);

		mTitleBar = new TitleBar(this);
		mBeamy.registerTitleBar(mTitleBar);
		mTitleBar.setInfoText(getString(R.string.carte_prix_locaux));
		
		mTitleBar.showButton2(R.drawable.ic_title_close, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		try {
			// mStores must exist before any group is added, because addOverlay appends to it,
			// possibly later from an image callback.
			mStores = new ArrayList<>();
			JSONArray groups = new JSONArray(getIntent().getExtras().getString("groups"));
			for (int i = 0 ; i < groups.length() ; ++i) {
				generateMarker(new LocalPriceGroup(groups.getJSONObject(i)));
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error decoding JSON LocalPriceGroups", e);
			return;
		}
	}

	private void generateMarker(final LocalPriceGroup group) {
		// Both a null reference and the literal text "null" count as no logo, and neither triggers
		// a load.
		if (group.getUrlLogo() != null && !group.getUrlLogo().equals("null")) {
			Beamy.getInstance().getImageLoader().load(group.getUrlLogo(), new Handler() {
				public void handleMessage(Message msg) {
					addOverlay(group, buildMarker((Bitmap) msg.obj));
				}; 
			});
		} else {
			addOverlay(group, buildMarker(null));
		}
	}
	
	private  void addOverlay(LocalPriceGroup group, Drawable marker) {
		PriceItemizedOverlay poiOverlay = new PriceItemizedOverlay(marker, mMapView, group);
		OverlayItem overlayItem = null;
		// Item order equals price order, which PriceItemizedOverlay relies on to map a tapped
		// index back to its price.
		for (LocalPrice price : group.getPrices()) {
			overlayItem = new OverlayItem(price.getStore().getGeoPoint(), 
					price.getPriceFormat(), price.getStore().getName());
			poiOverlay.addOverlay(overlayItem);
			mStores.add(price.getStore());
		}
		mMapView.getOverlays().add(poiOverlay);
		// Runs once per group, including after late image loads, so setupMap sees the stores
		// collected so far.
		setupMap();
	}
}
