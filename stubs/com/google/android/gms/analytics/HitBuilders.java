/*
 * Plain stand-in for Google Analytics' HitBuilders: only the builders and setters the app calls.
 * Each builds the hit's fields as measurement-protocol parameters.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder> {
        private final Map<String, String> mFields = new HashMap<>();

        HitBuilder(String hitType) {
            mFields.put("&t", hitType);
        }

        @SuppressWarnings("unchecked")
        protected T set(String name, String value) {
            mFields.put(name, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mFields);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
        public ExceptionBuilder() {
            super("exception");
        }

        public ExceptionBuilder setDescription(String description) {
            return set("&exd", description);
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            return set("&exf", fatal ? "1" : "0");
        }
    }
}
