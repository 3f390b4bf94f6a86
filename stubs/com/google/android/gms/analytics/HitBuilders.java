/*
 * Stand-in for the analytics SDK's HitBuilders: an event hit as a map of its fields.
 */
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.TreeMap;

public class HitBuilders {

    public static class EventBuilder {

        private final Map<String, String> hit = new TreeMap<>();

        /**
         * Unlike the SDK's builder, whose hit maps use parameter keys such as "&ec", this one uses
         * plain words as keys.
         */
        public EventBuilder() {
            hit.put("type", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            hit.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new TreeMap<>(hit);
        }
    }
}
