package fr.drasaria.beamy.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import fr.drasaria.beamy.Beamy;
import fr.drasaria.beamy.R;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

/**
 * A {@link LocatorManager} object monitors changes from GPS and Network
 * providers. It filters all the locations sent to keep, at the end, the best
 * location.
 */
public class LocatorManager extends Observable implements LocationListener {
	/**
	 * Max location's age in milliseconds before a brand new location.
	 */
	private final static int MAX_LOCATION_AGE = 1000 * 60 * 5; // 5 minutes

	/**
	 * Min delay in milliseconds between two locations.
	 */
	private final static int MIN_UPDATE_DELAY = 1000 * 10; // 10s

	/**
	 * Debug tag for LogCat output.
	 */
	private static final String TAG = "LocatorManager";

	/**
	 * System location manager.
	 */
	private LocationManager mLocationManager;

	/**
	 * The last location. This field is always the best location.
	 */
	private Location mLastLocation;

	/**
	 * A flag set to <code>true</code> if the Network provider is disabled.
	 */
	public boolean isNetworkProviderDisabled = false;

	/**
	 * Constructor
	 * 
	 * @param locationManager
	 *            - the current {@link LocationManager}
	 */
	public LocatorManager(LocationManager locationManager) {
		// Seeds the best location from the enabled providers' last known fixes, in the order
		// getProviders returns them. Only the passive provider is registered here; the others come
		// from requestNetworkUpdates, requestGpsUpdates or onProviderEnabled.
		Logger.log(TAG, "Initialization");
		this.mLocationManager = locationManager;

		List<String> providers = this.mLocationManager.getProviders(true);
		for (int i = 0, l = providers.size(); i < l; ++i) {
			String provider = providers.get(i);

			// Initialize my state with the last known Location if available
			if (this.mLocationManager.isProviderEnabled(provider)) {
				// getLastKnownLocation can return null, and onLocationChanged ignores a null.
				onLocationChanged(this.mLocationManager
						.getLastKnownLocation(provider));
			}

			// Only the passive provider is listened to right away
			if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				Logger.log(TAG, "Requesting updates from " + provider);
				this.mLocationManager.requestLocationUpdates(provider, 0, 0,
						this);
			}
		}
	}

	/**
	 * Stops listening for location updates
	 */
	public void removeAllUpdates() {
		Logger.log(TAG, "Removing all updates");
		this.mLocationManager.removeUpdates(this);
	}

	/**
	 * LocationListener implementation
	 * 
	 * @see LocationListener
	 */
	@Override
	public void onLocationChanged(Location location) {
		Logger.log(TAG, "received new location: " + dump(location));

		// Receiving any network fix proves the network provider works again.
		if (location != null && LocationManager.NETWORK_PROVIDER.equals(location.getProvider())) {
			isNetworkProviderDisabled = false;
		}

		// First location, we accept it
		if (location != null && this.mLastLocation == null) {
			Logger.log(TAG, "last location is null, update");
			onLastLocationChanged(location);
		}

		else if (location == null) {
			Logger.log(TAG, "updated location is null, doing nothing");
		}

		// We have a possible new best location
		else {
			// Get current location's age
			Date date = new Date();
			// Age is measured against the wall clock. Beyond 300,000 ms (5 minutes), the new fix
			// replaces the stored one whatever its accuracy.
			long diff = date.getTime() - this.mLastLocation.getTime();

			// Location is old, we need a fresher one!
			if (diff > MAX_LOCATION_AGE) {
				onLastLocationChanged(location);
			}

			// Too short delay between two location updates from the same
			// provider
			diff = location.getTime() - this.mLastLocation.getTime();
			// The 10,000 ms limit applies only to the same provider. A later fix from another
			// provider within 10 s still competes on accuracy; an older one is dropped.
			if (diff < MIN_UPDATE_DELAY
					&& (diff < 0 || location.getProvider().equals(this.mLastLocation.getProvider()))) {
				Logger.log(TAG,
						"delay between updates is too short, doing nothing");
			}

			else if (!location.hasAccuracy() && !this.mLastLocation.hasAccuracy()) {
				Logger.log(TAG, "last location hasn't any accuracy, updating");
				onLastLocationChanged(location);
			}

			else if ((location.hasAccuracy() && !this.mLastLocation.hasAccuracy())
					|| (location.hasAccuracy() && location.getAccuracy() < this.mLastLocation.getAccuracy())) {
				Logger.log(TAG, "new location has better accuracy, updating");
				onLastLocationChanged(location);
			}

			else {
				Logger.log(TAG, "new location has lower accuracy, doing nothing");
			}
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Logger.log(TAG, "Provider disabled: " + provider);
		if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			isNetworkProviderDisabled = true;
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		Logger.log(TAG, "Provider enabled: " + provider);
		// GPS is never started just because it was enabled. Only requestGpsUpdates starts it.
		if (!LocationManager.GPS_PROVIDER.equals(provider)) {
			this.mLocationManager.requestLocationUpdates(provider, 0, 0, this);
		}
		if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			isNetworkProviderDisabled = false;
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Logger.log(TAG, "Provider status changed: " + provider + " status:" + status);
	}

	/**
	 * Updates the current last location, and notifies observers.
	 * 
	 * @param location
	 *            the new last location
	 */
	private synchronized void onLastLocationChanged(Location location) {
		Logger.log(TAG, "changed LastKnownLocation: " + dump(location));
		this.mLastLocation = location;
		setChanged();
		notifyObservers(location);
	}

	/**
	 * @return the last known best location
	 */
	public synchronized Location getLastKnownLocation() {
		return this.mLastLocation;
	}

	/**
	 * Force the new last and best location
	 * 
	 * @param location
	 *            the new last and best location
	 */
	public synchronized void setLastKnownLocation(Location location) {
		this.mLastLocation = location;
	}

	/**
	 * Resets the last best location
	 */
	public synchronized void clearLastKnownLocation() {
		this.mLastLocation = null;
	}

	/**
	 * Requests updates from Network provider only.
	 */
	public void requestNetworkUpdates() {
		Logger.log(TAG, "Requesting Network updates");

		if (this.mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			this.mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		}
	}

	/**
	 * Requests updates from GPS provider only.
	 */
	public void requestGpsUpdates() {
		Logger.log(TAG, "Requesting GPS updates");
		if (this.mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			this.mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		}
	}

	/**
	 * Geocoding methods. These methods use the Geocoder built in Android and
	 * call the <code>handler</code> with the the real location name of the
	 * given {@link Location}. This geolocation is done in an another thread.
	 * 
	 * @param location
	 *            - The Location you want to know the real location name
	 * @param handler
	 *            - The handler instance to send the result to
	 */
	public static void getAddressFromLocation(final Location location,
			final Context context, final Handler handler) {

		// A null location is answered at once on the calling thread, with what = 1 and a fixed
		// message.
		if (location == null) {
			Message message = Message.obtain();
			message.setTarget(handler);
			message.what = 1;
			Bundle bundle = new Bundle();
			bundle.putString("address", context.getString(R.string.geolocalisation_impossible));
			message.setData(bundle);
			message.sendToTarget();

		} else if (location.getProvider().equals(LocationManager.PASSIVE_PROVIDER)) {
			Message message = Message.obtain();
			message.setTarget(handler);
			message.what = 1;
			Bundle bundle = new Bundle();
			bundle.putString("address", Beamy.getInstance().getCheckedInLocationName());
			message.setData(bundle);
			message.sendToTarget();
		} else {

			// Geocoding does blocking I/O, so it runs on its own thread. The finally block
			// guarantees exactly one message: what = 1 with "address" on success, or what = 0
			// otherwise.
			Thread thread = new Thread() {
				@Override
				public void run() {
					Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
					String result = null;
					try {
						List<Address> addresses = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
						if (addresses != null && addresses.size() > 0) {
							Address address = addresses.get(0);
							result = address.getAddressLine(0) + ", "
									+ address.getLocality();
						}
					} catch (IOException e) {
						Logger.log(TAG, "Impossible to connect to Geocoder", e);
					} finally {

						// Send the result to the UI thread
						Message message = Message.obtain();
						message.setTarget(handler);
						if (result != null) {
							message.what = 1;
							Bundle bundle = new Bundle();
							bundle.putString("address", result);
							message.setData(bundle);
						} else {
							message.what = 0;
						}
						message.sendToTarget();
					}
				}
			};
			thread.start();
		}

	}

	/**
	 * The reverse of {@link #getAddressFromLocation}.
	 * 
	 * @param locationName
	 *            - The name of the Location you want to get LatLong
	 * @param handler
	 *            - The handler instance to send the result to
	 */
	public static void getLocationFromAddress(final String locationName,
			final Context context, final Handler handler) {

		// A null name, or one of 2 characters or fewer, sends no message to the handler at all.
		if (locationName != null && locationName.length() > 2) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					Geocoder geoCoder = new Geocoder(context, Locale.getDefault());
					Double geoResultsLat = null;
					Double geoResultsLng = null;
					try {
						List<Address> addresses = geoCoder.getFromLocationName(
								locationName, 1);
						if (addresses != null && addresses.size() > 0) {
							Address address = addresses.get(0);
							geoResultsLat = address.getLatitude();
							geoResultsLng = address.getLongitude();
						}
					} catch (IOException e) {
						Logger.log(TAG, "Impossible to connect to Geocoder", e);
					} finally {

						// Send the result to the UI thread
						Message message = Message.obtain();
						message.setTarget(handler);
						if (geoResultsLat != null && geoResultsLng != null) {
							message.what = 1;
							Bundle bundle = new Bundle();
							bundle.putDouble("lat", geoResultsLat);
							bundle.putDouble("lng", geoResultsLng);
							message.setData(bundle);
						} else {
							message.what = 0;
						}
						message.sendToTarget();
					}
				}
			};
			thread.start();
		}

	}

	/**
	 * @param location
	 *            a {@link Location} object
	 * @return this location printed value for debug purpose
	 */
	private static String dump(Location location) {
		if (location == null) {
			return "";
		}

		StringBuilder sb = new StringBuilder(location.getProvider());
		sb.append(" lat=");
		// Truncates to 5 decimals rather than rounding, e.g. 48.8566123 becomes 4885661 and then
		// 48.85661.
		sb.append(((int) (location.getLatitude() * 100000.0)) / 100000.0);
		sb.append(" lng=");
		sb.append(((int) (location.getLongitude() * 100000.0)) / 100000.0);
		sb.append(" acc=");
		sb.append(((long) (location.getAccuracy() * 100000.0)) / 100000.0);
		return sb.toString();
	}
}
