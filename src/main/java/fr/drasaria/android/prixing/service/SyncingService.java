/*
 * Checks the server for a newer assets database and downloads it in background work. onHandleWork
 * compares the local version from the content provider with the version, checksum and URL returned
 * by the version endpoint. When the server is ahead, it gunzips the file into the temp directory
 * and verifies its checksum. Each outcome is posted as a message to mHandler, which reports it to
 * SyncingManager on the thread that created the service rather than on the work thread.
 */
package fr.drasaria.android.prixing.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;
import android.util.Log;

import com.turbomanage.httpclient.BasicRequestHandler;
import com.turbomanage.httpclient.ParameterMap;

import fr.drasaria.android.prixing.app.BaseIntentService;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.http.PrixingHttpClient;
import fr.drasaria.android.prixing.provider.PrixingContract;
import fr.drasaria.android.prixing.util.Sha1Builder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;

public class SyncingService extends BaseIntentService {
	private static final String LOG_TAG = SyncingService.class.getSimpleName();

	private static final String ASSETS_DB_NAME = "prixing_assets.db";

	private static final String KEY_VERSION = "key:version";
	private static final String KEY_CHECKSUM = "key:checksum";
	private static final String KEY_URL = "key:url";

	private static final int MSG_ON_DOWNLOAD_NO_NEW = 3538;
	private static final int MSG_ON_DOWNLOAD_NEW = 3539;
	private static final int MSG_ON_DOWNLOAD_FAILED = 3560;

	private static final int BUFFER_SIZE = 16 * 1024;

	static final int JOB_ID = 1000;

	/**
	 * Created with no looper argument, so it binds to the looper of the thread constructing the
	 * service; the three outcome codes map to the SyncingManager download callbacks, and other
	 * codes fall through to the default handling.
	 */
	private final Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			SyncingManager manager = SyncingManager.get(getApplicationContext());
			switch (msg.what) {
			case MSG_ON_DOWNLOAD_FAILED:
				manager.onDownloadFailed();
				break;
			case MSG_ON_DOWNLOAD_NEW:

				manager.onDownloadSucceedWithNewVersion((String)msg.obj, msg.arg1);
				return;
			case MSG_ON_DOWNLOAD_NO_NEW:
				manager.onDownloadSucceededWithNoNewVersion();
				return;
			}

