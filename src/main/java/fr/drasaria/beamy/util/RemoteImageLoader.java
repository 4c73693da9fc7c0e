package fr.drasaria.beamy.util;

import android.content.ComponentCallbacks2;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.view.animation.AnimationHelper;
import fr.drasaria.beamy.PrixingApplication;
import fr.drasaria.util.Helper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/** Service for lazy loading of remote images
 * 
 * RemoteImageLoader is a class that enables you to load and cache remote pictures from URLs.
 * It can asynchronously download pictures, store them in memory, and display them smoothly.
 * It handles a queue.
 * It also has a disk cache that can be bypassed. 
 *
 */
public class RemoteImageLoader {
    
    public static final int SUCCESS = 1;
    public static final int FAILURE = 2;
    private static final String TAG = "RemoteImageLoader";
    private static final boolean DEBUG = false;  

    /**
     * Disk entries are keyed by getHash(url); may be null, in which case load() skips disk lookup
     * and downloads decode straight from the stream.
     */
    private DiskCache mDiskCache;
    /**
     * Keyed by the raw URL, not the hash; soft references let the collector reclaim bitmaps, so a
     * present entry can still return null from get().
     */
    private HashMap<String, SoftReference<Bitmap>> mUrlToBitmap;
    /**
     * Size limit passed to Helper.decodeFile; the default constructor uses the larger screen side,
     * e.g. 1080x1920 gives 1920.
     */
    private int mMaxImageSize;
    /**
     * True while a download is in flight or being dispatched; loadNext() starts nothing else while
     * it is set.
     */
    private boolean mBusy;
    private LinkedList<Group> mQueue;
    private DownloadThread mThread = null;
    /**
     * Time in milliseconds of the first loadNext() call seen while busy, or 0; drives the
     * 30-second watchdog.
     */
    private long mTimeFirstBusy;
    /**
     * Image shown for empty URLs and failed downloads; null means failures leave the view empty.
     */
    private Bitmap mMissing;
    private AssetManager mAssetManager ;
    
    public RemoteImageLoader(DiskCache diskCache) {
        this(diskCache, Math.max(DeviceManager.getScreenWidth(PrixingApplication.getInstance()),
                DeviceManager.getScreenHeight(PrixingApplication.getInstance())), PrixingApplication.getInstance().getAssets());
    }

    public RemoteImageLoader(DiskCache diskCache, int maxImageSize, AssetManager assetManager) {
        // mOnTrimMemoryListener is a field initializer, so it is already assigned when this
        // constructor body registers it.
        PrixingApplication.getInstance().registerOnTrimMemoryListener(mOnTrimMemoryListener);
        mDiskCache = diskCache;
        mUrlToBitmap = new HashMap<String, SoftReference<Bitmap>>();
        mQueue = new LinkedList<Group>();
        mBusy = false;
        mMaxImageSize= maxImageSize;
        mAssetManager = assetManager;
    }
    
    /**
     * Empties the memory map in place; disk cache, queue and running download are untouched.
     */
    public void flush() {
        mUrlToBitmap.clear();
    }

    /**
     * Returns null when the URL was never cached; a returned reference may already be cleared.
     */
    public SoftReference<Bitmap> get(String url) {
        return mUrlToBitmap.get(url);
    }
    
    /**
     * Drops memory map, pending queue and the current thread handle; disk files stay.
     */
    public void clear() {
        clearCache();
        cancel();
        mBusy = false;
    }
    
