/*
 * Plain JUnit checks of three support helpers: SafeJson's typed reads with a fallback,
 * ThrowableUtils.unwrap's walk down a cause chain, and the JSON that PluginResult writes once meta
 * entries are added.
 */
package com.midarex.nativeprinter.support;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.assertEquals;

public class SupportTest {
    @Test
    public void readsOptionsWithFallbacks() {
        // Each key covers one case: a number padded with spaces, a fraction, a non-number, a JSON
        // null and a nested object.
        JSONObject options = JSON.parseObject("{\"dpi\":\" 300 \",\"qty\":2.9,\"bad\":\"x\",\"none\":null,\"template\":{\"width\":2}}");
        assertEquals(300, SafeJson.getInt(options, "dpi", 203));
        // 2.9 reads as 2, so fractions are cut, not rounded.
        assertEquals(2, SafeJson.getInt(options, "qty", 1));
        assertEquals(203, SafeJson.getInt(options, "bad", 203));
        assertEquals(203, SafeJson.getInt(options, "template", 203));
        // A JSON null and a null options object both give the default, while a nested object read
        // as a string gives its JSON text.
        assertEquals("{}", SafeJson.getString(options, "none", "{}"));
        assertEquals("{}", SafeJson.getString(null, "template", "{}"));
        assertEquals("{\"width\":2}", SafeJson.getString(options, "template", ""));
    }

    @Test
    public void unwrapsToTheRootCauseAndStopsOnACycle() {
        IOException root = new IOException("socket closed");
        assertEquals("java.io.IOException: socket closed", ThrowableUtils.unwrap(new RuntimeException(new IllegalStateException(root))));
        RuntimeException first = new RuntimeException("first");
        // The cast picks the (String, Throwable) constructor, and initCause then closes the loop,
        // so unwrap must stop at first instead of circling.
        IllegalStateException second = new IllegalStateException((String) null, first);
        first.initCause(second);
        assertEquals("java.lang.RuntimeException: first", ThrowableUtils.unwrap(first));
        // With no message the text is the bare class name.
        assertEquals("java.lang.IllegalStateException", ThrowableUtils.unwrap(new IllegalStateException()));
    }

    @Test
    public void keepsMetaApartFromTheResultsOwnFields() {
        // Meta keys named like the result's own fields must stay under meta and leave the
        // top-level errMsg as the error's text.
        JSONObject json = JSON.parseObject(PluginResult.error(9011005, "not ready")
                .withMeta("errMsg", "other").withMeta("message", "other").toJsonString());
        assertEquals(false, json.getBooleanValue("success"));
        assertEquals(9011005, json.getIntValue("errCode"));
        assertEquals("not ready", json.getString("errMsg"));
        assertEquals("other", json.getJSONObject("meta").getString("errMsg"));
    }
}
