/*
 * Builds the JSON answer to a bridge call. ok and error fix the seven top-level fields and turn
 * null into empty strings. withMeta adds keys to an insertion-ordered meta object, and
 * toJsonString writes the fields in a fixed order with meta last. An error answer repeats errMsg
 * as message and always reports connected as false.
 */
package com.midarex.nativeprinter.support;

import com.alibaba.fastjson.JSONObject;

/**
 * The answer a JavaScript caller receives. Meta values stay in their own object, so no meta key can
 * replace the result's own fields.
 */
public final class PluginResult {
    public final boolean success;
    public final boolean connected;
    public final String deviceId;
    public final String deviceName;
    public final String message;
    public final int errCode;
    public final String errMsg;
    /**
     * The true flag gives fastjson an ordered map, so meta keys serialize in the order withMeta
     * first added them; a repeated key keeps its first position and takes the last value.
     */
    private final JSONObject meta = new JSONObject(true);

    private PluginResult(boolean success, boolean connected, String deviceId, String deviceName, String message, int errCode, String errMsg) {
        this.success = success;
        this.connected = connected;
        this.deviceId = deviceId == null ? "" : deviceId;
        this.deviceName = deviceName == null ? "" : deviceName;
        this.message = message == null ? "" : message;
        this.errCode = errCode;
        this.errMsg = errMsg == null ? "" : errMsg;
    }

    public static PluginResult ok(boolean connected, String deviceId, String deviceName, String message) {
        return new PluginResult(true, connected, deviceId, deviceName, message, 0, "");
    }

    public static PluginResult error(int errCode, String errMsg) {
        return new PluginResult(false, false, "", "", errMsg, errCode, errMsg);
    }

    /**
     * Returns this so that calls chain; the meta of this instance is changed in place.
     */
    public PluginResult withMeta(String key, Object value) {
        meta.put(key, value);
        return this;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject(true);
        json.put("success", success);
        json.put("connected", connected);
        json.put("deviceId", deviceId);
        json.put("deviceName", deviceName);
        json.put("message", message);
        json.put("errCode", errCode);
        json.put("errMsg", errMsg);
        json.put("meta", meta);
        return json.toJSONString();
    }
}
