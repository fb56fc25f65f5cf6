/*
 * Writes one CUPS raster stream: writeFileHeader once, then for each page writePageHeader followed
 * by writePageStripe calls for its rows. The constructor reads PPD lines and the caller's words
 * into two maps, and option() looks a key up in the caller's words first, then in the PPD's
 * "Default" + key entry. Colour and resolution are fixed per stream. writePageHeader records the
 * page width that writePageStripe sizes its lines by, so a page's stripes must follow its header.
 */
package com.torrofen.printservice.cups;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the CUPS raster stream (version 2, uncompressed, big-endian) that a CUPS filter reads on
 * its standard input. Page size, resolution and colour come from the PPD and the option text
 * ("Key=Value" words).
 */
public class RasterFile {

    /** Clustered-dot orders for 3x3 and 4x4 halftone cells; the centre dot grows first. */
    public static final int[][] cluster_template_3x = {
            {6, 8, 4},
            {1, 0, 3},
            {5, 2, 7}
    };
    public static final int[][] cluster_template_4x = {
            {12, 5, 6, 13},
            {4, 0, 1, 7},
            {11, 3, 2, 8},
            {15, 10, 9, 14}
    };

    private static final int HEADER_SIZE = 1796;
    private static final int CSPACE_W = 0;
    private static final int CSPACE_RGB = 1;

    private final Map<String, String> options = new HashMap<>();
    private final Map<String, String> ppd = new HashMap<>();
    private final boolean color;
    private final int xdpi;
    private final int ydpi;
    private int width;

