package fr.drasaria.android.prixing.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import fr.drasaria.android.prixing.util.ConnectivityUtil;
import fr.drasaria.android.prixing.util.WeakLinkedList;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Process-wide connectivity watcher reached through get(Context). It keeps the last network type,
 * subtype and speed that were seen, and relays changes to registered callbacks.
 */
public class PrixingConnectivityManager {

    /**
     * -1 for type and subtype means nothing has been recorded yet, or the last event reported no
     * connection.
     */
    private int mActiveNetworkType = -1;
    private int mActiveNetworkSubtype = -1;
    private boolean mConnected = false;

    private boolean mIsFastConnected = false;

    private WeakReference<ConnectivityManager> mConnectivityManager;

    /**
     * Counts accepted connection changes. While it is 0, no event has set the stored state, so
     * readers fall back to asking the device.
     */
    private int mModCount = 0;
    private Context mContext;

    private static PrixingConnectivityManager sInstance = null;

    /**
     * Get handle on a public  singleton; this will instantiate it if needed.
     * @param context Will be stored as application Context, so not a memory leek possible
     * @return The application public PrixingConnectivityManager
     */
    public static PrixingConnectivityManager get(Context context) {
        // Lazy creation with no synchronization. Only the first caller's context is kept, reduced
        // to the application context so that no Activity is retained.
        if (sInstance == null) {
            sInstance = new PrixingConnectivityManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Get handle on  singleton without instantiating it.
     *
     * @return The application PrixingConnectivityManager
     * @throws IllegalAccessException if it's not instantiated
     */
    public static PrixingConnectivityManager get() throws IllegalAccessException {
        // Never creates the instance, because no Context is available here to build one.
        if (sInstance == null) {
            throw new IllegalAccessException("PrixingConnectivityManager is not properly instantied. Please call get(Context context) before using this");
        }
        return sInstance;
    }

    /**
     * Do not use this constructor directly
     *
     * @param context Used to get data connection state
     */
    public PrixingConnectivityManager(Context context) {
        mContext = context;
    }

    public ConnectivityManager getConnectivityManager() {
        // The system service is held weakly. If it has been collected, it is fetched again and the
        // reference is replaced.
        if (mConnectivityManager != null && mConnectivityManager.get() != null) {
            return mConnectivityManager.get();
        }

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mConnectivityManager = new WeakReference<ConnectivityManager>(cm);
        return cm;
    }

    public NetworkInfo getActiveNetworkInfo() {
        return getConnectivityManager().getActiveNetworkInfo();
    }

    public NetworkInfo[] getAllNetworkInfo() {
        return getConnectivityManager().getAllNetworkInfo();
    }

    public NetworkInfo getNetworkInfo(int networkType) {
        return getConnectivityManager().getNetworkInfo(networkType);
    }

    /**
     * Uses the last known network type and subtype once a connection change has been received,
     * otherwise asks the device directly
     *
     * @return If current device connectivity is fast
     */
    public boolean isConnectionFast() {
        // Before the first accepted event, the stored type and subtype are -1 or only the snapshot
        // taken in forceStartListening.
        if (mModCount == 0) {
            return ConnectivityUtil.isConnectedFast(mContext);
        } else {
            return ConnectivityUtil.isConnectionFast(mActiveNetworkType, mActiveNetworkSubtype);
        }
    }

    /**
     * Start listening to current device connectivity state
     */
    public void listen() {
        // Starts only when not already listening and at least one callback is registered.
        if (!mIsListening && mCallbacks.size() > 0) {
            forceStartListening();
        } else {
            stopListening();
        }
    }

    /**
     * Stop listening to current device connectivity state
     */
    public void stopListening() {
        // Stops only when no callback remains, so a single registered callback keeps the receiver
        // alive.
        if (mIsListening && mCallbacks.isEmpty()) {
            forceStopListening();
        }
    }

    /**
     * Force to start listening current connection state
     */
    private void forceStartListening() {
        // Seeds type and subtype from the active network before any broadcast arrives. mConnected
        // and mModCount are left unchanged, so this snapshot is never replayed to new callbacks.
        mIsListening = true;
        NetworkInfo networkInfo = getActiveNetworkInfo();
        if (networkInfo != null) {
            mActiveNetworkSubtype = networkInfo.getSubtype();
            mActiveNetworkType = networkInfo.getType();
        }
        mContext.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Force stop listening current connection state and remove the listener on telephony data connection states
     */
    private void forceStopListening() {
        mIsListening = false;
        mCallbacks.clear();
        // Reached only while mIsListening is true, which is exactly when the receiver is
        // registered; unregistering an unregistered receiver throws.
        mContext.unregisterReceiver(mConnectivityReceiver);
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * When a callback is register, you are warned about now current network type, subtype and if current network is fast.
     * You are also warned each time a connectivity event occurs, which means that it's highly suggested if you use callback to unregister it to avoid memory leeks
     *
     * @param callback a callback which will be change connection state
     */
    public void registerCallbackForListening(ConnectivityCallback callback) {
        // A null callback is ignored without error.
        if (callback == null) {
            return;
        }

        mCallbacks.add(callback);

        // Warning only to the newly added callback
        if (mModCount > 0) {
            // Replays only after an event has been accepted, so a new callback never receives
            // state that no event has set.
            callback.onConnectionStateChanged(mConnected, mActiveNetworkType, mActiveNetworkSubtype);
            callback.onFastConnectionStateChanged(mIsFastConnected);
        }

        // The flag is set before listen(), which may register the receiver.
        callback.mIsAttached = true;
        // Will start listening
        listen();
    }

    /**
     * Unregister your callback, which will be delete reference and stop listening connection state if no other callback are registered
     *
     * @param callback a callback which you want to unregister from listening device connectivity state change
     */
    public void unregisterCallbackForListening(ConnectivityCallback callback) {
        mCallbacks.remove(callback);
        // A null callback throws NullPointerException here; register is the method that tolerates
        // null.
        callback.mIsAttached = false;
        // Will stop if there are no more callbacks
        stopListening();
    }

    /**
     * Warn all registered callbacks
     */
    private void fireConnectionChangedCallbacks(boolean connected, int networkType, int networkSubType) {
        // Check if we already have the same connection state
        if (connected != mConnected || (
                mActiveNetworkType != networkType ||
                networkSubType != mActiveNetworkSubtype)) {
            // Speed is computed from the incoming values before they overwrite the stored ones, so
            // wasFastConnected still holds the previous result.
            boolean isFastConnected = ConnectivityUtil.isConnectionFast(networkType, networkSubType);
            boolean wasFastConnected = mIsFastConnected;

            // We have a connection state change so increment modification count
            mModCount++;
            mConnected = connected;
            mActiveNetworkType = networkType;
            mActiveNetworkSubtype = networkSubType;
            mIsFastConnected = isFastConnected;

            // We trigger connection change
            for (ConnectivityCallback callback : mCallbacks) {
                callback.onConnectionStateChanged(connected, networkType, networkSubType);

                // The speed callback fires only when the fast/slow classification flips; the
                // connection callback fires on every accepted change.
                if (isFastConnected != wasFastConnected) {
                    callback.onFastConnectionStateChanged(isFastConnected);
                }
            }

            // Stop listening if no callback is left
            stopListening();
        }
    }

    private boolean mIsListening = false;
    private List<ConnectivityCallback> mCallbacks = new WeakLinkedList<ConnectivityCallback>();

    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Gets the connection type and subtype

            NetworkInfo networkInfo = getActiveNetworkInfo();

            // Initialize with not connected
            boolean connected = false;
            // Same -1 values as the initial state, so a disconnect looks like "no network
            // recorded".
            int networkType = -1;
            int networkSubType = -1;
            // Checks the connection to see if we have internet and change boolean
            if (networkInfo != null && networkInfo.isConnected()) {

                connected = true;
                networkType = networkInfo.getType();
                networkSubType = networkInfo.getSubtype();
            }

            // We trigger connection change
            fireConnectionChangedCallbacks(connected, networkType, networkSubType);
        }
    };

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            // We trigger connection change
            fireConnectionChangedCallbacks(
                    state == TelephonyManager.DATA_CONNECTED || state == TelephonyManager.DATA_CONNECTING,
                    ConnectivityManager.TYPE_MOBILE,
                    networkType);
        }
    };

    /**
     * Both handlers are empty, so subclasses override only the ones they need.
     */
    public static class ConnectivityCallback {

        /**
         * Changed only by register/unregister, so it reflects those calls and nothing else.
         */
        private boolean mIsAttached = false;

        public void onFastConnectionStateChanged(boolean isFastConnected) {}

        public void onConnectionStateChanged(boolean connected, int networkType, int networkSubType) {}

        public boolean isAttached() {
            return mIsAttached;
        }
    }
}
