/*
 * Stand-in for the Google Mobile Ads SDK's PublisherAdView: a banner container that loads nothing;
 * each loadAd reports onAdFailedToLoad(ERROR_CODE_NO_FILL) on the main thread. Not the vendor's code.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {

    /**
     * Error code passed to onAdFailedToLoad: no ad to show.
     */
    static final int ERROR_CODE_NO_FILL = 3;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AdListener mAdListener;
    private AdSize[] mAdSizes;
    private String mAdUnitId;
    private boolean mDestroyed;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        mAdSizes = adSizes;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * No ad is fetched: the listener is told, later on the main thread, that none could be loaded.
     */
    public void loadAd(PublisherAdRequest request) {
        // Posted through a main-thread Handler: View.post would wait until the view is attached,
        // and this view is only attached once an ad has loaded.
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDestroyed && mAdListener != null) {
                    mAdListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /**
     * After this, pending load results are dropped.
     */
    public void destroy() {
        mDestroyed = true;
        mAdListener = null;
        removeAllViews();
    }
}
