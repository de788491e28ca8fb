/*
 * Robolectric tests, so that Bitmap, Color and Base64 run on the JVM, for the builder that turns a
 * JSON label template and JSON data into printer command bytes. Each case builds through build,
 * which fixes a 2 by 1 size at 203 dpi, splits the bytes with Commands into text lines and raw
 * bitmap rows, and checks the lines, the bitmap bits and the counters in BuildResult. The expected
 * values fit a scale of 406 dots per 192 template units plus an 18 dot downward shift: x 120
 * becomes 254, and y 50 becomes 106 + 18 = 124.
 */
package com.midarex.nativeprinter.template;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NativeTemplateCommandBuilderTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** The command lines of a build, each BITMAP header followed directly by its raw rows and CRLF. */
    private static final class Commands {
        final List<String> lines = new ArrayList<>();
        final List<byte[]> bitmaps = new ArrayList<>();

        /**
         * Walks the bytes one command at a time: a plain line runs to CRLF, while a BITMAP header
         * ends at its fifth comma because the row data follows it directly.
         */
        Commands(byte[] bytes) {
            int start = 0;
            while (start < bytes.length) {
                boolean bitmap = new String(bytes, start, Math.min(7, bytes.length - start), StandardCharsets.ISO_8859_1).equals("BITMAP ");
                int end = start;
                int commas = 0;
                // For a BITMAP header the loop only counts commas; for other lines it stops at the
                // CR that begins CRLF.
                while (bitmap ? commas < 5 : bytes[end] != '\r' || bytes[end + 1] != '\n') {
                    commas += bytes[end++] == ',' ? 1 : 0;
                }
                String line = new String(bytes, start, end - start, StandardCharsets.ISO_8859_1);
                lines.add(line);
                start = bitmap ? end : end + 2;
                if (bitmap) {
                    // substring(7) drops the "BITMAP " prefix, and split drops the trailing empty
                    // field, leaving x, y, bytes per row, rows and mode.
                    String[] fields = line.substring(7).split(",");
                    // For BITMAP 8,166,5,34,0, the payload is 5 × 34 = 170 bytes, and the next
                    // assertion expects CRLF right after it.
                    int length = Integer.parseInt(fields[2]) * Integer.parseInt(fields[3]);
                    bitmaps.add(Arrays.copyOfRange(bytes, start, start + length));
                    assertEquals(line, "\r\n", new String(bytes, start + length, 2, StandardCharsets.ISO_8859_1));
                    start += length + 2;
                }
            }
        }

        /**
         * Keeps output order, which the tests rely on when they compare against ordered lists.
         */
        List<String> starting(String prefix) {
            List<String> found = new ArrayList<>();
            for (String line : lines) {
                if (line.startsWith(prefix)) {
                    found.add(line);
                }
            }
            return found;
        }
    }

    private static NativeTemplateCommandBuilder.BuildResult build(String elements, String data, int copies) throws Exception {
        // Width 2 and height 1 with no unit come out as SIZE 50.8 mm,25.4 mm, so they are read as
        // inches.
        return NativeTemplateCommandBuilder.buildWithStats("{\"width\":2,\"height\":1,\"elements\":[" + elements + "]}", data, 203, copies);
    }

    private static List<String> lines(String elements, String data) throws Exception {
        return new Commands(build(elements, data, 1).bytes).lines;
    }

    private static String pngDataUri() {
        // A fully black 16 by 16 PNG, returned as a data URI for image sources.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps the Base64 on one line so it can sit inside a JSON string.
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /** Whether any dot prints: in BITMAP a 0 bit is a dot and a 1 bit leaves paper. */
    private static boolean hasDot(byte[] rows) {
        for (byte value : rows) {
            // 0xff is eight paper bits, so any other byte holds at least one dot.
            if (value != (byte) 0xff) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void buildsEveryElementType() throws Exception {
        File png = folder.newFile("logo.png");
        FileOutputStream out = new FileOutputStream(png);
        out.write(Base64.decode(pngDataUri().substring(22), Base64.DEFAULT));
        out.close();
        String elements = "{\"type\":\"TEXT_PRODUCT\",\"x\":4,\"y\":4,\"width\":100,\"config\":{\"textAlign\":\"left\"}},"
                + "{\"type\":\"TEXT_STATIC\",\"x\":4,\"y\":30,\"width\":80,\"config\":{\"text\":\"Caf\u00e9\"}},"
                + "{\"type\":\"TEXT_PRICE\",\"x\":120,\"y\":4,\"width\":60,\"config\":{\"prefix\":\"$\",\"decimal\":2,\"textAlign\":\"left\"}},"
                + "{\"type\":\"QRCODE\",\"x\":4,\"y\":50,\"width\":57,\"height\":57,\"config\":{\"errorLevel\":\"h\"}},"
                + "{\"type\":\"BARCODE\",\"x\":70,\"y\":50,\"width\":96,\"height\":30,\"config\":{\"barcodeType\":\"ean13\"}},"
                + "{\"type\":\"BARCODE\",\"x\":170,\"y\":50,\"width\":20,\"height\":40,\"config\":{\"orientation\":\"vertical\"}},"
                + "{\"type\":\"IMAGE\",\"x\":4,\"y\":70,\"width\":16,\"height\":16,\"config\":{\"src\":\"" + pngDataUri() + "\"}},"
                + "{\"type\":\"IMAGE\",\"x\":30,\"y\":70,\"width\":16,\"height\":16,\"config\":{\"src\":\"file://" + png.getPath() + "\"}},"
                + "{\"type\":\"NUTRITION\",\"x\":100,\"y\":60,\"width\":80,\"height\":60,\"config\":{\"calories\":\"120\",\"fat\":\"5\",\"fatUnit\":\"g\"}},"
                + "{\"type\":\"BLANK\",\"border\":\"line\",\"x\":0,\"y\":40,\"width\":192,\"height\":1}";
        String data = "{\"productName\":\"Apple\",\"price\":\"3.5\",\"qrCode\":\"LBL-0001\",\"barcode\":\"4006381333931\"}";
        NativeTemplateCommandBuilder.BuildResult result = build(elements, data, 2);
        Commands commands = new Commands(result.bytes);

        // The first six lines form the header, which is why the other tests read the first element
        // command at get(6).
        assertEquals(Arrays.asList("SIZE 50.8 mm,25.4 mm", "GAP 0 mm,0 mm", "CODEPAGE 1252", "DENSITY 14", "SPEED 5", "CLS"), commands.lines.subList(0, 6));
        // Only the product and the price come out as native TEXT, since the Café element is
        // rasterized; 3.5 with two decimals and a $ prefix prints as $3.50.
        assertEquals(Arrays.asList("TEXT 8,26,\"TSS24.BF2\",0,1,1,\"Apple\"", "TEXT 254,26,\"TSS24.BF2\",0,1,1,\"$3.50\""), commands.starting("TEXT "));
        assertEquals(Arrays.asList("QRCODE 8,124,H,5,A,0,\"LBL-0001\""), commands.starting("QRCODE "));
        // Height 30 becomes 63 dots and the lowercase ean13 maps to EAN13.
        assertEquals(Arrays.asList("BARCODE 148,124,\"EAN13\",63,1,0,2,3,\"4006381333931\""), commands.starting("BARCODE "));
        // The line-bordered BLANK of width 192 spans the full 406 dots.
        assertEquals(Arrays.asList("BAR 0,103,406,2"), commands.starting("BAR "));
        // Raster text, the vertical barcode, both images and the nutrition panel, in that order.
        List<String> bitmaps = commands.starting("BITMAP ");
        // A 16 unit image scales to 34 dots, so 5 bytes per row and 34 rows; the 80 by 60 panel
        // gives 169 dots, so 22 bytes, by 127 rows.
        assertEquals(Arrays.asList("BITMAP 359,124,6,85,0,", "BITMAP 8,166,5,34,0,", "BITMAP 63,166,5,34,0,", "BITMAP 211,145,22,127,0,"), bitmaps.subList(1, 5));
        assertEquals("PRINT 1,2", commands.lines.get(commands.lines.size() - 1));
        assertTrue(bitmaps.get(0).startsWith("BITMAP 0,69,"));
        // Every patch prints its dark pixels as 0 bits: the text, bars and panel are dots on a
        // paper corner, and each black image is dots from its fourth column.
        for (int index : new int[] {0, 1, 4}) {
            assertTrue(commands.bitmaps.get(index)[0] == (byte) 0xff && hasDot(commands.bitmaps.get(index)));
        }
        assertEquals((byte) 0xe0, commands.bitmaps.get(2)[0]);
        assertEquals((byte) 0xe0, commands.bitmaps.get(3)[0]);

        // Raster text is counted apart from image patches, so five BITMAP blocks give one raster
        // text and four patches, and both barcodes count though one is drawn as a bitmap.
        assertEquals(2, result.nativeTextCount);
        assertEquals(1, result.rasterTextCount);
        assertEquals(1, result.qrCodeCount);
        assertEquals(2, result.barcodeCount);
        assertEquals(4, result.imagePatchCount);
        assertEquals(1, result.lineCount);
        // elementCount counts all ten elements, whatever each emits.
        assertEquals(10, result.elementCount);
    }

    @Test
    public void choosesNativeOrRasterText() throws Exception {
        // Plain goes native, Café and the forceRasterText element go raster, and the full-width
        // yen price goes native after mapping.
        NativeTemplateCommandBuilder.BuildResult result = build(
                "{\"type\":\"TEXT_STATIC\",\"config\":{\"text\":\"Plain\"}},"
                        + "{\"type\":\"TEXT_STATIC\",\"config\":{\"text\":\"Caf\u00e9\"}},"
                        + "{\"type\":\"TEXT_STATIC\",\"config\":{\"text\":\"Forced\",\"forceRasterText\":true}},"
                        + "{\"type\":\"TEXT_PRICE\",\"config\":{\"text\":\"\uffe512.50\"}}", "{}", 1);
        assertEquals(2, result.nativeTextCount);
        assertEquals(2, result.rasterTextCount);
        // The full-width yen becomes the 1252 yen sign (0xA5) in a native TEXT line.
        assertTrue(new String(result.bytes, StandardCharsets.ISO_8859_1).contains("\"\u00a512.50\""));
    }

    @Test
    public void formatsPrices() throws Exception {
        String price = "{\"type\":\"TEXT_PRICE\",\"config\":{\"textAlign\":\"left\",\"decimal\":2,\"prefix\":\"$\",\"suffix\":\"/kg\"}}";
        // get(6) is the element's TEXT line; splitting it on ,\" yields the position part, the
        // font part and then the value with its closing quote at index 2.
        assertEquals("$3.50/kg\"", lines(price, "{\"price\":3.5}").get(6).split(",\"")[2]);
        // A value that already has the sign keeps one, and is not numeric for the decimals.
        assertEquals("$3.5/kg\"", lines(price, "{\"price\":\"$3.5\"}").get(6).split(",\"")[2]);
        // A non-numeric value passes through unformatted between prefix and suffix.
        assertEquals("$n/a/kg\"", lines(price, "{\"price\":\"n/a\"}").get(6).split(",\"")[2]);
        // A prefix that is no currency keeps the value's own sign, and the bound price wins over text.
        String labelled = "{\"type\":\"TEXT_PRICE\",\"config\":{\"textAlign\":\"left\",\"text\":\"9\",\"prefix\":\"Now \"}}";
        // The bound price $4 replaces the config text 9.
        assertEquals("Now $4\"", lines(labelled, "{\"price\":\"$4\"}").get(6).split(",\"")[2]);
    }

    @Test
    public void fillsPlaceholdersAndBindings() throws Exception {
        // A line break in a value is left out, so it cannot end the command.
        String data = "{\"name\":\"Bob\",\"product\":\"Pear\",\"labelId\":\"L7\\r\\nCLS\",\"expiryDate\":\"2027-01-01\",\"sku\":\"S-9\"}";
        List<String> lines = new Commands(build(
                "{\"type\":\"TEXT_STATIC\",\"config\":{\"text\":\"Hi {{ name }}{{missing}}!\",\"dataKey\":\"sku\"}},"
                        + "{\"type\":\"TEXT_PRODUCT\",\"config\":{}},"
                        + "{\"type\":\"TEXT_EXPIRY_DATE\",\"config\":{}},"
                        + "{\"type\":\"TEXT_CATEGORY\",\"config\":{\"field\":\"sku\",\"text\":\"unused\"}},"
                        + "{\"type\":\"TEXT_CATEGORY\",\"config\":{\"text\":\"Fruit\"}},"
                        + "{\"type\":\"QRCODE\",\"config\":{}},"
                        + "{\"type\":\"BARCODE\",\"config\":{\"value\":\"{{sku}}\"}}", data, 1).bytes).lines;
        List<String> values = new ArrayList<>();
        // Seven elements give seven lines after the header, each read from its last ,\" up to the
        // closing quote.
        for (String line : lines.subList(6, 13)) {
            values.add(line.substring(line.lastIndexOf(",\"") + 2, line.length() - 1));
        }
        // Spaced placeholders are filled and unknown ones vanish, the text wins over dataKey,
        // field wins over text for TEXT_CATEGORY, and a QR code with no value takes labelId.
        assertEquals(Arrays.asList("Hi Bob!", "Pear", "2027-01-01", "S-9", "Fruit", "L7CLS", "S-9"), values);
    }

    @Test
    public void mapsBarcodeTypesAndQrLevels() throws Exception {
        // Names match regardless of case, and QR falls back to 128.
        String[][] barcodeTypes = {{"EAN8", "EAN8"}, {"upca", "UPCA"}, {"UPCE", "UPCE"}, {"CODABAR", "CODA"}, {"CODE39", "39"}, {"ITF14", "ITF14"}, {"ITF", "ITF"}, {"QR", "128"}};
        for (String[] type : barcodeTypes) {
            String line = lines("{\"type\":\"BARCODE\",\"config\":{\"value\":\"123\",\"barcodeType\":\"" + type[0] + "\"}}", "{}").get(6);
            // With no size or position the line shows the defaults: position 0,18, height 20,
            // readable 1, rotation 0, narrow 2 and wide 3.
            assertEquals(type[0], "BARCODE 0,18,\"" + type[1] + "\",20,1,0,2,3,\"123\"", line);
        }
        // Level names match regardless of case, and an unknown level gives M.
        String[][] levels = {{"l", "L"}, {"Q", "Q"}, {"x", "M"}};
        for (String[] level : levels) {
            String line = lines("{\"type\":\"QRCODE\",\"config\":{\"value\":\"A\",\"errorLevel\":\"" + level[0] + "\"}}", "{}").get(6);
            // Cell width 3 is used when no size is given.
            assertEquals("QRCODE 0,18," + level[1] + ",3,A,0,\"A\"", line);
        }
    }

    @Test
    public void drawsImageSourcesAndSkipsBrokenOnes() throws Exception {
        // A QR element whose source is an image prints the picture, not a code.
        NativeTemplateCommandBuilder.BuildResult result = build(
                "{\"type\":\"QRCODE\",\"width\":16,\"height\":16,\"config\":{\"src\":\"" + pngDataUri() + "\"}},"
                        + "{\"type\":\"IMAGE\",\"config\":{\"src\":\"data:image/png;base64,AAAA\"}},"
                        + "{\"type\":\"IMAGE\",\"config\":{\"src\":\"/missing/logo.png\"}}", "{}", 1);
        // The broken Base64 and the missing path are skipped without failing the build, so only
        // the QR element's picture counts as a patch.
        assertEquals(0, result.qrCodeCount);
        assertEquals(1, result.imagePatchCount);
        Commands commands = new Commands(result.bytes);
        // With no position the picture lands at 0,18.
        assertEquals(Arrays.asList("BITMAP 0,18,5,34,0,"), commands.starting("BITMAP "));
        assertEquals((byte) 0xe0, commands.bitmaps.get(0)[0]);
    }

    @Test
    public void drawsBlankLinesOnlyWithALineBorder() throws Exception {
        // The border value matches regardless of case; the second BLANK has no border, so it emits
        // nothing yet still counts as an element.
        NativeTemplateCommandBuilder.BuildResult result = build(
                "{\"type\":\"BLANK\",\"border\":\"LINE\",\"x\":10,\"y\":10,\"width\":50},"
                        + "{\"type\":\"BLANK\",\"x\":10,\"y\":20,\"width\":50,\"height\":5}", "{}", 1);
        assertEquals(1, result.lineCount);
        assertEquals(2, result.elementCount);
        // x 10, y 10 and width 50 scale to 21, 21 + 18 = 39 and 106, and the missing height comes
        // out as 2 dots.
        assertEquals(Arrays.asList("BAR 21,39,106,2"), new Commands(result.bytes).starting("BAR "));
    }

    @Test
    public void printsAtLeastOneCopy() throws Exception {
        // A copy count of 0 still prints one copy.
        List<String> none = new Commands(build("", "{}", 0).bytes).lines;
        assertEquals("PRINT 1,1", none.get(none.size() - 1));
        // build returns the bytes alone; with unit mm the size passes through as 40.0 by 30.0 mm,
        // and null data is accepted.
        List<String> three = new Commands(NativeTemplateCommandBuilder.build("{\"unit\":\"mm\",\"width\":40,\"height\":30}", null, 203, 3)).lines;
        assertEquals(Arrays.asList("SIZE 40.0 mm,30.0 mm", "PRINT 1,3"), Arrays.asList(three.get(0), three.get(three.size() - 1)));
    }
}
