/*
 * Static state models one scanner session: saneInitialize sets the flag that saneOpen and
 * getLibStatus check, and saneOpen gives each handle its own array of option values.
 * SaneControlOption reads and writes that array, getParams derives the image geometry from it and
 * caches it for getImageParams, and ScanImage draws from the geometry it is given. So
 * saneInitialize must come before saneOpen, and getParams before getImageParams. Handles and the
 * flag are static, so they outlast a single test unless closed or finalized.
 */
package com.torrofen.printhand.shadows;

import android.graphics.Bitmap;

import com.torrofen.printservice.core.printerparameters.SaneOption;
import com.torrofen.printservice.core.scan.SANEDevice;
import com.torrofen.printservice.core.scan.SaneNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the native SANE layer (libsanejni.so of the lib_sane pack), which is not here: one
 * flatbed scanner, STAND_IN, with the options mode (Color/Gray), depth (8), resolution (75, 150,
 * 300 dpi), preview and the scan area tl-x/tl-y/br-x/br-y (mm, 16.16 fixed). Options are described
 * through SaneOption.setOptionDescriptor/setConstraint, devices through getDevicesCallback, and a
 * scan computes a test chart of (area in inches x resolution) pixels, grey or colour by mode,
 * reporting progress through scanMsg. The pack itself must still be installed (SaneNative.saneInit
 * loads its library file). Register with instrumentedPackages = "com.torrofen.printservice.core.scan".
 */
@Implements(SaneNative.class)
public class ShadowSaneNative {
    /**
     * Discovery reports this name, and saneOpen accepts no other.
     */
    public static final String STAND_IN = "standin:flatbed";
    /**
     * The index in this array is the option number; option 0 is the option count and has no name.
     */
    private static final String[] IDS = {"", "mode", "depth", "resolution", "preview", "tl-x", "tl-y", "br-x", "br-y"};
    /**
     * The full scan area in mm; br-x and br-y default to it, and it is the top of each area
     * option's range.
     */
    private static final double WIDTH_MM = 215.9, HEIGHT_MM = 297;

    private static boolean initialized;
    private static int nextHandle;
    private static final Map<Integer, Object[]> handles = new HashMap<>();
    /**
     * Null until getParams first runs; afterwards it holds the geometry of the latest call,
     * whichever handle made it.
     */
    private static int[] lastParams;

    /** A freshly opened device: the default value of each option. */
    private static Object[] defaults() {
        // Laid out like IDS: slot 0 holds the count 9, area values are Doubles in mm, the rest
        // Integers or a String.
        return new Object[]{IDS.length, "Color", 8, 150, 0, 0.0, 0.0, WIDTH_MM, HEIGHT_MM};
    }

    @Implementation
    protected static int saneInitialize(String dir) {
        initialized = true;
        return 0;
    }

    @Implementation
    protected static void saneFinalize() {
        initialized = false;
    }

    @Implementation
    protected static int getLibStatus() {
        return initialized ? SaneNative.LS_OK : SaneNative.LS_SANE_INIT_ERROR;
    }

    @Implementation
    protected static void setMaxBufferSize(int bufSize, int oneMTU) {
    }

    @Implementation
    protected static int SaneWordSize() {
        return 4;
    }

    @Implementation
    protected static int getErrorDetail() {
        return 0;
    }

    @Implementation
    protected static int extGetDevices() {
        // Hands the one device to the Java callback and returns 1 if the callback answers
        // non-negative, else 0.
        return SaneNative.getDevicesCallback(0, new SANEDevice(STAND_IN, "Stand-in", "Flatbed", "flatbed scanner")) >= 0 ? 1 : 0;
    }

    @Implementation
    protected static int extGetDevicesStep() {
        // Each step repeats the whole discovery.
        return extGetDevices();
    }

    @Implementation
    protected static void resetDiscovery() {
    }

    @Implementation
    protected static String[] getDevices() {
        return new String[]{STAND_IN};
    }

