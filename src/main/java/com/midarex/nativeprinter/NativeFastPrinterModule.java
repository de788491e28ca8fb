/*
 * Exposes JavaScript-callable methods that connect a Bluetooth printer and print either commands
 * built from a template or raw base64 command bytes, over Bluetooth or over UPOS (a built-in
 * printer or a serial port). Each print method checks its options and connection, then hands the
 * work to a single-thread executor. The executor records its progress in the volatile LAST_*
 * fields and in DEBUG_STATE, and debugResult attaches that progress as metadata to every reply.
 * LOCK serializes use of the Bluetooth transport. UPOS writes go through dispatchUposPrint, and
 * each device write there is bounded by a timeout thread.
 */
package com.midarex.nativeprinter;

import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.midarex.nativeprinter.debug.NativePrintDebugState;
import com.midarex.nativeprinter.support.PluginResult;
import com.midarex.nativeprinter.support.SafeJson;
import com.midarex.nativeprinter.support.ThrowableUtils;
import com.midarex.nativeprinter.template.NativeTemplateCommandBuilder;
import com.midarex.nativeprinter.transport.GprinterBluetoothTransport;
import com.midarex.nativeprinter.transport.UposBuiltinPrinterTransport;
import com.midarex.nativeprinter.transport.UposSerialPortTransport;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniModule;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NativeFastPrinterModule extends UniModule {
    private static final String BACKEND = "gprinter-sdk";
    private static final String PLUGIN_VERSION = "1.2.8";
    private static final String BUILD_TIME = String.valueOf(System.currentTimeMillis());

    /**
     * Guards every use of the Bluetooth transport, so a connect or disconnect from the JavaScript
     * thread cannot interleave with a write running on the print executor.
     */
    private static final Object LOCK = new Object();
    /**
     * One worker thread, so queued print jobs run one at a time in submission order, and a slow or
     * timed-out job delays every later one.
     */
    private static final ExecutorService PRINT_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final NativePrintDebugState DEBUG_STATE = new NativePrintDebugState(BACKEND, PLUGIN_VERSION);
    private static final GprinterBluetoothTransport BLUETOOTH_TRANSPORT = new GprinterBluetoothTransport();
    private static final UposBuiltinPrinterTransport UPOS_BUILTIN_TRANSPORT = new UposBuiltinPrinterTransport();
    private static final UposSerialPortTransport UPOS_SERIAL_TRANSPORT = new UposSerialPortTransport();

    /**
     * Last-known progress values, written from the executor and timeout threads and read by
     * debugResult on whichever thread answers JavaScript; volatile makes each write visible to
     * those readers.
     */
    private static volatile String LAST_STAGE = "";
    private static volatile String LAST_ERROR = "";
    private static volatile int LAST_COMMAND_BYTES = 0;
    private static volatile long LAST_WRITE_MS = 0L;

    private static void setStage(String value) {
        // Null becomes an empty string so the reply metadata never carries null, and the same
        // value is mirrored into DEBUG_STATE.
        LAST_STAGE = value == null ? "" : value;
        DEBUG_STATE.setStage(LAST_STAGE);
    }

    private static void setError(String value) {
        LAST_ERROR = value == null ? "" : value;
        DEBUG_STATE.setError(LAST_ERROR);
    }

    private static void clearError() {
        LAST_ERROR = "";
        DEBUG_STATE.clearError();
    }

    private static void setCommandBytes(int value) {
        // Negative values clamp to zero; unlike the neighbouring setters this updates only the
        // local field, not DEBUG_STATE.
        LAST_COMMAND_BYTES = Math.max(0, value);
    }

    private static void setWriteMs(long value) {
        LAST_WRITE_MS = Math.max(0L, value);
        DEBUG_STATE.setWriteMs(LAST_WRITE_MS);
    }

    @JSMethod(uiThread = false)
    public void connect(JSONObject options, JSCallback callback) {
        String deviceId = SafeJson.getString(options, "deviceId", "");
        String deviceName = SafeJson.getString(options, "deviceName", "");
        // ensureConnected takes the lock and returns a result that already carries debug metadata,
        // so it is sent back unchanged.
        PluginResult result = ensureConnected(deviceId, deviceName);
        if (callback != null) callback.invoke(result.toJsonString());
    }

    @JSMethod(uiThread = false)
    public void disconnect(JSCallback callback) {
        synchronized (LOCK) {
            BLUETOOTH_TRANSPORT.disconnect();
            DEBUG_STATE.clearCurrentDevice();
            setStage("disconnect:ok");
            clearError();
        }
        // The reply reports connected as false with an empty device id and name, whatever the
        // transport did.
        if (callback != null) callback.invoke(debugResult(PluginResult.ok(false, "", "", "disconnect:ok")).toJsonString());
    }

    @JSMethod(uiThread = false)
    public void isConnected(JSCallback callback) {
        boolean connected;
        synchronized (LOCK) {
            // Read under the lock, so the answer is never taken while a connect or write holds the
            // transport.
            connected = BLUETOOTH_TRANSPORT.isConnected();
        }
        if (callback != null) {
            callback.invoke(debugResult(PluginResult.ok(connected, DEBUG_STATE.getCurrentDeviceId(), DEBUG_STATE.getCurrentDeviceName(), "isConnected:ok")).toJsonString());
        }
    }

    @JSMethod(uiThread = false)
    public void getDebugInfo(JSCallback callback) {
        boolean connected;
        synchronized (LOCK) {
            connected = BLUETOOTH_TRANSPORT.isConnected();
        }
        // Same answer as isConnected except for the label; its metadata gives the stage, error,
        // byte count and write time of the most recent job.
        if (callback != null) {
            callback.invoke(debugResult(PluginResult.ok(connected, DEBUG_STATE.getCurrentDeviceId(), DEBUG_STATE.getCurrentDeviceName(), "debug:ok")).toJsonString());
        }
    }

    @JSMethod(uiThread = false)
    public void printTemplate(JSONObject options, final JSCallback callback) {
        String deviceId = SafeJson.getString(options, "deviceId", "");
        String deviceName = SafeJson.getString(options, "deviceName", "");
        final String templateJson = SafeJson.getString(options, "templateJson", "");
        final String dataJson = SafeJson.getString(options, "dataJson", "{}");
        // Defaults are 203 dpi, a dataJson of "{}", and a missing dataJson uses the same "{}"
        // default.
        final int dpi = SafeJson.getInt(options, "dpi", 203);
        // Quantities below one become one, so 0 or -3 both print a single copy.
        final int printQty = Math.max(1, SafeJson.getInt(options, "printQty", 1));
        final String outputTransport = SafeJson.getString(options, "outputTransport", "bluetooth");
        final String uposPrefer = SafeJson.getString(options, "uposPrefer", "builtin");
        final String uposSerialPath = SafeJson.getString(options, "uposSerialPath", "");
        // Baud rates below 1200 are raised to 1200, for example 300 becomes 1200; the default is
        // 9600.
        final int uposBaudrate = Math.max(1200, SafeJson.getInt(options, "uposBaudrate", 9600));
        // Any other outputTransport value, including an unknown one, selects Bluetooth.
        final boolean useUpos = "upos".equalsIgnoreCase(outputTransport);

        // An empty or whitespace-only template answers with 9011006 at once, before any connection
        // attempt.
        if (templateJson == null || templateJson.trim().isEmpty()) {
            if (callback != null) callback.invoke(errorResult(9011006, "Template json is empty.").toJsonString());
            return;
        }

        // UPOS output skips the Bluetooth connection entirely; for Bluetooth, a failed connect is
        // returned as the reply and nothing is queued.
        if (!useUpos) {
            PluginResult connectResult = ensureConnected(deviceId, deviceName);
            if (!connectResult.success) {
                if (callback != null) callback.invoke(connectResult.toJsonString());
                return;
            }
        }

        setStage("printTemplate:queued");
        // The callback fires before the job runs, so success here only means queued; the real
        // outcome shows up later in the stage and lastError returned by getDebugInfo.
        if (callback != null) {
            callback.invoke(
                debugResult(
                    PluginResult.ok(
                        true,
                        useUpos ? "builtin-upos" : DEBUG_STATE.getCurrentDeviceId(),
                        useUpos ? "Built-in UPOS" : DEBUG_STATE.getCurrentDeviceName(),
                        "printTemplate:queued"
                    )
                ).toJsonString()
            );
        }

        PRINT_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clears the previous job's metrics so the debug info describes only this one.
                    DEBUG_STATE.resetBuildMetrics();
                    setStage("build-command");
                    long buildStart = System.currentTimeMillis();
                    NativeTemplateCommandBuilder.BuildResult buildResult = NativeTemplateCommandBuilder.buildWithStats(
                        templateJson,
                        dataJson,
                        dpi,
                        printQty
                    );
                    // The clamp keeps the build time at zero or above if the clock moves
                    // backwards.
                    DEBUG_STATE.setBuildMs(Math.max(0, System.currentTimeMillis() - buildStart));
                    DEBUG_STATE.setBuildResult(buildResult);

                    // An empty build ends the job in the error stage and nothing is written.
                    if (buildResult.bytes == null || buildResult.bytes.length == 0) {
                        setError("built command bytes empty");
                        setStage("printTemplate:error");
                        return;
                    }

                    if (useUpos) {
                        setCommandBytes(buildResult.bytes.length);
                        setStage("write-upos-command");
                        boolean uposResult = dispatchUposPrint(buildResult.bytes, uposPrefer, uposSerialPath, uposBaudrate);
                        if (!uposResult) {
                            setStage("printTemplate:error");
                            // Keeps the more specific message that dispatchUposPrint or its
                            // helpers already set, falling back to a generic one only when none
                            // exists.
                            if (DEBUG_STATE.getLastError() == null || DEBUG_STATE.getLastError().isEmpty()) {
                                setError("upos write failed");
                            }
                            return;
                        }
                        DEBUG_STATE.markPrinted(System.currentTimeMillis());
                        setStage("printTemplate:ok");
                        clearError();
                        return;
                    }

                    long writeStart = System.currentTimeMillis();
                    // Connection is checked again under the lock, because it can drop between
                    // queuing and running.
                    synchronized (LOCK) {
                        if (!BLUETOOTH_TRANSPORT.isConnected()) {
                            // The callback has already fired, so errorResult here only records the
                            // message through setError; its return value is not sent anywhere.
                            errorResult(9011005, "Bluetooth printer transport is not ready.");
                            return;
                        }

                        setStage("write-command");
                        boolean writeResult = BLUETOOTH_TRANSPORT.write(buildResult.bytes);
                        if (!writeResult) {
                            errorResult(9011011, "Printer writeDataImmediately returned false.");
                            return;
                        }
                    }
                    // Byte count and write time are recorded only after a successful write.
                    setCommandBytes(buildResult.bytes.length);
                    setWriteMs(Math.max(0, System.currentTimeMillis() - writeStart));
                    DEBUG_STATE.markPrinted(System.currentTimeMillis());
                    setStage("printTemplate:ok");
                    clearError();
                } catch (Throwable throwable) {
                    setError(ThrowableUtils.unwrap(throwable));
                    setStage("printTemplate:error");
                    return;
                }
            }
        });
    }

    @JSMethod(uiThread = false)
    public void printCommandBytes(JSONObject options, JSCallback callback) {
        String deviceId = SafeJson.getString(options, "deviceId", "");
        String deviceName = SafeJson.getString(options, "deviceName", "");
        final String base64 = SafeJson.getString(options, "base64", "");
        if (base64 == null || base64.trim().isEmpty()) {
            // Empty input answers with 9011012 at once and neither connects nor queues anything.
            if (callback != null) callback.invoke(errorResult(9011012, "base64 is empty.").toJsonString());
            return;
        }

        PluginResult connectResult = ensureConnected(deviceId, deviceName);
        if (!connectResult.success) {
            if (callback != null) callback.invoke(connectResult.toJsonString());
            return;
        }

        setStage("printCommandBytes:queued");
        if (callback != null) {
            // As in printTemplate, this reply only confirms the job was queued, not that it
            // printed.
            callback.invoke(debugResult(PluginResult.ok(true, DEBUG_STATE.getCurrentDeviceId(), DEBUG_STATE.getCurrentDeviceName(), "printCommandBytes:queued")).toJsonString());
        }

        PRINT_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Decoding runs on the executor, so malformed base64 throws there and ends in
                    // the catch as printCommandBytes:error instead of being reported to the
                    // callback.
                    byte[] commandBytes = Base64.decode(base64, Base64.DEFAULT);
                    if (commandBytes == null || commandBytes.length == 0) {
                        setError("decoded bytes empty");
                        setStage("printCommandBytes:error");
                        return;
                    }

                    long writeStart = System.currentTimeMillis();
                    synchronized (LOCK) {
                        if (!BLUETOOTH_TRANSPORT.isConnected()) {
                            // Only records the message; the queued reply has already been sent.
                            errorResult(9011005, "Bluetooth printer transport is not ready.");
                            return;
                        }

                        setStage("write-raw-command");
                        boolean writeResult = BLUETOOTH_TRANSPORT.write(commandBytes);
                        if (!writeResult) {
                            errorResult(9011011, "Printer writeDataImmediately returned false.");
                            return;
                        }
                    }
                    setCommandBytes(commandBytes.length);
                    setWriteMs(Math.max(0, System.currentTimeMillis() - writeStart));
                    DEBUG_STATE.markPrinted(System.currentTimeMillis());
                    setStage("printCommandBytes:ok");
                    clearError();
                } catch (Throwable throwable) {
                    setError(ThrowableUtils.unwrap(throwable));
                    setStage("printCommandBytes:error");
                    return;
                }
            }
        });
    }

    @JSMethod(uiThread = false)
    public void printUposCommandBytes(JSONObject options, final JSCallback callback) {
        final String base64 = SafeJson.getString(options, "base64", "");
        final String prefer = SafeJson.getString(options, "prefer", "builtin");
        final String explicitSerialPath = SafeJson.getString(options, "serialPath", "");
        // Same 1200 floor and 9600 default as printTemplate's uposBaudrate.
        final int baudrate = Math.max(1200, SafeJson.getInt(options, "baudrate", 9600));
        if (base64 == null || base64.trim().isEmpty()) {
            if (callback != null) callback.invoke(errorResult(9011012, "base64 is empty.").toJsonString());
            return;
        }

        setStage("printUposCommandBytes:queued");
        // Unlike the Bluetooth print methods, the callback is invoked from the executor after the
        // write finishes, so the reply carries the real outcome; no Bluetooth connection is
        // involved.
        PRINT_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] commandBytes = Base64.decode(base64, Base64.DEFAULT);
                    if (commandBytes == null || commandBytes.length == 0) {
                        setError("decoded bytes empty");
                        setStage("printUposCommandBytes:error");
                        if (callback != null) callback.invoke(errorResult(9011012, "decoded bytes empty").toJsonString());
                        return;
                    }

                    setCommandBytes(commandBytes.length);
                    boolean ok = dispatchUposPrint(commandBytes, prefer, explicitSerialPath, baudrate);
                    DEBUG_STATE.markPrinted(System.currentTimeMillis());
                    if (ok) {
                        setStage("printUposCommandBytes:ok");
                        clearError();
                        if (callback != null) callback.invoke(debugResult(PluginResult.ok(true, "", "", "printUposCommandBytes:ok")).toJsonString());
                    } else {
                        setStage("printUposCommandBytes:error");
                        if (DEBUG_STATE.getLastError() == null || DEBUG_STATE.getLastError().isEmpty()) {
                            setError("upos write failed");
                        }
                        // Error 9011020 includes the last recorded message, for example "UPOS
                        // print failed: upos write timeout".
                        if (callback != null) callback.invoke(errorResult(9011020, "UPOS print failed: " + DEBUG_STATE.getLastError()).toJsonString());
                    }
                } catch (Throwable throwable) {
                    setError(ThrowableUtils.unwrap(throwable));
                    setStage("printUposCommandBytes:error");
                    // Error 9011021 covers exceptions thrown outside the write helpers, such as
                    // malformed base64.
                    if (callback != null) callback.invoke(errorResult(9011021, "UPOS print exception: " + DEBUG_STATE.getLastError()).toJsonString());
                }
            }
        });
    }

    /**
     * A prefer value of "serial" (any case) uses only the serial port; every other value tries the
     * built-in printer first, then the serial port.
     */
    private static boolean dispatchUposPrint(final byte[] commandBytes, String prefer, String explicitSerialPath, int baudrate) {
        if (commandBytes == null || commandBytes.length == 0) {
            setError("bytes empty");
            return false;
        }
        long uposStart = System.currentTimeMillis();
        boolean written = false;
        if ("serial".equalsIgnoreCase(prefer)) {
            written = writeBySerial(commandBytes, explicitSerialPath, baudrate);
        } else {
            // Fall back to the serial port when the built-in printer fails.
            written = writeByBuiltinPrinter(commandBytes);
            if (!written) {
                written = writeBySerial(commandBytes, explicitSerialPath, baudrate);
            }
        }
        // The recorded write time covers the whole dispatch, including a failed built-in attempt
        // and its timeout before the serial fallback.
        setWriteMs(Math.max(0, System.currentTimeMillis() - uposStart));
        return written;
    }

    private static boolean writeByBuiltinPrinter(final byte[] commandBytes) {
        try {
            setStage("upos:builtin:write");
            // Timeout grows with the payload size, as computed by estimateUposWriteTimeoutMs.
            boolean ok = runUposWriteWithTimeout(new UposWriteOp() {
                @Override
                public boolean run() {
                    return UPOS_BUILTIN_TRANSPORT.write(commandBytes);
                }
            }, estimateUposWriteTimeoutMs(commandBytes == null ? 0 : commandBytes.length), "upos:builtin:write:timeout");
            // A timeout also returns false, so the "upos write timeout" message set by
            // runUposWriteWithTimeout is replaced by this one, which appends the transport's own
            // last error.
            if (!ok) {
                setError("upos builtin failed: " + UPOS_BUILTIN_TRANSPORT.getLastError());
            }
            return ok;
        } catch (Throwable throwable) {
            setError(ThrowableUtils.unwrap(throwable));
            return false;
        }
    }

    private static boolean writeBySerial(final byte[] commandBytes, String explicitSerialPath, int baudrate) {
        try {
            // A blank or null path counts as no path, which selects the scan over
            // SERIAL_PORT_CANDIDATES below.
            final String normalizedPath = explicitSerialPath == null || explicitSerialPath.trim().isEmpty() ? null : explicitSerialPath.trim();
            if (normalizedPath != null) {
                setStage("upos:serial:open:" + normalizedPath);
                // Closing first means open always starts from a closed transport, even if an
                // earlier attempt left a port open.
                UPOS_SERIAL_TRANSPORT.close();
                boolean opened = UPOS_SERIAL_TRANSPORT.open(normalizedPath, baudrate);
                if (!opened) {
                    setError("upos serial open failed: " + UPOS_SERIAL_TRANSPORT.getLastError());
                    return false;
                }
                setStage("upos:serial:write");
                boolean written = runUposWriteWithTimeout(new UposWriteOp() {
                    @Override
                    public boolean run() {
                        return UPOS_SERIAL_TRANSPORT.write(commandBytes);
                    }
                }, estimateUposWriteTimeoutMs(commandBytes == null ? 0 : commandBytes.length), "upos:serial:write:timeout");
                if (!written) {
                    setError("upos serial write failed: " + UPOS_SERIAL_TRANSPORT.getLastError());
                }
                // The explicit port is closed after the write whether it succeeded or not, and no
                // other port is tried.
                UPOS_SERIAL_TRANSPORT.close();
                return written;
            }
            // No explicit path: try each known port until one accepts the write.
            for (String candidate : SERIAL_PORT_CANDIDATES) {
                setStage("upos:serial:open:" + candidate);
                UPOS_SERIAL_TRANSPORT.close();
                boolean opened = UPOS_SERIAL_TRANSPORT.open(candidate, baudrate);
                if (opened) {
                    setStage("upos:serial:write");
                    boolean written = runUposWriteWithTimeout(new UposWriteOp() {
                        @Override
                        public boolean run() {
                            return UPOS_SERIAL_TRANSPORT.write(commandBytes);
                        }
                    }, estimateUposWriteTimeoutMs(commandBytes == null ? 0 : commandBytes.length), "upos:serial:write:timeout");
                    if (written) {
                        UPOS_SERIAL_TRANSPORT.close();
                        return true;
                    }
                    // A port that opens but rejects the write is closed and the next candidate is
                    // tried; ports that fail to open are skipped without recording an error.
                    UPOS_SERIAL_TRANSPORT.close();
                }
            }
        } catch (Throwable throwable) {
            setError(ThrowableUtils.unwrap(throwable));
            return false;
        }
        // Reached only after every candidate failed, and this message replaces any per-port
        // message recorded during the scan.
        setError("upos serial open failed: no candidate ports worked");
        return false;
    }

    /**
     * For example, 10,000 bytes is 9 full KiB, so 9 × 900 = 8,100 ms extra and 23,100 ms in all;
     * 200 KiB gives 180,000 extra, limited to 150,000, so 165,000 ms; anything under 1 KiB gets
     * the 15,000 ms base.
     */
    private static long estimateUposWriteTimeoutMs(int payloadLength) {
        // 15 s base plus 900 ms per full KiB, capped at 180 s.
        long extra = Math.min(150000L, Math.max(0, payloadLength) / 1024L * 900L);
        long timeout = 15000L + extra;
        if (timeout < 15000L) {
            timeout = 15000L;
        }
        if (timeout > 180000L) {
            timeout = 180000L;
        }
        return timeout;
    }

    /**
     * Runs op on a new thread and waits up to timeoutMs, but never less than 1,000 ms; it returns
     * op's result if op finished in time and false otherwise, and a null op returns false at once.
     */
    private static boolean runUposWriteWithTimeout(final UposWriteOp op, long timeoutMs, String timeoutStage) {
        if (op == null) {
            return false;
        }
        // One-element arrays let the anonymous runnable store results that the waiting thread
        // reads after join.
        final boolean[] done = new boolean[] { false };
        final boolean[] ok = new boolean[] { false };
        // Run the write on a daemon thread so a stuck device cannot block the print queue forever.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ok[0] = op.run();
                } catch (Throwable throwable) {
                    ok[0] = false;
                    // An exception from the device write is recorded as the last error and counts
                    // as a failed write.
                    setError(ThrowableUtils.unwrap(throwable));
                } finally {
                    done[0] = true;
                }
            }
        }, "upos-write");
        // A daemon thread does not keep the process alive if a write never returns.
        thread.setDaemon(true);
        thread.start();
        try {
            // join returns when the thread ends or the wait elapses; an interrupt just ends the
            // wait early, and an unfinished write is then handled as a timeout.
            thread.join(Math.max(1000L, timeoutMs));
        } catch (InterruptedException ignored) {
        }
        // On timeout both UPOS transports are closed, whichever one was writing; the worker thread
        // is not stopped and may keep running in the background.
        if (!done[0]) {
            setStage(timeoutStage);
            setError("upos write timeout");
            try {
                UPOS_SERIAL_TRANSPORT.close();
            } catch (Throwable ignored) {
            }
            try {
                UPOS_BUILTIN_TRANSPORT.close();
            } catch (Throwable ignored) {
            }
            return false;
        }
        return ok[0];
    }

    /**
     * Device write passed to runUposWriteWithTimeout; it returns true when the device accepted the
     * bytes.
     */
    private interface UposWriteOp {
        boolean run();
    }

    private PluginResult ensureConnected(String deviceId, String deviceName) {
        synchronized (LOCK) {
            // The transport is given DEBUG_STATE and records the current device in it, which the
            // success reply below reads back.
            PluginResult result = BLUETOOTH_TRANSPORT.ensureConnected(deviceId, deviceName, DEBUG_STATE);
            if (!result.success) {
                return debugResult(result);
            }
            return debugResult(PluginResult.ok(true, DEBUG_STATE.getCurrentDeviceId(), DEBUG_STATE.getCurrentDeviceName(), "connect:ok"));
        }
    }

    private static PluginResult errorResult(int errCode, String errMsg) {
        // The message is recorded before the reply is built, so the reply's lastError metadata
        // matches the error it returns.
        setError(errMsg == null ? "" : errMsg);
        return debugResult(PluginResult.error(errCode, errMsg));
    }

    private static PluginResult debugResult(PluginResult result) {
        // Every reply to JavaScript passes through here, so each one carries the last stage,
        // error, byte count and write time alongside whatever DEBUG_STATE attaches.
        return DEBUG_STATE.attachTo(result)
            .withMeta("backend", BACKEND)
            .withMeta("pluginVersion", PLUGIN_VERSION)
            .withMeta("buildTime", BUILD_TIME)
            .withMeta("stage", LAST_STAGE)
            .withMeta("lastError", LAST_ERROR)
            .withMeta("commandBytes", LAST_COMMAND_BYTES)
            .withMeta("writeMs", LAST_WRITE_MS);
    }

    /**
     * Tried in this order when no serial path is given; the first port that opens and accepts the
     * write is used.
     */
    private static final String[] SERIAL_PORT_CANDIDATES = new String[] {
        "/dev/ttyS1",
        "/dev/ttyS0",
        "/dev/ttyMSM0",
        "/dev/ttyMSM1",
        "/dev/ttyUSB0",
        "/dev/ttyACM0"
    };
}
