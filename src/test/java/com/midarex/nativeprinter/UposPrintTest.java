/*
 * Robolectric tests of the module's UPOS path, where printUposCommandBytes answers with the final
 * outcome instead of a queued reply. socat plays a serial printer: it creates a pseudo-terminal
 * and copies what arrives into received.bin. A system property points the built-in printer at a
 * file. The tests cover the order of preference between the two printers, the fallback when the
 * built-in one is absent, the error when neither opens, and a template printed over UPOS. After
 * each test the property is cleared and socat is stopped, so no printer carries over into the next
 * test.
 */
package com.midarex.nativeprinter;

import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.midarex.nativeprinter.template.NativeTemplateCommandBuilder;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Every call names a serialPath or lets the built-in printer succeed, so no test reaches the loop
 * over the machine's own serial ports.
 */
@RunWith(RobolectricTestRunner.class)
public class UposPrintTest {
    /**
     * Plain ASCII command text; these exact bytes are what each printer must receive.
     */
    private static final byte[] COMMAND = "CLS\r\nBAR 10,10,100,2\r\nPRINT 1,1\r\n".getBytes(StandardCharsets.US_ASCII);
    private static final String BASE64 = Base64.encodeToString(COMMAND, Base64.NO_WRAP);

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private final ModuleCalls calls = new ModuleCalls();
    private Process socat;

    @After
    public void unplugPrinters() {
        System.clearProperty("upos.builtin.printer");
        if (socat != null) {
            socat.destroy();
        }
    }

    /** A pty that records what it is sent into received.bin; returns the pty's path. */
    private String serialPrinter() throws Exception {
        File tty = new File(folder.getRoot(), "ttyUPOS");
        // -u copies one way only, from the pty to the file; raw and echo=0 keep the bytes
        // unaltered and stop them from being echoed back.
        socat = new ProcessBuilder("socat", "-u", "PTY,link=" + tty + ",raw,echo=0",
                "CREATE:" + new File(folder.getRoot(), "received.bin")).start();
        // Waits up to about 5 s for socat to create the link; the path is returned even if it
        // never appears, and the print then fails to open it.
        for (int tries = 0; !tty.exists() && tries < 500; tries++) {
            Thread.sleep(10);
        }
        return tty.getPath();
    }

    private File builtinPrinter() {
        File device = new File(folder.getRoot(), "builtin.bin");
        // Setting this property makes the built-in printer available and writing to device, as
        // builtinPrinterComesFirst checks.
        System.setProperty("upos.builtin.printer", device.getPath());
        return device;
    }

    private byte[] received(String name, int length) throws Exception {
        File file = new File(folder.getRoot(), name);
        // Waits up to about 5 s for the file to reach length bytes, then reads whatever it holds.
        for (int tries = 0; (!file.exists() || file.length() < length) && tries < 500; tries++) {
            Thread.sleep(10);
        }
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void serialFirstWritesToTheSerialPort() throws Exception {
        String tty = serialPrinter();
        // The property is unset here, so only the serial port can succeed.
        calls.module.printUposCommandBytes(ModuleCalls.options("base64", BASE64, "prefer", "Serial", "serialPath", tty, "baudrate", 115200), calls.callback);
        // There is no queued reply; this call answers with :ok after the write.
        assertEquals("printUposCommandBytes:ok", calls.next().getString("message"));
        assertArrayEquals(COMMAND, received("received.bin", COMMAND.length));
    }

    @Test
    public void builtinPrinterComesFirst() throws Exception {
        File device = builtinPrinter();
        String tty = serialPrinter();
        calls.module.printUposCommandBytes(ModuleCalls.options("base64", BASE64, "serialPath", tty), calls.callback);
        JSONObject answer = calls.next();
        assertTrue(answer.getBooleanValue("success"));
        assertEquals(COMMAND.length, answer.getJSONObject("meta").getIntValue("commandBytes"));
        assertArrayEquals(COMMAND, Files.readAllBytes(device.toPath()));
        // received.bin stays empty, so the serial port was not written once the built-in printer
        // succeeded.
        assertEquals(0, new File(folder.getRoot(), "received.bin").length());
    }

    @Test
    public void absentBuiltinPrinterFallsBackToTheSerialPort() throws Exception {
        String tty = serialPrinter();
        // prefer is builtin while the property is unset, so the built-in write fails and the job
        // falls back to serialPath.
        calls.module.printUposCommandBytes(ModuleCalls.options("base64", BASE64, "prefer", "builtin", "serialPath", tty), calls.callback);
        assertEquals("printUposCommandBytes:ok", calls.next().getString("message"));
        assertArrayEquals(COMMAND, received("received.bin", COMMAND.length));
    }

    @Test
    public void bothFailingAnswersWithTheSerialError() throws Exception {
        String missing = new File(folder.getRoot(), "ttyMissing").getPath();
        // There is no built-in printer and the path does not exist, so the answer carries the
        // serial open error with the prefix asserted below.
        calls.module.printUposCommandBytes(ModuleCalls.options("base64", BASE64, "serialPath", missing), calls.callback);
        JSONObject answer = calls.next();
        assertEquals(9011020, answer.getIntValue("errCode"));
        assertTrue(answer.getString("errMsg"), answer.getString("errMsg").startsWith("UPOS print failed: upos serial open failed: cannot open " + missing));
        assertEquals("printUposCommandBytes:error", answer.getJSONObject("meta").getString("stage"));
    }

    @Test
    public void base64WithoutBytesAnswersWithAnError() throws Exception {
        // The decoder skips characters outside the alphabet, so this decodes to no bytes.
        calls.module.printUposCommandBytes(ModuleCalls.options("base64", "!!!!"), calls.callback);
        JSONObject answer = calls.next();
        assertEquals(9011012, answer.getIntValue("errCode"));
        assertEquals("printUposCommandBytes:error", answer.getJSONObject("meta").getString("stage"));
    }

    @Test
    public void printTemplateOverUposReachesTheBuiltinPrinter() throws Exception {
        File device = builtinPrinter();
        calls.module.printTemplate(ModuleCalls.options("outputTransport", "UPOS", "templateJson", BluetoothPrintTest.TEMPLATE,
                "dataJson", BluetoothPrintTest.DATA), calls.callback);
        // The UPOS path reports the fixed deviceId builtin-upos instead of a Bluetooth address.
        assertEquals("builtin-upos", calls.next().getString("deviceId"));
        calls.awaitStage("printTemplate:ok");
        // Built with quantity 1, because these options give no printQty.
        assertArrayEquals(NativeTemplateCommandBuilder.build(BluetoothPrintTest.TEMPLATE, BluetoothPrintTest.DATA, 203, 1), Files.readAllBytes(device.toPath()));
    }
}
