package fr.drasaria.android.prixing.http;

import android.util.Log;

import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.RequestLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Writes the HTTP client's requests and responses to logcat under the tag "PrixingHttp", at the
 * priority given to the constructor (android.util.Log constants, e.g. 3 = DEBUG). Logging is on
 * only when that priority is loggable for the tag (Log.isLoggable).
 */
public class LogcatRequestLogger implements RequestLogger {
	private static final String TAG = "PrixingHttp";

	private final int mPriority;

	public LogcatRequestLogger(int priority) {
		mPriority = priority;
	}

	@Override
	public boolean isLoggingEnabled() {
		return Log.isLoggable(TAG, mPriority);
	}

	@Override
	public void log(String message) {
		Log.println(mPriority, TAG, message);
	}

	/**
	 * Called before the connection opens: method, URL, request headers and, for a byte[] body,
	 * the body as text.
	 */
	@Override
	public void logRequest(HttpURLConnection urlConnection, Object content) throws IOException {
		log("Request: " + urlConnection.getRequestMethod() + " " + urlConnection.getURL());
		logHeaders(urlConnection.getRequestProperties());
		if (content instanceof byte[]) {
			log("Request body: " + new String((byte[]) content, "UTF-8"));
		}
	}

	/**
	 * Status, URL, headers and body of the response. The client passes null when no response was
	 * read, and then nothing is logged.
	 */
	@Override
	public void logResponse(HttpResponse httpResponse) {
		if (httpResponse == null) {
			return;
		}
		log("Response: " + httpResponse.getStatus() + " " + httpResponse.getUrl());
		logHeaders(httpResponse.getHeaders());
		if (httpResponse.getBody() != null) {
			log("Response body: " + httpResponse.getBodyAsString());
		}
	}

	private void logHeaders(Map<String, List<String>> headers) {
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			log("  " + header.getKey() + ": " + header.getValue());
		}
	}
}
