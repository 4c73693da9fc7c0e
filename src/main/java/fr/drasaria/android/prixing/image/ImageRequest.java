package fr.drasaria.android.prixing.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import fr.drasaria.beamy.util.DiskCache;
import fr.drasaria.beamy.util.RemoteImageLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One image to load from an URL. Set url, callback and, if needed, cachePolicy, then call
 * load(Context). The bitmap comes from the memory cache, the disk cache or the network, in that
 * order, and every callback runs on the main thread: a memory hit is even reported from inside
 * load(). A request runs one load at a time; cancel() stops it.
 */
public class ImageRequest {

	/**
	 * Receives the outcome of a request. Started comes first, then exactly one of ended, failed or
	 * cancelled.
	 */
	public interface Callback {

		void onImageRequestStarted(ImageRequest request);

		void onImageRequestFailed(ImageRequest request, Exception e);

		void onImageRequestEnded(ImageRequest request, Bitmap bitmap);

		void onImageRequestCancelled(ImageRequest request);

		/**
		 * For owners that follow their host's lifecycle; the request itself does not call it.
		 */
		void onPause();

		/**
		 * For owners that follow their host's lifecycle; the request itself does not call it.
		 */
		void onResume();

		/**
		 * Asked before a download on a slow connection. True downloads anyway; false gives the
		 * request up, which is reported as cancelled. Images already on disk never ask.
		 */
		boolean onSlowConnection();
	}

	/**
	 * Empty callback to extend for the methods needed. It downloads on slow connections too.
	 */
	public static class CallbackAdapter implements Callback {

		@Override
		public void onImageRequestStarted(ImageRequest request) {
		}

		@Override
		public void onImageRequestFailed(ImageRequest request, Exception e) {
		}

		@Override
		public void onImageRequestEnded(ImageRequest request, Bitmap bitmap) {
		}

		@Override
		public void onImageRequestCancelled(ImageRequest request) {
		}

		@Override
		public void onPause() {
		}

		@Override
		public void onResume() {
		}

		@Override
		public boolean onSlowConnection() {
			return true;
		}
	}

	/**
	 * cachePolicy bits: read the memory cache, read the disk cache, store downloads on disk. The
	 * memory cache is the one RemoteImageLoader fills; requests read it but do not add to it.
	 */
	private static final int CACHE_MEMORY = 1;
	private static final int CACHE_DISK_READ = 2;
	private static final int CACHE_DISK_WRITE = 4;

	/**
	 * Images bundled in the assets "icons" folder, as List.THEME_ICONS names them.
	 */
	private static final String ICONS_SCHEME = "icons://";
	private static final String ICONS_ASSETS_FOLDER = "icons/";

	/**
	 * Same limits as RemoteImageLoader: 5 s to connect, 20 s between reads.
	 */
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 20000;

	public String url;
	public Callback callback;
	public int cachePolicy = CACHE_MEMORY | CACHE_DISK_READ | CACHE_DISK_WRITE;
	/**
	 * Decoding options for the disk and network loads, null for the defaults.
	 */
	public BitmapFactory.Options options;

	/**
	 * The load in progress, null when the request is idle. A result is delivered only while its
	 * task is still this one, so a cancelled or replaced load stays silent.
	 */
	private LoadTask mTask;

	public static ImageRequest obtain() {
		return new ImageRequest();
	}

	public static ImageRequest obtain(String url, Callback callback) {
		ImageRequest request = new ImageRequest();
		request.url = url;
		request.callback = callback;
		return request;
	}

	/**
	 * Starts loading unless a load is already running. Returns false when nothing could be
	 * started: no url (reported as failed), or a slow connection the callback declined (reported
	 * as cancelled).
	 */
	public boolean load(Context context) {
		if (mTask != null) {
			return true;
		}
		ImageLoader loader = ImageLoader.get(context);
		notifyStarted();
		if (TextUtils.isEmpty(url)) {
			notifyFailed(new IllegalArgumentException("No image url"));
			return false;
		}
		if ((cachePolicy & CACHE_MEMORY) != 0) {
			Bitmap bitmap = loader.getFromMemory(url);
			if (bitmap != null) {
				notifyEnded(bitmap);
				return true;
			}
		}
		return start(loader, (cachePolicy & CACHE_DISK_READ) != 0);
	}

	/**
	 * Loads the url again from the network, skipping both caches. A load in progress is dropped
	 * without a callback, so the owner keeps showing its current image until the new one ends.
	 */
	public void reload(Context context) {
		dropTask();
		ImageLoader loader = ImageLoader.get(context);
		notifyStarted();
		if (TextUtils.isEmpty(url)) {
			notifyFailed(new IllegalArgumentException("No image url"));
			return;
		}
		start(loader, false);
	}

	/**
	 * Stops the running load and reports it as cancelled. An idle request, finished or never
	 * started, is left alone and reports nothing.
	 */
	public void cancel() {
		if (mTask == null) {
			return;
		}
		dropTask();
		notifyCancelled();
	}