			super.handleMessage(msg);
		}

	};

	/**
	 * Convenience method for enqueuing work in to this service.
	 */
	static void enqueueWork(Context context, Intent work) {
		enqueueWork(context, SyncingService.class, JOB_ID, work);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		final int localVersion = getLocalVersion();
		final Bundle params = doGetVersion();
		
		// A missing version reads as -1 and missing strings as null, so an incomplete version
		// reply is treated as a failed download.
		final int version = params.getInt(KEY_VERSION, -1);
		final String checksum = params.getString(KEY_CHECKSUM);
		final String url = params.getString(KEY_URL);
		
		if (version < 0 || checksum == null || url == null) {
			mHandler.sendEmptyMessage(MSG_ON_DOWNLOAD_FAILED);
			return;
		}

		// An equal or lower server version counts as no update, e.g. local 5 and server 5 posts
		// MSG_ON_DOWNLOAD_NO_NEW.
		if (localVersion < version) {
			File targetFile = new File(getTempDir(), ASSETS_DB_NAME);
			if (targetFile.exists()) {
				targetFile.delete();
				targetFile = new File(getTempDir(), ASSETS_DB_NAME);
			}

			doGetDataFile(url, targetFile);
			String newChecksum = getChecksum(targetFile);
			// getChecksum returns null for a missing or empty file or a read error, which fails
			// this comparison; on a match the absolute path and version travel in obj and arg1 to
			// onDownloadSucceedWithNewVersion.
			if (newChecksum != null && newChecksum.equals(checksum)) {
				Log.e(LOG_TAG, "Everything is OK !!!!");
				Message msg = Message.obtain();
				msg.what = MSG_ON_DOWNLOAD_NEW;
				msg.obj = targetFile.getAbsolutePath();
				msg.arg1 = version;
				mHandler.sendMessage(msg);
			} else {
				mHandler.sendEmptyMessage(MSG_ON_DOWNLOAD_FAILED);
			}
		} else
			mHandler.sendEmptyMessage(MSG_ON_DOWNLOAD_NO_NEW);
	}

	/**
	 * Reads the version column (index 1 of the projection) from the first matching row of the
	 * Versions table for database 2; with no cursor or no row it returns 0, so any server version
	 * above 0 triggers a download.
	 */
	private int getLocalVersion() {
		ContentResolver resolver = getContentResolver();
		Uri myUri = ContentUris.withAppendedId(PrixingContract._Global_.Versions.CONTENT_URI, 2);
		Cursor cursor = resolver.query(myUri, new String[] {
				"database_name",
				"version" },
				"database_name = 2", null, null); 
		int lastVersionId = 0;
		if(cursor != null) {
			if(cursor.moveToFirst())
				lastVersionId = cursor.getInt(1);
			cursor.close();
		}
		return lastVersionId;
	}

	/**
	 * The request handler parses the JSON reply as it streams and fills the captured bundle with
	 * version, checksum and url, skipping other fields; it returns null because the parsed values
	 * travel through the bundle instead.
	 */
	private Bundle doGetVersion() {
		final Bundle bundle = new Bundle();

		PrixingHttpClient client = new PrixingHttpClient(DeviceManager.get(this).getApiBaseUrl("https://www.prixing.fr/api/"), new BasicRequestHandler() {
			@Override
			public byte[] readStream(InputStream in) throws IOException {

				JsonReader reader = null;
				try {
					reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
					reader.beginObject();

					while (reader.hasNext()) {
						String name = reader.nextName();
						if ("version".equals(name)) {
							bundle.putInt(KEY_VERSION, reader.nextInt());
						} else if ("checksum".equals(name)) {
							bundle.putString(KEY_CHECKSUM,
									reader.nextString());
						} else if ("url".equals(name)) {
							bundle.putString(KEY_URL, reader.nextString());
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				} finally {
					if(reader != null)
						reader.close();
				}
				return null;
			}
		});
		ParameterMap params = new ParameterMap();
		params.add("device", DeviceManager.get(getApplicationContext()).getDeviceId());
		client.get("v3/assets/version", params);
		return bundle;
	}

	/**
	 * An empty base URL is passed because url comes complete from the version reply; the body is
	 * read as gzip data and decompressed in 16 KB chunks straight into destination.
	 */
	private void doGetDataFile(String url, final File destination) {
		PrixingHttpClient client = new PrixingHttpClient("", new BasicRequestHandler() {
			@Override
			public byte[] readStream(InputStream in) throws IOException {

				GZIPInputStream gzipIn = new GZIPInputStream(in);
				BufferedOutputStream os = null;
				try {
					byte[] buffer = new byte[BUFFER_SIZE];
					int bytesRead;

					os = new BufferedOutputStream(
							new FileOutputStream(destination), BUFFER_SIZE);
					while ((bytesRead = gzipIn.read(buffer)) >= 0)
						os.write(buffer, 0, bytesRead);

				} finally {
					IOUtils.closeQuietly(os);
					IOUtils.closeQuietly(gzipIn);
				}
				return null;
			}
		});
		client.get(url, null);
	}

	/**
	 * Feeds the file through Sha1Builder in 16 KB reads and returns its built string; returns null
	 * when the file is absent, not a regular file, empty, or unreadable.
	 */
	private String getChecksum(final File targetFile) {
		if (targetFile != null && targetFile.exists() && targetFile.isFile()
				&& targetFile.length() != 0) {

			Sha1Builder builder = new Sha1Builder();
			FileInputStream fis = null;
			int nRead = 0;
			byte[] data = new byte[BUFFER_SIZE];

			try {
				fis = new FileInputStream(targetFile);
				while ((nRead = fis.read(data)) != -1) {
					builder.update(data, 0, nRead);
				}
			} catch (IOException e) {
				return null;
			} finally {
				IOUtils.closeQuietly(fis);
			}
			return builder.build();
		}
		return null;
	}

}
