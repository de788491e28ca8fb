/*
 * Opens, reuses, writes to and closes one RFCOMM socket to a printer chosen by its Bluetooth
 * address. ensureConnected normalizes the address and reuses the open socket when it already
 * serves that address. Otherwise it checks the adapter and the address, drops the old connection
 * and connects anew, recording the printer in the debug state only on success. write sends through
 * the stream taken at connect and reports failure as false, never by throwing. disconnect resets
 * socket, output and connectedDeviceId together.
 */
package com.midarex.nativeprinter.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.midarex.nativeprinter.debug.NativePrintDebugState;
import com.midarex.nativeprinter.support.PluginResult;
import com.midarex.nativeprinter.support.ThrowableUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

/**
 * One Bluetooth Classic SPP connection to a label printer. The module calls it only under its
 * LOCK, so it keeps no lock of its own.
 */
public class GprinterBluetoothTransport {
    /**
     * The well-known Serial Port Profile service UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket socket;
    private OutputStream output;
    private String connectedDeviceId = "";

    public PluginResult ensureConnected(String deviceId, String deviceName, NativePrintDebugState debugState) {
        // Upper-casing lets a lower-case address match the stored one and pass
        // checkBluetoothAddress, which accepts upper-case hex digits only.
        String address = deviceId == null ? "" : deviceId.trim().toUpperCase(Locale.US);
        // An empty deviceId, or the connected printer's own, keeps the open connection.
        if (isConnected() && (address.isEmpty() || address.equals(connectedDeviceId))) {
            // The name comes from the debug state, not from the caller, so a reused connection
            // answers with the name given when it was opened.
            return PluginResult.ok(true, debugState.getCurrentDeviceId(), debugState.getCurrentDeviceName(), "connect:ok");
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return PluginResult.error(9011001, "Bluetooth is not available or is switched off.");
        }
        if (address.isEmpty()) {
            return PluginResult.error(9011002, "deviceId is empty and no printer is connected.");
        }
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return PluginResult.error(9011003, "deviceId is not a valid Bluetooth address: " + deviceId);
        }

        // The old connection and the device record are cleared before connecting, so a failed
        // connect leaves no printer connected instead of the previous one.
        disconnect();
        debugState.clearCurrentDevice();
        BluetoothSocket nextSocket = null;
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            nextSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            nextSocket.connect();
            output = nextSocket.getOutputStream();
            // socket is assigned only after connect and getOutputStream succeed, so isConnected
            // stays false if either of them throws.
            socket = nextSocket;
            connectedDeviceId = address;
            debugState.setCurrentDevice(address, deviceName);
            return PluginResult.ok(true, address, deviceName, "connect:ok");
        } catch (SecurityException e) {
            // The new socket was never stored in the field, so disconnect cannot reach it; it has
            // to be closed here.
            closeQuietly(nextSocket);
            return PluginResult.error(9011004, "Bluetooth permission denied: " + ThrowableUtils.unwrap(e));
        } catch (IOException e) {
            closeQuietly(nextSocket);
            return PluginResult.error(9011007, "Bluetooth connect failed: " + ThrowableUtils.unwrap(e));
        }
    }

    public boolean write(byte[] bytes) {
        if (!isConnected()) {
            return false;
        }
        try {
            output.write(bytes);
            output.flush();
            return true;
        } catch (IOException e) {
            // The connection is kept after a failed write, and the caller only learns of the
            // failure from the false result.
            return false;
        }
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    public void disconnect() {
        closeQuietly(socket);
        socket = null;
        output = null;
        connectedDeviceId = "";
    }

    private static void closeQuietly(BluetoothSocket target) {
        if (target == null) {
            return;
        }
        try {
            target.close();
        } catch (IOException ignored) {
        }
    }
}
