package fr.drasaria.android.prixing.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.location.AsyncGeocoder.AsyncGeocoderRequest;
import fr.drasaria.android.prixing.location.AsyncGeocoder.OnAsyncGeocoderRequestListener;
import fr.drasaria.android.prixing.type.User;
import fr.drasaria.android.prixing.util.ListUtils;
import fr.drasaria.beamy.PrixingApplication;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Manager for user location.
 */
public class LocatorManager {

    private static final String LOG_TAG = LocatorManager.class.getSimpleName();

    /**
     * The minimum time between updates (ms).
     */
    private static final long MIN_UPDATE_DELAY = 20 * 1000;

    /**
     * The minimum distance to change Updates.
     */
    private static final float MIN_DISTANCE = 20F; // 20m

    /**
     * Max age of a device location (ms).
     */
    private static final long MAX_LOCATION_AGE = 1000 * 60 * 5; // 5min

    /**
     * Coordinates of the default location.
     */
    private static final double DEFAULT_LATITUDE = 48.861922;
    private static final double DEFAULT_LONGITUDE = 2.353080;
    /**
     * Default location, used when no location is available.
     */
    private static final Location DEFAULT_LOCATION;

    static {
        // The default location has no provider name.
        final Location location = new Location((String) null);
        location.setLatitude(DEFAULT_LATITUDE);
        location.setLongitude(DEFAULT_LONGITUDE);
        // The shared default is wrapped so callers cannot alter it for everyone.
        DEFAULT_LOCATION = Locations.unmodifiableLocation(location);
    }

    /**
     * Action sent in broadcast manager when user location (from preferences or device) changed.
     */
    public static final String ACTION_LOCATION_CHANGED = "fr.drasaria.beamy.action.LOCATION_CHANGED";

    private Context mContext;
    private LocationManager mLocationManager;
    private Location mDeviceLocation;
    private Location mTempLocation;
    private boolean mDefaultLocationReportAlreadySent;
    private AsyncGeocoder mAsyncGeocoder;
    private AsyncGeocoder.AsyncGeocoderRequest mRequest;
    private String mAddress;
    private static LocatorManager sInstance = null;
    private LocationListener mGpsLocationListener;
    private LocationListener mNetworkLocationListener;

    private ArrayList<OnLocationChangedListener> mOnLocationChangedListeners;

    private final static int STOP_NETWORK_UPDATES = 666;
    private final static long STOP_NETWORK_UPDATES_DELAY = 10000;
    private int mNetworkUseCount;
    /**
     * The handler is bound to the main looper, so the delayed stop always runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            // No need to use abstract messages.
            if (msg.what != STOP_NETWORK_UPDATES) {
                super.handleMessage(msg);
                return;
            }
            // Clearing the listener makes the next startNetworkUpdates register a fresh one.
            mLocationManager.removeUpdates(mNetworkLocationListener);
            mNetworkLocationListener = null;
        }

    };

    public static final int POSITIONING_MODE_AUTO = 0;
    public static final int POSITIONING_MODE_MANUAL = 1;

    private int mPositioningMode = POSITIONING_MODE_AUTO;

    private static final String PREFS = "locatorManagerPrefs";
    private static final String PREFS_POSITIONING_MODE = "prefs:positioningMode";
    private static final String PREFS_LOCATION_LATITUDE = "prefs:locationLatitude";
    private static final String PREFS_LOCATION_LONGITUDE = "prefs:locationLongitude";
    private static final String PREFS_ADDRESS = "prefs:address";
    private Location mLocation;
    private SharedPreferences mPrefs;

    /**
     * Get unique instance of LocatorManager.
     *
     * @param context application context to use.
     * @return instance of LocatorManager.
     */
    public synchronized static LocatorManager get(Context context) {
        if (sInstance == null) {
            sInstance = new LocatorManager(context);
        }
        return sInstance;
    }

