/*
 * Lets the user type a product barcode and either hands it back to the calling screen or opens the
 * product page for it, while a label shows the location context. Input is checked on every edit
 * and on the keyboard action or button; validate() does the final check and decides where the code
 * goes. The location label is driven by one shared field, mLocation: location mode preferences,
 * geocoder replies from GeocoderHandler, GPS updates and check-out broadcasts all set or trigger
 * it, and updateUi() writes it to the label. GPS observation is tied to onResume/onPause, the
 * check-out receiver to onCreate/onDestroy.
 */
package fr.drasaria.beamy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.util.LocatorManager;
import fr.drasaria.beamy.widget.TitleBar;
import fr.drasaria.util.Helper;

import java.util.Observable;
import java.util.Observer;

public class KeypadActivity extends BaseActivity implements TextView.OnEditorActionListener, View.OnClickListener {
	public static final String TAG = "KeypadActivity";
	public static final boolean DEBUG = false;

	private static final int FROM_LOCATION = 456;
	
	EditText mInput;
	Button mButton;
	TextView mGpsLabel;

	/**
	 * True when the launching intent carries a "pick_item" extra (its value is ignored);
	 * validate() then returns the code as a result instead of opening a product page.
	 */
	private boolean mPickItem;
	/**
	 * Text for the location label; starts as a "waiting" message until a mode, geocoder or GPS
	 * update replaces it.
	 */
	private String mLocation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// activity, not just while it is visible.
		registerReceiver(mCheckedOutReceiver, new IntentFilter("fr.drasaria.beamy.intent.action.CHECK_OUT"));

		// check for intent parameters
		Bundle extras = getIntent().getExtras();
		mPickItem = (extras != null && extras.containsKey("pick_item"));

		setContentView(R.layout.keypad_layout);
		mTitleBar = new TitleBar(this);
		mTitleBar.setInfoText(getString(R.string.scan_saisie_manuelle));
		mTitleBar.showButton1(R.drawable.ic_title_map, new LocationListener());
		mTitleBar.showButton2(R.drawable.ic_title_close, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mInput = (EditText) findViewById(R.id.keypad_input);
		mInput.requestFocus();

		mInput.setOnEditorActionListener(this);
		mInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}		
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}			
			@Override
			public void afterTextChanged(Editable s) {
				// Submits as soon as the text passes the 13-digit check, so a full code needs no
				// key press; shorter codes wait for the action key or button.
				if (Helper.checkEanValidity13(s.toString())) {
					validate();
				}
			}
		});

		mButton = (Button) findViewById(R.id.keypad_button);
		mButton.setOnClickListener(this);

		mLocation = getString(R.string.comparer_location_ici_attente);
		mGpsLabel = (TextView) findViewById(R.id.keypad_gps_label);

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	private void updateUi() {
		// Modes other than 1, 2 and 3 leave mLocation unchanged. Modes 3 and 2 overwrite whatever
		// the geocoder last set, so geocoder text only shows in mode 1.
		switch (mBeamy.getPreferences().getLocationMode()) {
		case 3: // favorite
			mLocation = getString(R.string.comparer_location_favoris_2);
			break;
		case 2: // checked in
			mLocation = mBeamy.getCheckedInLocationName();
			break;
		case 1: // here
			if (!mBeamy.getPreferences().isGeoLocationAuthorized()) {
				mLocation = getString(R.string.geolocalisation_inactive);
			}
			else {
				// text is updated anyway via the location observer
			}
			break;
		}

		mGpsLabel.setText(mLocation);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registration here and removal in onPause are guarded by the same preference so an
		// observer is only removed when it was added.
		if (mBeamy.getPreferences().isGeoLocationAuthorized()) {
			mBeamy.registerGpsObserver(mLocationObserver);
			// Asks for an address for the last known fix right away, so the label can update
			// before any new GPS reading arrives.
			LocatorManager.getAddressFromLocation(mBeamy.getLastKnownLocation(), this, mGeocoderHandler);
		}

		updateUi();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mBeamy.getPreferences().isGeoLocationAuthorized()) {
			mBeamy.removeGpsObserver(mLocationObserver);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		unregisterReceiver(mCheckedOutReceiver);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A location picked in LocationPickerActivity changes the preferences, so only the label
		// needs refreshing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case FROM_LOCATION:
				updateUi();
				break;
			}
		}
	}

	void validate() {
		// Uses the general check from Helper, not the 13-digit one, so codes typed by hand and
		// submitted with the button can be shorter than 13 digits.
		String ean = mInput.getText().toString().trim();
		if (Helper.checkEanValidity(ean)) {
			if (mPickItem) {
				Intent intent = new Intent();
				intent.putExtra("ean", ean);
				setResult(RESULT_OK, intent);
			}
			else {
				Intent intent = new Intent(KeypadActivity.this, ProductActivity.class);
				intent.putExtra("ean", ean);
				startActivity(intent);
			}
			// Runs in both branches, so the keypad never stays open under the product page or
			// after returning a result.
			finish();
		}
	}

	@Override
	public boolean onEditorAction(TextView view, int id, KeyEvent event) {
		validate();
		// Returning true consumes every editor action, whatever its id, so the keyboard does no
		// default handling of its own.
		return true;
	}

	@Override
	public void onClick(View v) {
		validate();
	}

	private class GeocoderHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			// A what of 1 carries an address in the "address" key; any other value falls back to a
			// text built from the accuracy of the last known fix.
			switch (message.what) {
			case 1:
				Bundle bundle = message.getData();
				mLocation = bundle.getString("address");
				break;
			default:
				mLocation = getString(R.string.locator_precision, mBeamy.getLastKnownLocation().getAccuracy());
				break;
			}
			KeypadActivity.this.updateUi();
		}
	}

	private class LocationListener implements View.OnClickListener {
		public void onClick(View v) {
			Intent intent = new Intent(KeypadActivity.this, fr.drasaria.beamy.LocationPickerActivity.class);
			KeypadActivity.this.startActivityForResult(intent, FROM_LOCATION);
		}
	}

	private GeocoderHandler mGeocoderHandler = new GeocoderHandler();

	private class LocationObserver implements Observer {
		@Override
		public void update(Observable observable, Object data) {
			// The observer data is cast to Location, so it is assumed to always be one; each fix
			// triggers a new reverse-geocoding request.
			Location location = (Location) data;
			LocatorManager.getAddressFromLocation(location, KeypadActivity.this.getBaseContext(), KeypadActivity.this.mGeocoderHandler);
		}
	}
	private LocationObserver mLocationObserver = new LocationObserver();

	private BroadcastReceiver mCheckedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A check-out can change which location applies, so the address of the last known fix
			// is looked up again.
			LocatorManager.getAddressFromLocation(mBeamy.getLastKnownLocation(), KeypadActivity.this, mGeocoderHandler);
		}
	};
}
