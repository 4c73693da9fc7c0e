/*
 * Schedules background synchronization of lists and publishes its state. One instance per process
 * registers a connectivity receiver and starts in ListsIdle. requestListsSynchronization enqueues
 * ListsSynchronizer work when the last completed sync is older than the current delay and the
 * state is idle; otherwise it posts a single delayed retry on a Handler.
 * setListsSynchronizationRequestDone records the completion time and resets the delay,
 * escaladeListsSyncDelay doubles it up to a cap, and a regained connection resets it and retries.
 * Each state change goes out as a local broadcast carrying the old and new state names.
 */
package fr.drasaria.android.prixing.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import fr.drasaria.android.prixing.app.SynchronizationManager.SyncState;
import fr.drasaria.android.prixing.service.ListsSynchronizer;

import java.util.Date;

public class ListsSynchronizationManager {

    private static final String LOG_TAG = ListsSynchronizationManager.class.getSimpleName();

    private static final String PREFS_SHOULD_RESYNC_LISTS = "prefs:synchronization:lists:resync";
    /**
     * Starting and reset value of mSyncListsDelay, in milliseconds (5 seconds).
     */
    public static final long SYNC_LISTS_DELAY = 5000;

    private static final String PREFS_LAST_LISTS_SYNC = "prefs:synchronization:lists:timestamp";
    public static final String ACTION_SYNC_CHANGED = "fr.drasaria.beamy.SYNC_CHANGED";
    public static final String EXTRA_NEW_STATE = "fr.drasaria.beamy.extra.NEW_STATE";
    public static final String EXTRA_OLD_STATE = "fr.drasaria.beamy.extra.OLD_STATE";

    private static ListsSynchronizationManager sInstance;

    private final Context mContext;
    private final SharedPreferences mPreferences;
    private final LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Null only until the constructor's first setSyncState, which is why the old-state extra can
     * be null once.
     */
    private SyncState mSyncState;

    private Handler mListsSyncHandler;
    private long mSyncListsDelay;
    /**
     * Keeps Handler posts from stacking: at most one delayed retry is pending at a time, and the
     * flag is cleared when that retry runs.
     */
    private boolean mHasSentDelayedPost;

    public static synchronized ListsSynchronizationManager get(Context context) {
        if (sInstance == null) {
            sInstance = new ListsSynchronizationManager(context);
        }

        return sInstance;
    }

    private ListsSynchronizationManager(Context context) {
        this.mContext = context.getApplicationContext();
        this.mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        this.mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        this.mSyncListsDelay = SYNC_LISTS_DELAY;
        // Handler() binds to the looper of the thread that makes the first get call, so
        // mListsSyncRunnable runs on that thread.
        this.mListsSyncHandler = new Handler();
        mContext.registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        setSyncState(SyncState.ListsIdle);
    }

    public void setSyncState(SyncState state) {
        // Null or unchanged states are ignored, so listeners receive only real transitions.
        if (state != null && state != mSyncState) {
            Intent syncIntent = new Intent(ACTION_SYNC_CHANGED);
            syncIntent.putExtra(EXTRA_OLD_STATE, mSyncState != null ? mSyncState.name() : null);
            syncIntent.putExtra(EXTRA_NEW_STATE, state.name());

            mSyncState = state;

            mLocalBroadcastManager.sendBroadcast(syncIntent);
        }
    }

    public boolean shouldSynchronizeListsFromScratch() {
        return mPreferences.getBoolean(PREFS_SHOULD_RESYNC_LISTS, false);
    }

    public void requestListsSynchronizationFromScratch() {
        mPreferences.edit().putBoolean(PREFS_SHOULD_RESYNC_LISTS, true).commit();
        requestListsSynchronization();
    }

    public void setListsSynchronizationFromScratchDone() {
        mPreferences.edit().putBoolean(PREFS_SHOULD_RESYNC_LISTS, false).commit();
    }

    public void setListsSynchronizationRequestDone() {
        setSyncState(SyncState.ListsIdle);
        mPreferences.edit().putLong(PREFS_LAST_LISTS_SYNC, new Date().getTime()).commit();
        mSyncListsDelay = SYNC_LISTS_DELAY;
    }

    public void requestListsSynchronization() {
        // With no recorded sync, the default lies two delays in the past, so the first request
        // sees 10000 ms elapsed against a 5000 ms delay and proceeds at once.
        final long lastListsSync = mPreferences.getLong(PREFS_LAST_LISTS_SYNC, new Date().getTime() - 2 * SYNC_LISTS_DELAY);

        // For example, a last sync 3 s ago with a 5 s delay fails this test, so a retry is posted
        // 5 s later instead.
        if ((new Date().getTime() - lastListsSync) > mSyncListsDelay && mSyncState == SyncState.ListsIdle) {
            Intent syncIntent = new Intent(mContext, ListsSynchronizer.class);
            ListsSynchronizer.enqueueWork(mContext, syncIntent);
        } else if (!mHasSentDelayedPost) {
            mHasSentDelayedPost = true;
            mListsSyncHandler.postDelayed(mListsSyncRunnable, mSyncListsDelay);
        }
    }

    public void escaladeListsSyncDelay() {
        // Starting from 5 s the delay grows to 10 s, 20 s, 40 s and so on, clamped at 14400000 ms
        // (4 hours).
        mSyncListsDelay *= 2;
        if (mSyncListsDelay > 4 * 60 * 60 * 1000) {
            mSyncListsDelay = 4 * 60 * 60 * 1000; // 4 hours
        }
        requestListsSynchronization();
    }

    public synchronized void onSyncEnded() {
        setSyncState(SyncState.ListsIdle);
    }

    Runnable mListsSyncRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is cleared before the new request so that, if it is still too early, the
            // request can post another retry.
            mHasSentDelayedPost = false;
            requestListsSynchronization();
        }
    };

    private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

            if (activeNetwork != null && activeNetwork.isConnected()) {
                // A reconnect drops any backoff so lists sync promptly; without a connected
                // network the delay is left as it is.
                mSyncListsDelay = SYNC_LISTS_DELAY;
                requestListsSynchronization();
            }
        }
    };
}