    @Implementation
    protected static synchronized int saneOpen(String dev) {
        // Returns -1 before saneInitialize or for any other device name.
        if (!initialized || !STAND_IN.equals(dev)) return -1;
        handles.put(nextHandle, defaults());
        // Handles count up from 0 and are never reused after saneClose.
        return nextHandle++;
    }

    @Implementation
    protected static synchronized void saneClose(int h) {
        handles.remove(h);
    }

    @Implementation
    protected static int getOptionDescription(int h, int n, Object o) {
        SaneOption option = (SaneOption) o;
        // Returns 4 for a closed or unknown handle or an option number outside 0 to 8.
        if (!handles.containsKey(h) || n < 0 || n >= IDS.length) return 4;
        switch (n) {
            case 0:
                option.setOptionDescriptor("", "Number of options", "", (byte) 1, (byte) 0, 4, 4, (byte) 0, 0);
                break;
            case 1:
                option.setOptionDescriptor("mode", "Scan mode", "Colour or grey", (byte) 3, (byte) 0, 6, 5, (byte) 3, 2);
                // Each mode choice goes in a 7-byte zero-padded buffer.
                option.setConstraint(0, cString("Color", 7));
                option.setConstraint(1, cString("Gray", 7));
                break;
            case 2:
            case 3:
                // Depth and resolution share this case; only the list of allowed words differs.
                int[] list = n == 2 ? new int[]{8} : new int[]{75, 150, 300};
                option.setOptionDescriptor(IDS[n], IDS[n], "", (byte) 1, (byte) (n == 2 ? 2 : 4), 4, 5, (byte) 2, list.length);
                for (int i = 0; i < list.length; i++) option.setConstraint(i, word(list[i]));
                break;
            case 4:
                option.setOptionDescriptor("preview", "Preview", "", (byte) 0, (byte) 0, 4, 5, (byte) 0, 0);
                break;
            default:
                // range: maximum first, minimum second
                option.setOptionDescriptor(IDS[n], IDS[n], "", (byte) 2, (byte) 3, 4, 5, (byte) 1, 2);
                // Odd options (tl-x, br-x) get the width, even ones the height; for br-x,
                // fixed(215.9) = 14149222.
                option.setConstraint(0, word(fixed(n % 2 == 1 ? WIDTH_MM : HEIGHT_MM)));
                option.setConstraint(1, word(0));
        }
        return 0;
    }

    /** action 0 reads the value into b, 1 sets it from b, 2 sets the default. */
    @Implementation
    protected static synchronized int SaneControlOption(int h, int n, int action, byte[] b) {
        Object[] values = handles.get(h);
        if (values == null || n < 0 || n >= IDS.length) return 4;
        Object v = values[n];
        if (action == 0) {
            // Strings come back zero-terminated within b's size, mm values as 16.16 fixed words,
            // integers as plain words; the copy is cut to b.length.
            byte[] raw = v instanceof String ? cString((String) v, b.length)
                    : word(v instanceof Double ? fixed((Double) v) : (Integer) v);
            System.arraycopy(raw, 0, b, 0, Math.min(raw.length, b.length));
        } else if (n == 0) {
            return 4;
        } else if (action == 1) {
            ByteBuffer in = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            if (v instanceof String) {
                int len = 0;
                while (len < b.length && b[len] != 0) len++;
                String s = new String(b, 0, len, StandardCharsets.UTF_8);
                // Any mode other than Color or Gray returns 4 and keeps the old value.
                if (!s.equals("Color") && !s.equals("Gray")) return 4;
                values[n] = s;
            } else if (v instanceof Double) {
                // Fixed back to mm: 6553600 / 65536 = 100.0.
                values[n] = in.getInt(0) / 65536.0;
            } else {
                values[n] = in.getInt(0);
            }
        } else {
            // Any action other than 0 or 1 restores the option's default.
            values[n] = defaults()[n];
        }
        return 0;
    }

    @Implementation
    protected static int Start(int h) {
        return handles.containsKey(h) ? 0 : 4;
    }

