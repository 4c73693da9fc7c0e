/*
 * Sends requests to the JSON API over one shared Apache HttpClient and reports the outcome as
 * message codes to an Android Handler or a Callback. request copies the endpoint path, device id
 * and, when known, location into the parameter Bundle. executeRequest then adds the stored access
 * token, builds the GET/POST/PUT/DELETE request and reads the body line by line. processResponse
 * maps each line's JSON "status" to a message. api_init is sent first and api_eof last for every
 * request, so a listener can treat api_eof as its end signal. The access token is kept in default
 * SharedPreferences.
 */
package fr.drasaria.beamy.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.location.LocatorManager;
import fr.drasaria.beamy.R;
import fr.drasaria.beamy.util.Logger;
import fr.drasaria.util.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpApi {

	/**
	 * Used only when no Handler is given; sendMessage prefers the Handler.
	 */
	public interface Callback {
		public void onMessage(int what, Bundle data);
	}

	private static final String TAG = "HttpApi";

	/**
	 * Compared with equals in executeRequest; any other string builds no request.
	 */
	public static final String GET = "GET", POST = "POST", PUT = "PUT", DELETE = "DELETE";

	private DefaultHttpClient mHttpClient;

	private String mClientVersion;

	/**
	 * In seconds; multiplied by 1000 for the connect timeout.
	 */
	private static final int TIMEOUT = 30;

	private final SharedPreferences mPreferences;
	public static final String ACCESS_TOKEN = "api_access_token";

	Context mContext;

	/** appInfo is read from DeviceManager, as the other constructor does. */
	public HttpApi(String appInfo, Context context) {
		this(context);
	}

	public HttpApi(Context context) {
		mContext = context;
		mClientVersion = DeviceManager.get(context).getAppInfo();
		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		PlainSocketFactory pf = PlainSocketFactory.getSocketFactory();
		schemeRegistry.register(new Scheme("http", pf, 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT * 1000);
		// A socket timeout of 0 means reads never time out, so only connecting is bounded, at 30
		// 000 ms.
		HttpConnectionParams.setSoTimeout(params, 0);
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		// Redirects are not followed, so a 3xx reply falls into the generic error branch and
		// reports api_error_internal.
		HttpClientParams.setRedirecting(params, false);

		// The thread-safe manager lets requests started on separate threads, as AsyncApiRunner
		// does, share this client.
		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
		mHttpClient = new DefaultHttpClient(manager, params);
	}

	public DefaultHttpClient getHttpClient() {
		return mHttpClient;
	}

	public void setAccessToken(String token) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(ACCESS_TOKEN, token);
		editor.commit();
	}
	public String getAccessToken() {
		return mPreferences.getString(ACCESS_TOKEN, null);
	}
	public void clearAccessToken() {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.remove(ACCESS_TOKEN);
		editor.commit();
	}

	public boolean hasValidAccessToken() {
		final String token = getAccessToken();
		if (token == null) return false;
		// Only the length is checked: any 36-character string counts as valid. A shorter, longer
		// or absent token is simply not sent.
		return (token.length() == 36) ? true : false;
	}

	public Bundle request(final String method, final String url, Bundle params, Handler handler) {
		return request(method, url, params, null, handler);
	}
	public Bundle request(final String method, final String url, Bundle params, Callback callback) {
		return request(method, url, params, callback, null);
	}

	/**
	 * The caller's params Bundle is modified in place. Returns the result Bundle (method plus
	 * request params) when executeRequest reports no error, else null.
	 */
	public Bundle request(final String method, final String url, Bundle params, Callback callback, Handler handler) {
		if (params == null) params = new Bundle();
		params.putString("p", url);
		params.putString("device", DeviceManager.get(mContext).getDeviceId());

		Location location = LocatorManager.get(mContext).getUserLocation();
		if (location != null) {
			// Caller-supplied lat, lng and radius win; radius is added only when a location
			// exists.
			if (!params.containsKey("lat")) params.putString("lat", String.valueOf(location.getLatitude()));
			if (!params.containsKey("lng")) params.putString("lng", String.valueOf(location.getLongitude()));
			if (!params.containsKey("radius")) params.putString("radius", String.valueOf(DeviceManager.get(mContext).getSearchRadius()));
		}

		Bundle result = new Bundle();
		result.putString("method", method);
		result.putBundle("request", params);

		if (executeRequest(result, handler, callback)) {
			return result;
		}
		return null;
	}

	public boolean executeRequest(Bundle result, Handler handler, Callback callback) {
		boolean isError = false;
		final String method = result.getString("method");
		final Bundle params = result.getBundle("request");

		if (hasValidAccessToken()) {
			// The token travels with the other parameters: in the query string for GET and DELETE,
			// in the form body for POST and PUT.
			params.putString("token", getAccessToken());
		}

		final String tag = "api_request_" + params.getString("p");
		sendMessage(handler, callback, R.id.api_init);

		String url = "https://www.shopscan.example/api/";
		HttpResponse response = null;
		// The development flag picks the default base, and DeviceManager.getApiBaseUrl returns the
		// base actually used.
		if (DeviceManager.get(mContext).isInDevelopmentMode()) {
			url = "https://dev.shopscan.example/api/";
		}
		url = DeviceManager.get(mContext).getApiBaseUrl(url);

		try {
			if (method.equals(POST)) {
				HttpPost httpPost = new HttpPost(url+params.getString("p"));
				// "p" is the path, already in the URL, so it is removed before the rest is
				// form-encoded.
				params.remove("p");
				httpPost.setEntity(new UrlEncodedFormEntity(Helper.convertBundleToNvp(params), "UTF-8"));
				httpPost.addHeader("User-Agent", "fr.drasaria.android.prixing<"+mClientVersion+">");

				response = mHttpClient.execute(httpPost);

			} else if (method.equals(GET)) {
				String p = params.getString("p");
				params.remove("p");
				String paramString = URLEncodedUtils.format(Helper.convertBundleToNvp(params), "UTF-8");
				HttpGet httpGet = new HttpGet(url+p+"?"+paramString);
				httpGet.addHeader("User-Agent", "fr.drasaria.android.prixing<"+mClientVersion+">");
				// The query string carries the access token, so it is not logged
				Logger.log(TAG, "GET "+ url + p);

				response = mHttpClient.execute(httpGet);

			} else if (method.equals(DELETE)) {
				String paramString = URLEncodedUtils.format(Helper.convertBundleToNvp(params), "UTF-8");
				HttpDelete httpDelete = new HttpDelete(url+params.getString("p")+"?"+paramString);
				httpDelete.addHeader("User-Agent", "fr.drasaria.android.prixing<"+mClientVersion+">");
				Logger.log(TAG, "DELETE "+ url + params.getString("p"));

				response = mHttpClient.execute(httpDelete);

			} else if (method.equals(PUT)) {
				HttpPut httpPut = new HttpPut(url+params.getString("p"));
				httpPut.setEntity(new UrlEncodedFormEntity(Helper.convertBundleToNvp(params), "UTF-8"));
				httpPut.addHeader("User-Agent", "fr.drasaria.android.prixing<"+mClientVersion+">");

				response = mHttpClient.execute(httpPut);

			}

			// Only HTTP 200 is parsed; 503 and every other code are reported with the status line
			// and counted as errors.
			int code = response.getStatusLine().getStatusCode();
			if (code == 200) {
				InputStream in = response.getEntity().getContent();
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					String line = null;
					// Each line is parsed as a separate JSON document. A line with an error status
					// marks the request failed but reading continues; a malformed line throws and
					// ends reading through the JSONException branch.
					while ((line = reader.readLine())!=null) {
						if (processResponse(line, handler, callback)) isError = true;
					}
				} finally {
					in.close();
				}

			} else if (code == 503) {
				Logger.log(TAG, "request() Error: "+response.getStatusLine().toString());
				response.getEntity().consumeContent();
				sendMessage(handler, callback, R.id.api_error_service_unavailable, response.getStatusLine().toString());
				isError = true;

			} else {
				Logger.log(TAG, "request() Error: "+response.getStatusLine().toString());
				response.getEntity().consumeContent();
				sendMessage(handler, callback, R.id.api_error_internal, response.getStatusLine().toString());
				isError = true;
			}

		} catch (IOException e) {
			isError = true;
			sendMessage(handler, callback, R.id.api_error_io_exception, e.getMessage());

		} catch (JSONException e) {
			isError = true;
			Logger.log(TAG, "Error", e);
			sendMessage(handler, callback, R.id.api_error_internal, e.getMessage());

		} finally {
			// Runs after success and after both caught exception types, so api_eof is always the
			// last message.
			sendMessage(handler, callback, R.id.api_eof);
		}

		return !isError;
	}

	/**
	 * Returns true when the line's status is 404, 500, 403 or 400. A missing or non-integer
	 * "status" throws JSONException to the caller.
	 */
	private boolean processResponse(String json, Handler handler, Callback callback) throws JSONException {
		JSONObject result = new JSONObject(json);
		boolean isError = false;
		int status = result.getInt("status");
		String message = (result.has("message")) ? result.getString("message") : null;
		switch (status) {
		case 200 :
			sendMessage(handler, callback, R.id.api_result_ok, "json", json, message);

			// A successful reply that carries "score" produces a second message with the same
			// JSON.
			if (result.has("score")) {
				sendMessage(handler, callback, R.id.api_process_score, "json", json);
			}
			break;
		case 404 :
			sendMessage(handler, callback, R.id.api_error_object_not_found, message, "", message);
			isError = true;
			break;
		case 500 :
			sendMessage(handler, callback, R.id.api_error_internal, message, "", message);
			isError = true;
			break;
		case 403 :
			sendMessage(handler, callback, R.id.api_error_credentials_exception, message, "", message);
			isError = true;
			break;
		case 400 :
			sendMessage(handler, callback, R.id.api_error, message, "", message);
			isError = true;
			break;
		// Any other status sends no message and is not counted as an error.
		default :
		}
		return isError;
	}

	private void sendMessage(Handler handler, Callback callback, int what) {
		sendMessage(handler, callback, what, null, null, null);
	}
	private void sendMessage(Handler handler, Callback callback, int what, String key) {
		sendMessage(handler, callback, what, key, null, null);
	}
	private void sendMessage(Handler handler, Callback callback, int what, String key, String message) {
		sendMessage(handler, callback, what, key, message, null);
	}
	/**
	 * Bundle layout: key "json" stores message under "json"; any other key is stored under
	 * "message", with message as "extra" and status as "info". For a 404 with message "m", data
	 * holds message="m", extra="", info="m". If the key is null, the Bundle stays empty.
	 */
	private void sendMessage(Handler handler, Callback callback, int what, String key, String message, String status) {
		Bundle data = new Bundle();
		if (key != null) {
			if (key.equals("json")) {
				data.putString("json", message);
			} else {
				data.putString("message", key);
			}

			if (message != null) data.putString("extra", message);

			if (status != null) data.putString("info", status);
		}

		// The Message is queued to the handler's looper; with neither a handler nor a callback the
		// message is dropped.
		if (handler != null) {
			Message msg = Message.obtain();
			msg.setTarget(handler);
			msg.what = what;
			msg.setData(data);
			if (status != null) msg.obj = status;
			msg.sendToTarget();
		} else if (callback != null) {
			callback.onMessage(what, data);
		}
	}
}