    /**
     * MD5 of the URL's bytes in the platform charset, as a signed BigInteger in base 16, so the
     * key can start with "-" and carries no leading zeros; falls back to the URL itself if MD5 is
     * unavailable.
     */
    public static String getHash(String url) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(url.getBytes());
            BigInteger bigInt = new BigInteger(digest.digest());
            return bigInt.toString(16);
        } catch (NoSuchAlgorithmException e) {
            return url;
        }
    }
    
    /**
     * Seeds both caches with an already decoded bitmap, so a later load() of this URL needs no
     * download.
     */
    public void writeBitmapToCache(String url, Bitmap bitmap) {
        String key = RemoteImageLoader.getHash(url);
        mUrlToBitmap.put(url, new SoftReference<Bitmap>(bitmap));
        mDiskCache.store(key, bitmap);
    }

    public void clear(String url) {
        mUrlToBitmap.remove(url);
        mDiskCache.invalidate(RemoteImageLoader.getHash(url));
    }
    
    public void load(ImageView image, ProgressBar progress, String url) {
        load(image, progress, url, true);
    }
    public void load(ImageView image, String url) {
        load(image, null, url, true);
    }
    public void load(String url, Handler handler) {
        load(null, null, url, true, handler);
    }
    public void load(ImageView image, String url, boolean useDiskCache) {
        load(image, null, url, useDiskCache);
    }
    public void load(String url) {
        load(null, null, url, true);
    }
    public void load(ImageView image, ProgressBar progress, String url, boolean useDiskCache) {
        load(image, progress, url, useDiskCache, null);
    }
    /**
     * Tagging first lets Group.setImageBitmap later ignore results for a URL this view no longer
     * shows.
     */
    public void load(ImageView image, ProgressBar progress, String url, boolean useDiskCache, Handler handler) {
        if(image != null) {
            image.setTag(url);
        }
        // The literal "null" is treated like a missing URL, as produced by concatenating a null
        // value.
        if(url == null || url.equals("") || url.equals("null")) {
            if(image != null) {
                image.setImageBitmap(mMissing);
                image.setVisibility(View.VISIBLE);
            }
            if (progress != null) {
                progress.setVisibility(View.INVISIBLE);
            }
        } else {
            // Check cache
            Bitmap bitmap = null;
            if (url.startsWith("icons://")) {
                try {
                    url = url.replace("icons://", "icons/");
                    InputStream in = mAssetManager.open(url);
                    try {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException e) {

                }
            } else {
                SoftReference<Bitmap> ref = mUrlToBitmap.get(url);
                if (ref != null && ref.get() != null) {
                    bitmap = ref.get();
                } else if (mDiskCache != null) {
                    String key = RemoteImageLoader.getHash(url);
                    // A disk hit is decoded with the size limit and promoted into the memory map
                    // so the next call hits memory.
                    if(mDiskCache.exists(key)) {
                        File file = mDiskCache.getFile(RemoteImageLoader.getHash(url));
                        bitmap = Helper.decodeFile(file, mMaxImageSize); 
                        mUrlToBitmap.put(url, new SoftReference<Bitmap>(bitmap));
                    }
                }
                
                if (bitmap == null) {
                    if(image != null) {
                        image.setImageBitmap(null);
                    }
                    // Queued before the Handler is told anything; the Handler hears later from the
                    // download path.
                    queue(image, progress, url, useDiskCache, handler);
                }
            }
            if(bitmap != null) {
                sendMessage(handler, bitmap);
            } else if (image != null) {
                image.setImageBitmap(null);
            }
            // An immediate hit cancels any older queued request for this view, so a slower
            // download cannot overwrite it afterwards.
            if(image != null && bitmap != null) {
                removeFromQueue(image);
                image.setImageBitmap(bitmap);
                image.setVisibility(View.VISIBLE);
                if (progress != null) {
                    progress.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Keeps at most one pending request per ImageView: the older one is removed and the new one
     * goes to the tail.
     */
    public void queue(ImageView image, ProgressBar progress, String url, boolean useDiskCache, Handler handler) {
        removeFromQueue(image);
        mQueue.add(new Group(image, progress, url, null, useDiskCache, handler));
        loadNext();
    }
    
    private boolean isInQueue(ImageView image) {
        if(image == null) return false;
        // Identity of the view is what counts, so a recycled list row re-queued for another URL
        // replaces its earlier entry.
        for (Iterator<Group> iterator = mQueue.iterator(); image != null && iterator.hasNext(); ) {
            if(image.equals(iterator.next().image)) {
                return true;
            }
        }
        return false;
    }

    private void removeFromQueue(ImageView image) {
        for (Iterator<Group> iterator = mQueue.iterator(); image != null && iterator.hasNext(); ) {
            if(image.equals(iterator.next().image)) {
                iterator.remove();
                break;
            }
        }
    }

    private void clearQueue() {
        // Replaces the list rather than emptying it, so an iterator taken from the old list keeps
        // walking the old one.
        mQueue = new LinkedList<Group>(); 
    }
    
    private void clearCache() {
        mUrlToBitmap = new HashMap<String, SoftReference<Bitmap>>();
    }
    
    /**
     * Does nothing if a thread is already registered, which keeps downloads strictly one at a
     * time.
     */
    public synchronized void startThread(Group group) {
        if(mThread == null) {
            mThread = new DownloadThread(group);
            mThread.start();
        }
    }

    /**
     * mThread is cleared before disconnecting, so the old thread's callback finds no registered
     * thread and onLoad() skips delivery for it.
     */
    public synchronized void stopThread() {
        if(mThread != null) {
            DownloadThread thread = mThread;
            mThread = null;
            mBusy = false;
            thread.disconnect();
            thread.interrupt();
        }
    }
    
    /**
     * The in-flight thread keeps running and still posts its callback; onLoad() then sees mThread
     * null, skips delivery, and clears mBusy.
     */
    public void cancel() {
        clearQueue();
        if (mThread != null) {
            mThread.disconnect();
            mThread = null;
        }
    }
    
    /**
     * One request: the target view, progress bar and Handler, the URL, whether to write to disk,
     * and the decoded bitmap once loaded.
     */
    private class Group {
        public String url;
        public Bitmap bitmap;
        public ImageView image;
        public ProgressBar progress;
        public boolean cacheOnDisk;
        public Handler handler;

        public Group(ImageView image, ProgressBar bar, String url, Bitmap bitmap, boolean cacheOnDisk, Handler handler) {
            this.image = image;
            this.url = url;
            this.bitmap = bitmap;
            this.cacheOnDisk = cacheOnDisk;
            this.progress = bar;
            this.handler = handler;
        }

        public void setImageBitmap(boolean fadeIn) {
            setImageBitmap(bitmap, fadeIn);
        }

        /**
         * Substitutes mMissing for null, always messages the Handler, and touches the view only if
         * its tag still equals this URL.
         */
        public void setImageBitmap(Bitmap bitmap, boolean fadeIn) {
            if(bitmap == null && mMissing != null) {
                bitmap = mMissing;
            }
            if (handler != null) {
                sendMessage(handler, bitmap);
            }
            if (image != null) {
                String urlTag = (String) image.getTag();
                if(url != null && url.equals(urlTag)) {
                    image.setImageBitmap(bitmap);                    
                    if(fadeIn) {
                        image.setAnimation(AnimationHelper.fadeIn(null));
                    }
                    image.setVisibility(View.VISIBLE);
                    if (progress != null) {
                        progress.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }
    
    public void setMissingBitmap(Bitmap bitmap) {
        mMissing = bitmap;
    }
    
    /**
     * If the loader has stayed busy over 30000 ms since the first call that found it busy, the
     * watchdog cancels the current download and queue and resets the flag.
     */
    private void loadNext() {
        Iterator<Group> iterator = mQueue.iterator();
        if (mBusy) {
            if (mTimeFirstBusy == 0) {
                mTimeFirstBusy = new Date().getTime();
            }
            if (new Date().getTime() - mTimeFirstBusy > 30000) {
                cancel();
                mBusy = false;
            }
        }
        if(!mBusy && iterator.hasNext()) {
            mTimeFirstBusy = 0;
            mBusy = true;
            Group group = iterator.next();
            iterator.remove();

            // A URL already in memory (for example fetched for another view) is delivered without
            // fading and the loop recurses to the next request instead of downloading.
            if(mUrlToBitmap.get(group.url) == null || mUrlToBitmap.get(group.url).get() == null) {
                startThread(group);
            } else {
                if(group.image != null || group.handler != null) {
                    group.setImageBitmap(mUrlToBitmap.get(group.url).get(), false);
                }
                mBusy = false;
                loadNext();
            }
        }
    }
    
    private class DownloadThread extends Thread {
        public Group group;
        /**
         * Bound to the main looper, so the callback, the memory-map write and onLoad() all run on
         * the UI thread whatever thread downloads.
         */
        final Handler threadHandler = new Handler(Looper.getMainLooper());
        final Runnable threadCallback = new Runnable() {
            public void run() {
                if (group.bitmap != null) {
                    mUrlToBitmap.put(group.url, new SoftReference<Bitmap>(group.bitmap));
                }
                // Only the registered thread, or any thread once none is registered, may run
                // onLoad(); a replaced thread still caches its bitmap above.
                if (mThread == null || mThread == DownloadThread.this) {
                    onLoad();
                }
            }
        };

        public DownloadThread(Group group) {
            this.group = group;
        }
        
        private HttpURLConnection mConn;
        public void run() {
            mConn = null;
            InputStream stream = null;
            try {
                URL newurl = new URL(group.url);
                mConn = (HttpURLConnection)newurl.openConnection();  
                mConn.setDoInput(true);
                // Connect timeout 5 s, read timeout 20 s, both below the 30 s watchdog in
                // loadNext().
                mConn.setConnectTimeout(5000);
                mConn.setReadTimeout(20000);
                mConn.connect();
                stream = mConn.getInputStream();
                // With disk caching the raw bytes are stored first and then decoded from the file
                // with the size limit, so the cached file keeps the original data.
                if(mDiskCache != null && group.cacheOnDisk) {
                    mDiskCache.store(RemoteImageLoader.getHash(group.url), stream);
                    File file = mDiskCache.getFile(RemoteImageLoader.getHash(group.url));
                    group.bitmap = Helper.decodeFile(file, mMaxImageSize);
                } else {
                    group.bitmap = Helper.decodeStream(stream);
                }
                stream.close();
                mConn.disconnect(); 
                stream = null;
                mConn = null;
            } catch (Exception e) {
                Log.e(TAG, "Exception: ", e);
            }
            if(stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    Log.e(TAG, "Exception: ", e);
                }
            }
            // Cleanup and posting happen on both success and failure, so onLoad() always runs and
            // the queue keeps moving.
            disconnect();
            mConn = null;                
            threadHandler.post(threadCallback);
        }
        
        /**
         * Reads mConn once into a local because cancel() and stopThread() call this from another
         * thread while run() may be nulling it.
         */
        public void disconnect() {
            HttpURLConnection conn = mConn;
            if(conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "Exception: ", e);
                }
            }
        }
    }
    
    private void onLoad() {
        // If the same view has been queued again, a newer request supersedes this result, so it is
        // cached but not shown.
        if(mThread != null && !isInQueue(mThread.group.image)) {
            Group group = mThread.group;
            // Exactly one Handler message per result: sent here when there is no view, or when the
            // load failed and no fallback image exists; otherwise setImageBitmap sends it.
            if(group.handler != null && (group.image == null || (group.bitmap == null && mMissing == null))) {
                sendMessage(group.handler, group.bitmap);
            }
            if (group.bitmap != null && group.image != null) {
                group.setImageBitmap(true);
            } else if (mMissing != null && group.image != null) {
                group.setImageBitmap(mMissing, true);
            }
        }
        // Reset after every finished download, delivered or not, so the next queued request
        // starts.
        mThread = null;
        mBusy = false;
        loadNext();
    }

    /**
     * Like onLoad() but without fading, and the Handler gets a message only when a bitmap was
     * decoded.
     */
    private void onLoadFile(Group group) {
        if (group.bitmap != null) {
            mUrlToBitmap.put(group.url, new SoftReference<Bitmap>(group.bitmap));
            if(group.handler != null) {
                sendMessage(group.handler, group.bitmap);
            }
            if (group.image != null) {
                group.setImageBitmap(false);
            }
        } else if (mMissing != null && group.image != null) {
            group.setImageBitmap(mMissing, false);
        }
    }
    
    private class LoadFileThread extends Thread {
        public Group mGroup;
        /**
         * A Handler built without a looper binds to the looper of the thread constructing
         * LoadFileThread.
         */
        final Handler threadHandler = new Handler();
        final Runnable threadCallback = new Runnable() {
            public void run() {
                onLoadFile(mGroup);
            }
        };

        public LoadFileThread(Group group) {
            super();
            mGroup = group;
        }

        public void run() {
            // Decodes the disk-cached file at full size, without mMaxImageSize.
            mGroup.bitmap = BitmapFactory.decodeFile(mDiskCache.getFile(RemoteImageLoader.getHash(mGroup.url)).toString());
            threadHandler.post(threadCallback);
        }
    }

    private static void sendMessage(Handler handler, Bitmap bitmap) {
        if (handler == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.setTarget(handler);
        // FAILURE with a null obj when nothing loaded, otherwise SUCCESS with the bitmap in obj.
        msg.what = bitmap == null ? FAILURE : SUCCESS;
        msg.obj = bitmap;
        msg.sendToTarget();
    }

    private final PrixingApplication.OnTrimMemoryListener mOnTrimMemoryListener = new PrixingApplication.OnTrimMemoryListener() {
        @Override
        public void onTrimMemory(int level) {
            // Background, moderate and complete trim levels drop the memory map; other levels keep
            // it, and the disk cache is never touched here.
            switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                flush();
                break;
            case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
            case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
                flush();
                break;
            }
        }
    };

}
