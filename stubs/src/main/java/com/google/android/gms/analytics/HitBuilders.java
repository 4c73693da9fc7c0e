/*
 * Stand-in for the Google Analytics SDK's HitBuilders: builds the parameter map of an event or a
 * screen view hit for the stand-in Tracker. Written from this app's calls, not the vendor's code.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * Builds an event hit (type "event"); unset or null fields are left out.
     */
    public static class EventBuilder {

        private final Map<String, String> mParams = new HashMap<String, String>();

        public EventBuilder() {
            mParams.put("t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("el", label);
        }

        public EventBuilder setValue(long value) {
            return set("ev", String.valueOf(value));
        }

        private EventBuilder set(String key, String value) {
            if (value == null) {
                mParams.remove(key);
            } else {
                mParams.put(key, value);
            }
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mParams);
        }
    }

    /**
     * Builds a screen view hit (type "screenview"); the Tracker adds the screen name.
     */
    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> params = new HashMap<String, String>();
            params.put("t", "screenview");
            return params;
        }
    }
}
