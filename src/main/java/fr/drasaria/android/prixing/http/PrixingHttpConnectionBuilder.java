/*
 * Extends the connection builder so each request starts with the same default parameters as the
 * client class: device id, location when known, search radius, and the access token when stored.
 * Both constructors fill a Bundle with these values and merge it into the builder's parameters.
 * Callers then set the URL and method as usual.
 */
package fr.drasaria.android.prixing.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;

import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.location.LocatorManager;

public class PrixingHttpConnectionBuilder extends HttpConnection.Builder {

	private static final String PARAM_DEVICE = "device";
	private static final String PARAM_LAT = "lat";
	private static final String PARAM_LNG = "lng";
	private static final String PARAM_RADIUS = "radius";
	private static final String PARAM_ACCESS_TOKEN = "token";
	private final Context mContext;
	
	public PrixingHttpConnectionBuilder(Context context) {
		super();
		mContext = context;

		Bundle defaultParams = new Bundle();
		// mContext is assigned first because every lookup in computeDefaultParams uses it.
		super.withParams(computeDefaultParams(defaultParams));
	}
	
	public PrixingHttpConnectionBuilder(Context context, Bundle data) {
		super();
		mContext = context;

		// The caller's Bundle is written into directly. It gains the default keys, and any values
		// it held under those keys are replaced before the merge.
		super.withParams(computeDefaultParams(data));
	}
	
	private Bundle computeDefaultParams(Bundle defaultParams) {
		defaultParams.putString(PARAM_DEVICE, 
				DeviceManager.get(mContext).getDeviceId());
		Location userLocation = LocatorManager.get(mContext).getUserLocation();
		if (userLocation != null) {
			defaultParams.putString(PARAM_LAT, String.valueOf(userLocation.getLatitude()));
			defaultParams.putString(PARAM_LNG, String.valueOf(userLocation.getLongitude()));
		}
		// Radius is stored as an int, and HttpConnection turns it into text with toString when
		// encoding.
		defaultParams.putInt(PARAM_RADIUS, DeviceManager.get(mContext).getSearchRadius());
		
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		if (sharedPrefs.contains("api_access_token"))
			defaultParams.putString(PARAM_ACCESS_TOKEN, 
					sharedPrefs.getString("api_access_token", null));
		
		return defaultParams;
	}
}
