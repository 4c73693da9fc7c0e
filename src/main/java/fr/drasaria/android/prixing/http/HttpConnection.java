/*
 * Builds and opens one HttpURLConnection from a URL, a method and a Bundle of parameters gathered
 * by the nested Builder. open() turns the parameters into a query string for GET or a form-encoded
 * body for POST, writing that body before it returns. The connection is then read through
 * getInputStream and released with close(). getUrl and getInputStream return null until open() has
 * run.
 */
package fr.drasaria.android.prixing.http;

import android.os.Build;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class HttpConnection {
	
	public static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * The builder is kept by reference, so parameters added to it after create() still reach
	 * open().
	 */
	private final Builder mBuilder;
	private HttpURLConnection mConnection;
	private URL mUrl;

	/**
	 * Each constant decides how the final URL is formed from the builder's base URL and
	 * parameters.
	 */
	public static enum Method {
		
		GET {
			@Override
			String computeURL(HttpConnection connection) {
				// Appends "?" and key=value pairs joined by "&", with values URL-encoded as UTF-8
				// and keys left as given. For example, url "a/b" with q="x y" gives "a/b?q=x+y",
				// and no parameters leave the URL unchanged. Pairs come in the Bundle's key order.
				StringWriter writer = new StringWriter(connection.mBuilder.url.length());
				writer.append(connection.mBuilder.url);
				Bundle params = connection.mBuilder.params;
				if (params.size() > 0) {
					writer.append('?');
					boolean first = true;
					try {
						for (String key : params.keySet()) {
							if (!first) {
								writer.append('&');
							} else {
								first = false;
							}
							writer.append(key).append('=').append(URLEncoder.encode(params.get(key).toString(), DEFAULT_ENCODING));
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				return writer.toString();
			}
		},
		POST {
			@Override
			String computeURL(HttpConnection connection) {
				// POST keeps the URL bare, and the parameters go into the request body instead.
				return connection.mBuilder.url;
			}
		};
		
		abstract String computeURL(HttpConnection connection);
		
	}
	
	private HttpConnection(Builder builder) {
		mBuilder = builder;
	}

	public void open() throws IOException, MalformedURLException {
		// Runs before the URL is opened, so the keep-alive property is in place for this
		// connection.
		disableConnectionReuseIfNecessary();
		mUrl = new URL(mBuilder.method.computeURL(this));
		mConnection = (HttpURLConnection) mUrl.openConnection();
		if (mBuilder.method == Method.POST) {
			// The method, output flag and header are set before getOutputStream, since
			// HttpURLConnection connects at that call and rejects such changes afterwards.
			mConnection.setRequestMethod("POST");
			mConnection.setDoOutput(true);
			mConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Uses the same encoding as the GET query string, without the leading "?".
			byte[] body = encodeParams().getBytes(DEFAULT_ENCODING);
			OutputStream out = mConnection.getOutputStream();
			try {
				out.write(body);
			} finally {
				// The finally block closes the stream even if the write fails. The response is
				// read later through getInputStream.
				out.close();
			}
		}
	}

	private String encodeParams() throws UnsupportedEncodingException {
		StringBuilder body = new StringBuilder();
		Bundle params = mBuilder.params;
		for (String key : params.keySet()) {
			// "&" is added only once something is already in the buffer, so it goes between pairs.
			// An empty Bundle yields an empty body.
			if (body.length() > 0)
				body.append('&');
			body.append(key).append('=').append(URLEncoder.encode(params.get(key).toString(), DEFAULT_ENCODING));
		}
		return body.toString();
	}
	
	public URL getUrl() {
		return mUrl;
	}
	
	public void close() {
		// Does nothing if no connection was made.
		if (mConnection != null)
			mConnection.disconnect();
	}
	
	private void disableConnectionReuseIfNecessary() {
		// Keep-alive is turned off before Froyo
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			System.setProperty("http.keepAlive", "false");
	}
	
	public InputStream getInputStream() throws IOException {
		return (mConnection != null) ?
				mConnection.getInputStream() : null;
	}
	
	/**
	 * Collects URL, method and parameters through chainable setters. The defaults are an empty
	 * URL, GET and no parameters.
	 */
	public static class Builder {
		private String url = "";
		private Method method = Method.GET;
		private Bundle params = new Bundle();

		public Builder() {}

		public Builder setUrl(String url) {
			// A null URL is ignored and the previous value is kept.
			if (url != null)
				this.url = url;
			return this;
		}

		public Builder setMethod(Method method) {
			this.method = method;
			return this;
		}
		
		public Builder get(String url) {
			setUrl(url);
			setMethod(Method.GET);
			return this;
		}
		
		public Builder post(String url) {
			setUrl(url);
			setMethod(Method.POST);
			return this;
		}
		
		public Builder withParams(Bundle params) {
			// Merges into the existing parameters, and an incoming key overwrites a value already
			// stored under it.
			if (params != null)
				this.params.putAll(params);
			return this;
		}
		
		public Builder addParam(String key, String value) {
			// Each addParam overload stores the value under its own type and replaces any earlier
			// value for that key. Every type is later turned to text with toString when encoded.
			this.params.putString(key, value);
			return this;
		}
		
		public Builder addParam(String key, int value) {
			this.params.putInt(key, value);
			return this;
		}
		
		public Builder addParam(String key, boolean value) {
			this.params.putBoolean(key, value);
			return this;
		}
		
		public Builder addParam(String key, long value) {
			this.params.putLong(key, value);
			return this;
		}

		public Builder addParam(String key, double value) {
			this.params.putDouble(key, value);
			return this;
		}

		public Builder addParam(String key, float value) {
			this.params.putFloat(key, value);
			return this;
		}
		
		public HttpConnection create() {
			return new HttpConnection(this);
		}

		/**
		 * Runs create() then open(). If open throws, the exception propagates and no connection is
		 * returned.
		 */
		public HttpConnection open() throws MalformedURLException, IOException {
			HttpConnection connection = create();
			connection.open();
			return connection;
		}
	}
}