    /** SANE_Parameters as the Java side reads them: format, last frame, pixels per line, lines, depth, bytes per line. */
    @Implementation
    protected static synchronized int[] getParams(int h) {
        Object[] v = handles.get(h);
        int res = (Integer) v[3];
        // With the defaults, 215.9 / 25.4 = 8.5 in x 150 dpi = 1275 pixels; the lines come to
        // round(297 / 25.4 x 150) = 1754.
        int w = (int) Math.round(((Double) v[7] - (Double) v[5]) / 25.4 * res);
        int lines = (int) Math.round(((Double) v[8] - (Double) v[6]) / 25.4 * res);
        boolean colour = "Color".equals(v[1]);
        // Format 1 is colour and 0 grey; bytes per line take one byte per sample, so colour at the
        // default area gives 1275 x 3 = 3825.
        lastParams = new int[]{colour ? 1 : 0, 1, w, lines, (Integer) v[2], w * (colour ? 3 : 1)};
        return lastParams;
    }

    @Implementation
    protected static int[] getImageParams() {
        return lastParams;
    }

    /** Computes the image line by line into the bitmap, or as a JPEG into the first file name. */
    @Implementation
    protected static int ScanImage(int h, Bitmap bitmap, String[] fnames, int[] params) {
        int w = params[2], lines = params[3];
        boolean colour = params[0] == 1;
        BufferedImage image = new BufferedImage(w, lines, colour ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_BYTE_GRAY);
        int[] row = new int[w];
        for (int y = 0; y < lines; y++) {
            for (int x = 0; x < w; x++) {
                // Red rises left to right, green top to bottom, and blue alternates in 32-pixel
                // squares; at x=40, y=10, w=1275 this gives r=8 and blue 255.
                int r = 255 * x / w, g = 255 * y / lines, bl = ((x / 32 + y / 32) % 2) * 255;
                // A grey value times 0x010101 is copied into all three channels.
                row[x] = colour ? (r << 16) | (g << 8) | bl : (r + g + bl) / 3 * 0x010101;
            }
            image.setRGB(0, y, w, 1, row, 0, w);
            // Rows go straight into the bitmap, so it must be at least w x lines.
            if (bitmap != null) bitmap.setPixels(row, 0, w, 0, y, w, 1);
            // Progress goes out in bytes every 64 lines and on the last line; if scanMsg answers
            // false, the scan stops with 2 and no file is written.
            if ((y % 64 == 63 || y == lines - 1) && !scanMsg(lines * params[5], (y + 1) * params[5])) {
                return 2;
            }
        }
        if (fnames != null) {
            try {
                // Only the first file name is written.
                ImageIO.write(image, "jpg", new File(fnames[0]));
            } catch (IOException e) {
                // A failed write returns 9.
                return 9;
            }
        }
        return 0;
    }

    @Implementation
    protected static byte[] saneScan(int h, int[] params) {
        int[] p = getParams(h);
        // The buffer is zeroed, sized from the handle's current options: 1754 x 3825 bytes at the
        // defaults.
        return new byte[p[3] * p[5]];
    }

    @Implementation
    protected static int tryJPEG(String fname) {
        try {
            // Returns 1 when ImageIO finds no reader (null) as well as on a read error.
            return ImageIO.read(new File(fname)) != null ? 0 : 1;
        } catch (IOException e) {
            return 1;
        }
    }

    private static boolean scanMsg(int needed, int received) {
        // The real SaneNative.scanMsg gets 0 as its third argument; its answer decides whether
        // ScanImage goes on.
        return ReflectionHelpers.callStaticMethod(SaneNative.class, "scanMsg", ClassParameter.from(int.class, needed),
                ClassParameter.from(int.class, received), ClassParameter.from(int.class, 0));
    }

    private static byte[] cString(String s, int size) {
        byte[] out = new byte[size];
        byte[] text = s.getBytes(StandardCharsets.UTF_8);
        // At most size-1 bytes are copied, so the last byte stays a zero terminator: "Color" in 7
        // bytes keeps two zeros at the end.
        System.arraycopy(text, 0, out, 0, Math.min(text.length, size - 1));
        return out;
    }

    private static byte[] word(int v) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    private static int fixed(double v) {
        // Scales by 65536 and truncates toward zero.
        return (int) (v * 65536);
    }
}
