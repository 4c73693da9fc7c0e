/*
 * Stand-in for the Google Mobile Ads SDK's AdListener: ad lifecycle callbacks, all no-ops, that the
 * stand-in ad views call. Written from this app's calls, not the vendor's code.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
