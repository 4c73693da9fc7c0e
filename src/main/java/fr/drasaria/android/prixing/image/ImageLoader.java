package fr.drasaria.android.prixing.image;

import android.content.Context;
import android.graphics.Bitmap;

import fr.drasaria.android.prixing.net.PrixingConnectivityManager;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.beamy.util.DiskCache;
import fr.drasaria.beamy.util.RemoteImageLoader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The image service (PrixingContext.PRIXING_IMAGE_SERVICE). It has no cache of its own: it works
 * on the memory and disk caches of the application's RemoteImageLoader, so both loaders see the
 * same images, and it runs the ImageRequest loads on a small pool of background threads.
 */
public class ImageLoader {

	/**
	 * Loads running at the same time; further requests wait in the pool's queue.
	 */
	private static final int THREAD_COUNT = 3;

	private static ImageLoader sInstance;

	private final Context mContext;
	private final ExecutorService mExecutor;

	/**
	 * Only the application context is kept, so the singleton holds no activity.
	 */
	public static synchronized ImageLoader get(Context context) {
		if (sInstance == null) {
			sInstance = new ImageLoader(context.getApplicationContext());
		}
		return sInstance;
	}

	private ImageLoader(Context context) {
		mContext = context;
		mExecutor = Executors.newFixedThreadPool(THREAD_COUNT);
	}

	/**
	 * Drops the url from the memory and the disk cache, so the next load downloads it again.
	 */
	public void clearUrlFromCache(String url) {
		getRemoteImageLoader().clear(url);
	}

	/**
	 * Empties the memory cache to free memory; the disk cache is kept.
	 */
	public void flush() {
		getRemoteImageLoader().flush();
	}

	/**
	 * Main thread only, like every use of the RemoteImageLoader maps. A soft reference cleared by
	 * the garbage collector reads as a miss.
	 */
	Bitmap getFromMemory(String url) {
		SoftReference<Bitmap> reference = getRemoteImageLoader().get(url);
		return reference == null ? null : reference.get();
	}

	DiskCache getDiskCache() {
		return PrixingApplication.getInstance().getDiskCache();
	}

	/**
	 * Disk entries are named by RemoteImageLoader.getHash, as RemoteImageLoader names them.
	 */
	boolean isOnDisk(String url) {
		DiskCache diskCache = getDiskCache();
		return diskCache != null && diskCache.exists(RemoteImageLoader.getHash(url));
	}

	boolean isConnectionFast() {
		return PrixingConnectivityManager.get(mContext).isConnectionFast();
	}

	InputStream openAsset(String path) throws IOException {
		return mContext.getAssets().open(path);
	}

	void execute(Runnable task) {
		mExecutor.execute(task);
	}

	private RemoteImageLoader getRemoteImageLoader() {
		return PrixingApplication.getInstance().getImageLoader();
	}
}
