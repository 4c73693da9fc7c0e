/*
 * Loads remote images into ImageViews through three lookups: a memory map of weak references, an
 * optional DiskCache keyed by an MD5 hex of the URL, and an HTTP download. load tries memory and
 * then disk, and on a miss hands a Group to queue. loadNext runs at most one DownloadThread at a
 * time, guarded by mBusy. That thread fetches and decodes in the background, then posts onLoad
 * back to the thread that created it. onLoad caches the bitmap, applies it and starts the next
 * request, so the queue, map and busy flag change on that Looper thread.
 */
package fr.drasaria.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import fr.drasaria.beamy.util.DiskCache;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class RemoteImageLoader2 {
	private final static String TAG = "RemoteImageLoader";
	private final static boolean DEBUG = true;
	/**
	 * Values are weak so decoded bitmaps can be garbage collected; a lookup must check both the
	 * reference and its referent.
	 */
	private HashMap<String, WeakReference<Bitmap> > mUrlToBitmap;
	/**
	 * True from the moment loadNext starts a download until onLoad runs, which keeps downloads one
	 * at a time.
	 */
	private boolean mBusy;
	/**
	 * Fallback shown for empty URLs and failed downloads; null until setMissingBitmap is called.
	 */
	private Bitmap mMissing;
	private LinkedList<Group> mQueue;
	private DownloadThread mThread;

	/**
	 * When null, only the memory map is used and nothing is read from or written to disk.
	 */
	private DiskCache mDiskCache;

	public RemoteImageLoader2() {
		this(null);
	}

	public RemoteImageLoader2(DiskCache diskCache) {
		mDiskCache = diskCache;
		mUrlToBitmap = new HashMap<String, WeakReference<Bitmap> >();
		mQueue = new LinkedList<Group>();
		mBusy = false;
	}

	public WeakReference<Bitmap> get(String url) {
		return mUrlToBitmap.get(url);
	}

	public void clear() {
		mUrlToBitmap = new HashMap<String, WeakReference<Bitmap> >();
	}
	
	/**
	 * Turns a URL into a disk-cache file name: the MD5 digest read as a signed BigInteger and
	 * printed in hex. If MD5 is unavailable, the raw URL is used as the name.
	 */
	private static String getHash(String url) {
		try {
			MessageDigest mDigest;
			mDigest = MessageDigest.getInstance("MD5");
			mDigest.update(url.getBytes());
			return new BigInteger(mDigest.digest()).toString(16);
		} catch (NoSuchAlgorithmException e1) {
			return url;
		}	
	}
	
	public void writeBitmapToCache(String url, Bitmap bitmap) {
		String i = getHash(url);
		if (DEBUG) Log.d(TAG, "Hard saving <" + url + "> in cache from bitmap as filename <" + i + ">");
		mDiskCache.store(i, bitmap);
	}

	/**
	 * Forgets one URL in both caches, so the next load for it goes to the network.
	 */
	public void clear(String url) {
		mUrlToBitmap.remove(url);
		if (mDiskCache != null) mDiskCache.invalidate(getHash(url));
	}

	public void load(ImageView p, ProgressBar pBar, String url) {
		load(p, pBar, url, true);
	}

	public void load(ImageView p, String url) {
		load(p, null, url, true);
	}

	public void load(ImageView p, String url, boolean cacheOnDisk) {
		load(p, null, url, cacheOnDisk);
	}

	public void load(String url) {
		load(null, null, url, true);
	}

	public void load(ImageView p, ProgressBar pBar, String url, boolean cacheOnDisk) {
		load(p, pBar, url, cacheOnDisk, null);
	}
	
	/**
	 * Tags the view with the URL first, so a later asynchronous result is applied only if the view
	 * still asks for this URL. A null, empty or literal "null" URL shows the missing bitmap at
	 * once. A disk hit is also put in memory. The handler is messaged here only when a bitmap is
	 * set immediately; queued loads message it from Group.setImageBitmap.
	 */
	public void load(ImageView p, ProgressBar pBar, String url, boolean cacheOnDisk, Handler handler) {
		if (p != null) p.setTag(url);
		Bitmap bitmap = null;
		if (url == null || url.equals("") || url.equals("null")) {
			if (DEBUG) Log.d(TAG, "Request url null or empty: " + url);
			if (p != null) {
				p.setImageBitmap(mMissing);
				p.setVisibility(View.VISIBLE);
			}
			if (pBar != null) {
				pBar.setVisibility(View.INVISIBLE);
			}
		} else {
			// The weak reference may remain after its bitmap was collected, so both levels are
			// checked.
			if (mUrlToBitmap.get(url) != null && mUrlToBitmap.get(url).get() != null) { // we check if is not gc-ed
				if (DEBUG) Log.d(TAG, "Image <" + url + "> found in memory cache");
				bitmap = mUrlToBitmap.get(url).get();
			} else {
				bitmap = null;
				if (mDiskCache != null) {
					String i = getHash(url);
					if (mDiskCache.exists(i)) {
						if (DEBUG) Log.d(TAG, "Image <" + url + "> found in disk cache as <" + i + ">");
						// An OutOfMemoryError while decoding is treated as a disk miss, and the
						// image is downloaded again.
						try {
							bitmap = BitmapFactory.decodeFile(mDiskCache.getFile(i).toString());						
							mUrlToBitmap.put(url, new WeakReference<Bitmap>(bitmap));
						} catch (OutOfMemoryError e) { bitmap = null; }
					}
				}
				if (bitmap == null) {
					if (DEBUG) Log.d(TAG, "Image <" + url + "> not found in any cache, fetching remote url");
					// Clears the previous picture so a reused view does not show another URL's
					// image while this one downloads.
					if (p != null) p.setImageBitmap(null);
					queue(p, pBar, url, cacheOnDisk, handler);
				}
			}
			if (p != null && bitmap != null) {
				if (DEBUG) Log.d(TAG, "Setting bitmap on imageView: " + bitmap.getWidth() + "x" + bitmap.getHeight());
				p.setImageBitmap(bitmap);
				p.setVisibility(View.VISIBLE);
				sendMessage(handler);
				if (pBar != null) {
					pBar.setVisibility(View.INVISIBLE);
				}
			} else {
				if (DEBUG) Log.d(TAG, "image=" + p + " bitmap=" + bitmap);
			}
		}
	}

	private static void sendMessage(Handler handler) {
		if (handler != null) {
        	Message m = Message.obtain();
    		m.setTarget(handler);
    		m.what = 1;
    		m.sendToTarget();
		}
	}

	/**
	 * Removes at most one earlier entry with the same URL (or, for a null URL, the same view). A
	 * repeated request therefore moves to the back with the newest view, progress bar and handler
	 * instead of downloading twice.
	 */
	public void queue(ImageView p, ProgressBar pBar, String url, boolean cacheOnDisk, Handler handler) {
		if (DEBUG) Log.d(TAG, "Putting in download queue <" + url + ">");
		Iterator<Group> i = mQueue.iterator();
		if (url != null) {
			while (i.hasNext())
				if (i.next().url.equals(url)) { i.remove(); break; }
		} else if (p != null) {
			while (i.hasNext())
				if (i.next().image.equals(p)) { i.remove(); break; }			
		}
		mQueue.add(new Group(p, pBar, url, null, cacheOnDisk, handler));
		loadNext();
	}

	public void clearQueue() {
		mQueue = new LinkedList<Group>();
	}

	public void clearCache() {
		mUrlToBitmap = new HashMap<String, WeakReference<Bitmap> >();
	}

	/**
	 * mBusy stays true until the disconnected thread's posted onLoad arrives; mThread is null by
	 * then, so that result is dropped and the queue restarts.
	 */
	public void cancel() {
		clearQueue();
		if (mThread != null) {
			mThread.disconnect();
			mThread = null;
		}
	}

	public void setMissingBitmap(Bitmap bitmap) {
		mMissing = bitmap;
	}

	/**
	 * Does nothing while a download runs or the queue is empty. If the head URL was cached in the
	 * meantime, it is applied without a thread and the next entry is tried recursively.
	 */
	private void loadNext() {
		Iterator<Group> i = mQueue.iterator();
		if (!mBusy && i.hasNext()) {
			mBusy = true;
			Group next = i.next();
			i.remove();
			if (mUrlToBitmap.get(next.url) != null && mUrlToBitmap.get(next.url).get() != null) {
				if (next.image != null) {
					next.setImageBitmap(mUrlToBitmap.get(next.url).get());
				}
				mBusy = false;
				loadNext();
			} else {
				mThread = new DownloadThread(next);
				mThread.start();
			}
		}
	}

	private class Group {
		public ImageView image;
		public Bitmap bitmap;
		public String url;
		public boolean cacheOnDisk;
		public ProgressBar progress;
		public Handler handler;

		public Group(ImageView p, ProgressBar pBar, String u, Bitmap b, boolean c, Handler h) {
			image = p;
			url = u;
			bitmap = b;
			cacheOnDisk = c;
			progress = pBar;
			handler = h;
		}

		public void setImageBitmap() {
			setImageBitmap(bitmap);
		}
		
		/**
		 * A null bitmap becomes the missing bitmap. It is applied only when the view's tag still
		 * equals this URL: a row tagged "a" and then rebound to "b" ignores the late result for
		 * "a".
		 */
		public void setImageBitmap(Bitmap b) {
			if (b == null) b = mMissing;
			if (image != null) {
				String imageKey = (String)image.getTag();
				if (url != null && url.equals(imageKey)) {
					image.setImageBitmap(b);
					image.setVisibility(View.VISIBLE);
					if (handler != null) sendMessage(handler);
					if (progress != null) progress.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	private class DownloadThread extends Thread {
		private HttpURLConnection mConn;
		public Group mGroup;

		public DownloadThread(Group group) {
			mGroup = group;
		}

		/**
		 * Created with the thread object, so it binds to the Looper of the thread that called
		 * loadNext, and onLoad runs there rather than on the download thread.
		 */
		final Handler threadHandler = new Handler();
		final Runnable threadCallback = new Runnable() {
			@Override
			public void run() {
				onLoad();
			}
		};
		@Override
		public void run() {
			InputStream is = null;
			mConn = null;
			try {

				if (DEBUG) Log.d(TAG, "HTTP GET <" + mGroup.url + ">");
				mConn = (HttpURLConnection)new URL(mGroup.url).openConnection();
				mConn.setDoInput(true);
				mConn.connect();
				is = mConn.getInputStream();
				// With a disk cache and cacheOnDisk, the stream is written to a file and decoded
				// from it; otherwise it is decoded straight from the stream and never saved.
				if (mDiskCache != null && mGroup.cacheOnDisk) {
					String i = getHash(mGroup.url);
					if (DEBUG) Log.d(TAG, "Saving <" + mGroup.url + "> in cache as filename <" + i + ">");
					mDiskCache.store(i, is);
					mGroup.bitmap = BitmapFactory.decodeFile(mDiskCache.getFile(i).toString());
				} else {
					if (DEBUG) Log.d(TAG, "Setting <" + mGroup.url + "> directly on bitmap");
					mGroup.bitmap = BitmapFactory.decodeStream(is);					
				}
				is.close(); is = null;
				mConn.disconnect(); mConn = null;
			} catch (Exception e) {
				// Any failure leaves mGroup.bitmap null, and onLoad turns that into the missing
				// bitmap.
				Log.e(TAG, "Exception: ", e);
			}
			// On success both is and mConn were nulled above, so this cleanup only acts after an
			// exception.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					Log.e(TAG, "Exception: ", e);
				}
			}
			this.disconnect();
			mConn = null;
			// Posts even after a failure, because onLoad is what clears mBusy and starts the next
			// request.
			threadHandler.post(threadCallback);
		}

		public void disconnect() {
			if (mConn != null) {
				mConn.disconnect();
			}
		}
	}

	/**
	 * A null mThread means cancel was called, so the result is discarded; in every case the busy
	 * flag is cleared and the queue continues.
	 */
	private void onLoad() {
		if (mThread != null) {
			Group group = mThread.mGroup;
			if (group.bitmap != null) {
				if (DEBUG) Log.d(TAG, "Saving <" + group.url + "> in memory");
				mUrlToBitmap.put(group.url, new WeakReference<Bitmap>(group.bitmap));
				if (group.image != null) group.setImageBitmap();
			} else if (mMissing != null && group.image != null) {
				group.setImageBitmap(mMissing);
			}
		}
		mThread = null;
		mBusy = false;
		loadNext();
	}
}
