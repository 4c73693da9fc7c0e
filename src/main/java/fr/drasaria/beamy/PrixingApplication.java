/*
 * Serves as the process-wide Application object that builds the shared services once in onCreate
 * and hands them out through getInstance and the getters. Those services are preferences, the HTTP
 * API with its async runner, a disk cache, an image loader sized to the screen, and a lazily built
 * analytics tracker. API failures arrive as a Message whose what is an R.id error code and whose
 * Bundle holds "message". The notifyError and reportError overloads turn that text into a Crouton
 * on a given activity or into an ACTION_EVENT_OCCURED local broadcast. Memory-trim callbacks are
 * relayed to registered OnTrimMemoryListener objects.
 */
package fr.drasaria.beamy;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.hcnx.hello.configuration.Hello;

import fr.drasaria.android.prixing.app.ContentManager;
import fr.drasaria.android.prixing.app.DeviceManager;
import fr.drasaria.android.prixing.app.PrixingActivity;
import fr.drasaria.android.prixing.app.UserManager;
import fr.drasaria.android.prixing.legacy.MigrationManager;
import fr.drasaria.android.prixing.widget.Crouton;
import fr.drasaria.beamy.api.AsyncApiRunner;
import fr.drasaria.beamy.api.HttpApi;
import fr.drasaria.beamy.util.DiskCache;
import fr.drasaria.beamy.util.RemoteImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PrixingApplication extends Application {

    private BeamyPreferences mPreferences;

    private HttpApi mApi;
    private AsyncApiRunner mApiRunner;
    private RemoteImageLoader mImageLoader;
    private DiskCache mDiskCache;

    public static final boolean DEBUG = false;
    public static final String TAG = "Prixing";

    /**
     * Intent actions and extra keys shared with receivers elsewhere in the app; senders and
     * receivers must use these exact strings to match.
     */
    public static final String EXTRA_DATA_CHANGED = "fr.drasaria.android.prixing.extra.DATA_CHANGED";
    public static final String EXTRA_ERROR_MESSAGE = "fr.drasaria.android.prixing.extra.ERROR_MESSAGE";
    public static final String INTENT_ACTION_DATA_CHANGED = "fr.drasaria.beamy.intent.action.DATA_CHANGED";
    public static final String INTENT_ACTION_API_SYNC_ERROR = "fr.drasaria.beamy.intent.action.API_SYNC_ERROR";

    public static final String INTENT_ACTION_SERVICE_UNAVAILABLE_ERROR = "fr.drasaria.beamy.intent.action.SERVICE_UNAVAILABLE_ERROR";
    public static final String INTENT_ACTION_LOGGED_OUT = "fr.drasaria.beamy.intent.action.LOGGED_OUT";

    /**
     * Integer codes naming which data set changed, meant to travel with the data-changed action;
     * each code is distinct.
     */
    public static final int DATA_CHANGED_USER = 1;
    public static final int DATA_CHANGED_ADDITIVES = 2;
    public static final int DATA_CHANGED_FIDELITY_CARDS = 3;
    public static final int DATA_CHANGED_FIDELITY_CARD_DESTROYED = 4;
    public static final int DATA_CHANGED_FIDELITY_CARD_UPDATED = 5;
    public static final int DATA_CHANGED_SHOP_FAVORITES = 6;
    public static final int DATA_CHANGED_SHOPS = 7;
    public static final int DATA_CHANGED_OFFERS = 9;
    public static final int DATA_CHANGED_COUPONS = 10;
    public static final int DATA_CHANGED_TRANSACTIONS = 11;
    public static final int DATA_CHANGED_CATALOGUES = 12;
    public static final int DATA_CHANGED_PROMOTIONS = 13;
    public static final int DATA_CHANGED_POSTS = 14;
    public static final int DATA_CHANGED_DISPLAYS = 15;
    public static final int DATA_CHANGED_CATEGORIES = 16;
    public static final int DATA_CHANGED_ALERTS = 17;
    public static final int DATA_CHANGED_LISTS = 18;
    public static final int DATA_CHANGED_CHECK_IN = 19;
    public static final int DATA_CHANGED_PRICES = 20;
    public static final int DATA_CHANGED_ASSOCIATIONS = 21;

    public static final String INTENT_ACTION_CHECKED_IN = "fr.drasaria.beamy.intent.action.CHECK_IN";
    public static final String INTENT_ACTION_CHECKED_OUT = "fr.drasaria.beamy.intent.action.CHECK_OUT";
    public static final String INTENT_ACTION_REFRESH_LIST = "fr.drasaria.beamy.intent.action.REFRESH_LIST";

    /**
     * Notification ids are negative, so they cannot collide with ids counted upward from
     * mNotificationId, which starts at 0.
     */
    public static final int NOTIFICATION_COUPON_LIST = -1;
    public static final int NOTIFICATION_COUPON_TRANSACTION = -2;
    public static final int NOTIFICATION_TRANSACTION = -3;

    public static final String INTENT_ACTION_CREATE_COUPON = "fr.drasaria.beamy.intent.action.CREATE_COUPON";
    public static final String INTENT_ACTION_DESTROY_COUPON = "fr.drasaria.beamy.intent.action.DESTROY_COUPON";
    public static final String INTENT_ACTION_PUSH_COUPON = "fr.drasaria.beamy.intent.action.PUSH_COUPON";

    public static final String ACTION_USER_SCORE_CHANGED = "fr.drasaria.beamy.action.USER_SCORE_CHANGED";
    public static final String EXTRA_USER_SCORE = "fr.drasaria.beamy.extra.USER_SCORE";
    public static final String EXTRA_USER_SCORE_DIFF = "fr.drasaria.beamy.extra.USER_SCORE_DIFF";

    public static final String ACTION_EVENT_OCCURED = "fr.drasaria.beamy.action.EVENT_OCCURED";
    public static final String EXTRA_EVENT_TEXT = "fr.drasaria.beamy.extra.EVENT_TEXT";

    NotificationManager mNotificationManager;

    int mNotificationId = 0;

    /**
     * Lets components release caches when the system asks for memory; the constants mirror the
     * platform trim levels so they can be compared without newer SDK symbols.
     */
    public interface OnTrimMemoryListener {
        static final int TRIM_MEMORY_UI_HIDDEN = 20;

        /**
         * Level for {@link #onTrimMemory(int)}: the process is nearing the end
         * of the background LRU list, and if more memory isn't found soon it
         * will be killed.
         */
        static final int TRIM_MEMORY_BACKGROUND = 40;

        /**
         * Level for {@link #onTrimMemory(int)}: the process is around the
         * middle of the background LRU list; freeing memory can help the system
         * keep other processes running later in the list for better overall
         * performance.
         */
        static final int TRIM_MEMORY_MODERATE = 60;

        /**
         * Level for {@link #onTrimMemory(int)}: the process has gone on to the
         * LRU list. This is probably the first thing the system will do at the
         * first sign of an overall running low on memory and wants to being
         * reclaiming memory from less important processes. Being at this point
         * doesn't mean your process is necessarily going to be killed, it may
         * even still be the current active process. It just means you are high
         * enough up that it can happen in some situations.
         */
        static final int TRIM_MEMORY_COMPLETE = 80;

        public void onTrimMemory(int level);
    }

    /**
     * Stays null until onCreate runs, so getInstance must not be relied on before the Application
     * is created.
     */
    public static PrixingApplication mSingleton;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before any other code runs, so classes outside the main
        // dex can be loaded during onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The singleton is set first so that code reached later in onCreate can already call
        // getInstance.
        mSingleton = this;

        mPreferences = new BeamyPreferences(PreferenceManager.getDefaultSharedPreferences(this));

        mApi = new HttpApi(getBaseContext());
        // The runner shares the same HttpApi instance, so the blocking API and the asynchronous
        // runner use one client.
        mApiRunner = new AsyncApiRunner(mApi, getContentResolver());

        AppEventsLogger.activateApp(this, "FACEBOOK_APP_ID");

        // Prefers an "img_cache" folder in external cache storage when media is mounted, and falls
        // back to the internal cache dir if that folder cannot be initialized.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mDiskCache = new DiskCache(new File(getApplicationContext().getExternalCacheDir(), "img_cache"));
            if (!mDiskCache.isSuccessfullyInitialized()) {
                mDiskCache = new DiskCache(getCacheDir());
            }
        } else {
            mDiskCache = new DiskCache(getCacheDir());
        }
        // Reached only when even the internal fallback failed; the app keeps running with the
        // uninitialized cache and just warns the user.
        if (!mDiskCache.isSuccessfullyInitialized()) {
            Toast.makeText(getApplicationContext(), R.string.cache_init_failed, Toast.LENGTH_LONG).show();
        }
        // Keeps the larger screen dimension so images fit in either orientation, e.g. a 1080x1920
        // screen passes 1920 to the loader.
        int tempScreenSize = DeviceManager.getScreenHeight(this);
        if (DeviceManager.getScreenWidth(this) > tempScreenSize) {
            tempScreenSize = DeviceManager.getScreenWidth(this);
        }

        mImageLoader = new RemoteImageLoader(mDiskCache, tempScreenSize, getAssets());
        // The square drawable is cast to BitmapDrawable, so it must stay a bitmap resource; its
        // bitmap is shown when a remote image is unavailable.
        mImageLoader.setMissingBitmap((((BitmapDrawable) getResources().getDrawable(R.drawable.square)).getBitmap()));


        // Initialize the NotificationManager
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Initialize the ContentManager
        mContentManager = ContentManager.get(getApplicationContext());

        // Migrate data from old versions
        MigrationManager migrationManager = MigrationManager.get(getApplicationContext());
        // Migration starts only after the ContentManager has been obtained above.
        migrationManager.startMigration();
        Hello hello = Hello.getInstance(getApplicationContext());
        hello.showLog(true);
        // Configures the push library with the API key, HMAC key and sender id from string
        // resources; logging is switched on just before.
        hello.configure(getString(R.string.highnotif_api_key),
                getString(R.string.highnotif_hmac_key), getString(R.string.highnotif_sender_id));
    }

    public static PrixingApplication getInstance() {
        return mSingleton;
    }

    public HttpApi getApi() {
        return mApi;
    }

    public AsyncApiRunner getApiRunner() {
        return mApiRunner;
    }

    public BeamyPreferences getPreferences() {
        return mPreferences;
    }

    public RemoteImageLoader getImageLoader() {
        return mImageLoader;
    }

    public DiskCache getDiskCache() {
        return mDiskCache;
    }

    /**
     * Builds a user-facing text from an API error Message without side effects. It prefixes the
     * bundle's "message" with a localized label for the query, credentials and internal codes. For
     * the IO code it ignores that text and reports no network.
     */
    public String getErrorMessage(Message msg) {
        if (msg != null) {
            Bundle b = msg.getData();
            if (b != null) {
                String msgError = b.getString("message");
                if (!TextUtils.isEmpty(msgError)) {
                    switch (msg.what) {
                        case R.id.api_error_query:
                            return getString(R.string.api_error_query) + " " + msgError;
                        case R.id.api_error_io_exception:
                            return getString(R.string.api_error_no_network);
                        case R.id.api_error_credentials_exception:
                            return getString(R.string.api_auth) + " " + msgError;
                        case R.id.api_error_internal:
                            return getString(R.string.api_error_internal) + " " + msgError;
                    }
                }
            }
        }
        // Fixed fallback, returned for a null message, a missing bundle, an empty "message" or any
        // unlisted code.
        return "Une erreur est survenue";
    }

    /**
     * A null text is dropped silently here, unlike notifyError(String), which broadcasts it
     * anyway.
     */
    public void notifyError(PrixingActivity activity, String msgError) {
        if (msgError == null) {
            return;
        }

        Crouton.makeText(activity, msgError, 2).show();
    }

    /**
     * Unlike getErrorMessage, an unlisted error code keeps the raw bundle text, which may be null,
     * and the result is broadcast instead of shown on an activity.
     */
    public void notifyError(Message msg) {
        Bundle b = msg.getData();
        String msgError = b.getString("message");
        switch (msg.what) {
            case R.id.api_error_query:
                msgError = getString(R.string.api_error_query) + " " + msgError;
                break;
            case R.id.api_error_io_exception:
                msgError = getString(R.string.api_error_no_network);
                break;
            case R.id.api_error_credentials_exception:
                // A credentials error logs the user out before the message is built, so this call
                // changes session state and is not just a notification.
                UserManager userManager = UserManager.get(this);
                userManager.logout(null);
                msgError = getString(R.string.api_auth) + " " + msgError;
                break;
            case R.id.api_error_internal:
                msgError = getString(R.string.api_error_internal) + " " + msgError;
                break;
        }

        notifyError(msgError);
    }

    /**
     * Same code-to-text mapping and logout as notifyError(Message), but shows a Crouton on the
     * given activity and skips it when the resulting text is null.
     */
    public void notifyError(PrixingActivity activity, Message msg) {
        Bundle b = msg.getData();
        String msgError = b.getString("message");
        switch (msg.what) {
            case R.id.api_error_query:
                msgError = getString(R.string.api_error_query) + " " + msgError;
                break;
            case R.id.api_error_io_exception:
                msgError = getString(R.string.api_error_no_network);
                break;
            case R.id.api_error_credentials_exception:
                UserManager userManager = UserManager.get(this);
                userManager.logout(null);
                msgError = getString(R.string.api_auth) + " " + msgError;
                break;
            case R.id.api_error_internal:
                msgError = getString(R.string.api_error_internal) + " " + msgError;
                break;
        }

        notifyError(activity, msgError);
    }

    /**
     * Sends the text as EXTRA_EVENT_TEXT through a local broadcast, so only receivers registered
     * in this process for ACTION_EVENT_OCCURED see it.
     */
    public void notifyError(String msgError) {
        final Intent intent;
        final LocalBroadcastManager broadcastManager;

        intent = new Intent(ACTION_EVENT_OCCURED);
        intent.putExtra(EXTRA_EVENT_TEXT, msgError);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Wraps the text in an Exception so it goes through the same Crouton path, whose displayed
     * text is the exception's message.
     */
    public void reportError(PrixingActivity activity, String msgError) {
        Exception e = new Exception(msgError);
        reportError(activity, e);
    }

    public void reportError(PrixingActivity activity, Exception e) {
        Crouton.makeText(activity, e.getMessage(), 2).show();
    }

    /**
     * Broadcast counterpart of the activity overload; the exception's message, possibly null,
     * becomes the event text.
     */
    public void reportError(Exception e) {
        final Intent intent;
        final LocalBroadcastManager broadcastManager;

        intent = new Intent(ACTION_EVENT_OCCURED);
        intent.putExtra(EXTRA_EVENT_TEXT, e.getMessage());

        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(intent);
    }

    public void reportErrorToCapptain(String msgError) {
    }

    public void reportErrorToCapptain(String msgError, Bundle b) {
    }

    public void reportExceptionToCapptain(Exception e) {
    }


    public void registerOnTrimMemoryListener(PrixingApplication.OnTrimMemoryListener onTrimMemoryListener) {
        mOnTrimMemoryListeners.add(onTrimMemoryListener);
    }

    /**
     * Listeners are called in registration order; a listener added twice is called twice, and
     * remove drops only the first copy.
     */
    private final List<PrixingApplication.OnTrimMemoryListener> mOnTrimMemoryListeners = new ArrayList<PrixingApplication.OnTrimMemoryListener>();

    public void unregisterOnTrimMemoryListener(PrixingApplication.OnTrimMemoryListener onTrimMemoryListener) {
        mOnTrimMemoryListeners.remove(onTrimMemoryListener);
    }

    /**
     * Only the four levels defined in OnTrimMemoryListener are relayed; any other level, for
     * example 5 or 10, reaches no listener.
     */
    private void notifyOnTrimMemory(int level) {
        if (level == PrixingApplication.OnTrimMemoryListener.TRIM_MEMORY_UI_HIDDEN ||
                level == PrixingApplication.OnTrimMemoryListener.TRIM_MEMORY_BACKGROUND ||
                level == PrixingApplication.OnTrimMemoryListener.TRIM_MEMORY_MODERATE ||
                level == PrixingApplication.OnTrimMemoryListener.TRIM_MEMORY_COMPLETE) {
            // The list is iterated directly, so listeners must not register or unregister from
            // inside onTrimMemory.
            for (PrixingApplication.OnTrimMemoryListener onTrimMemoryListener : mOnTrimMemoryListeners) {
                onTrimMemoryListener.onTrimMemory(level);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // onTrimMemory exists only from API 14, so older devices map a low-memory call to
        // TRIM_MEMORY_COMPLETE; newer devices rely on onTrimMemory alone.
        if (Build.VERSION.SDK_INT < 14) {
            notifyOnTrimMemory(PrixingApplication.OnTrimMemoryListener.TRIM_MEMORY_COMPLETE);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        notifyOnTrimMemory(level);
    }

    private Tracker mTracker;

    /**
     * Synchronized so that concurrent first calls create only one tracker; later calls return the
     * cached one.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.prixing_global_tracker);
        }
        return mTracker;
    }

    private ContentManager mContentManager;
}