	private boolean start(ImageLoader loader, boolean readDisk) {
		boolean isLocal = url.startsWith(ICONS_SCHEME) || (readDisk && loader.isOnDisk(url));
		if (!isLocal && !loader.isConnectionFast() && callback != null && !callback.onSlowConnection()) {
			notifyCancelled();
			return false;
		}
		mTask = new LoadTask(loader, url, readDisk, (cachePolicy & CACHE_DISK_WRITE) != 0);
		loader.execute(mTask);
		return true;
	}

	private void dropTask() {
		if (mTask != null) {
			mTask.drop();
			mTask = null;
		}
	}

	/**
	 * Main thread. Ignored when the task was dropped meanwhile.
	 */
	private void onTaskDone(LoadTask task, Bitmap bitmap, Exception error) {
		if (task != mTask) {
			return;
		}
		mTask = null;
		if (bitmap != null) {
			notifyEnded(bitmap);
		} else {
			notifyFailed(error);
		}
	}

	// The callback field is read at each call: owners may clear it from inside a callback.
	private void notifyStarted() {
		if (callback != null) {
			callback.onImageRequestStarted(this);
		}
	}

	private void notifyEnded(Bitmap bitmap) {
		if (callback != null) {
			callback.onImageRequestEnded(this, bitmap);
		}
	}

	private void notifyFailed(Exception e) {
		if (callback != null) {
			callback.onImageRequestFailed(this, e);
		}
	}

	private void notifyCancelled() {
		if (callback != null) {
			callback.onImageRequestCancelled(this);
		}
	}

	/**
	 * Runs on a loader thread and posts its result to the main thread.
	 */
	private class LoadTask implements Runnable {
		private final ImageLoader mLoader;
		private final String mUrl;
		private final boolean mReadDisk;
		private final boolean mWriteDisk;
		private volatile boolean mDropped;
		private volatile HttpURLConnection mConnection;

		LoadTask(ImageLoader loader, String url, boolean readDisk, boolean writeDisk) {
			mLoader = loader;
			mUrl = url;
			mReadDisk = readDisk;
			mWriteDisk = writeDisk;
		}

		@Override
		public void run() {
			Bitmap bitmap = null;
			Exception error = null;
			if (!mDropped) {
				try {
					bitmap = loadBitmap();
				} catch (Exception e) {
					error = e;
				}
			}
			final Bitmap result = bitmap;
			final Exception resultError = error;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					onTaskDone(LoadTask.this, result, resultError);
				}
			});
		}

		/**
		 * Can be called from the main thread while run() is reading: the connection is closed so
		 * the read stops.
		 */
		void drop() {
			mDropped = true;
			HttpURLConnection connection = mConnection;
			if (connection != null) {
				connection.disconnect();
			}
		}

		private Bitmap loadBitmap() throws IOException {
			if (mUrl.startsWith(ICONS_SCHEME)) {
				InputStream in = mLoader.openAsset(mUrl.replace(ICONS_SCHEME, ICONS_ASSETS_FOLDER));
				try {
					return checkDecoded(BitmapFactory.decodeStream(in, null, options));
				} finally {
					in.close();
				}
			}

			DiskCache diskCache = mLoader.getDiskCache();
			String key = RemoteImageLoader.getHash(mUrl);
			if (mReadDisk && diskCache != null && diskCache.exists(key)) {
				Bitmap bitmap = BitmapFactory.decodeFile(diskCache.getFile(key).getPath(), options);
				// An unreadable file falls through to a new download.
				if (bitmap != null) {
					return bitmap;
				}
			}

			HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
			mConnection = connection;
			InputStream in = null;
			Bitmap bitmap;
			try {
				connection.setDoInput(true);
				connection.setConnectTimeout(CONNECT_TIMEOUT);
				connection.setReadTimeout(READ_TIMEOUT);
				in = connection.getInputStream();
				if (mWriteDisk && diskCache != null && diskCache.isSuccessfullyInitialized()) {
					// The raw bytes are kept, as RemoteImageLoader keeps them, then decoded from
					// the file.
					diskCache.store(key, in);
					File file = diskCache.getFile(key);
					bitmap = mDropped ? null : BitmapFactory.decodeFile(file.getPath(), options);
					// A cut or undecodable download is not left for later loads.
					if (bitmap == null) {
						diskCache.invalidate(key);
					}
				} else {
					bitmap = BitmapFactory.decodeStream(in, null, options);
				}
			} finally {
				if (in != null) {
					in.close();
				}
				connection.disconnect();
				mConnection = null;
			}
			return checkDecoded(bitmap);
		}

		private Bitmap checkDecoded(Bitmap bitmap) throws IOException {
			if (bitmap == null) {
				throw new IOException("Cannot decode image " + mUrl);
			}
			return bitmap;
		}
	}
}
