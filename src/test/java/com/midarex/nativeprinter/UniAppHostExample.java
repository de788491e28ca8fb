/*
 * Runs a scripted session against the module class registered in package.json. It loads that class
 * by reflection, switches Bluetooth on and sends everything written to the printer socket into a
 * file. It then invokes each listed call in order through its @JSMethod and prints every answer.
 * After a print call that was not refused, it polls getDebugInfo until the job's stage ends and
 * prints that stage. At the end it disconnects and waits for the copy thread before reporting the
 * file size; awaitJobEnd and copyInBackground are also used by the other tests.
 */
package com.midarex.nativeprinter;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the uni-app host, the phone and the Bluetooth printer for the calls in the file named by
 * -Dcalls. The plain test run leaves it out; -Dtest=UniAppHostExample starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHostExample {
    @Test
    public void run() throws Exception {
        // The host creates the module class that package.json registers.
        JSONObject plugin = JSON.parseObject(new String(Files.readAllBytes(new File("package.json").toPath()), StandardCharsets.UTF_8))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins").getJSONObject(0);
        // newInstance needs a public no-argument constructor, and the cast fails unless the class
        // extends UniModule.
        final UniModule module = (UniModule) Class.forName(plugin.getString("class")).newInstance();
        System.out.println("module " + plugin.getString("name") + " -> " + plugin.getString("class"));

        // The phone: Bluetooth on and permission granted.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        // The Bluetooth printer: what reaches the socket goes to a file.
        File printerFile = new File(System.getProperty("bluetooth.printer", "target/bluetooth-printer.bin"));
        // This address does not have to match the script's deviceId, since the shadow socket is
        // shared; the UUID must be the one the transport uses.
        BluetoothSocket socket = adapter.getRemoteDevice("00:00:00:00:00:00")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        Thread printer = copyInBackground(shadowOf(socket).getOutputStreamSink(), new FileOutputStream(printerFile));

        // -Dcalls must name a JSON array of objects with "method" and an optional "options"; if
        // the property is unset, new File gets null and throws NullPointerException.
        JSONArray calls = JSON.parseArray(new String(Files.readAllBytes(new File(System.getProperty("calls")).toPath()), StandardCharsets.UTF_8));
        for (int index = 0; index < calls.size(); index++) {
            final String name = calls.getJSONObject(index).getString("method");
            JSONObject options = calls.getJSONObject(index).getJSONObject("options");
            // An array so the anonymous callback can set it; it records whether the last answer
            // had success false.
            final boolean[] refused = new boolean[] { false };
            JSCallback callback = new JSCallback() {
                @Override
                public void invoke(Object data) {
                    refused[0] = !JSON.parseObject((String) data).getBooleanValue("success");
                    System.out.println(name + " -> " + data);
                }
            };
            Method method = jsMethod(module, name);
            // Two parameters means options and a callback; otherwise the method takes only the
            // callback, as getDebugInfo does.
            if (method.getParameterTypes().length == 2) {
                method.invoke(module, options == null ? new JSONObject() : options, callback);
            } else {
                method.invoke(module, callback);
            }
            // A refused print has no job to wait for, and calls that do not print have no stage to
            // poll.
            if (name.startsWith("print") && !refused[0]) {
                System.out.println(name + " stage -> " + awaitJobEnd(module));
            }
        }
        // Called with a null callback, so no answer is printed for this disconnect.
        jsMethod(module, "disconnect").invoke(module, (JSCallback) null);
        // Waits up to 5 s for the copy thread to finish writing the file before its size is read.
        printer.join(5000L);
        System.out.println("Bluetooth printer received " + printerFile.length() + " bytes in " + printerFile.getPath());
    }

    /** As the JavaScript bridge does, only methods marked @JSMethod are callable. */
    private static Method jsMethod(UniModule module, String name) {
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)) {
                return method;
            }
        }
        throw new IllegalArgumentException("no @JSMethod named " + name);
    }

    /** Polls getDebugInfo for at most 60 s until the stage ends in ":ok" or ":error". */
    static String awaitJobEnd(UniModule module) throws Exception {
        // An array so the callback can store the latest stage it was given.
        final String[] stage = new String[] { "" };
        JSCallback debug = new JSCallback() {
            @Override
            public void invoke(Object data) {
                stage[0] = JSON.parseObject((String) data).getJSONObject("meta").getString("stage");
            }
        };
        long deadline = System.currentTimeMillis() + 60000L;
        // Sleeps before each poll. The loop stops on a stage ending in :ok or :error, or after 60
        // s with the last stage seen, which the caller then checks.
        do {
            Thread.sleep(20);
            jsMethod(module, "getDebugInfo").invoke(module, debug);
        } while (!stage[0].endsWith(":ok") && !stage[0].endsWith(":error") && System.currentTimeMillis() < deadline);
        return stage[0];
    }

    static Thread copyInBackground(final InputStream in, final OutputStream out) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    // Each chunk is flushed at once, so a reader of out, such as awaitBytes
                    // polling the size, sees the bytes as they arrive.
                    for (int count; (count = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, count);
                        out.flush();
                    }
                    out.close();
                } catch (IOException ignored) {
                }
            }
        });
        // A daemon thread, so a copy still blocked on read does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
