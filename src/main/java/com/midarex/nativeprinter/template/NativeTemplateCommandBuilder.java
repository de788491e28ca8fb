/*
 * Turns a label template (JSON with a size, a unit and an element list) plus a data object into
 * one block of printer command text, and can report how many of each element kind it emitted.
 * buildWithStats writes fixed setup commands, then walks the elements in array order: text becomes
 * a native TEXT command or a rendered bitmap, QR codes and barcodes become QRCODE/BARCODE commands
 * or bitmaps, images and nutrition panels are always drawn on an Android Bitmap, and line blanks
 * become BAR commands. Every bitmap is thresholded to one bit per pixel, inverted and packed into
 * a BITMAP command. All commands are encoded with one single-byte charset and ended by CR LF, and
 * PRINT closes the job.
 */
package com.midarex.nativeprinter.template;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeTemplateCommandBuilder {
    /**
     * Template coordinates and sizes are in pixels at this many per inch; pxToDots rescales them
     * to the printer's dpi.
     */
    private static final double DESIGN_DPI = 96.0;
    /**
     * Added to every printed y position, so element y = 0 is printed this many dots below the
     * label's top edge.
     */
    private static final int LABEL_TOP_MARGIN_DOTS = 18;
    private static final int TEXT_PADDING_DOTS = 6;
    /**
     * Gap kept between right-aligned native text and the right edge of its element box, in dots.
     */
    private static final int RIGHT_SAFE_MARGIN_DOTS = 8;
    /**
     * Luminance cutoff (0 to 255) for black pixels; image, vertical barcode and nutrition patches
     * can override it with config "threshold".
     */
    private static final int DEFAULT_THRESHOLD = 180;
    /**
     * Matches "{{ key }}" with optional spaces inside the braces; group 1 is the key, made of word
     * characters, dots and hyphens, and is looked up as one flat key, so "a.b" is not a nested
     * path.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{\\{\\s*([\\w.-]+)\\s*\\}\\}");
    /**
     * The array order is the row order on the nutrition panel; column one is the config key,
     * column two the printed label.
     */
    private static final String[][] NUTRITION_FIXED_ITEMS = new String[][]{
            {"fat", "Total Fat"},
            {"saturatedFat", "Saturated Fat"},
            {"transFat", "Trans Fat"},
            {"cholesterol", "Cholesterol"},
            {"sodium", "Sodium"},
            {"carbs", "Total Carbohydrates"},
            {"dietaryFiber", "Dietary Fiber"},
            {"totalSugar", "Total Sugar"},
            {"protein", "Protein"},
            {"vitaminA", "Vitamin A"},
            {"vitaminC", "Vitamin C"},
            {"calcium", "Calcium"},
            {"iron", "Iron"},
    };

    /**
     * Only static members are used, so no instance is ever created.
     */
    private NativeTemplateCommandBuilder() {
    }

    /**
     * A null or blank dataJson becomes an empty data object, so every placeholder and binding then
     * resolves to an empty string; malformed JSON makes the JSONObject constructor throw out of
     * this method.
     */
    public static byte[] build(String templateJson, String dataJson, int dpi, int copies) throws Exception {
        JSONObject template = new JSONObject(templateJson);
        JSONObject data = dataJson == null || dataJson.trim().isEmpty()
                ? new JSONObject()
                : new JSONObject(dataJson);
        return buildWithStats(template, data, dpi, copies).bytes;
    }

    /**
     * Same as the string overload, but takes already parsed objects and drops the counts.
     */
    public static byte[] build(JSONObject template, JSONObject data, int dpi, int copies) throws Exception {
        return buildWithStats(template, data, dpi, copies).bytes;
    }

    /**
     * Parses like build(String, String, ...) but hands back the counts together with the bytes.
     */
    public static BuildResult buildWithStats(String templateJson, String dataJson, int dpi, int copies) throws Exception {
        JSONObject template = new JSONObject(templateJson);
        JSONObject data = dataJson == null || dataJson.trim().isEmpty()
                ? new JSONObject()
                : new JSONObject(dataJson);
        return buildWithStats(template, data, dpi, copies);
    }

    /**
     * Writes commands to one in-memory stream in a fixed order: label setup, clear, one command
     * per printable element in array order, then PRINT. Counters track which path each element
     * took and end up in the BuildResult.
     */
    public static BuildResult buildWithStats(JSONObject template, JSONObject data, int dpi, int copies) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int nativeTextCount = 0;
        int rasterTextCount = 0;
        int qrCodeCount = 0;
        int barcodeCount = 0;
        int imagePatchCount = 0;
        int lineCount = 0;
        // Width and height default to inches; "mm", "cm" and "px" are also understood by
        // toMillimeter, and any other unit is read as inches.
        String unit = getString(template, "unit", "inch");
        double widthMm = round1(toMillimeter(getDouble(template, "width", 0), unit));
        double heightMm = round1(toMillimeter(getDouble(template, "height", 0), unit));
        // The label width converted back to 96-per-inch pixels, the same space as element x and
        // width, so the auto alignment compares like with like; for example 50.8 mm gives 192 px.
        double labelWidthPx = widthMm / 25.4 * DESIGN_DPI;

        // SIZE is written with one decimal, for example a 2 x 1 inch template becomes "SIZE 50.8
        // mm,25.4 mm".
        addLine(out, "SIZE " + formatMm(widthMm) + " mm," + formatMm(heightMm) + " mm");
        addLine(out, "GAP 0 mm,0 mm");
        addLine(out, "CODEPAGE 1252");
        addLine(out, "DENSITY 14");
        addLine(out, "SPEED 5");
        // The fixed setup and CLS come before any element command, so the buffer is cleared before
        // drawing starts.
        addLine(out, "CLS");

        // A missing element list still yields a valid job with only setup and PRINT; entries that
        // are not objects are skipped.
        JSONArray elements = template.optJSONArray("elements");
        if (elements != null) {
            for (int index = 0; index < elements.length(); index++) {
                JSONObject element = elements.optJSONObject(index);
                if (element == null) {
                    continue;
                }
                // A missing config becomes an empty object so the lookups below can fall back to
                // their defaults instead of failing.
                JSONObject config = element.optJSONObject("config");
                if (config == null) {
                    config = new JSONObject();
                }
                // Type matching is done on the upper-cased string, so "text_price" and
                // "TEXT_PRICE" take the same path; an unknown type falls through every branch and
                // prints nothing.
                String type = getString(element, "type", "").toUpperCase();

                // Any type starting with TEXT_ is treated as text, and text that resolves to empty
                // is dropped without being counted.
                if (type.startsWith("TEXT_")) {
                    String text = resolveElementText(type, config, data);
                    if (text.isEmpty()) {
                        continue;
                    }
                    // Alignment is fixed before the native or raster choice, since both paths need
                    // it to place the text.
                    String align = resolveElementAlign(element, config, labelWidthPx);
                    // Text goes to a bitmap when it is forced by config or its characters cannot
                    // be printed by the native font; otherwise a TEXT command is written.
                    if (shouldRasterizeText(text, type, config)) {
                        rasterTextCount++;
                        writeBitmapPatch(out, createTextPatch(element, type, config, text, dpi, align));
                    } else {
                        nativeTextCount++;
                        // Native text size is a whole multiplier, so the template font size is
                        // rounded to the nearest step; see resolveTextScale.
                        int scale = resolveTextScale(getDouble(config, "fontSize", 14), dpi);
                        // Price text is printed one step smaller than other text of the same font
                        // size, but never below 1.
                        if ("TEXT_PRICE".equals(type)) {
                            scale = Math.max(1, scale - 1);
                        }
                        // Only the x position depends on alignment; center and right use an
                        // estimated text width because the printer does not report it.
                        int x = resolveTextX(align, getDouble(element, "x", 0), getDouble(element, "width", 0), dpi, text, scale);
                        int y = yDots(getDouble(element, "y", 0), dpi);
                        // Any rotation value other than "vertical" prints horizontally.
                        int rotation = "vertical".equalsIgnoreCase(getString(element, "rotation", "horizontal")) ? 90 : 0;
                        // The default font name is passed to the printer as written; a config
                        // "tscFont" overrides it.
                        String font = getString(config, "tscFont", "TSS24.BF2");
                        addLine(out, "TEXT " + x + "," + y + ",\"" + escapeTscString(font) + "\"," + rotation + "," + scale + "," + scale + ",\"" + escapeTscString(text) + "\"");
                    }
                    continue;
                }

                if ("QRCODE".equals(type)) {
                    // The first non-missing key among src, Src, data, Data, url and Url is checked
                    // before data binding, so a config that points at a picture prints it as an
                    // image instead of encoding the path in a QR code.
                    String directImageSrc = getString(config, "src", getString(config, "Src",
                            getString(config, "data", getString(config, "Data",
                                    getString(config, "url", getString(config, "Url", ""))))));
                    // An image-like source that fails to decode yields no patch, and the element
                    // then prints nothing and is not counted.
                    if (isImageLikeSource(directImageSrc)) {
                        BitmapPatch patch = createImagePatch(element, config, dpi, directImageSrc);
                        if (patch != null) {
                            imagePatchCount++;
                            writeBitmapPatch(out, patch);
                        }
                        continue;
                    }

                    // The value may itself resolve to an image path or data URI through a binding,
                    // so it is checked again below before a QR code is built.
                    String value = resolveElementDataValue(type, config, data);
                    if (value.isEmpty()) {
                        continue;
                    }
                    if (isImageLikeSource(value)) {
                        BitmapPatch patch = createImagePatch(element, config, dpi, value);
                        if (patch != null) {
                            imagePatchCount++;
                            writeBitmapPatch(out, patch);
                        }
                        continue;
                    }
                    // Only values that reached this point are counted as QR codes; image fallbacks
                    // are counted as image patches.
                    qrCodeCount++;
                    String ecc = normalizeQrLevel(getString(config, "errorLevel", "M"));
                    int x = pxToDots(getDouble(element, "x", 0), dpi);
                    int y = yDots(getDouble(element, "y", 0), dpi);
                    // The module size is chosen so the estimated symbol fits the smaller side of
                    // the element box; see resolveQrModuleSize.
                    int cell = resolveQrModuleSize(getDouble(element, "width", 0), getDouble(element, "height", 0), dpi, value, ecc);
                    addLine(out, "QRCODE " + x + "," + y + "," + ecc + "," + cell + ",A,0,\"" + escapeTscString(value) + "\"");
                    continue;
                }

                // The nutrition panel is always a bitmap; its content comes only from config, not
                // from the data object.
                if ("NUTRITION".equals(type)) {
                    BitmapPatch patch = createNutritionPatch(element, config, dpi);
                    if (patch != null) {
                        imagePatchCount++;
                        writeBitmapPatch(out, patch);
                    }
                    continue;
                }

                // Empty barcode values print nothing and are not counted.
                if ("BARCODE".equals(type)) {
                    String value = resolveElementDataValue(type, config, data);
                    if (value.isEmpty()) {
                        continue;
                    }
                    barcodeCount++;
                    int x = pxToDots(getDouble(element, "x", 0), dpi);
                    int y = yDots(getDouble(element, "y", 0), dpi);
                    // Bar height is at least 20 dots even when the element height is zero or
                    // missing.
                    int height = Math.max(20, pxToDots(getDouble(element, "height", 0), dpi));
                    // Human-readable text is on by default; a string showText is read with
                    // Boolean.parseBoolean, so only "true" in any case turns it on.
                    int humanReadable = getBoolean(config, "showText", true) ? 1 : 0;
                    // Config "orientation" wins over the element's "rotation"; either one set to
                    // "vertical" sends the barcode down the bitmap path.
                    String orientation = getString(config, "orientation", getString(element, "rotation", "horizontal"));
                    // Vertical barcodes are drawn as a bitmap by createVerticalBarcodePatch and
                    // counted as image patches, not barcodes.
                    if ("vertical".equalsIgnoreCase(orientation)) {
                        BitmapPatch patch = createVerticalBarcodePatch(element, config, dpi, value);
                        if (patch != null) {
                            imagePatchCount++;
                            writeBitmapPatch(out, patch);
                        }
                        continue;
                    }
                    int rotation = "vertical".equalsIgnoreCase(orientation) ? 90 : 0;
                    // The usable width is at least 48 dots so the narrow and wide bar sizes below
                    // never come out of a zero width.
                    int dotsWidth = Math.max(48, pxToDots(getDouble(element, "width", 0), dpi));
                    int codeLength = Math.max(1, value.length());
                    // Narrow and wide bar sizes come from the box width shared by the characters.
                    // Example: a 200 px box at 203 dpi is 423 dots; for 12 characters narrow =
                    // round(423 / 132) = 3 (range 2 to 8) and wide = round(423 / 78) = 5 (range 3
                    // to 12).
                    int narrow = clamp(dotsWidth / Math.max(48.0, codeLength * 11.0), 2, 8);
                    int wide = clamp(dotsWidth / Math.max(28.0, codeLength * 6.5), 3, 12);
                    // The wide bar must be wider than the narrow one; if rounding made them equal
                    // or inverted, wide becomes narrow + 1, capped at 12.
                    if (wide <= narrow) {
                        wide = Math.min(12, narrow + 1);
                    }
                    // Template names are mapped to the printer's symbology codes, with CODE128 for
                    // anything unknown.
                    String barcodeType = normalizeBarcodeType(getString(config, "barcodeType", "CODE128"));
                    addLine(out, "BARCODE " + x + "," + y + ",\"" + barcodeType + "\"," + height + "," + humanReadable + "," + rotation + "," + narrow + "," + wide + ",\"" + escapeTscString(value) + "\"");
                    continue;
                }

                // With no data value, createImagePatch takes the source from config src, data or
                // url.
                if ("IMAGE".equals(type)) {
                    BitmapPatch patch = createImagePatch(element, config, dpi);
                    if (patch != null) {
                        imagePatchCount++;
                        writeBitmapPatch(out, patch);
                    }
                    continue;
                }

                // A BLANK element prints only when its border is "line"; any other BLANK is a
                // spacer that emits nothing.
                if ("BLANK".equals(type)) {
                    if ("line".equalsIgnoreCase(getString(element, "border", ""))) {
                        lineCount++;
                        int x = pxToDots(getDouble(element, "x", 0), dpi);
                        int y = yDots(getDouble(element, "y", 0), dpi);
                        int width = Math.max(1, pxToDots(getDouble(element, "width", 0), dpi));
                        // The height defaults to 1 px, and both sides are kept at one dot or more
                        // so the BAR is never empty.
                        int height = Math.max(1, pxToDots(getDouble(element, "height", 1), dpi));
                        addLine(out, "BAR " + x + "," + y + "," + width + "," + height);
                    }
                }
            }
        }

        // The copy count is raised to 1 when zero or negative.
        addLine(out, "PRINT 1," + Math.max(1, copies));
        // elementCount is the full array length, including entries that were skipped or printed
        // nothing.
        return new BuildResult(out.toByteArray(), nativeTextCount, rasterTextCount, qrCodeCount, barcodeCount, imagePatchCount, lineCount, elements == null ? 0 : elements.length());
    }

    /**
     * Chooses between the config text, with its placeholders filled in, and the data value bound
     * to the element, with a different order of preference for price, static and other text types.
     */
    private static String resolveElementText(String type, JSONObject config, JSONObject data) {
        String rawText = getString(config, "text", "");
        boolean hasRawText = !rawText.isEmpty();

        // Price text prefers the bound data value and falls back to the config text only when the
        // binding is empty.
        if ("TEXT_PRICE".equals(type)) {
            String bindingValue = resolveTemplateValue(data, resolveBindingKey(type, config));
            String value = !bindingValue.isEmpty() ? bindingValue : (hasRawText ? applyTemplateData(rawText, data) : "");
            if (value.isEmpty()) {
                return "";
            }
            String prefix = getString(config, "prefix", "");
            String suffix = getString(config, "suffix", "");
            // A "decimal" of zero or more reformats numeric values with that many digits, for
            // example "12.5" with decimal 2 becomes "12.50"; a non-numeric value is left as it is.
            int decimal = (int) getDouble(config, "decimal", -1);
            if (decimal >= 0) {
                try {
                    double number = Double.parseDouble(value);
                    value = String.format(Locale.US, "%1$." + decimal + "f", number);
                } catch (Exception e) {
                    // keep original value when it is not numeric
                }
            }
            // Strips currency signs from the value when the prefix supplies one, so prefix "$"
            // with value "$ 12.50" prints "$12.50" and not "$$ 12.50".
            value = trimLeadingCurrencyIfPrefixed(value, prefix);
            String priceText = prefix + value + suffix;
            return normalizePriceCurrencySymbol(priceText);
        }

        // Static text always uses the config text, even when a binding key is also set.
        if (hasRawText && "TEXT_STATIC".equals(type)) {
            return applyTemplateData(rawText, data);
        }
        // Config text with a placeholder wins over a binding, so "Best before {{date}}" keeps its
        // wording.
        if (hasRawText && rawText.contains("{{")) {
            return applyTemplateData(rawText, data);
        }

        // Plain config text without placeholders is only a fallback here: a non-empty bound value
        // replaces it.
        String bindingValue = resolveTemplateValue(data, resolveBindingKey(type, config));
        if (!bindingValue.isEmpty()) {
            return bindingValue;
        }

        if (hasRawText) {
            return applyTemplateData(rawText, data);
        }
        return "";
    }

    /**
     * The first config key found in the order data, Data, value, Value, src, Src, url, Url is used
     * as a template with placeholders filled; only when none yields a non-empty string is the
     * element's binding key looked up in the data.
     */
    private static String resolveElementDataValue(String type, JSONObject config, JSONObject data) {
        String raw = getString(config, "data", getString(config, "Data",
                getString(config, "value", getString(config, "Value",
                        getString(config, "src", getString(config, "Src", getString(config, "url", getString(config, "Url", ""))))))));
        if (!raw.isEmpty()) {
            return applyTemplateData(raw, data);
        }
        String key = resolveBindingKey(type, config);
        return resolveTemplateValue(data, key);
    }

    /**
     * Explicit config keys are tried in the order dataKey, field, bindField, key, valueKey, and
     * the first non-empty one wins; without any, a default key is taken from the element type.
     */
    private static String resolveBindingKey(String type, JSONObject config) {
        String configured = getString(config, "dataKey", "");
        if (!configured.isEmpty()) {
            return configured;
        }
        configured = getString(config, "field", "");
        if (!configured.isEmpty()) {
            return configured;
        }
        configured = getString(config, "bindField", "");
        if (!configured.isEmpty()) {
            return configured;
        }
        configured = getString(config, "key", "");
        if (!configured.isEmpty()) {
            return configured;
        }
        configured = getString(config, "valueKey", "");
        if (!configured.isEmpty()) {
            return configured;
        }

        switch (type) {
            case "TEXT_PRODUCT":
                return "productName";
            case "TEXT_LABEL_ID":
                return "labelId";
            case "TEXT_CATEGORY":
                return "category";
            case "TEXT_PRICE":
                return "price";
            case "TEXT_DATE":
                return "date";
            case "TEXT_TIME":
                return "time";
            case "QRCODE":
                return "qrCode";
            case "BARCODE":
                return "barcode";
            default:
                // Other types derive a key from their name, for example TEXT_EXPIRY_DATE becomes
                // "EXPIRY_DATE" and then "expiryDate"; a type that is just "TEXT_" gives an empty
                // key, which resolves to an empty value.
                String slug = type.replace("TEXT_", "").replace("FIELD_", "").replace("VALUE_", "");
                return slug.isEmpty() ? "" : toCamelCase(slug);
        }
    }

    /**
     * Returns the first candidate key whose data value is present and not JSON null, converted
     * with String.valueOf, so numbers print in their JSON form; an empty key or no match gives "".
     */
    private static String resolveTemplateValue(JSONObject data, String key) {
        if (key == null || key.isEmpty()) {
            return "";
        }
        String[] candidates;
        // Some keys fall back to related data fields, for example a qrCode binding with no qrCode
        // value uses labelId, then barcode.
        switch (key) {
            case "productName":
                candidates = new String[]{"productName", "product"};
                break;
            case "product":
                candidates = new String[]{"product", "productName"};
                break;
            case "qrCode":
                candidates = new String[]{"qrCode", "labelId", "barcode"};
                break;
            case "barcode":
                candidates = new String[]{"barcode", "labelId", "qrCode"};
                break;
            default:
                candidates = new String[]{key};
                break;
        }
        for (String candidate : candidates) {
            Object value = data.opt(candidate);
            // A missing key and a present JSON null both move on to the next candidate.
            if (value != null && value != JSONObject.NULL) {
                return String.valueOf(value);
            }
        }
        return "";
    }

    /**
     * Replaces every placeholder with the matching data value, for example "Hi {{ name }}" with
     * name "Ann" becomes "Hi Ann"; text without placeholders comes back unchanged, and null text
     * becomes "".
     */
    private static String applyTemplateData(String text, JSONObject data) {
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(text == null ? "" : text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            Object value = data.opt(matcher.group(1));
            // Unknown and null placeholders become empty. quoteReplacement stops '$' and '\' in data
            // values from being read as group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(value == null || value == JSONObject.NULL ? "" : String.valueOf(value)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Lower-cases the input, splits on underscores, spaces and hyphens, and capitalises every part
     * after the first, so "LABEL_ID" becomes "labelId"; empty parts from doubled separators are
     * skipped.
     */
    private static String toCamelCase(String value) {
        String[] parts = value.toLowerCase().split("[_\\s-]+");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].isEmpty()) {
                continue;
            }
            if (sb.length() == 0) {
                sb.append(parts[i]);
            } else {
                sb.append(Character.toUpperCase(parts[i].charAt(0))).append(parts[i].substring(1));
            }
        }
        return sb.toString();
    }

    /**
     * An explicit textAlign of left, center or right is used as given; any other value falls back
     * to the element's position on the label.
     */
    private static String resolveElementAlign(JSONObject element, JSONObject config, double labelWidthPx) {
        String explicit = getString(config, "textAlign", "").toLowerCase();
        if ("left".equals(explicit) || "center".equals(explicit) || "right".equals(explicit)) {
            return explicit;
        }
        // The element centre decides the alignment by thirds of the label width. Example with a
        // 192 px label: x 10, width 40 gives centre 30, at or below 63.4, so left; x 150, width 40
        // gives 170, at or above 128.6, so right; anything between is center.
        double centerX = getDouble(element, "x", 0) + getDouble(element, "width", 0) / 2.0;
        if (centerX <= labelWidthPx * 0.33) {
            return "left";
        }
        if (centerX >= labelWidthPx * 0.67) {
            return "right";
        }
        return "center";
    }

    /**
     * Decides whether text must be drawn as a bitmap; the order of the checks matters, because a
     * price that looks simple is kept native before its currency sign could trigger the non-ASCII
     * rule.
     */
    private static boolean shouldRasterizeText(String text, String type, JSONObject config) {
        if (getBoolean(config, "forceRasterText", false)) {
            return true;
        }
        if (text == null || text.isEmpty()) {
            return false;
        }
        // Simple prices such as "¥12.50" stay native even though their currency sign is outside
        // printable ASCII.
        if ("TEXT_PRICE".equals(type) && isSimplePriceLikeText(text)) {
            return false;
        }
        // Any control character or any character outside printable ASCII sends the text to a
        // bitmap.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch < 0x20 || ch > 0x7e) {
                return true;
            }
        }
        // A missing encoder or an error during the check also sends the text to a bitmap.
        CharsetEncoder encoder = getPrinterEncoder();
        if (encoder == null) {
            return true;
        }
        try {
            return !encoder.canEncode(text);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Matches an optional single currency sign, an optional sign, digits and at most two decimals
     * with a dot or comma, with optional spaces around; for example "$ 9,99" matches while
     * "12.505" and "1 000" do not.
     */
    private static boolean isSimplePriceLikeText(String text) {
        String value = text == null ? "" : text.trim();
        if (value.isEmpty()) {
            return false;
        }
        return value.matches("^[¥￥$€£]?\\s*[-+]?\\d+(?:[.,]\\d{1,2})?\\s*$");
    }

    /**
     * Maps the fullwidth yen sign to the ordinary yen sign; every other character is kept.
     */
    private static String normalizePriceCurrencySymbol(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        return text.replace('￥', '¥');
    }

    /**
     * Removes leading currency signs from the value, with the spaces around them, but only when
     * the trimmed prefix starts with one of the same signs; otherwise the value is returned
     * untouched.
     */
    private static String trimLeadingCurrencyIfPrefixed(String value, String prefix) {
        if (value == null || value.isEmpty()) {
            return "";
        }
        String cleanPrefix = prefix == null ? "" : prefix.trim();
        if (cleanPrefix.isEmpty()) {
            return value;
        }
        // Only the first character of the prefix is checked, so a prefix like "€ " also counts.
        char prefixSymbol = cleanPrefix.charAt(0);
        if (prefixSymbol != '¥' && prefixSymbol != '￥' && prefixSymbol != '$' && prefixSymbol != '€' && prefixSymbol != '£') {
            return value;
        }

        // Repeats while the value starts with a sign, so "$ $5" becomes "5"; a value of only signs
        // becomes "".
        String current = value.trim();
        while (!current.isEmpty()) {
            char c = current.charAt(0);
            if (c == '¥' || c == '￥' || c == '$' || c == '€' || c == '£') {
                current = current.substring(1).trim();
            } else {
                break;
            }
        }
        return current;
    }

    /**
     * Renders text with Android text drawing into a white bitmap sized from the element box and
     * the measured text, then turns it into an inverted one-bit patch placed one padding up and
     * left of the element's position.
     */
    private static BitmapPatch createTextPatch(JSONObject element, String type, JSONObject config, String text, int dpi, String align) {
        String boundType = text == null ? "" : getString(config, "nativeSourceType", "");
        // Bound date, time and duration texts are laid out as a single row instead of being
        // wrapped.
        boolean compactSingleLine = "DATE".equalsIgnoreCase(boundType)
                || "TIME".equalsIgnoreCase(boundType)
                || "DURATION".equalsIgnoreCase(boundType);
        if (text != null && compactSingleLine) {
            // Collapse repeated whitespace in date/time text.
            text = text.replaceAll("\\s{2,}", " ").trim();
        }
        // Element width and font size are converted to dots, with floors of 8 and 14 dots, so tiny
        // or missing values still draw readable text.
        int requestedWidth = Math.max(8, pxToDots(getDouble(element, "width", 0), dpi));
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setSubpixelText(true);
        paint.setColor(Color.BLACK);
        int requestedFontSize = Math.max(14, pxToDots(getDouble(config, "fontSize", 14), dpi));
        paint.setTextSize(requestedFontSize);
        boolean bold = "bold".equalsIgnoreCase(getString(config, "fontWeight", ""));
        paint.setFakeBoldText(bold);
        paint.setTypeface(bold ? Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) : Typeface.SANS_SERIF);

        int width = requestedWidth;
        List<String> lines;
        // Compact texts with no line break keep one row and widen the box to the measured text
        // plus four paddings.
        if (compactSingleLine && text != null && text.indexOf('\n') < 0) {
            // Keep date/time on one row, widening the box to fit it.
            int singleLineWidth = (int) Math.ceil(paint.measureText(text)) + (TEXT_PADDING_DOTS * 4);
            width = Math.max(requestedWidth, singleLineWidth);
            lines = new ArrayList<>();
            lines.add(text);
        } else {
            // Text with no explicit line break widens the wrap width to its own measured width
            // plus 8, so splitTextLines normally keeps it on one row; text with line breaks wraps
            // at the element width.
            if (text != null && text.indexOf('\n') < 0) {
                int singleLineWidth = (int) Math.ceil(paint.measureText(text)) + 8;
                width = Math.max(requestedWidth, singleLineWidth);
            }
            lines = splitTextLines(text == null ? "" : text, paint, Math.max(8, width));
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Line height is the larger of font size + 2 and the font's top-to-bottom extent + 2, so
        // glyphs that reach past the nominal size are not cut.
        int lineHeight = Math.max(requestedFontSize + 2, (int) Math.ceil(Math.abs(metrics.top) + Math.abs(metrics.bottom) + 2));
        int stackedHeight = lines.size() * lineHeight;
        float widestLine = 0;
        for (String line : lines) {
            widestLine = Math.max(widestLine, paint.measureText(line));
        }
        // Padding on each side of the bitmap is twice TEXT_PADDING_DOTS, 12 dots.
        int padding = TEXT_PADDING_DOTS * 2;
        // The width is rounded up to a multiple of 8 because the BITMAP data is packed eight
        // pixels per byte.
        int bitmapWidth = ensureMultipleOf8(Math.max(
                width + padding * 2,
                (int) Math.ceil(widestLine) + padding * 2 + 4
        ));
        // The height covers the element box plus padding or the stacked lines plus padding and 4,
        // whichever is taller, and at least 16 rows.
        int bitmapHeight = Math.max(16, Math.max(pxToDots(getDouble(element, "height", 0), dpi) + padding * 2, stackedHeight + padding * 2 + 4));
        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        // Price rows are vertically centered; other text starts at the top padding.
        int startY = "TEXT_PRICE".equals(type)
                ? Math.max(padding, (bitmapHeight - stackedHeight) / 2)
                : padding;
        int innerWidth = bitmapWidth - padding * 2;
        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            String line = lines.get(lineIndex);
            float textWidth = paint.measureText(line);
            float x = padding;
            // Font metrics top is negative, so subtracting it moves the baseline down by the
            // ascent and the first line's glyphs start at startY.
            float y = startY + lineIndex * lineHeight - metrics.top;
            if ("center".equals(align)) {
                String id = getString(element, "id", "");
                // Center-aligned elements whose id contains "barcode" and ends in "_label" are
                // drawn with the paint's own centering around the box middle; the previous
                // alignment is put back so the other lines still start from x.
                if (id.contains("barcode") && id.endsWith("_label")) {
                    Paint.Align previousAlign = paint.getTextAlign();
                    paint.setTextAlign(Paint.Align.CENTER);
                    canvas.drawText(line, padding + innerWidth / 2f, y, paint);
                    paint.setTextAlign(previousAlign);
                    continue;
                }
                x = padding + Math.max(0, (innerWidth - textWidth) / 2f);
            } else if ("right".equals(align)) {
                float rightPadding = "TEXT_PRICE".equals(type) ? Math.max(2f, paint.getTextSize() * 0.12f)
                        : Math.max(3f, paint.getTextSize() * 0.14f);
                float safeWidth = Math.max(0, innerWidth - textWidth - rightPadding - 4f);
                x = padding + safeWidth;
            }
            canvas.drawText(line, x, y, paint);
        }

        // The patch is moved up and left by the padding so the drawn text sits at the element's
        // own position, but never past the label's origin.
        int patchX = Math.max(0, pxToDots(getDouble(element, "x", 0), dpi) - padding);
        int patchY = Math.max(0, yDots(getDouble(element, "y", 0), dpi) - padding);
        // Every patch is inverted after thresholding, because a 0 bit prints a dot in BITMAP.
        BitmapPatch patch = new BitmapPatch(patchX, patchY, invertMonochrome(bitmapToMonochrome(bitmap, DEFAULT_THRESHOLD)));
        bitmap.recycle();
        return patch;
    }

    /**
     * Image elements without a data value read their source from config.
     */
    private static BitmapPatch createImagePatch(JSONObject element, JSONObject config, int dpi) {
        return createImagePatch(element, config, dpi, null);
    }

    /**
     * Draws a barcode-like pattern as horizontal stripes stacked from top to bottom, with the
     * value optionally printed rotated in a band on the right, and returns it as an inverted patch
     * at the element position.
     */
    private static BitmapPatch createVerticalBarcodePatch(JSONObject element, JSONObject config, int dpi, String value) {
        int width = ensureMultipleOf8(Math.max(8, pxToDots(getDouble(element, "width", 0), dpi)));
        int height = Math.max(12, pxToDots(getDouble(element, "height", 0), dpi));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        int quiet = 2;
        boolean showText = getBoolean(config, "showText", true);
        // The text band takes 18% of the width and at least 10 dots; without text the stripes use
        // the full width inside the 2-dot quiet margins.
        int textBand = showText && value != null && !value.isEmpty()
                ? Math.max(10, (int) Math.round(width * 0.18))
                : 0;
        // Example: an 80-dot wide box with text gets a 14-dot band, leaving 80 - 14 - 4 = 62 dots
        // for the stripes.
        int barWidth = Math.max(8, width - textBand - quiet * 2);
        int barHeight = Math.max(10, height - quiet * 2);
        int[] modules = barcodeModulesFromValue(value);
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setColor(Color.BLACK);
        if (modules.length > 0) {
            // Each module gets an equal share of the stripe height; for example 34 modules over
            // 196 dots give about 5.76 dots per module.
            double barScale = barHeight / (double) modules.length;
            double yCursor = quiet;
            for (int index = 0; index < modules.length; index++) {
                if (modules[index] == 1) {
                    float top = (float) yCursor;
                    // A dark module fills 86% of its share and at least 0.7 dots, so neighbouring
                    // dark modules stay apart.
                    float bottom = (float) (yCursor + Math.max(0.7, barScale * 0.86));
                    canvas.drawRect(quiet, top, quiet + barWidth, bottom, paint);
                }
                yCursor += barScale;
            }
        }

        if (showText && value != null && !value.isEmpty() && textBand > 0) {
            Paint textPaint = new Paint();
            textPaint.setAntiAlias(true);
            textPaint.setColor(Color.BLACK);
            textPaint.setTextSize(Math.max(9, Math.min(11, (int) Math.floor(textBand * 0.75))));
            textPaint.setTextAlign(Paint.Align.CENTER);
            // The text is centred in the right band and the canvas is rotated by -90 degrees
            // around that point, so the value reads upward; save and restore undo the rotation.
            float centerX = width - textBand / 2f;
            float centerY = height / 2f;
            canvas.save();
            canvas.rotate(-90, centerX, centerY);
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            float baseline = centerY - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(value, centerX, baseline, textPaint);
            canvas.restore();
        }

        BitmapPatch patch = new BitmapPatch(
                pxToDots(getDouble(element, "x", 0), dpi),
                yDots(getDouble(element, "y", 0), dpi),
                invertMonochrome(bitmapToMonochrome(bitmap, (int) getDouble(config, "threshold", DEFAULT_THRESHOLD)))
        );
        bitmap.recycle();
        return patch;
    }

    /**
     * Builds a 0/1 module sequence from the trimmed value: a fixed start run, five bits and a 0
     * separator per character, then a fixed end run, so "ABC" gives 8 + 3 * 6 + 8 = 34 modules. An
     * empty value gives no modules and no stripes.
     */
    private static int[] barcodeModulesFromValue(String value) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) {
            return new int[0];
        }
        ArrayList<Integer> modules = new ArrayList<>();
        int[] guard = new int[]{1, 0, 1, 0, 1, 0, 1, 0};
        for (int bit : guard) {
            modules.add(bit);
        }
        for (int charIndex = 0; charIndex < text.length(); charIndex++) {
            // Each character code is mixed with its index and the text length, and only the low
            // five bits are used, most significant first. Example: "A" alone gives 65 ^ 0 ^ 7 =
            // 70, whose low five bits 00110 are emitted.
            int code = (text.charAt(charIndex) & 0xFF) ^ (charIndex * 13) ^ (text.length() * 7);
            int packed = code & 0x1F;
            for (int bit = 4; bit >= 0; bit--) {
                modules.add((packed >> bit) & 0x01);
            }
            modules.add(0);
        }
        int[] tail = new int[]{1, 0, 1, 1, 0, 1, 0, 1};
        for (int bit : tail) {
            modules.add(bit);
        }
        int[] result = new int[modules.size()];
        for (int index = 0; index < modules.size(); index++) {
            result[index] = modules.get(index);
        }
        return result;
    }

    /**
     * Draws a boxed nutrition table from config values only: a title, a rule, then one row per
     * non-empty entry until the inner bottom is reached, and returns it as an inverted patch at
     * the element position.
     */
    private static BitmapPatch createNutritionPatch(JSONObject element, JSONObject config, int dpi) {
        int width = ensureMultipleOf8(Math.max(32, pxToDots(getDouble(element, "width", 0), dpi)));
        int height = Math.max(32, pxToDots(getDouble(element, "height", 0), dpi));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        Paint linePaint = new Paint();
        linePaint.setAntiAlias(false);
        linePaint.setColor(Color.BLACK);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2f);
        // The outer box is inset 6 dots on the left, right and bottom and 3 dots on the top, and
        // drawn with a 2-dot stroke.
        float outerLeft = 6f;
        float outerTop = 3f;
        float outerRight = width - 6f;
        float outerBottom = height - 6f;
        canvas.drawRect(outerLeft, outerTop, outerRight, outerBottom, linePaint);

        linePaint.setStrokeWidth(1.5f);
        int contentPadding = 4;
        int innerRight = Math.max(contentPadding + 8, (int) Math.floor(outerRight - contentPadding));
        int innerLeft = Math.max(contentPadding, (int) Math.ceil(outerLeft + contentPadding));
        int innerBottom = (int) Math.floor(outerBottom - contentPadding);
        // The title size is converted from px and kept between 12 and 28 dots; body text is 72% of
        // it, kept between 9 and 18. Example: 16 px at 203 dpi is 34 dots, clamped to 28, giving a
        // body size of 20, clamped to 18.
        int titleFontSize = clamp(pxToDots(getDouble(config, "nutritionTitleFontSize", 16), dpi), 12, 28);
        int bodyFontSize = clamp(titleFontSize * 0.72, 9, 18);
        // The title baseline is measured from the bitmap top, not from the outer box, and the rule
        // is drawn 2 dots under it.
        float titleY = contentPadding + titleFontSize;
        boolean titleBold = getBoolean(config, "nutritionTitleBold", true);
        boolean bodyBold = getBoolean(config, "nutritionBodyBold", true);
        Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setAntiAlias(false);
        titlePaint.setColor(Color.BLACK);
        titlePaint.setTextSize(titleFontSize);
        titlePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, titleBold ? Typeface.BOLD : Typeface.NORMAL));
        titlePaint.setSubpixelText(false);
        titlePaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("Nutrition Facts", innerLeft, titleY, titlePaint);

        float ruleY = titleY + 2f;
        canvas.drawLine(innerLeft, ruleY, innerRight, ruleY, linePaint);

        float currentY = ruleY + 2f;
        Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setAntiAlias(false);
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(bodyFontSize);
        labelPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, bodyBold ? Typeface.BOLD : Typeface.NORMAL));
        labelPaint.setSubpixelText(false);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        valuePaint.setAntiAlias(false);
        valuePaint.setColor(Color.BLACK);
        valuePaint.setTextSize(bodyFontSize);
        valuePaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, bodyBold ? Typeface.BOLD : Typeface.NORMAL));
        valuePaint.setSubpixelText(false);
        valuePaint.setTextAlign(Paint.Align.RIGHT);

        // Calories are read from "calories", then "Calories", then a fixedNutrients entry with key
        // "calories", and are shown with no unit.
        String calories = getString(config, "calories", getString(config, "Calories", getNutritionFixedField(config, "calories", "value")));
        if (!calories.trim().isEmpty()) {
            currentY = drawNutritionPair(canvas, "Calories", nutritionDisplayValue(calories, ""), innerLeft, innerRight, currentY, innerBottom, labelPaint, valuePaint);
        }
        // Servings per container and serving size are printed as given, without the "<" display
        // form.
        String servingsPerContainer = getString(config, "servingsPerContainer", getString(config, "ServingsPerContainer", ""));
        if (!servingsPerContainer.trim().isEmpty()) {
            currentY = drawNutritionPair(canvas, "Servings Per Container", servingsPerContainer, innerLeft, innerRight, currentY, innerBottom, labelPaint, valuePaint);
        }
        String servingSize = getString(config, "servingSize", getString(config, "ServingSize", ""));
        if (!servingSize.trim().isEmpty()) {
            currentY = drawNutritionPair(canvas, "Serving Size", servingSize, innerLeft, innerRight, currentY, innerBottom, labelPaint, valuePaint);
        }
        // Rows follow NUTRITION_FIXED_ITEMS order; entries with no value are skipped, and the loop
        // stops once the table is full.
        for (String[] item : NUTRITION_FIXED_ITEMS) {
            String key = item[0];
            String label = item[1];
            String value = getNutritionFixedField(config, key, "value");
            if (value.trim().isEmpty()) {
                continue;
            }
            currentY = drawNutritionPair(canvas, label, nutritionDisplayValue(value, getNutritionFixedField(config, key, "unit")), innerLeft, innerRight, currentY, innerBottom, labelPaint, valuePaint);
            if (currentY >= innerBottom) {
                break;
            }
        }
        // Extra nutrients are added after the fixed ones while space remains; a missing name
        // prints as "Other" and an empty value skips the entry.
        if (currentY < innerBottom) {
            JSONArray extras = config.optJSONArray("extraNutrients");
            if (extras != null) {
                for (int index = 0; index < extras.length(); index++) {
                    JSONObject item = extras.optJSONObject(index);
                    if (item == null) {
                        continue;
                    }
                    String name = getString(item, "name", "").trim();
                    String value = getString(item, "value", "").trim();
                    String unit = getString(item, "unit", "").trim();
                    if (value.isEmpty()) {
                        continue;
                    }
                    if (name.isEmpty()) {
                        name = "Other";
                    }
                    currentY = drawNutritionPair(canvas, name, nutritionDisplayValue(value, unit), innerLeft, innerRight, currentY, innerBottom, labelPaint, valuePaint);
                    if (currentY >= innerBottom) {
                        break;
                    }
                }
            }
        }

        // Inverted like every other patch, as createTextPatch explains.
        BitmapPatch patch = new BitmapPatch(
                pxToDots(getDouble(element, "x", 0), dpi),
                yDots(getDouble(element, "y", 0), dpi),
                invertMonochrome(bitmapToMonochrome(bitmap, DEFAULT_THRESHOLD))
        );
        bitmap.recycle();
        return patch;
    }

    /**
     * Draws one label and value row whose top is at currentY and returns the next row's top, body
     * size + 2 lower. It returns innerBottom when the row does not fit or the table is too narrow,
     * which makes every later call return at once.
     */
    private static float drawNutritionPair(Canvas canvas,
                                           String label,
                                           String value,
                                           int innerLeft,
                                           int innerRight,
                                           float currentY,
                                           int innerBottom,
                                           Paint labelPaint,
                                           Paint valuePaint) {
        if (currentY + labelPaint.getTextSize() + 2 > innerBottom) {
            return innerBottom;
        }
        String safeLabel = (label == null ? "" : label).replace("\n", " ").replace("\r", " ").trim();
        String safeValue = (value == null ? "" : value).replace("\n", " ").replace("\r", " ").trim();
        float columnWidth = innerRight - innerLeft;
        if (columnWidth < 8) {
            return innerBottom;
        }
        // The value column takes at most 45% of the width. Example: a 200-dot column gives a limit
        // of 200 - 40 = 160 and a value column starting 90 dots from the right, leaving labels 106
        // dots.
        float valueWidthLimit = Math.max(4f, columnWidth - Math.min(40f, Math.max(14f, columnWidth * 0.5f)));
        float valueLeft = innerRight - Math.min(columnWidth * 0.45f, valueWidthLimit);
        if (valueLeft < innerLeft + 2) {
            valueLeft = innerLeft + 2;
        }
        float valueWidth = innerRight - valueLeft;
        float labelWidthLimit = Math.max(6f, valueLeft - 4 - innerLeft);
        // Overlong labels lose one trailing character at a time until label plus "..." fits, and
        // keep at least one character.
        if (!safeLabel.isEmpty() && labelPaint.measureText(safeLabel) > labelWidthLimit) {
            String ellipsis = "...";
            while (safeLabel.length() > 1 && labelPaint.measureText(safeLabel + ellipsis) > labelWidthLimit) {
                safeLabel = safeLabel.substring(0, safeLabel.length() - 1);
            }
            safeLabel = safeLabel + ellipsis;
        }
        labelPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(safeLabel, innerLeft, currentY + labelPaint.getTextSize(), labelPaint);
        if (!safeValue.isEmpty()) {
            // The value paint is switched to left alignment because the left edge is computed here
            // from the measured width.
            valuePaint.setTextAlign(Paint.Align.LEFT);
            float valueTextWidth = valuePaint.measureText(safeValue);
            // Values are right-aligned 2 dots inside the right edge, but never start left of the
            // value column; a longer value runs past the right edge instead of over the label.
            float valueRenderLeft = innerRight - 2f - valueTextWidth;
            float minRenderLeft = Math.max(innerLeft + 1, valueLeft + 1);
            if (valueRenderLeft < minRenderLeft) {
                valueRenderLeft = minRenderLeft;
            }
            canvas.drawText(safeValue, valueRenderLeft, currentY + valuePaint.getTextSize(), valuePaint);
        }
        return currentY + labelPaint.getTextSize() + 2;
    }

    /**
     * A flat config key wins, "fat" for values and "fatUnit" for units; otherwise the first
     * fixedNutrients entry with the same key supplies the field, even when that field is empty.
     * Nothing found gives "".
     */
    private static String getNutritionFixedField(JSONObject config, String key, String field) {
        String flatKey = "value".equals(field) ? key : key + "Unit";
        String flatValue = getString(config, flatKey, "").trim();
        if (!flatValue.isEmpty()) {
            return flatValue;
        }
        JSONArray fixedNutrients = config.optJSONArray("fixedNutrients");
        if (fixedNutrients == null) {
            return "";
        }
        for (int index = 0; index < fixedNutrients.length(); index++) {
            JSONObject item = fixedNutrients.optJSONObject(index);
            if (item == null) {
                continue;
            }
            String itemKey = getString(item, "key", "").trim();
            if (!key.equals(itemKey)) {
                continue;
            }
            return getString(item, field, "").trim();
        }
        return "";
    }

    /**
     * Shows the value with a leading "<" and the unit after a space, for example "5" and "g"
     * become "<5 g"; if both are empty the result is "".
     */
    private static String nutritionDisplayValue(String value, String unit) {
        String safeValue = value == null ? "" : value.trim();
        String safeUnit = unit == null ? "" : unit.trim();
        if (safeValue.isEmpty() && safeUnit.isEmpty()) {
            return "";
        }
        return "<" + safeValue + (safeUnit.isEmpty() ? "" : " " + safeUnit);
    }

    /**
     * Decodes the source, draws it scaled into a white box the size of the element, and returns an
     * inverted patch at the element position; a missing source or a failed decode returns null so
     * the caller prints nothing.
     */
    private static BitmapPatch createImagePatch(JSONObject element, JSONObject config, int dpi, String dataValue) {
        String source = dataValue == null ? "" : dataValue;
        if (source.isEmpty()) {
            // When no data value is given, config src, then data, then url is used.
            source = getString(config, "src", getString(config, "data", getString(config, "url", "")));
        }
        if (source.isEmpty()) {
            return null;
        }
        Bitmap sourceBitmap = decodeBitmap(source);
        if (sourceBitmap == null) {
            return null;
        }

        // The box width is rounded up to a multiple of 8 and both sides are kept at 8 dots or
        // more.
        int width = ensureMultipleOf8(Math.max(8, pxToDots(getDouble(element, "width", 0), dpi)));
        int height = Math.max(8, pxToDots(getDouble(element, "height", 0), dpi));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        int sourceWidth = sourceBitmap.getWidth();
        int sourceHeight = sourceBitmap.getHeight();
        int drawWidth = width;
        int drawHeight = height;
        int offsetX = 0;
        int offsetY = 0;

        // "contain" (the default, and any unknown mode) fits the whole image and centres it,
        // "cover" fills the box and centres the overflow, which the canvas cuts off, and "fill"
        // stretches to the box.
        String mode = getString(config, "scaleMode", "contain").toLowerCase();
        if (sourceWidth > 0 && sourceHeight > 0 && !"fill".equals(mode)) {
            double scale;
            if ("cover".equals(mode)) {
                // Example: a 400 x 100 source in a 160 x 80 box scales by max(0.4, 0.8) = 0.8 to
                // 320 x 80 at offset (-80, 0).
                scale = Math.max(width / (double) sourceWidth, height / (double) sourceHeight);
            } else {
                // Example: the same source scales by min(0.4, 0.8) = 0.4 to 160 x 40 at offset (0,
                // 20), leaving white bands above and below.
                scale = Math.min(width / (double) sourceWidth, height / (double) sourceHeight);
            }
            drawWidth = Math.max(1, (int) Math.round(sourceWidth * scale));
            drawHeight = Math.max(1, (int) Math.round(sourceHeight * scale));
            offsetX = (width - drawWidth) / 2;
            offsetY = (height - drawHeight) / 2;
        }

        // The source and scaled bitmaps are recycled only after the patch pixels have been read,
        // since recycling frees their pixel memory.
        Bitmap scaled = Bitmap.createScaledBitmap(sourceBitmap, drawWidth, drawHeight, true);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.drawBitmap(scaled, offsetX, offsetY, paint);

        BitmapPatch patch = new BitmapPatch(
                pxToDots(getDouble(element, "x", 0), dpi),
                yDots(getDouble(element, "y", 0), dpi),
                invertMonochrome(bitmapToMonochrome(bitmap, (int) getDouble(config, "threshold", DEFAULT_THRESHOLD)))
        );

        scaled.recycle();
        sourceBitmap.recycle();
        bitmap.recycle();
        return patch;
    }

    /**
     * Decides by text alone, trimmed and lower-cased, whether a value names a picture: data image
     * URIs, file URIs, paths under picture or static folders, drive-letter paths such as
     * "c:/img/a.png", or names ending in a common image extension with an optional query string.
     */
    private static boolean isImageLikeSource(String source) {
        if (source == null) {
            return false;
        }
        String value = source.trim().toLowerCase();
        if (value.isEmpty()) {
            return false;
        }
        if (value.startsWith("data:image/")) {
            return true;
        }
        if (value.startsWith("file://")) {
            return true;
        }
        if (value.startsWith("/picture/") || value.startsWith("picture/")) {
            return true;
        }
        if (value.startsWith("/static/") || value.startsWith("static/")) {
            return true;
        }
        if (value.matches("^[a-z]:[\\\\/].*")) {
            return true;
        }
        return value.matches(".*\\.(png|jpe?g|gif|webp|bmp)(\\?.*)?$");
    }

    /**
     * Tries a data URI first, then a bare base64 string, then a file path; any exception, and any
     * content BitmapFactory cannot decode, gives null.
     */
    private static Bitmap decodeBitmap(String source) {
        try {
            if (source.startsWith("data:image/")) {
                // Everything after the first comma is the base64 payload; a data URI with no comma
                // or nothing after it yields null.
                int comma = source.indexOf(',');
                String base64 = comma >= 0 ? source.substring(comma + 1) : "";
                if (base64.isEmpty()) {
                    return null;
                }
                byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            // Only strings longer than 128 characters made solely of base64 characters and line
            // breaks are treated as raw base64, so short names are not decoded by mistake.
            if (source.matches("^[A-Za-z0-9+/=\\r\\n]+$") && source.length() > 128) {
                byte[] bytes = Base64.decode(source, Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
            return BitmapFactory.decodeFile(source.startsWith("file://") ? source.substring("file://".length()) : source);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Wraps by characters, not words: each paragraph is filled until adding the next character
     * would exceed the width, and every row keeps at least one character even when that character
     * alone is wider.
     */
    private static List<String> splitTextLines(String text, Paint paint, int width) {
        List<String> lines = new ArrayList<>();
        // Carriage returns are dropped and the text is split on line feeds; String.split discards
        // trailing empty parts, so "a\n" gives one row and "a\n\nb" gives three.
        String[] paragraphs = (text == null ? "" : text.replace("\r", "")).split("\n");
        for (String paragraph : paragraphs) {
            if (paragraph.isEmpty()) {
                lines.add("");
                continue;
            }
            StringBuilder builder = new StringBuilder();
            for (int index = 0; index < paragraph.length(); index++) {
                char ch = paragraph.charAt(index);
                String next = builder.toString() + ch;
                if (builder.length() > 0 && paint.measureText(next) > width) {
                    lines.add(builder.toString());
                    builder.setLength(0);
                    builder.append(ch);
                } else {
                    builder.append(ch);
                }
            }
            if (builder.length() > 0) {
                lines.add(builder.toString());
            }
        }
        // Empty input still yields one blank row so line heights and layout stay defined.
        if (lines.isEmpty()) {
            lines.add("");
        }
        return lines;
    }

    /**
     * Writes the BITMAP header with position, width in bytes and height, then the raw rows, eight
     * pixels per byte, first pixel in the highest bit; the image width must be a multiple of 8 for
     * the index to match. Example: a 16 x 2 image writes 2 bytes per row, 4 bytes in total.
     */
    private static void writeBitmapPatch(ByteArrayOutputStream out, BitmapPatch patch) {
        int widthBytes = patch.image.width / 8;
        byte[] header = ("BITMAP " + patch.x + "," + patch.y + "," + widthBytes + "," + patch.image.height + ",0,").getBytes(getPrinterCharset());
        out.write(header, 0, header.length);
        for (int y = 0; y < patch.image.height; y++) {
            for (int byteIndex = 0; byteIndex < widthBytes; byteIndex++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    // A pixel value of 1 sets its bit; after invertMonochrome that is a light
                    // pixel, so set bits mark the places left blank.
                    int pixelIndex = y * patch.image.width + byteIndex * 8 + bit;
                    if (patch.image.pixels[pixelIndex] == 1) {
                        value |= 1 << (7 - bit);
                    }
                }
                out.write(value & 0xff);
            }
        }
        out.write('\r');
        out.write('\n');
    }

    /**
     * Produces 1 for dark pixels and 0 for light or almost transparent ones, using weighted
     * luminance; the width is padded to a multiple of 8 with 0 pixels, which become light after
     * inversion.
     */
    private static MonochromeImage bitmapToMonochrome(Bitmap bitmap, int threshold) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int paddedWidth = ensureMultipleOf8(width);
        int[] pixels = new int[paddedWidth * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < paddedWidth; x++) {
                if (x >= width) {
                    pixels[y * paddedWidth + x] = 0;
                    continue;
                }
                int color = bitmap.getPixel(x, y);
                int alpha = (color >>> 24) & 0xff;
                int red = (color >>> 16) & 0xff;
                int green = (color >>> 8) & 0xff;
                int blue = color & 0xff;
                double luminance = 0.299 * red + 0.587 * green + 0.114 * blue;
                // Alpha of 10 or less counts as light whatever its colour, and a luminance equal
                // to the threshold still counts as dark.
                pixels[y * paddedWidth + x] = alpha <= 10 || luminance > threshold ? 0 : 1;
            }
        }
        return new MonochromeImage(paddedWidth, height, pixels);
    }

    /**
     * Swaps 0 and 1 in a new array and leaves the input untouched; a null image or pixel array is
     * returned as it came.
     */
    private static MonochromeImage invertMonochrome(MonochromeImage image) {
        if (image == null || image.pixels == null) {
            return image;
        }
        int[] inverted = new int[image.pixels.length];
        for (int index = 0; index < image.pixels.length; index++) {
            inverted[index] = image.pixels[index] == 1 ? 0 : 1;
        }
        return new MonochromeImage(image.width, image.height, inverted);
    }

    /**
     * Each command line is encoded with the printer charset and ended with CR LF.
     */
    private static void addLine(ByteArrayOutputStream out, String line) {
        byte[] bytes = line.getBytes(getPrinterCharset());
        out.write(bytes, 0, bytes.length);
        out.write('\r');
        out.write('\n');
    }

    /**
     * Prefers windows-1252 and falls back to its alias and then ISO-8859-1; String.getBytes with
     * this charset replaces characters it cannot map, which is why such text is rasterized
     * instead.
     */
    private static Charset getPrinterCharset() {
        try {
            return Charset.forName("windows-1252");
        } catch (Throwable ignored) {
            try {
                return Charset.forName("Cp1252");
            } catch (Throwable ignoredAgain) {
                return StandardCharsets.ISO_8859_1;
            }
        }
    }

    /**
     * The encoder tells shouldRasterizeText whether text survives the printer charset; null is
     * returned only if no encoder can be made.
     */
    private static CharsetEncoder getPrinterEncoder() {
        try {
            return getPrinterCharset().newEncoder();
        } catch (Throwable ignored) {
            try {
                return StandardCharsets.ISO_8859_1.newEncoder();
            } catch (Throwable ignoredAgain) {
                return null;
            }
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added in front of a
     * quote is not doubled again.
     */
    private static String escapeTscString(String value) {
        // A line break would end the command, so CR and LF are left out.
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "");
    }

    /**
     * Maps a template symbology name, trimmed and upper-cased, to the code written in the BARCODE
     * command; null and any unknown name give the CODE128 code "128".
     */
    private static String normalizeBarcodeType(String value) {
        String type = value == null ? "CODE128" : value.trim().toUpperCase();
        switch (type) {
            case "EAN13":
                return "EAN13";
            case "EAN8":
                return "EAN8";
            case "UPCA":
                return "UPCA";
            case "UPCE":
                return "UPCE";
            case "CODABAR":
                return "CODA";
            case "CODE39":
                return "39";
            case "ITF14":
                return "ITF14";
            case "ITF":
                return "ITF";
            case "CODE128":
            default:
                return "128";
        }
    }

    /**
     * Keeps L, M, Q or H in any case and surrounding spaces; anything else, null included, becomes
     * M.
     */
    private static String normalizeQrLevel(String value) {
        String level = value == null ? "M" : value.trim().toUpperCase();
        if ("L".equals(level) || "M".equals(level) || "Q".equals(level) || "H".equals(level)) {
            return level;
        }
        return "M";
    }

    /**
     * Divides the smaller side of the box, at least 24 dots, by the estimated module count, at
     * least 21, and rounds into 3 to 12. Example: a 100 x 100 px box at 203 dpi is 211 dots; 30
     * characters at level M give 29 modules, so 211 / 29 rounds to 7.
     */
    private static int resolveQrModuleSize(double widthPx, double heightPx, int dpi, String value, String level) {
        int widthDots = pxToDots(widthPx, dpi);
        int heightDots = pxToDots(heightPx, dpi);
        int targetDots = Math.max(24, Math.min(widthDots, heightDots));
        int moduleCount = estimateQrModuleCount(value, level);
        return clamp(targetDots / (double) Math.max(21, moduleCount), 3, 12);
    }

    /**
     * Picks the first table entry the value length fits into and turns its position into a side
     * length of 21 + 4 per step; for example 30 characters at level M pass 14 and 26 and stop at
     * 42, the third entry, giving 29. Longer values than the last entry use the last entry.
     */
    private static int estimateQrModuleCount(String value, String level) {
        int length = Math.max(1, value == null ? 0 : value.length());
        int[] maxBytesByVersion;
        switch (level) {
            case "L":
                maxBytesByVersion = new int[]{17, 32, 53, 78, 106, 134, 154, 192, 230, 271};
                break;
            case "Q":
                maxBytesByVersion = new int[]{11, 20, 32, 46, 60, 74, 86, 108, 130, 151};
                break;
            case "H":
                maxBytesByVersion = new int[]{7, 14, 24, 34, 44, 58, 64, 84, 98, 119};
                break;
            case "M":
            default:
                maxBytesByVersion = new int[]{14, 26, 42, 62, 84, 106, 122, 152, 180, 213};
                break;
        }
        int version = maxBytesByVersion.length;
        for (int index = 0; index < maxBytesByVersion.length; index++) {
            if (length <= maxBytesByVersion[index]) {
                version = index + 1;
                break;
            }
        }
        return 21 + (version - 1) * 4;
    }

    /**
     * Converts the font size to dots, at least 12, divides by 24 and rounds into 1 to 7. Example:
     * 14 px at 203 dpi is 30 dots, so scale 1; 24 px at 300 dpi is 75 dots, so scale 3.
     */
    private static int resolveTextScale(double fontSize, int dpi) {
        int physicalFontSize = Math.max(12, (int) Math.round(fontSize * dpi / DESIGN_DPI));
        double scale = physicalFontSize / 24.0;
        return clamp(scale, 1, 7);
    }

    /**
     * Left text starts at the element x; center and right shift it by the free space between the
     * box and the estimated text width, and never go below 0. Example: "ABC" at scale 1 is about
     * 43 dots, so in a 100-dot box centering adds 28.
     */
    private static int resolveTextX(String align, double xPx, double widthPx, int dpi, String text, int scale) {
        int baseX = pxToDots(xPx, dpi);
        if ("left".equals(align)) {
            return baseX;
        }
        int widthDots = pxToDots(widthPx, dpi);
        int textWidth = estimateTextWidthDots(text, Math.max(24, scale * 24));
        if ("center".equals(align)) {
            return Math.max(0, baseX + Math.max(0, widthDots - textWidth) / 2);
        }
        return Math.max(0, baseX + Math.max(0, widthDots - textWidth - RIGHT_SAFE_MARGIN_DOTS));
    }

    /**
     * Characters up to code 255 are counted as 0.6 of the em width and wider ones as a full em,
     * then the total is rounded.
     */
    private static int estimateTextWidthDots(String text, int emWidth) {
        double total = 0;
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            total += ch > 255 ? emWidth : emWidth * 0.6;
        }
        return (int) Math.round(total);
    }

    /**
     * Rounds first and then bounds, so 2.5 becomes 3 and 0.4 with a minimum of 1 becomes 1.
     */
    private static int clamp(double value, int min, int max) {
        return Math.max(min, Math.min(max, (int) Math.round(value)));
    }

    /**
     * Values below 8 become 8 and others round up to the next multiple of 8, for example 13
     * becomes 16.
     */
    private static int ensureMultipleOf8(int value) {
        int safeValue = Math.max(8, value);
        return safeValue % 8 == 0 ? safeValue : safeValue + (8 - safeValue % 8);
    }

    /**
     * Scales 96-per-inch pixels to printer dots and rounds, never below 0; for example 100 px at
     * 203 dpi gives 211 dots.
     */
    private static int pxToDots(double px, int dpi) {
        return Math.max(0, (int) Math.round(px * dpi / DESIGN_DPI));
    }

    /**
     * Adds the fixed top margin to the converted y, so y = 10 px at 203 dpi prints at 21 + 18 = 39
     * dots.
     */
    private static int yDots(double yPx, int dpi) {
        return Math.max(0, pxToDots(yPx, dpi) + LABEL_TOP_MARGIN_DOTS);
    }

    /**
     * Example conversions: 5 cm is 50 mm, 96 px is 25.4 mm, and 2 in any other unit, inches
     * included, is 50.8 mm.
     */
    private static double toMillimeter(double value, String unit) {
        if ("mm".equalsIgnoreCase(unit)) {
            return value;
        }
        if ("cm".equalsIgnoreCase(unit)) {
            return value * 10.0;
        }
        if ("px".equalsIgnoreCase(unit)) {
            return (value / DESIGN_DPI) * 25.4;
        }
        return value * 25.4;
    }

    /**
     * Rounds to one decimal place, so 50.84 becomes 50.8.
     */
    private static double round1(double value) {
        return Math.round(value * 10.0) / 10.0;
    }

    /**
     * Locale.US keeps the decimal point a dot whatever the device locale is.
     */
    private static String formatMm(double value) {
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * Only a missing key gives the fallback; any present value, numbers and booleans included, is
     * returned in its string form.
     */
    private static String getString(JSONObject object, String key, String fallback) {
        Object value = object.opt(key);
        return value == null ? fallback : String.valueOf(value);
    }

    /**
     * Numbers are used directly and other values are parsed as text; a missing key or unparsable
     * text gives the fallback.
     */
    private static double getDouble(JSONObject object, String key, double fallback) {
        try {
            Object value = object.opt(key);
            if (value == null) {
                return fallback;
            }
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            return Double.parseDouble(String.valueOf(value));
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Booleans are used directly; other values go through Boolean.parseBoolean, so "TRUE" is true
     * while "yes" and "1" are false rather than the fallback.
     */
    private static boolean getBoolean(JSONObject object, String key, boolean fallback) {
        try {
            Object value = object.opt(key);
            if (value == null) {
                return fallback;
            }
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            return Boolean.parseBoolean(String.valueOf(value));
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * A monochrome image plus its top-left position in dots, ready for writeBitmapPatch.
     */
    private static final class BitmapPatch {
        final int x;
        final int y;
        final MonochromeImage image;

        BitmapPatch(int x, int y, MonochromeImage image) {
            this.x = x;
            this.y = y;
            this.image = image;
        }
    }

    /**
     * Pixels are stored row by row, one int per pixel, width times height in total.
     */
    private static final class MonochromeImage {
        final int width;
        final int height;
        final int[] pixels;

        MonochromeImage(int width, int height, int[] pixels) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
        }
    }

    /**
     * The command bytes and how many elements went down each output path; elementCount is the raw
     * length of the template's element list.
     */
    public static final class BuildResult {
        public final byte[] bytes;
        public final int nativeTextCount;
        public final int rasterTextCount;
        public final int qrCodeCount;
        public final int barcodeCount;
        public final int imagePatchCount;
        public final int lineCount;
        public final int elementCount;

        public BuildResult(
                byte[] bytes,
                int nativeTextCount,
                int rasterTextCount,
                int qrCodeCount,
                int barcodeCount,
                int imagePatchCount,
                int lineCount,
                int elementCount
        ) {
            // A null byte array is stored as an empty one so callers can always read bytes.length.
            this.bytes = bytes == null ? new byte[0] : bytes;
            this.nativeTextCount = nativeTextCount;
            this.rasterTextCount = rasterTextCount;
            this.qrCodeCount = qrCodeCount;
            this.barcodeCount = barcodeCount;
            this.imagePatchCount = imagePatchCount;
            this.lineCount = lineCount;
            this.elementCount = elementCount;
        }
    }
}
