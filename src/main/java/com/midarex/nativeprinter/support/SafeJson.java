package com.midarex.nativeprinter.support;

import com.alibaba.fastjson.JSONObject;

/**
 * Reads host options without throwing: a null object, a missing key or a null value gives the
 * fallback.
 */
public final class SafeJson {
    private SafeJson() {
    }

    public static String getString(JSONObject object, String key, String fallback) {
        // The key is present but null, or absent: both give the fallback.
        Object value = object == null ? null : object.get(key);
        // A non-string value, such as a nested object, gives its JSON text.
        return value == null ? fallback : String.valueOf(value);
    }

    public static int getInt(JSONObject object, String key, int fallback) {
        Object value = object == null ? null : object.get(key);
        if (value instanceof Number) {
            // A fractional number is truncated, so 2.9 gives 2.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Surrounding spaces are allowed (" 2 " gives 2), but "2.5" or "" gives the
                // fallback.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }
}
