/*
 * Tracks the current job's stage, error, printer, build metrics, write time and print time as the
 * connect and print paths call its setters. attachTo copies a snapshot of all of them into a
 * PluginResult's meta. Every string setter turns null into an empty string, so readers of the meta
 * can compare against "" instead of testing for null. resetBuildMetrics clears only the build
 * fields, while writeMs and lastPrintedAt keep their values until they are set again.
 */
package com.midarex.nativeprinter.debug;

import com.midarex.nativeprinter.support.PluginResult;
import com.midarex.nativeprinter.template.NativeTemplateCommandBuilder;

/**
 * What getDebugInfo reports beyond the module's own fields. Caller threads, the print executor and
 * the write thread all reach it, so every member is synchronized.
 */
public final class NativePrintDebugState {
    private final String backend;
    private final String pluginVersion;
    /**
     * These four strings start empty and no setter stores null, so attachTo always writes a string
     * under their keys.
     */
    private String stage = "";
    private String lastError = "";
    private String currentDeviceId = "";
    private String currentDeviceName = "";
    private long buildMs;
    /**
     * Null until a build result is set, and again after resetBuildMetrics; attachTo then reports 0
     * for every count taken from it.
     */
    private NativeTemplateCommandBuilder.BuildResult buildResult;
    private long writeMs;
    private long lastPrintedAt;

    public NativePrintDebugState(String backend, String pluginVersion) {
        this.backend = backend;
        this.pluginVersion = pluginVersion;
    }

    public synchronized void setStage(String value) {
        stage = value == null ? "" : value;
    }

    public synchronized void setError(String value) {
        lastError = value == null ? "" : value;
    }

    public synchronized void clearError() {
        lastError = "";
    }

    public synchronized String getLastError() {
        return lastError;
    }

    public synchronized void setCurrentDevice(String deviceId, String deviceName) {
        currentDeviceId = deviceId == null ? "" : deviceId;
        currentDeviceName = deviceName == null ? "" : deviceName;
    }

    public synchronized void clearCurrentDevice() {
        // The monitor is already held, so this reentrant call clears the id and the name as one
        // step that no other thread can split.
        setCurrentDevice("", "");
    }

    public synchronized String getCurrentDeviceId() {
        return currentDeviceId;
    }

    public synchronized String getCurrentDeviceName() {
        return currentDeviceName;
    }

    /**
     * writeMs and lastPrintedAt are left as they are, so a debug read taken during a new build
     * still shows the previous job's write time.
     */
    public synchronized void resetBuildMetrics() {
        buildMs = 0L;
        buildResult = null;
    }

    public synchronized void setBuildMs(long value) {
        buildMs = value;
    }

    public synchronized void setBuildResult(NativeTemplateCommandBuilder.BuildResult value) {
        buildResult = value;
    }

    public synchronized void setWriteMs(long value) {
        writeMs = value;
    }

    public synchronized void markPrinted(long timeMs) {
        lastPrintedAt = timeMs;
    }

    /**
     * The module sets its own "writeMs" and "commandBytes" after this, so this state's write time
     * and build size go under names of their own.
     */
    public synchronized PluginResult attachTo(PluginResult result) {
        // The field is read once into a local, so every count below checks the same reference for
        // null.
        NativeTemplateCommandBuilder.BuildResult build = buildResult;
        return result
            .withMeta("backend", backend)
            .withMeta("pluginVersion", pluginVersion)
            .withMeta("stage", stage)
            .withMeta("lastError", lastError)
            .withMeta("currentDeviceId", currentDeviceId)
            .withMeta("currentDeviceName", currentDeviceName)
            .withMeta("buildMs", buildMs)
            .withMeta("buildBytes", build == null ? 0 : build.bytes.length)
            .withMeta("nativeTextCount", build == null ? 0 : build.nativeTextCount)
            .withMeta("rasterTextCount", build == null ? 0 : build.rasterTextCount)
            .withMeta("qrCodeCount", build == null ? 0 : build.qrCodeCount)
            .withMeta("barcodeCount", build == null ? 0 : build.barcodeCount)
            .withMeta("imagePatchCount", build == null ? 0 : build.imagePatchCount)
            .withMeta("lineCount", build == null ? 0 : build.lineCount)
            .withMeta("elementCount", build == null ? 0 : build.elementCount)
            .withMeta("lastWriteMs", writeMs)
            .withMeta("lastPrintedAt", lastPrintedAt);
    }
}
