/*
 * Configures an HTTP client for the API. Every constructor calls init to set a logger and
 * timeouts, and the Context-based constructors derive the base URL from device settings.
 * obtainDefaultParameterMap builds the standard request parameters: device id, location when
 * known, search radius, and the access token when one is stored.
 */
package fr.drasaria.android.prixing.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.turbomanage.httpclient.ParameterMap;
import com.turbomanage.httpclient.RequestHandler;
import com.turbomanage.httpclient.android.AndroidHttpClient;

import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.location.LocatorManager;

public class PrixingHttpClient extends AndroidHttpClient {

	private static final String PARAM_DEVICE = "device";
	private static final String PARAM_LAT = "lat";
	private static final String PARAM_LNG = "lng";
	private static final String PARAM_RADIUS = "radius";
	private static final String PARAM_ACCESS_TOKEN = "token";
	
	/**
	 * Both values are milliseconds: 5 s to connect and 60 s to read a response.
	 */
	private static final int CONNECTION_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 60000;
	
	public PrixingHttpClient() {
		super();
		init();
	}

	public PrixingHttpClient(String baseUrl, RequestHandler requestHandler) {
		super(baseUrl, requestHandler);
		init();
	}

	public PrixingHttpClient(String baseUrl) {
		super(baseUrl);
		init();
	}

	public PrixingHttpClient(Context context, RequestHandler requestHandler) {
		super(getPrixingBaseUrl(context), requestHandler);
		init();
	}

	public PrixingHttpClient(Context context) {
		super(getPrixingBaseUrl(context));
		init();
	}
	
	public static String getPrixingBaseUrl(Context context) {
		// With a null context the production URL is returned as is. Otherwise development mode
		// selects the development URL, and the chosen URL is passed to
		// DeviceManager.getApiBaseUrl, whose result is returned.
		String url = (context != null && 
				DeviceManager.get(context).isInDevelopmentMode()) ? 
				"https://dev.shopping-api.example/api/" : "https://www.shopping-api.example/api/";
		return context != null ? DeviceManager.get(context).getApiBaseUrl(url) : url;
	}
	
	public static ParameterMap obtainDefaultParameterMap(Context context) {
		ParameterMap defaultParams = new ParameterMap();
		defaultParams.add(PARAM_DEVICE, 
				DeviceManager.get(context).getDeviceId());
		Location userLocation = LocatorManager.get(context).getUserLocation();
		// Latitude and longitude are added together, and only when a location is known.
		if (userLocation != null) {
			defaultParams.add(PARAM_LAT, String.valueOf(userLocation.getLatitude()));
			defaultParams.add(PARAM_LNG, String.valueOf(userLocation.getLongitude()));
		}
		defaultParams.add(PARAM_RADIUS, String.valueOf(DeviceManager.get(context).getSearchRadius()));
		
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The token is added only when the preference exists, so a device with no stored token
		// sends no token key.
		if (sharedPrefs.contains("api_access_token"))
			defaultParams.add(PARAM_ACCESS_TOKEN, 
					sharedPrefs.getString("api_access_token", null));
		
		return defaultParams;
	}
	
	private void init() {
		// Runs after every super constructor, so these settings are applied whichever constructor
		// was used.
		setRequestLogger(new LogcatRequestLogger(3));
		setConnectionTimeout(CONNECTION_TIMEOUT);
		setReadTimeout(READ_TIMEOUT);
	}
}