    /**
     * Starts network provider updates BUT JUST IF NEEDED.
     */
    public boolean startNetworkUpdates(Context context) {
        // The use count is raised before the permission check, even on calls that return false.
        // Each call must therefore be matched by exactly one stopNetworkUpdates.
        mNetworkUseCount++;
        // Cancelling a pending delayed stop lets a quick restart reuse the listener that is still
        // registered.
        mHandler.removeMessages(STOP_NETWORK_UPDATES);
        if (mNetworkLocationListener == null) {
            int fine = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            int coarse = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (fine != PackageManager.PERMISSION_GRANTED
                    && coarse != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            mNetworkLocationListener = new NetworkLocationListener();
            // Network updates have no minimum time but a 20 m minimum distance. GPS updates below
            // use neither limit.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, MIN_DISTANCE,
                    mNetworkLocationListener);
        }
        return true;
    }

    /**
     * Stops network provider updates when it is not used anymore plus a delay.
     */
    public void stopNetworkUpdates() {
        mNetworkUseCount--;
        // Updates stop 10 s after the last user releases them. The hasMessages check keeps
        // repeated calls from pushing the deadline back.
        if (mNetworkUseCount == 0 && !mHandler.hasMessages(STOP_NETWORK_UPDATES)
                && mNetworkLocationListener != null) {
            mHandler.sendEmptyMessageDelayed(STOP_NETWORK_UPDATES, STOP_NETWORK_UPDATES_DELAY);
        }
    }

    /**
     * Interface declaration for notifications about device location change.
     */
    public interface OnLocationChangedListener {

        void onLocationChanged(Location location);

    }

    /**
     * @param listener Listener for the new location.
     * @see #ACTION_LOCATION_CHANGED
     */
    public void registerLocationChangedListener(OnLocationChangedListener listener) {
        if (mOnLocationChangedListeners == null) {
            mOnLocationChangedListeners = new ArrayList<OnLocationChangedListener>();
        }
        // Ensures only one listener is registered.
        if (!mOnLocationChangedListeners.contains(listener)) {
            mOnLocationChangedListeners.add(listener);
        }
        startGpsUpdatesIfNeeded();
    }

    /**
     * @param listener to remove.
     * @see #registerLocationChangedListener(OnLocationChangedListener) ()
     */
    public void unregisterLocationChangedListener(OnLocationChangedListener listener) {
        if (mOnLocationChangedListeners == null) {
            return;
        }
        mOnLocationChangedListeners.remove(listener);
        // An empty list is replaced by null, which notify and ListUtils.isEmpty both treat as
        // having no listeners.
        if (mOnLocationChangedListeners.isEmpty()) {
            mOnLocationChangedListeners = null;
        }
        stopGpsUpdatesIfNeeded();
    }

