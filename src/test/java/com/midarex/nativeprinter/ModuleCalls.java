package com.midarex.nativeprinter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.bridge.JSCallback;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * Calls the module as the host's JavaScript bridge does and keeps what it answers.
 */
final class ModuleCalls {
    final NativeFastPrinterModule module = new NativeFastPrinterModule();
    private final LinkedBlockingQueue<JSONObject> answers = new LinkedBlockingQueue<>();
    final JSCallback callback = new JSCallback() {
        @Override
        public void invoke(Object data) {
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

    /** Polls getDebugInfo until the stage ends the job, and returns that answer. */
    JSONObject awaitStage(String stage) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000L;
        while (System.currentTimeMillis() < deadline) {
            JSONObject info = debugInfo();
            String current = info.getJSONObject("meta").getString("stage");
            if (current.equals(stage)) {
                return info;
            }
            if (current.endsWith(":error")) {
                fail("job ended in " + current + ": " + info.getJSONObject("meta").getString("lastError"));
            }
            Thread.sleep(20);
        }
        fail("stage never became " + stage);
        return null;
    }

    static JSONObject options(Object... keysAndValues) {
        JSONObject options = new JSONObject();
        for (int index = 0; index < keysAndValues.length; index += 2) {
            options.put((String) keysAndValues[index], keysAndValues[index + 1]);
        }
        return options;
    }
}
