// Stand-in for the Adobe Experience Platform Mobile SDK (not served by any registry): only what the app calls.
package com.adobe.marketing.mobile;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps event values in one map; setters chain, and typed getters give null for a missing or
 * differently typed value.
 */
public class EventData {
    public final Map<String, Object> values = new HashMap<>();

    public EventData n(String key, String value) {
        values.put(key, value);
        return this;
    }

    public EventData o(String key, Map<String, String> value) {
        values.put(key, value == null ? null : new HashMap<>(value));
        return this;
    }

    public EventData k(String key, int value) {
        values.put(key, value);
        return this;
    }

    public EventData j(String key, boolean value) {
        values.put(key, value);
        return this;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getStringMap(String key) {
        Object v = values.get(key);
        return v instanceof Map ? (Map<String, String>) v : null;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
