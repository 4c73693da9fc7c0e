/*
 * Lets the user choose which location mode the app uses: the current position, the checked-in
 * store, or the favorite stores. It saves the choice in preferences and reports it to the caller
 * through the activity result. onCreate reads the "pods" extra, which switches labels and drops
 * the favorites row, and records the mode in force at start so a "change" extra is set only when
 * the chosen mode differs. onResume rebuilds the list and, when geolocation is authorized,
 * subscribes to GPS updates; each fix goes through LocatorManager to the geocoder handler, which
 * stores the address text in mLocation and rebuilds the list again. A check-out broadcast also
 * triggers a rebuild, and picking the check-in row while not checked in first opens the store list
 * and completes in onActivityResult.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import fr.drasaria.beamy.adapter.InfoItemAdapter;
import fr.drasaria.beamy.base.BaseActivity;
import fr.drasaria.beamy.type.Store;
import fr.drasaria.beamy.util.LocatorManager;
import fr.drasaria.beamy.widget.TitleBar;

import java.util.Observable;
import java.util.Observer;

public class LocationPickerActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	// Debug
	public static final String TAG = "LocationPicker";
	public static final boolean DEBUG = false;

	/**
	 * Mode values; rows are added in the order LOCAL, CHECKIN, FAVORITES, so onItemClick maps a
	 * zero-based row position to the mode minus one, e.g. position 0 is LOCAL and position 2 is
	 * FAVORITES.
	 */
	public static final int INVALID = -1;
	public static final int LOCAL = 1;
	public static final int CHECKIN = 2;
	public static final int FAVORITES = 3;
	// request code used when the user has to check in first
	private static final int FROM_CHECKIN = 6;

	private LocationObserver mLocationObserver = new LocationObserver();
	private GeocoderHandler mGeocoderHandler = new GeocoderHandler();

	private ListView mListView;
	/**
	 * Address text shown under the LOCAL row; it starts as a waiting message and is replaced by
	 * GeocoderHandler.
	 */
	private String mLocation;
	/**
	 * Mode read from preferences at creation; each exit path compares the chosen mode with it to
	 * decide whether the result carries "change".
	 */
	private int mModeInitial;
	/**
	 * True when the launching intent has a "pods" extra of any value; it selects the promotion
	 * labels and removes the favorites row.
	 */
	private boolean mPods;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered here and unregistered in onDestroy, so a check-out refreshes the rows even
		// while the activity is paused.
		registerReceiver(mCheckedOutReceiver, new IntentFilter("fr.drasaria.beamy.intent.action.CHECK_OUT"));

		mPods = (getIntent().hasExtra("pods") ? true : false);

		setContentView(R.layout.location_picker_activity);

		mTitleBar = new TitleBar(this);
		mTitleBar.setInfoText(getString(mPods ? R.string.lieu_promotion : R.string.lieu_comparaison));
		mTitleBar.showButton2(R.drawable.ic_title_close, new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		TextView label = (TextView) this.findViewById(R.id.label);
		label.setText(getString(mPods ? R.string.promotion_choix_location : R.string.comparer_choix_location));

		mListView = (ListView) this.findViewById(R.id.listview);
		mListView.setOnItemClickListener(this);

		mLocation = getString(R.string.comparer_location_ici_attente);

		mModeInitial = mBeamy.getPreferences().getLocationMode();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateAdapter();
		if (mBeamy.getPreferences().isGeoLocationAuthorized()) {
			mBeamy.registerGpsObserver(mLocationObserver);
			// Geocodes the last known location at once, so the LOCAL row can show an address
			// before the next GPS update arrives.
			LocatorManager.getAddressFromLocation(mBeamy.getLastKnownLocation(), this, mGeocoderHandler);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mBeamy.getPreferences().isGeoLocationAuthorized()) {
			// Stops address updates while the activity is not in the foreground.
			mBeamy.removeGpsObserver(mLocationObserver);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mCheckedOutReceiver);
	}

	private BroadcastReceiver mCheckedOutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateAdapter();
		}
	};

	/**
	 * Rebuilds the whole list from current state on each call. The favorites preference holds
	 * comma-separated store ids, and each id is replaced by its store name, or kept as the raw id
	 * when no store is found, one per line. For example, "12,40" where only 12 is known gives the
	 * name of store 12, a newline, then "40". A non-numeric id drops the partial text and falls
	 * back to the empty-favorites string.
	 */
	private void updateAdapter() {
		String favoritesName = null;

		if (mBeamy.getPreferences().getString("store_favorites_id") != null && mBeamy.getPreferences().getString("store_favorites_id").length() > 0) {
			try {
				StringBuilder sb = new StringBuilder();
				String[] ids = mBeamy.getPreferences().getString("store_favorites_id").split(",");
				for (String id : ids) {
					Store store = mBeamy.getDataHelper().loadStore(Integer.valueOf(id));
					if (store == null) {
						sb.append(id);
					} else {
						sb.append(store.getName());
					}
					sb.append("\n");
				}
				// Removes the newline appended after the last entry.
				favoritesName = sb.deleteCharAt(sb.length() - 1).toString();
			} catch (NumberFormatException e) {
			}
		}

		if (favoritesName == null) {
			favoritesName = getString(R.string.comparer_location_favoris_vide);
		}

		InfoItemAdapter adapter = new InfoItemAdapter(this);
		// LOCAL
		if (mBeamy.getPreferences().isGeoLocationAuthorized()) {
			adapter.addItem(LOCAL, R.string.comparer_location_ici, mLocation, R.drawable.mode_local);
		} else {
			adapter.addItem(LOCAL, R.string.comparer_location_ici, R.string.comparer_location_ici_inactif, R.drawable.mode_local);
		}
		// CHECKIN
		if (mBeamy.isUserCheckedIn()) {
			adapter.addItem(CHECKIN, R.string.comparer_location_ailleurs, mBeamy.getCheckedInLocationName(), R.drawable.mode_checkin);
		} else {
			adapter.addItem(CHECKIN, R.string.comparer_location_ailleurs, R.string.comparer_location_ailleurs_checkin, R.drawable.mode_checkin);
		}
		// In pods mode the list has only the LOCAL and CHECKIN rows.
		if (!mPods) {
			// FAVORITES
			adapter.addItem(FAVORITES, R.string.comparer_location_favoris, favoritesName, R.drawable.mode_favorites);
		}

		mListView.setAdapter(adapter);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String favoritesId;
		Intent intent = new Intent();

		// Positions are zero-based while the mode constants start at 1, hence the "- 1" in each
		// case.
		switch (position) {
			case LOCAL - 1:
				mBeamy.getPreferences().setLocationMode(LOCAL);
				if (mModeInitial != LOCAL) {
					intent.putExtra("change", "true");
				}
				setResult(RESULT_OK, intent);
				finish();
				break;
			case CHECKIN - 1:
				if (mBeamy.isUserCheckedIn()) {
					mBeamy.getPreferences().setLocationMode(CHECKIN);
					if (mModeInitial != CHECKIN) {
						intent.putExtra("change", "true");
					}
					setResult(RESULT_OK, intent);
					finish();
				} else {
					intent = new Intent(this, StoreListActivity.class);
					intent.putExtra("checkin", "true");
					// The mode is not saved yet; it is saved only when the store list returns
					// RESULT_OK, in onActivityResult.
					startActivityForResult(intent, FROM_CHECKIN);
				}
				break;
			case FAVORITES - 1:
				favoritesId = mBeamy.getPreferences().getString("store_favorites_id");
				// With no saved favorite ids the tap does nothing and the picker stays open.
				if (favoritesId != null && favoritesId.length() > 0) {
					mBeamy.getPreferences().setLocationMode(FAVORITES);
					if (mModeInitial != FAVORITES) {
						intent.putExtra("change", "true");
					}
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (resultCode) {
			case RESULT_OK:
				switch (requestCode) {
					case FROM_CHECKIN:
						// The store list may return no intent, and a fresh one is needed to carry
						// "change".
						if (intent == null) {
							intent = new Intent();
						}
						mBeamy.getPreferences().setLocationMode(CHECKIN);
						if (mModeInitial != CHECKIN) {
							intent.putExtra("change", "true");
						}
						setResult(RESULT_OK, intent);
						finish();
						break;
				}
				break;
		}
	}

	/**
	 * Adds the checked-in store id to a request bundle only when the saved mode is CHECKIN; for
	 * other modes the bundle is left untouched.
	 */
	public static void bundleLocatorModifier(Bundle bundle) {
		if (Beamy.getInstance().getPreferences().getLocationMode() == CHECKIN) {
			bundle.putString("checkin_shop_id", String.valueOf(Beamy.getInstance().getCheckedInLocationId()));
		}
	}

	private class LocationObserver implements Observer {
		public void update(Observable observable, Object data) {
			Location location = (Location) data;
			// Each GPS update is reverse-geocoded; the answer comes back as a message to
			// mGeocoderHandler.
			LocatorManager.getAddressFromLocation(location, getBaseContext(), mGeocoderHandler);
		}
	}

	private class GeocoderHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				// A "what" of 1 carries the address in its data; any other value resets the row to
				// the waiting text.
				case 1:
					Bundle bundle = message.getData();
					mLocation = bundle.getString("address");
					break;
				default:
					mLocation = getString(R.string.comparer_location_ici_attente);
			}
			updateAdapter();
		}
	}
}