    private void startGpsUpdatesIfNeeded() {
        if (mGpsLocationListener != null) {
            return;
        }
        if (ListUtils.isEmpty(mOnLocationChangedListeners)) {
            return;
        }
        if (mPositioningMode == POSITIONING_MODE_MANUAL) {
            return;
        }
        int fine = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
		int coarse = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
		if (fine != PackageManager.PERMISSION_GRANTED &&
			coarse != PackageManager.PERMISSION_GRANTED) {
			return;
		}
        mGpsLocationListener = new GpsLocationListener();
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mGpsLocationListener);
    }

    private void stopGpsUpdatesIfNeeded() {
        if (mGpsLocationListener == null) {
            return;
        }
        // In auto mode GPS keeps running while at least one listener is registered. It stops on
        // manual mode or when no listeners remain.
        if (mPositioningMode == POSITIONING_MODE_AUTO && !ListUtils.isEmpty(mOnLocationChangedListeners)) {
            return;
        }
        mLocationManager.removeUpdates(mGpsLocationListener);
        mGpsLocationListener = null;
    }


    private void notifyOnLocationChangedListener(Location location) {
        if (mOnLocationChangedListeners == null) {
            return;
        }
        for (OnLocationChangedListener listener : mOnLocationChangedListeners) {
            if (listener == null) {
                continue;
            }
            listener.onLocationChanged(location);
        }
    }

    /**
     * @return the last available address in String form, or the coordinates when no address is available.
     */
    public String getAddress() {
        // If it is defined, we respect the user choice.
        if (!TextUtils.isEmpty(mAddress)) {
            return mAddress;
        }
        // If geocoding still running for last computed address, returns the latitude/longitude coordinates.
        final Location currentLocation = getUserLocation();
        if (currentLocation != null) {
            // The decimal separator follows the default locale. For example, under French this
            // gives "@ 48,86192 2,35308" rather than "@ 48.86192 2.35308".
            return String.format(Locale.getDefault(), "@ %.5f %.5f", currentLocation.getLatitude(), currentLocation.getLongitude());
        }
        return null;
    }

    /**
     * Retrieves city from an address computed from GPS coordinates
     * @return the last computed city
     */
    public String getCity() {
        if (!TextUtils.isEmpty(mAddress)) {
            // The city is taken as the second comma-separated field, trimmed. For example, "1 Main
            // St, Springfield, Country" gives "Springfield". An address without a comma gives
            // null.
            String[] parts = mAddress.split(",");
            if (parts.length > 1) {
                String city = parts[1].trim();
                return city;
            }
        }
        return null;
    }

    /**
     * @return current positioning mode, either auto or manual
     */
    public int getPositioningMode() {
        return mPositioningMode;
    }

    /**
     * Sets POSITIONING_MODE_AUTO mode, allowing auto positioning from device location
     */
    public void enableAutoPositioning() {
        setPositioningMode(POSITIONING_MODE_AUTO);
        startGpsUpdatesIfNeeded();
        setLocation(null); // Reset persisted location
        setAddress(null); // Reset persisted address
        // Process last location so that listeners are notified right away
        setLastLocation(mDeviceLocation);
    }

    /**
     * Sets POSITIONING_MODE_MANUAL mode, using the given address as user location
     */
    public void enableManualPositioning(Address address) {
        if (!AddressAdditions.isGeoValid(address)) {
            return;
        }
        // The mode must be manual before setLocation, or the coordinates would not be written to
        // preferences.
        setPositioningMode(POSITIONING_MODE_MANUAL);
        stopGpsUpdatesIfNeeded();
        setAddress(AddressAdditions.getCompleteAddress(address));
        Location location = new Location((String) null);
        location.setLatitude(address.getLatitude());
        location.setLongitude(address.getLongitude());
        setLocation(location);
        // Notify listeners
        final Context context = mContext;
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_LOCATION_CHANGED));

    }

    /**
     * Returns user location as configured from positioning mode. If current location is null, returns default location and report site data.
     * @return the user's configured location
     */
    public Location getUserLocation() {
        // Any mode other than manual reads the device location. The default location is returned,
        // and reported once, when nothing is known.
        if (mPositioningMode != POSITIONING_MODE_MANUAL) {
            if (mDeviceLocation == null) {
                sendDefaultLocationReport();
                return DEFAULT_LOCATION;
            }
            return mDeviceLocation;
        }
        if (mLocation == null) {
            sendDefaultLocationReport();
            return DEFAULT_LOCATION;
        }
        return mLocation;
    }

    /**
     * Returns the device location as retrieved from network or GPS
     * @return the device's location
     */
    public Location getDeviceLocation() {
        return mDeviceLocation;
    }

    /**
     * Retrieves information about network provider availability
     *
     * @return true if network provider is enabled, false otherwise
     */
    public boolean isNetworkProviderEnabled() {
        // Asked of the device, as for GPS, so a permission granted after this was made counts.
        return mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Retrieves information about gps provider availability
     *
     * @return true if gps provider is enabled, false if disabled
     */
    public boolean isGpsProviderEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Called when we get a new device location. Stores it as pending location
     * and requests geocoding for the current device location.
     * @param location
     */
    private void setLastLocation(Location location) {
        // Always store device location if none was set, even if it is not meeting better criterion
        if (mDeviceLocation == null) {
            mDeviceLocation = location;
        }
        mTempLocation = location;
        if (mPositioningMode == POSITIONING_MODE_AUTO) {
            // Cancel pending request
            if (mRequest != null) {
                // Detaching the listener from the superseded request keeps its late result from
                // overwriting the address or committing an older pending location.
                mRequest.setOnAsyncGeocoderRequestListener(null);
            }
            // mDeviceLocation only changes when this request ends or fails, when
            // innerSetLastLocation copies mTempLocation into it. Until then the new fix stays
            // pending in mTempLocation and the request is built from that pending location.
            mRequest = AsyncGeocoderRequest.fromLocation(location, mAsyncGeocoderRequestListener);
            mAsyncGeocoder.loadRequest(mRequest);
            // Listeners get the new location now; the broadcast follows once geocoding is done.
            notifyOnLocationChangedListener(location);
        }
    }

    private void setPositioningMode(int newMode) {
        mPositioningMode = newMode;
        // commit writes synchronously, so the mode is stored before the method returns.
        mPrefs.edit().putInt(PREFS_POSITIONING_MODE, newMode).commit();
    }

    private void setAddress(String address) {
        mAddress = address;
        // A null address removes the stored key.
        mPrefs.edit().putString(PREFS_ADDRESS, address).commit();
    }

    private void setLocation(Location location) {
        mLocation = location;
        // Only a manual location is persisted. A null location only clears the in-memory value, so
        // callers must set the mode before calling this.
        if (mLocation == null || mPositioningMode != POSITIONING_MODE_MANUAL) {
            return;
        }
        // Coordinates are stored as integer millionths of a degree, truncated toward zero. For
        // example, 48.861922 becomes 48861922. Even ±180 × 1E6 = ±180000000 fits in an int. The
        // constructor divides by 1E6 to read them back.
        mPrefs.edit()
                .putInt(PREFS_LOCATION_LATITUDE, (int) (location.getLatitude() * 1E6))
                .putInt(PREFS_LOCATION_LONGITUDE, (int) (location.getLongitude() * 1E6))
                .commit();
    }

    private void sendDefaultLocationReport() {
        // The report is attempted at most once per instance, even if the providers change later.
        if (mDefaultLocationReportAlreadySent) {
            return;
        }
        mDefaultLocationReportAlreadySent = true;
        // Nothing is reported when both providers are disabled, since the default is expected
        // then.
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return;
        }
        final Bundle content = new Bundle();
        final User user = UserManager.get(mContext).getUser();
        if (user != null) {
            content.putString("username: ", String.valueOf(user.getFirstName()));
            content.putString("id_user: ", String.valueOf(user.getIdUser()));
        }
        content.putString("Providers: ", String.valueOf(mLocationManager.getAllProviders()));
        content.putString("Enabled providers: ", String.valueOf(mLocationManager.getProviders(true)));
        content.putString("GPS enabled: ", String.valueOf(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)));
        content.putString("Network enabled: ", String.valueOf(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)));
        final int fine = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
        final int coarse = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (fine != PackageManager.PERMISSION_GRANTED
                && coarse != PackageManager.PERMISSION_GRANTED) {
            if (mContext instanceof PrixingApplication) {
                ((PrixingApplication) mContext).reportErrorToCapptain("Default location used", content);
            }
            return;
        }

        content.putString("Last known location GPS: ", String.valueOf(mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)));
        content.putString("Last known location network: ", String.valueOf(mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)));
        if (mContext instanceof PrixingApplication) {
            ((PrixingApplication) mContext).reportErrorToCapptain("Default location used", content);
        }
    }

    // Hidden constructor
    private LocatorManager(Context context) {
        // The application context is kept so the singleton does not hold on to an activity.
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mAsyncGeocoder = AsyncGeocoder.get(context);
        mPrefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mPositioningMode = mPrefs.getInt(PREFS_POSITIONING_MODE, POSITIONING_MODE_AUTO);
        if (mPositioningMode == POSITIONING_MODE_MANUAL) {
            mLocation = new Location((String) null);
            // Retrieve any stored location
            if (mPrefs.contains(PREFS_LOCATION_LATITUDE)) {
                mLocation.setLatitude(mPrefs.getInt(PREFS_LOCATION_LATITUDE, 0) / 1E6);
                mLocation.setLongitude(mPrefs.getInt(PREFS_LOCATION_LONGITUDE, 0) / 1E6);
                mAddress = mPrefs.getString(PREFS_ADDRESS, null); // if null, getAddress will suffice
            } else {
                // Manual mode without stored coordinates falls back to auto for this run only. The
                // stored mode preference is not rewritten.
                mPositioningMode = POSITIONING_MODE_AUTO;
            }
        }
        // Initialize current device location.
        for (String provider : mLocationManager.getProviders(true)) {
            final int fine = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
            final int coarse = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (fine != PackageManager.PERMISSION_GRANTED
                    && coarse != PackageManager.PERMISSION_GRANTED) {
                // Without either location permission, initialisation stops here.
                return;
            }
            // Last known fixes go through the same filter as live updates, so out-of-range ones
            // are rejected. A provider with no last known fix yields null, which the filter
            // ignores.
            mCoreLocationListener.onLocationChanged(mLocationManager.getLastKnownLocation(provider));
        }
    }

    // For request callback
    private OnAsyncGeocoderRequestListener mAsyncGeocoderRequestListener = new OnAsyncGeocoderRequestListener() {

        @Override
        public void onAsyncGeocoderRequestFailed(AsyncGeocoderRequest request, Exception exception) {
            // No more to do, beside removing reference to request.
            innerSetLastLocation(null);
            mRequest = null;
        }

        @Override
        public void onAsyncGeocoderRequestEnded(AsyncGeocoderRequest request, Address result) {
            final String address = AddressAdditions.getCompleteAddress(result);
            innerSetLastLocation(address);
            mRequest = null;
        }

        private void innerSetLastLocation(String address) {
            // The pending location is committed even when geocoding fails. The address is then
            // null, and getAddress falls back to coordinates.
            mDeviceLocation = mTempLocation;
            mAddress = address;
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_LOCATION_CHANGED));
        }
    };


    // Core listener (switch)
    private LocationListener mCoreLocationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onLocationChanged(Location location) {
            if (location == null) {
                return;
            }
            // Reject coordinates out of valid range.
            final double latitude = location.getLatitude();
            final double longitude = location.getLongitude();
            // Out-of-range fixes are reported and never stored, so mDeviceLocation always holds
            // valid coordinates.
            if (latitude < -90
                    || latitude > 90
                    || longitude < -180
                    || longitude > 180) {
                final Bundle content = new Bundle();
                content.putDouble("latitude", latitude);
                content.putDouble("longitude", longitude);
                PrixingApplication.getInstance().reportErrorToCapptain("Imaginary location", content);
                return;
            }
            // First update, adds the location.
            if (mDeviceLocation == null) {
                setLastLocation(location);
                return;
            }
            // Consider that previous location is obsolete.
            if (System.currentTimeMillis() - mDeviceLocation.getTime() > MAX_LOCATION_AGE) {
                setLastLocation(location);
                return;
            }
            // Considering current location if worth or not.
            // A fix older than the stored one is dropped, whatever its provider.
            if (location.getTime() - mDeviceLocation.getTime() < MIN_UPDATE_DELAY) {
                final String provider = location.getProvider();
                if (provider != null && provider.equals(mDeviceLocation.getProvider())
                        || location.getTime() < mDeviceLocation.getTime()) {
                    return;
                }
            }
            // This flag only records that the new fix reports an accuracy at all. The comparison
            // itself is made below.
            final boolean newIsMoreAccurate = location.hasAccuracy();
            // If stored isn't accurate, definitely process.
            if (!mDeviceLocation.hasAccuracy()) {
                setLastLocation(location);
                return;
            }
            // && binds tighter than ||, so a GPS fix past the same-provider gate is always
            // accepted, while any other fix must report an accuracy no larger than the stored one.
            if (newIsMoreAccurate && location.getAccuracy() <= mDeviceLocation.getAccuracy()
                    || LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                setLastLocation(location);
            }
        }
    };

    /**
     * The forwarding methods are final, so GPS and network updates always go through the same core
     * filter. The separate subclasses only give distinct instances that can be removed one by one.
     */
    private abstract class BaseLocationListener implements LocationListener {

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
            mCoreLocationListener.onStatusChanged(provider, status, extras);
        }

        @Override
        public final void onProviderEnabled(String provider) {
            mCoreLocationListener.onProviderEnabled(provider);
        }

        @Override
        public final void onProviderDisabled(String provider) {
            mCoreLocationListener.onProviderDisabled(provider);
        }

        @Override
        public final void onLocationChanged(Location location) {
            mCoreLocationListener.onLocationChanged(location);
        }

    }

    private class GpsLocationListener extends BaseLocationListener {
    }

    private class NetworkLocationListener extends BaseLocationListener {
    }

}
