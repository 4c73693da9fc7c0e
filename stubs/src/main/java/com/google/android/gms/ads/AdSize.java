/*
 * Stand-in for the Google Mobile Ads SDK's AdSize: a banner size; only the smart banner (full
 * width, automatic height) is used. Written from this app's calls, not the vendor's code.
 */
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * Full width, height chosen by the ad server.
     */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int mWidth;
    private final int mHeight;

    private AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
