/*
 * Stand-in for the POS terminal maker's built-in printer SDK, which no package registry serves. It
 * appends what it is asked to print to the file named by the system property upos.builtin.printer;
 * without that property the terminal has no built-in printer. The property is read on every call,
 * as a device can go away between jobs.
 */
package upos.builtin.printer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class BuiltinPrinter {
    public static final String DEVICE_PROPERTY = "upos.builtin.printer";

    private BuiltinPrinter() {
    }

    public static BuiltinPrinter open() throws IOException {
        devicePath();
        return new BuiltinPrinter();
    }

    public void print(byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(devicePath(), true);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private static String devicePath() throws IOException {
        String path = System.getProperty(DEVICE_PROPERTY, "").trim();
        if (path.isEmpty()) {
            throw new IOException("no built-in printer present");
        }
        return path;
    }
}
