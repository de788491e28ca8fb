/*
 * Test helper that holds one module instance and a callback that parses each JSON answer into a
 * blocking queue. next takes answers in arrival order and waits up to 30 s for each, so every
 * answer a call produces must be consumed. awaitStage waits for the queued job to end, then reads
 * getDebugInfo and checks the final stage.
 */
package com.midarex.nativeprinter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Calls the module as the host's JavaScript bridge does and keeps what it answers.
 */
final class ModuleCalls {
    final NativeFastPrinterModule module = new NativeFastPrinterModule();
    private final LinkedBlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
    final JSCallback callback = new JSCallback() {
        @Override
        public void invoke(Object data) {
            // Each answer must be a JSON string; any other type fails the cast on the thread that
            // invokes the callback.
            answers.add(JSON.parseObject((String) data));
        }
    };

    JSONObject next() throws InterruptedException {
        JSONObject answer = answers.poll(30, TimeUnit.SECONDS);
        assertNotNull("no answer from the module", answer);
        return answer;
    }

    JSONObject debugInfo() throws InterruptedException {
        module.getDebugInfo(callback);
        return next();
    }

    /** Waits, as the host example does, until the job ends, and checks that it ended in stage. */
    JSONObject awaitStage(String stage) throws Exception {
        String ended = UniAppHostExample.awaitJobEnd(module);
        JSONObject info = debugInfo();
        // The debug info's lastError becomes the assertion message, so a job that ended in the
        // wrong stage shows why.
        assertEquals(info.getJSONObject("meta").getString("lastError"), stage, ended);
        return info;
    }

    /**
     * Arguments come in pairs, key then value; an odd count throws ArrayIndexOutOfBoundsException
     * when it reads the value for the last key.
     */
    static JSONObject options(Object... keysAndValues) {
        JSONObject options = new JSONObject();
        for (int index = 0; index < keysAndValues.length; index += 2) {
            options.put((String) keysAndValues[index], keysAndValues[index + 1]);
        }
        return options;
    }
}
