package fr.drasaria.beamy.api;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends form fields and files as one multipart/form-data request (RFC 2388) over HTTP(S) and
 * reads the response body. The body length is known beforehand, so it is streamed with a fixed
 * length and the progress listener gets the percentage written.
 * Blocking: run it off the main thread.
 */
public class HttpMultipartClient {

	private static final String CRLF = "\r\n";
	private static final String CHARSET = "UTF-8";
	private static final int BUFFER_SIZE = 8192;

	/**
	 * In milliseconds.
	 */
	private static final int CONNECT_TIMEOUT = 30 * 1000;
	private static final int READ_TIMEOUT = 60 * 1000;

	private final String mScheme;
	private final String mHost;
	private final String mPath;
	private final int mPort;
	private final ProgressListener mProgressListener;
	private final String mBoundary;

	private String mRequestMethod = "POST";
	private final List<Part> mParts = new ArrayList<Part>();

	private String mResponseBody;

	/**
	 * One part of the body: a field (value set) or a file (stream and length set).
	 */
	private static class Part {
		String name;
		String value;
		InputStream stream;
		long length;
	}

	/**
	 * @param scheme   "https", or "http"
	 * @param host     host name, e.g. "www.ticketapp.example"
	 * @param path     absolute path, e.g. "/api/v3/tickets"
	 * @param port     port, -1 for the scheme's own
	 * @param listener told of the upload progress, may be null
	 */
	public HttpMultipartClient(String scheme, String host, String path, int port, ProgressListener listener) {
		mScheme = scheme;
		mHost = host;
		mPath = path;
		mPort = port;
		mProgressListener = listener;
		mBoundary = "----BeamyFormBoundary" + Long.toHexString(System.currentTimeMillis());
	}

	public void setRequestMethod(String method) {
		mRequestMethod = method;
	}

	/**
	 * Adds a text field. Fields and files go into the body in the order they are added.
	 */
	public void addField(String name, String value) {
		Part part = new Part();
		part.name = name;
		part.value = value;
		mParts.add(part);
	}

	/**
	 * Adds a file part read from the stream. The stream is closed once it has been sent.
	 *
	 * @param length number of bytes to send from the stream
	 */
	public void addFile(String name, FileInputStream stream, int length) {
		Part part = new Part();
		part.name = name;
		part.stream = stream;
		part.length = length;
		mParts.add(part);
	}

	/**
	 * Sends the request and reads the whole response body, decoded with the charset of its
	 * Content-Type (UTF-8 when none). An error status still reads the body the server sent.
	 *
	 * @throws IOException when the connection or the transfer fails
	 */
	public void sendAndReadEncoded() throws IOException {
		// Headers of each part, built first so the total length is known before sending
		List<byte[]> headers = new ArrayList<byte[]>();
		long total = 0;
		for (Part part : mParts) {
			byte[] header = buildPartHeader(part);
			headers.add(header);
			total += header.length;
			total += part.stream != null ? part.length : part.value.getBytes(CHARSET).length;
			total += CRLF.length();
		}
		byte[] closing = ("--" + mBoundary + "--" + CRLF).getBytes(CHARSET);
		total += closing.length;

		URL url = new URL(mScheme, mHost, mPort, mPath);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setRequestMethod(mRequestMethod);
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setFixedLengthStreamingMode((int) total);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + mBoundary);

			OutputStream out = connection.getOutputStream();
			long sent = 0;
			for (int i = 0; i < mParts.size(); i++) {
				Part part = mParts.get(i);
				out.write(headers.get(i));
				sent += headers.get(i).length;
				if (part.stream != null) {
					sent = writeStream(out, part, sent, total);
				} else {
					byte[] value = part.value.getBytes(CHARSET);
					out.write(value);
					sent += value.length;
				}
				out.write(CRLF.getBytes(CHARSET));
				sent += CRLF.length();
				notifyProgress(sent, total);
			}
			out.write(closing);
			out.flush();
			out.close();
			notifyProgress(total, total);

			int responseCode = connection.getResponseCode();
			InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			mResponseBody = in != null ? readBody(in, getCharset(connection.getContentType())) : "";
		} finally {
			connection.disconnect();
			closeStreams();
		}
	}

	/**
	 * The response body read by sendAndReadEncoded, null before it.
	 */
	public String getResponseBody() {
		return mResponseBody;
	}

	private byte[] buildPartHeader(Part part) throws UnsupportedEncodingException {
		StringBuilder header = new StringBuilder();
		header.append("--").append(mBoundary).append(CRLF);
		header.append("Content-Disposition: form-data; name=\"").append(part.name).append('"');
		if (part.stream != null) {
			header.append("; filename=\"").append(part.name).append('"').append(CRLF);
			header.append("Content-Type: application/octet-stream").append(CRLF);
		} else {
			header.append(CRLF);
			header.append("Content-Type: text/plain; charset=").append(CHARSET).append(CRLF);
		}
		header.append(CRLF);
		return header.toString().getBytes(CHARSET);
	}

	/**
	 * Copies exactly part.length bytes, reporting progress after each buffer.
	 *
	 * @return the number of body bytes sent so far
	 */
	private long writeStream(OutputStream out, Part part, long sent, long total) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long remaining = part.length;
		try {
			while (remaining > 0) {
				int read = part.stream.read(buffer, 0, (int) Math.min(buffer.length, remaining));
				if (read == -1) {
					throw new IOException("File part \"" + part.name + "\" ended " + remaining + " bytes early");
				}
				out.write(buffer, 0, read);
				remaining -= read;
				sent += read;
				notifyProgress(sent, total);
			}
		} finally {
			part.stream.close();
		}
		return sent;
	}

	private void closeStreams() {
		for (Part part : mParts) {
			if (part.stream != null) {
				try {
					part.stream.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	private void notifyProgress(long sent, long total) {
		if (mProgressListener != null && total > 0) {
			mProgressListener.transferred((int) (sent * 100 / total));
		}
	}

	/**
	 * Charset named in a Content-Type such as "application/json; charset=ISO-8859-1", else UTF-8.
	 */
	private static String getCharset(String contentType) {
		if (contentType != null) {
			for (String param : contentType.split(";")) {
				param = param.trim();
				if (param.toLowerCase().startsWith("charset=")) {
					return param.substring("charset=".length()).replace("\"", "");
				}
			}
		}
		return CHARSET;
	}

	private static String readBody(InputStream in, String charset) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		try {
			while ((read = in.read(buffer)) != -1) {
				body.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
		return body.toString(charset);
	}
}
