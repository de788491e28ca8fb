/*
 * Robolectric tests that drive the module through ModuleCalls with Bluetooth switched on and the
 * connect permission granted. A print test first attaches a background reader to the shadow
 * socket's output sink. It then queues a job, waits through getDebugInfo for the stage to end in
 * :ok, and compares the received bytes with a fresh build of the same template and data. The
 * failure test checks that each bad input or Bluetooth state answers with its own errCode. After
 * each test the module is disconnected and its answer consumed, so no answer is left in the next
 * test's queue.
 */
package com.midarex.nativeprinter;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.midarex.nativeprinter.template.NativeTemplateCommandBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrintTest {
    /**
     * Upper-case form; connectsReportsAndDisconnects sends it in lower case and expects this form
     * back.
     */
    static final String PRINTER = "00:11:22:33:44:55";
    /**
     * Two text elements and one QR code; printTemplateSendsTheBuiltCommands expects
     * nativeTextCount 2, qrCodeCount 1 and elementCount 3 from it.
     */
    static final String TEMPLATE = "{\"width\":2,\"height\":1,\"elements\":["
            + "{\"type\":\"TEXT_PRODUCT\",\"x\":4,\"y\":4,\"width\":120,\"config\":{\"fontSize\":14}},"
            + "{\"type\":\"TEXT_PRICE\",\"x\":130,\"y\":4,\"width\":60,\"config\":{\"prefix\":\"$\",\"decimal\":2}},"
            + "{\"type\":\"QRCODE\",\"x\":4,\"y\":30,\"width\":60,\"height\":60,\"config\":{}}]}";
    static final String DATA = "{\"productName\":\"Apple\",\"price\":3.5,\"qrCode\":\"LBL-1\"}";

    private final ModuleCalls calls = new ModuleCalls();
    private BluetoothAdapter adapter;

    @Before
    public void switchBluetoothOn() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // Granted before every test, so the connect calls are not refused for lack of permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After
    public void disconnect() throws InterruptedException {
        calls.module.disconnect(calls.callback);
        // Takes disconnect's answer off the queue so that the next test starts with it empty.
        calls.next();
    }

    /** Plays the printer: collects what reaches it over the socket. */
    private ByteArrayOutputStream printerReceives() throws IOException {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // The sink yields whatever the module writes to the socket, and the copy thread moves it
        // into received while the test runs.
        UniAppHostExample.copyInBackground(shadowOf(printerSocket()).getOutputStreamSink(), received);
        return received;
    }

    /** Robolectric hands every device the same socket. */
    private BluetoothSocket printerSocket() throws IOException {
        // Uses the same UUID that the transport connects with.
        return adapter.getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /**
     * Polls every 10 ms for up to 10 s and returns whatever has arrived, even if it is short, so
     * assertArrayEquals shows the shortfall.
     */
    private static byte[] awaitBytes(ByteArrayOutputStream received, int length) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000L;
        while (received.size() < length && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        return received.toByteArray();
    }

    @Test
    public void connectsReportsAndDisconnects() throws Exception {
        // The lower-case address checks that the transport normalizes it.
        calls.module.connect(ModuleCalls.options("deviceId", PRINTER.toLowerCase(), "deviceName", "Label printer"), calls.callback);
        JSONObject connected = calls.next();
        assertTrue(connected.getBooleanValue("success"));
        assertEquals(PRINTER, connected.getString("deviceId"));

        calls.module.isConnected(calls.callback);
        JSONObject state = calls.next();
        assertTrue(state.getBooleanValue("connected"));
        assertEquals("Label printer", state.getString("deviceName"));

        // disconnect answers with connected false, and the later isConnected call must show that
        // the device record was cleared.
        calls.module.disconnect(calls.callback);
        assertFalse(calls.next().getBooleanValue("connected"));
        calls.module.isConnected(calls.callback);
        state = calls.next();
        assertFalse(state.getBooleanValue("connected"));
        assertEquals("", state.getString("deviceId"));
    }

    @Test
    public void printTemplateSendsTheBuiltCommands() throws Exception {
        ByteArrayOutputStream received = printerReceives();
        // The host may hand templateJson as an object and printQty as text.
        calls.module.printTemplate(ModuleCalls.options("deviceId", PRINTER, "templateJson", JSON.parseObject(TEMPLATE), "dataJson", DATA, "printQty", "2"), calls.callback);
        // The first answer only confirms the job was queued; the print runs on the module's
        // executor, so its outcome is read through awaitStage.
        assertEquals("printTemplate:queued", calls.next().getString("message"));

        JSONObject meta = calls.awaitStage("printTemplate:ok").getJSONObject("meta");
        // The arguments 203 and 2 must match those the module builds with for these options;
        // otherwise the byte comparison fails.
        byte[] expected = NativeTemplateCommandBuilder.build(TEMPLATE, DATA, 203, 2);
        assertArrayEquals(expected, awaitBytes(received, expected.length));
        // ISO-8859-1 maps each byte to exactly one char, so a text search works on any command
        // bytes.
        assertTrue(new String(expected, StandardCharsets.ISO_8859_1).contains("PRINT 1,2\r\n"));
        // commandBytes and buildBytes both equal the built length, which shows the bytes were sent
        // unchanged.
        assertEquals(expected.length, meta.getIntValue("commandBytes"));
        assertEquals(expected.length, meta.getIntValue("buildBytes"));
        assertEquals(2, meta.getIntValue("nativeTextCount"));
        assertEquals(1, meta.getIntValue("qrCodeCount"));
        assertEquals(3, meta.getIntValue("elementCount"));
    }

    @Test
    public void printCommandBytesSendsTheDecodedBytes() throws Exception {
        ByteArrayOutputStream received = printerReceives();
        byte[] command = "CLS\r\nPRINT 1,1\r\n".getBytes(StandardCharsets.US_ASCII);
        // NO_WRAP keeps the Base64 text on one line.
        calls.module.printCommandBytes(ModuleCalls.options("deviceId", PRINTER, "base64", Base64.encodeToString(command, Base64.NO_WRAP)), calls.callback);
        assertEquals("printCommandBytes:queued", calls.next().getString("message"));
        assertEquals(command.length, calls.awaitStage("printCommandBytes:ok").getJSONObject("meta").getIntValue("commandBytes"));
        assertArrayEquals(command, awaitBytes(received, command.length));
    }

    @Test
    public void failuresAnswerWithTheirOwnCodes() throws Exception {
        // In order: a blank templateJson, no base64, no deviceId with nothing connected, and a
        // malformed address; each is answered at once with its own code.
        calls.module.printTemplate(ModuleCalls.options("deviceId", PRINTER, "templateJson", " "), calls.callback);
        assertEquals(9011006, calls.next().getIntValue("errCode"));
        calls.module.printCommandBytes(ModuleCalls.options("deviceId", PRINTER), calls.callback);
        assertEquals(9011012, calls.next().getIntValue("errCode"));
        calls.module.printTemplate(ModuleCalls.options("templateJson", TEMPLATE), calls.callback);
        assertEquals(9011002, calls.next().getIntValue("errCode"));
        calls.module.connect(ModuleCalls.options("deviceId", "not-a-mac"), calls.callback);
        assertEquals(9011003, calls.next().getIntValue("errCode"));

        // This is the socket the next connect will use, so the failure set on it reaches the
        // transport.
        BluetoothSocket socket = printerSocket();
        // The shadow fails a connect only on a closed socket, with this exception.
        socket.close();
        shadowOf(socket).setConnectException(new IOException("printer out of range"));
        calls.module.connect(ModuleCalls.options("deviceId", PRINTER), calls.callback);
        JSONObject failed = calls.next();
        assertEquals(9011007, failed.getIntValue("errCode"));
        assertTrue(failed.getString("errMsg").contains("printer out of range"));

        // With the adapter off, ensureConnected stops at its first check and answers 9011001.
        shadowOf(adapter).setEnabled(false);
        calls.module.connect(ModuleCalls.options("deviceId", PRINTER), calls.callback);
        assertEquals(9011001, calls.next().getIntValue("errCode"));
    }
}
