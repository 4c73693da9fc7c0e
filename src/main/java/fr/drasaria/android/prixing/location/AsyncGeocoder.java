/*
 * Process-wide singleton that runs Geocoder lookups off the caller's thread and reports back on
 * the main thread. loadRequest validates an AsyncGeocoderRequest, then starts a new thread for it.
 * The thread stores the first address, or the IOException, in the request's mResult and sends the
 * request to mHandler with a message code saying which it is. The handler reads the request's
 * listener and calls the ended or failed callback. Validation failures instead call the failed
 * callback at once, on the thread that called loadRequest.
 */
package fr.drasaria.android.prixing.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import fr.drasaria.android.prixing.util.ListUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public class AsyncGeocoder {

    private static AsyncGeocoder sInstance;

    private static final int MSG_REQUEST_ENDED = 1000;
    private static final int MSG_REQUEST_FAILED = 1001;

    /**
     * Bound to the main looper, so results from worker threads are delivered on the main thread;
     * msg.what tells how to cast mResult: an Address or null for ended, an Exception for failed.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST_ENDED:
                    final AsyncGeocoderRequest request = (AsyncGeocoderRequest) msg.obj;
                    // The listener is read when the message is handled, so one set after
                    // loadRequest receives the result; a null listener drops it silently.
                    final OnAsyncGeocoderRequestListener listener = request.mListener.get();
                    if(listener != null) {
                        listener.onAsyncGeocoderRequestEnded(request, (Address) request.mResult);
                    }
                    break;
                case MSG_REQUEST_FAILED:
                    final AsyncGeocoderRequest failedRequest = (AsyncGeocoderRequest) msg.obj;
                    final OnAsyncGeocoderRequestListener listener2 = failedRequest.mListener.get();
                    if(listener2 != null) {
                        listener2.onAsyncGeocoderRequestFailed(failedRequest, (Exception) failedRequest.mResult);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };

    public interface OnAsyncGeocoderRequestListener {
        public void onAsyncGeocoderRequestEnded(AsyncGeocoderRequest request, Address result);
        public void onAsyncGeocoderRequestFailed(AsyncGeocoderRequest request, Exception exception);
    }

    private Context mContext;

    private AsyncGeocoder(final Context context) {
        // The application context keeps the singleton from holding an activity, and each Geocoder
        // is built with it.
        mContext = context.getApplicationContext();
    }

    public static synchronized AsyncGeocoder get(final Context context) {
        if(sInstance == null) {
            sInstance = new AsyncGeocoder(context);
        }
        return sInstance;
    }

    /**
     * A null request or an unknown method returns without any callback.
     */
    public void loadRequest(final AsyncGeocoderRequest request) {

        if (request == null)
            return;

        switch (request.mMethod) {

            case AsyncGeocoderRequest.METHOD_FROM_NAME:

                // Names shorter than three characters, null and empty included, fail
                // synchronously; e.g. "ab" fails while "abc" goes to the Geocoder.
                if (TextUtils.isEmpty(request.mName) || request.mName.length() < 3) {
                    OnAsyncGeocoderRequestListener listener = request.mListener.get();
                    if(listener != null) {
                        listener.onAsyncGeocoderRequestFailed(request, new Exception("The given name must have at least 3 characters"));
                    }
                    return;
                }

                new Thread() {

                    public void run() {

                        final Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

                        try {
                            // Asks for at most one match; the call blocks, which is why it runs on
                            // its own thread.
                            List<Address> addresses = geocoder.getFromLocationName(request.mName, 1);
                            // A null or empty result list is reported through the ended callback
                            // with a null address, not as a failure.
                            request.mResult = ListUtils.isEmpty(addresses) ? null : addresses.get(0);
                            // mResult is written before the message is sent, and the handler reads
                            // it from the same request object.
                            Message m = Message.obtain(mHandler);
                            m.obj = request;
                            m.what = MSG_REQUEST_ENDED;
                            m.sendToTarget();
                        } catch (IOException e) {
                            request.mResult = e;
                            Message m = Message.obtain(mHandler);
                            m.obj = request;
                            m.what = MSG_REQUEST_FAILED;
                            m.sendToTarget();
                        }

                    }

                }.start();

                break;

            case AsyncGeocoderRequest.METHOD_FROM_LOCATION:

                final Location location = request.mLocation;
                // A null location fails synchronously, with the NullPointerException passed to the
                // listener rather than thrown.
                if(location == null) {
                    OnAsyncGeocoderRequestListener listener = request.mListener.get();
                    if(listener != null) {
                        listener.onAsyncGeocoderRequestFailed(request, new NullPointerException("The given location cannot be null"));
                    }
                    return;
                }

                new Thread() {

                    public void run() {

                        final Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());

                        try {
                            // Uses the location captured before the thread starts and asks for at
                            // most one result.
                            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                            request.mResult = ListUtils.isEmpty(addresses) ? null : addresses.get(0);
                            Message m = Message.obtain(mHandler);
                            m.obj = request;
                            m.what = MSG_REQUEST_ENDED;
                            m.sendToTarget();
                        } catch (IOException e) {
                            request.mResult = e;
                            Message m = Message.obtain(mHandler);
                            m.obj = request;
                            m.what = MSG_REQUEST_FAILED;
                            m.sendToTarget();
                        }

                    }

                }.start();

                break;

            default:
                break;

        }
    }

    /**
     * Built only through fromName or fromLocation, which set mMethod to pick the branch in
     * loadRequest; mResult is filled by the worker thread and read by the handler.
     */
    public static class AsyncGeocoderRequest {

        public static final int METHOD_FROM_NAME = 1;
        public static final int METHOD_FROM_LOCATION = 2;

        private String mName;
        private Location mLocation;
        /**
         * Set by both factories, so it is never null; the listener inside may be null, and every
         * read checks for that.
         */
        private AtomicReference<OnAsyncGeocoderRequestListener> mListener;
        private int mMethod;

        private Object mResult;

        private AsyncGeocoderRequest() { }

        public static AsyncGeocoderRequest fromName(final String name, final OnAsyncGeocoderRequestListener listener) {

            final AsyncGeocoderRequest request = new AsyncGeocoderRequest();
            request.mMethod = METHOD_FROM_NAME;
            request.mName = name;
            request.mListener = new AtomicReference<OnAsyncGeocoderRequestListener>(listener);
            return request;

        }

        public static AsyncGeocoderRequest fromLocation(final Location location, final OnAsyncGeocoderRequestListener listener) {

            final AsyncGeocoderRequest request = new AsyncGeocoderRequest();
            request.mMethod = METHOD_FROM_LOCATION;
            request.mLocation = location;
            request.mListener = new AtomicReference<OnAsyncGeocoderRequestListener>(listener);
            return request;

        }

        /**
         * Replaces the holder, so a result whose message is still queued goes to this listener.
         */
        public void setOnAsyncGeocoderRequestListener(final OnAsyncGeocoderRequestListener listener) {
            mListener = new AtomicReference<OnAsyncGeocoderRequestListener>(listener);
        }

        public int getMethod() {
            return mMethod;
        }

    }

}
