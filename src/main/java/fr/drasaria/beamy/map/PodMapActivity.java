/*
 * Shows every pod held by the shared Beamy instance on a full-screen map, with a close button in
 * the title bar. For each deal or store pod it loads an image asynchronously. Each load callback
 * builds a marker from the bitmap, adds one PodItemizedOverlay for that pod and calls setupMap, so
 * the map is reframed as each marker arrives. A RESULT_OK from a child activity is passed back to
 * the caller and closes this one.
 */
package fr.drasaria.beamy.map;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.base.BaseMapActivity;
import fr.drasaria.beamy.type.Deal;
import fr.drasaria.beamy.type.Pod;
import fr.drasaria.beamy.type.PodStore;
import fr.drasaria.beamy.widget.TitleBar;

public class PodMapActivity extends BaseMapActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A MapView built in code needs the Maps API key; making it clickable lets balloons and
		// the zoom controls respond.
		mMapView = new MapView(this, getString(R.string.gmaps_api_key));
		mMapView.setClickable(true);
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();

		setContentView(mMapView);

		mTitleBar = new TitleBar(this);
		mBeamy.registerTitleBar(mTitleBar);
		mTitleBar.setInfoText(getString(R.string.promotions_bons_plans));
		
		mTitleBar.showButton2(R.drawable.ic_title_close, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Pods of other types get no marker. The final locals let the image handlers, which run
		// later, reach their pod.
		for (final Pod pod : mBeamy.getPods()) {
			switch (pod.getType()) {
			case 1: // deal
				final Deal d = (Deal) pod;
				Beamy.getInstance().getImageLoader().load(d.getUrlImageCategory(), new Handler() {
					public void handleMessage(Message msg) {
						// msg.obj is whatever the image loader sent; buildMarker receives it as a
						// Bitmap.
						addOverlay(d, buildMarker((Bitmap) msg.obj));
						setupMap();
					}; 
				});
				break;
			case 0: // store
				final PodStore ps = (PodStore) pod;
				Beamy.getInstance().getImageLoader().load(ps.getUrlImageSmall(), new Handler() {
					public void handleMessage(Message msg) {
						addOverlay(ps, buildMarker((Bitmap) msg.obj));
						setupMap();
					}; 
				});
				break;
			}
		}
	}

	/**
	 * Fits the view around all pods, in microdegrees, recomputed from every pod on each call. Pods
	 * with lat or lng exactly 0 are skipped. Start bounds lie outside valid ranges so any real
	 * point replaces them; with no such point the map is left as it is.
	 */
	protected void setupMap() {
		int minLat = 81000000, maxLat = -81000000, 
			minLng = 181000000, maxLng = -181000000;
		
		for (Pod pod : mBeamy.getPods()) {
			int lat = (int) (pod.getLat()*1E6),
				lng = (int) (pod.getLng()*1E6);
			if (lat != 0 && lng != 0) {
				if (minLat > lat) minLat = lat;
				if (maxLat < lat) maxLat = lat;
				if (minLng > lng) minLng = lng;
				if (maxLng < lng) maxLng = lng;
			}
		}
		
		if (minLat > maxLat) return;

		// Spans are in microdegrees. For example, lats 48800000 and 48900000 give a span of 100000
		// and a centre of 48850000; a single point gives a span of 0.
		mMapController.zoomToSpan(maxLat - minLat, maxLng - minLng);
		mMapController.animateTo(new GeoPoint( (maxLat + minLat) / 2, 
				        (maxLng + minLng) / 2 ));
	}
	
	private  void addOverlay(Pod pod, Drawable marker) {
		// Each pod gets its own overlay because PodItemizedOverlay's tap handling acts on a single
		// pod.
		PodItemizedOverlay poiOverlay = new PodItemizedOverlay(marker, mMapView, this, pod);
		OverlayItem overlayItem = null;
		switch (pod.getType()) {
		case 1: // deal
			Deal d = (Deal) pod;
			overlayItem = new OverlayItem(d.getGeoPoint(), d.getPlaceName(), d.getTitle());
			break;
		case 0: // store
			PodStore s = (PodStore) pod;
			// The snippet is the "promo" plural string, formatted with the store's promotion
			// count.
			overlayItem = new OverlayItem(s.getGeoPoint(), s.getTitle(),
					getResources().getQuantityString(R.plurals.promo, s.getPromotionsCount(), s.getPromotionsCount()));
			break;
		}
		poiOverlay.addOverlay(overlayItem);
		mMapView.getOverlays().add(poiOverlay);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child reporting success also ends this map and forwards RESULT_OK to the caller.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
}