    public RasterFile(File ppdFile, String opts) throws IOException {
        if (ppdFile != null && ppdFile.exists()) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(ppdFile), StandardCharsets.ISO_8859_1))) {
                String line;
                while ((line = r.readLine()) != null) {
                    // "*Key Option/Text: Value": keep "Key" for defaults and "Key Option" for entries.
                    if (!line.startsWith("*") || line.startsWith("*%") || !line.contains(":")) continue;
                    // Example: `*PaperDimension A4/A4 paper: "595 842"` stores "PaperDimension A4"
                    // -> `595 842` without quotes, and `*DefaultPageSize: A4` stores
                    // "DefaultPageSize" -> "A4"; a later line with the same key replaces an
                    // earlier one.
                    String key = line.substring(1, line.indexOf(':')).trim();
                    int slash = key.indexOf('/');
                    if (slash > 0) key = key.substring(0, slash);
                    ppd.put(key, line.substring(line.indexOf(':') + 1).trim().replace("\"", ""));
                }
            }
        }
        if (opts != null) {
            for (String word : opts.trim().split("\\s+")) {
                int eq = word.indexOf('=');
                if (eq > 0) options.put(word.substring(0, eq), word.substring(eq + 1));
            }
        }
        String colorModel = option("ColorModel");
        // Without a PPD, ColorDevice is null, so the stream is grayscale whatever ColorModel says;
        // with ColorDevice True, "RGB" gives colour and "Gray" does not.
        color = "True".equalsIgnoreCase(ppd.get("ColorDevice"))
                && (colorModel == null || !(colorModel.contains("Gray") || colorModel.contains("Black")));
        String res = option("Resolution");
        // No Resolution option and no PPD default means 300 dpi both ways.
        int[] dpi = parseResolution(res == null ? "300dpi" : res);
        xdpi = dpi[0];
        ydpi = dpi[1];
    }

    public void writeFileHeader(OutputStream out) throws IOException {
        out.write("RaS2".getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Writes the page header for a page of width x height pixels.
     */
    public void writePageHeader(OutputStream out, int width, int height) throws IOException {
        this.width = width;
        byte[] h = new byte[HEADER_SIZE];
        putString(h, 128, option("MediaType"));
        int bpp = color ? 24 : 8;
        String pageSize = option("PageSize");
        // With no PageSize or no matching PaperDimension, the size comes from the pixels: 2480 x
        // 3508 at 300 dpi gives 2480*72/300 = 595 and 3508*72/300 = 841 points (integer division).
        int[] points = pageSize == null ? null : parsePair(ppd.get("PaperDimension " + pageSize));
        if (points == null) {
            points = new int[]{width * 72 / xdpi, height * 72 / ydpi};
        }
        String duplex = option("Duplex");
        // Any value other than None, in any case, turns duplex on, e.g. DuplexNoTumble.
        boolean duplexOn = duplex != null && !duplex.equalsIgnoreCase("None");
        putInt(h, 272, duplexOn ? 1 : 0);
        putInt(h, 276, xdpi);
        putInt(h, 280, ydpi);
        putInt(h, 292, points[0]);
        putInt(h, 296, points[1]);
        putInt(h, 340, 1);
        putInt(h, 352, points[0]);
        putInt(h, 356, points[1]);
        putInt(h, 368, duplexOn && duplex.contains("Tumble") && !duplex.contains("NoTumble") ? 1 : 0);
        putInt(h, 372, width);
        putInt(h, 376, height);
        putInt(h, 384, 8);
        putInt(h, 388, bpp);
        // Bytes per line: 2480 pixels give 7440 in colour and 2480 in gray, the same size as the
        // line buffer in writePageStripe.
        putInt(h, 392, width * bpp / 8);
        putInt(h, 400, color ? CSPACE_RGB : CSPACE_W);
        putInt(h, 420, color ? 3 : 1);
        putInt(h, 428, Float.floatToIntBits(points[0]));
        putInt(h, 432, Float.floatToIntBits(points[1]));
        putString(h, 1732, pageSize);
        out.write(h);
    }

    /**
     * Writes rows of ARGB pixels (rows x width/scale ints); each pixel and row is repeated
     * scale times. top is the band's first row on the page.
     */
    public void writePageStripe(OutputStream out, int[] pixels, int top, int rows, int scale) throws IOException {
        // rows must be non-zero and pixels hold whole rows; the band width is inferred from the
        // array length.
        int srcWidth = pixels.length / rows;
        int bytesPerPixel = color ? 3 : 1;
        byte[] line = new byte[width * bytesPerPixel];
        for (int y = 0; y < rows; y++) {
            int p = 0;
            for (int x = 0; x < width; x++) {
                // Each source pixel covers scale output pixels: with scale 2, output x 0 and 1
                // both read source x 0.
                int sx = x / scale;
                // Missing pixels past the band's width are white.
                int argb = sx < srcWidth ? pixels[y * srcWidth + sx] : 0xffffffff;
                // Alpha is dropped; only red, green and blue are used.
                int r = argb >> 16 & 0xff, g = argb >> 8 & 0xff, b = argb & 0xff;
                if (color) {
                    line[p++] = (byte) r;
                    line[p++] = (byte) g;
                    line[p++] = (byte) b;
                } else {
                    // Luma weights summing to 1000: white gives 255, pure red gives 255*299/1000 =
                    // 76.
                    line[p++] = (byte) ((r * 299 + g * 587 + b * 114) / 1000);
                }
            }
            // Repeating each line scales the band vertically as sx did horizontally, so rows input
            // rows yield rows*scale raster lines.
            for (int i = 0; i < scale; i++) {
                out.write(line);
            }
        }
    }

    private String option(String key) {
        String v = options.get(key);
        // Caller options win over PPD defaults, e.g. "PageSize=Letter" beats "*DefaultPageSize:
        // A4".
        return v != null ? v : ppd.get("Default" + key);
    }

    private static int[] parseResolution(String s) {
        // "600x300dpi" gives 600 and 300, "300dpi" gives 300 for both; anything unparsable falls
        // back to 300 x 300.
        String digits = s.toLowerCase().replace("dpi", "");
        int x = digits.indexOf('x');
        try {
            if (x > 0) return new int[]{Integer.parseInt(digits.substring(0, x)), Integer.parseInt(digits.substring(x + 1))};
            int d = Integer.parseInt(digits.trim());
            return new int[]{d, d};
        } catch (NumberFormatException e) {
            return new int[]{300, 300};
        }
    }

    private static int[] parsePair(String s) {
        if (s == null) return null;
        String[] parts = s.trim().split("\\s+");
        if (parts.length < 2) return null;
        try {
            // Fractions are rounded, so "595.28 841.89" gives 595 and 842; fewer than two numbers
            // or a bad one gives null.
            return new int[]{Math.round(Float.parseFloat(parts[0])), Math.round(Float.parseFloat(parts[1]))};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void putInt(byte[] h, int offset, int v) {
        h[offset] = (byte) (v >> 24);
        h[offset + 1] = (byte) (v >> 16);
        h[offset + 2] = (byte) (v >> 8);
        h[offset + 3] = (byte) v;
    }

    private static void putString(byte[] h, int offset, String s) {
        if (s == null) return;
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        // At most 63 bytes are copied, so the byte after the text stays zero in the zero-filled
        // header.
        System.arraycopy(b, 0, h, offset, Math.min(b.length, 63));
    }
}
