/*
 * Stand-in for the Google Mobile Ads SDK's PublisherAdRequest: an ad request that only carries the
 * test device ids it was built with. Written from this app's calls, not the vendor's code.
 */
package com.google.android.gms.ads.doubleclick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PublisherAdRequest {

    private final List<String> mTestDevices;

    private PublisherAdRequest(List<String> testDevices) {
        mTestDevices = Collections.unmodifiableList(new ArrayList<String>(testDevices));
    }

    public static final class Builder {

        private final List<String> mTestDevices = new ArrayList<String>();

        public Builder addTestDevice(String deviceId) {
            mTestDevices.add(deviceId);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(mTestDevices);
        }
    }
}
