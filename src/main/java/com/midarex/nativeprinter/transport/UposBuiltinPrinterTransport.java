package com.midarex.nativeprinter.transport;

import com.midarex.nativeprinter.support.ThrowableUtils;

import upos.builtin.printer.BuiltinPrinter;

/**
 * The terminal's built-in printer, reached through its maker's SDK. close() may come from the
 * executor while a write is stuck on the upos-write thread, so neither method takes a lock.
 */
public class UposBuiltinPrinterTransport {
    private volatile BuiltinPrinter printer;
    private volatile String lastError = "";

    public boolean write(byte[] bytes) {
        try {
            // Read into a local once, so a close() from another thread cannot null the reference
            // during this write.
            BuiltinPrinter current = printer;
            if (current == null) {
                // Opened lazily: on the first write and again after any failed one.
                current = BuiltinPrinter.open();
                printer = current;
            }
            current.print(bytes);
            lastError = "";
            return true;
        } catch (Exception e) {
            lastError = ThrowableUtils.unwrap(e);
            // The next job opens the printer anew.
            close();
            return false;
        }
    }

    public void close() {
        // Only drops the reference; the next write opens the printer again.
        printer = null;
    }

    public String getLastError() {
        return lastError;
    }
}
