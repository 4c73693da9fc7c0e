/*
 * Stand-in for the Hello push SDK's configuration entry point: keeps the keys and consumer id it is
 * given, and answers every registration with "not registered", as there is no push service behind
 * it. Written from this app's calls, not the vendor's code.
 */
package com.hcnx.hello.configuration;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hcnx.hello.callbacks.HelloCallback;

public class Hello {

    private static final String LOG_TAG = "Hello";

    /**
     * Error code for a registration made before configure().
     */
    static final int ERROR_NOT_CONFIGURED = 1;
    /**
     * Error code for a configured registration: no push service is available.
     */
    static final int ERROR_SERVICE_UNAVAILABLE = 2;

    private static Hello sInstance;

    private String mApiKey;
    private String mHmacKey;
    private String mSenderId;
    private String mConsumerId;
    private boolean mShowLog;

    private Hello() {
    }

    public static synchronized Hello getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Hello();
        }
        return sInstance;
    }

    public void showLog(boolean showLog) {
        mShowLog = showLog;
    }

    public void configure(String apiKey, String hmacKey, String senderId) {
        mApiKey = apiKey;
        mHmacKey = hmacKey;
        mSenderId = senderId;
        log("configured for sender " + senderId);
    }

    public void setConsumerId(String consumerId) {
        mConsumerId = consumerId;
        log("consumer id " + consumerId);
    }

    /**
     * Registration always fails; the callback is told so later on the main thread.
     */
    public void register(final HelloCallback callback) {
        final int errorCode = mApiKey == null ? ERROR_NOT_CONFIGURED : ERROR_SERVICE_UNAVAILABLE;
        log("register: not registered (error " + errorCode + ")");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onRequestFinished(false, null, errorCode);
            }
        });
    }

    private void log(String message) {
        if (mShowLog) {
            Log.d(LOG_TAG, message);
        }
    }
}
