/*
 * Opens a named serial port, writes whole commands to it and closes it, storing each failure's
 * text in lastError for the caller to read. open has to succeed before write can send anything.
 * port is published only after openPort returns true. close clears the field before closing the
 * port, so a concurrent write sees null instead of a port that is shutting down.
 */
package com.midarex.nativeprinter.transport;

import com.fazecast.jSerialComm.SerialPort;
import com.midarex.nativeprinter.support.ThrowableUtils;

/**
 * A serial port printer, 8N1 at the given baud rate. close() may come from the executor while a
 * write is stuck on the upos-write thread, so no method takes a lock.
 */
public class UposSerialPortTransport {
    private volatile SerialPort port;
    private volatile String lastError = "";

    public boolean open(String path, int baudrate) {
        try {
            SerialPort next = SerialPort.getCommPort(path);
            next.setComPortParameters(baudrate, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            // Blocking write mode with zero timeouts makes writeBytes wait until it can send, so a
            // count below the full length means an error, not a timeout.
            next.setComPortTimeouts(SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
            if (!next.openPort()) {
                lastError = "cannot open " + path + " (error " + next.getLastErrorCode() + ")";
                return false;
            }
            port = next;
            lastError = "";
            return true;
        } catch (Exception e) {
            lastError = "cannot open " + path + ": " + ThrowableUtils.unwrap(e);
            return false;
        }
    }

    public boolean write(byte[] bytes) {
        SerialPort current = port;
        if (current == null) {
            lastError = "serial port is not open";
            return false;
        }
        // Any count other than bytes.length fails the whole write, including -1 on error. For
        // example, 20 of 32 bytes gives "short write: 20 of 32 bytes".
        int written = current.writeBytes(bytes, bytes.length);
        if (written != bytes.length) {
            lastError = "short write: " + written + " of " + bytes.length + " bytes (error " + current.getLastErrorCode() + ")";
            return false;
        }
        return true;
    }

    public void close() {
        SerialPort current = port;
        port = null;
        if (current != null) {
            current.closePort();
        }
    }

    public String getLastError() {
        return lastError;
    }
}
