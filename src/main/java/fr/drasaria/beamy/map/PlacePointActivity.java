/*
 * Lets the user pick one map location and returns it to the caller as "lat" and "lng" extras in
 * microdegrees. The start point comes from the same int extras; if "lat" is absent, a fixed point
 * is used at zoom 7 instead of 17. placePoint centres the map and replaces all overlays with one
 * movable PushpinOverlay, and sendResult reads that pin's current point. Address search goes
 * through LocatorManager, whose reply reaches GeocoderHandler as degrees and moves the pin. Both
 * the validate button and the back key return RESULT_OK, so leaving this screen never cancels.
 */
package fr.drasaria.beamy.map;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import fr.drasaria.beamy.R;
import fr.drasaria.beamy.base.BaseMapActivity;
import fr.drasaria.beamy.util.LocatorManager;

import java.util.List;

public class PlacePointActivity extends BaseMapActivity {
	CheckBox mCheckBox; // satellite
	PushpinOverlay mMapOverlay;
	EditText mQuery;
	ImageButton mSearchButton;
	private GeocoderHandler mGeocoderHandler = new GeocoderHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.place_point_activity);

		Bundle extras = getIntent().getExtras();
		GeoPoint startPoint = null;
		// Extras are microdegree ints, the same format sendResult writes back.
		if (extras.containsKey("lat")) {
			startPoint = new GeoPoint(extras.getInt("lat"), extras.getInt("lng"));
		}
		
		Button validateButton = (Button) findViewById(R.id.place_point_valid);
		validateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendResult();
			}
		});
		
		mQuery = (EditText) findViewById(R.id.query);
		ImageButton searchButton = (ImageButton) findViewById(R.id.search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				queryLocation();
			}
		});
		
		mQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Returning true consumes every editor action, so any IME action, not only search,
				// runs the query.
				queryLocation();
				return true;
			}
			
		});
		
		mMapView = (MapView) findViewById(R.id.place_point_mapview);
		mMapView.setBuiltInZoomControls(true);
		mCheckBox = (CheckBox) findViewById(R.id.place_point_checkbox);
		mCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setSatView();
			}
		});
		// Satellite mode is kept in the "satview" preference (1 = on), which setSatView writes
		// whenever the checkbox is clicked.
		if (mBeamy.getPreferences().getInt("satview") == 1) {
			mCheckBox.setChecked(true);
			mMapView.setSatellite(true);
		}
		mMapController = mMapView.getController();
		if (startPoint != null) {
			mMapController.setZoom(17);
		} else {
			startPoint = new GeoPoint(48856583, 2351074);
			mMapController.setZoom(7);
		}
		placePoint(startPoint);
	}
	
	private void setSatView() {
		mBeamy.getPreferences().setKey("satview", mCheckBox.isChecked() ? 1 : 0);
		mMapView.setSatellite(mCheckBox.isChecked());
	}
	
	private void placePoint(GeoPoint gp) {
		mMapController.setCenter(gp);
		// Clearing the overlay list first leaves exactly one pin, so mMapOverlay is always the pin
		// on screen and the one sendResult reads.
		mMapOverlay = new PushpinOverlay(this, gp);
		List<Overlay> listOfOverlays = mMapView.getOverlays();
		listOfOverlays.clear();
		listOfOverlays.add(mMapOverlay);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back works as a confirm: it returns the current pin position with RESULT_OK instead of
		// cancelling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			sendResult();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	private void queryLocation() {
		InputMethodManager inputManager = (InputMethodManager) 
				getSystemService(Context.INPUT_METHOD_SERVICE); 
		// Hides the keyboard before geocoding so the map is visible when the pin moves.
		inputManager.hideSoftInputFromWindow(mQuery.getWindowToken(), 0);
		LocatorManager.getLocationFromAddress(mQuery.getText().toString(), this, mGeocoderHandler);
	}
	
	private void sendResult() {
		Intent intent = new Intent();
		intent.putExtra("lat", mMapOverlay.getGeoPoint().getLatitudeE6());
		intent.putExtra("lng", mMapOverlay.getGeoPoint().getLongitudeE6());
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private class GeocoderHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			Bundle bundle = message.getData();
			// The geocoder reply holds degrees as doubles. Multiplying by 1E6 and casting
			// truncates to microdegrees, for example 45.5 becomes 45500000. A missing key reads as
			// 0.0.
			int lat = (int) (bundle.getDouble("lat")*1E6);
			int lng = (int) (bundle.getDouble("lng")*1E6);
			placePoint(new GeoPoint(lat, lng));
		}
	}
}
