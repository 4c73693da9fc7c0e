/*
 * Stand-in for the Android part of basic-http-client (http-client-android), which no registry
 * serves: an AsyncHttpClient whose requests run on a background thread and whose AsyncCallback is
 * called on the main thread. Written from this app's calls and the served java jar's API, not the
 * library's code.
 */
package com.turbomanage.httpclient.android;

import android.os.Handler;
import android.os.Looper;

import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.AsyncHttpClient;
import com.turbomanage.httpclient.AsyncRequestExecutor;
import com.turbomanage.httpclient.AsyncRequestExecutorFactory;
import com.turbomanage.httpclient.HttpRequest;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.RequestHandler;

public class AndroidHttpClient extends AsyncHttpClient {

    /**
     * Makes one executor per request: it runs the request with the client's retries on a new
     * thread, then hands the outcome to the callback on the main thread.
     */
    private static final AsyncRequestExecutorFactory EXECUTOR_FACTORY = new AsyncRequestExecutorFactory() {
        public AsyncRequestExecutor getAsyncRequestExecutor(AsyncHttpClient client, AsyncCallback callback) {
            return new ThreadRequestExecutor(client, callback);
        }
    };

    public AndroidHttpClient() {
        this("");
    }

    public AndroidHttpClient(String baseUrl) {
        super(EXECUTOR_FACTORY, baseUrl);
    }

    public AndroidHttpClient(String baseUrl, RequestHandler requestHandler) {
        super(EXECUTOR_FACTORY, baseUrl, requestHandler);
    }

    private static class ThreadRequestExecutor implements AsyncRequestExecutor {

        private final AsyncHttpClient mClient;
        private final AsyncCallback mCallback;

        ThreadRequestExecutor(AsyncHttpClient client, AsyncCallback callback) {
            mClient = client;
            mCallback = callback;
        }

        public void execute(final HttpRequest request) {
            new Thread(new Runnable() {
                public void run() {
                    HttpResponse response = null;
                    Exception error = null;
                    try {
                        response = mClient.tryMany(request);
                        // tryMany gives null once every attempt has timed out.
                        if (response == null) {
                            error = new Exception("No response for " + request.getPath());
                        }
                    } catch (Exception e) {
                        error = e;
                    }
                    deliver(response, error);
                }
            }, "AndroidHttpClient").start();
        }

        private void deliver(final HttpResponse response, final Exception error) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (error != null) {
                        mCallback.onError(error);
                    } else {
                        mCallback.onComplete(response);
                    }
                }
            });
        }
    }
}
