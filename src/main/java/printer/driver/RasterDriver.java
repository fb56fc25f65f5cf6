/*
 * Builds a printer's option lists from substrings of its model name and turns rendered pages into
 * a stream of command packets for it. The constructor registers paper, resolution, duplex and, for
 * "plus" models, color and secure-print groups. createRenderer reads the chosen settings, builds
 * an 8x8 dither threshold table, writes a job preamble and page-setup packet, and returns a
 * PageRenderer. Callers use the renderer by calling startPage before each page's drawBand calls,
 * then finish once. drawBand takes one of three paths: JPEG bands for "plus", a bit-packed row
 * compressor for "capt", and RasterEncoder strips otherwise. All three paths share the pixel
 * buffer, dither table, per-page header and packed row width set up in createRenderer.
 */
package printer.driver;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.cups.RasterFile;

import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.print.model.ExtendedOption;
import app.print.model.FlagOption;
import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.print.model.TextOption;
import app.printer.details.RasterEncoder;
import app.printer.driver.PrinterDriver;
import app.transfer.BluetoothTransportBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Each capability is switched on by a substring of the printer name. When a name contains both
 * "capt" and "plus", the paper list follows the capt branch, while drawBand takes the plus path
 * because it tests plusEnabled first.
 */
public class RasterDriver extends PrintJob2 {

    /**
     * Set when the name contains "capt". It selects the custom compression path in drawBand and
     * the 0x89 byte in the non-plus page-setup packet.
     */
    private final boolean captEnabled;
    /**
     * Set when the name contains "plus". It enables the JPEG band path, the color and secure-print
     * groups, copy count and collation bytes in the preamble, and extra preamble and trailer
     * packets.
     */
    private final boolean plusEnabled;

    public RasterDriver(PrinterDriver driver, String name, String ip, PrinterSettings settings, PrintingPreferences prefs, BluetoothTransportBase transport) {
        super(driver, name, ip, settings, prefs, transport);

        // Any name without "nonduplex" gets duplex options, including names that mention no duplex
        // marker at all. "dpi400" changes only the vertical resolution.
        boolean dpi400 = name.contains("dpi400");
        boolean duplex = !name.contains("nonduplex");
        boolean capt = name.contains("capt");
        boolean plus = name.contains("plus");
        captEnabled = capt;
        plusEnabled = plus;
        // This inherited flag is cleared for plus models, which instead send page.copyCount inside
        // a preamble packet.
        multiCopy = !plus;

        // Sizes are width and height with a printable Rect inset by about 14 units per side
        // (612x792 is US letter in points). Entries with an empty id matter later: createRenderer
        // picks the e0 byte for them differently.
        OptionGroup paperGroup = new OptionGroup("paper", true);
        if (capt) {
            // The capt list has only letter and one 595x841 size, whose printable area starts at
            // 13 rather than 14 on the left.
            paperGroup.appendValue(new PaperSize("letter", 612, 792, new Rect(14, 14, 597, 777), ""));
            paperGroup.addValue(new PaperSize("", 595, 841, new Rect(13, 14, 581, 827), ""), true);
        } else if (plus) {
            paperGroup.appendValue(new PaperSize("letter", 612, 792, new Rect(14, 14, 598, 778), ""));
            paperGroup.appendValue(new PaperSize("legal", 612, 1008, new Rect(14, 14, 598, 994), ""));
            paperGroup.addValue(new PaperSize("", 420, 595, new Rect(14, 14, 406, 581), ""), true);
            paperGroup.addValue(new PaperSize("", 595, 841, new Rect(14, 14, 581, 827), ""), true);
            // Only the plus variant also offers the larger 842x1190 size.
            paperGroup.appendValue(new PaperSize("", 842, 1190, new Rect(14, 14, 828, 1176), ""));
        } else {
            paperGroup.appendValue(new PaperSize("letter", 612, 792, new Rect(14, 14, 598, 778), ""));
            paperGroup.appendValue(new PaperSize("legal", 612, 1008, new Rect(14, 14, 598, 994), ""));
            paperGroup.addValue(new PaperSize("", 420, 595, new Rect(14, 14, 406, 581), ""), true);
            paperGroup.addValue(new PaperSize("", 595, 841, new Rect(14, 14, 581, 827), ""), true);
        }
        addOptionGroup(paperGroup);

        OptionGroup printoutmodeGroup = new OptionGroup("printoutmode", false);
        // The single mode is 600 units horizontally, with a vertical resolution of 400 for
        // "dpi400" names and 600 otherwise. The header and page-setup bytes are derived from these
        // two values.
        printoutmodeGroup.addValue(new Resolution("normal", 600, dpi400 ? 400 : 600), true);
        addOptionGroup(printoutmodeGroup);

        // The color_mode group exists only for plus models. createRenderer reads it only when
        // plusEnabled is true, so other variants never look it up.
        if (plus) {
            OptionGroup colorModeGroup = new OptionGroup("color_mode", false);
            colorModeGroup.addValue(new TextOption("color", ""), true);
            colorModeGroup.appendValue(new TextOption("gray", ""));
            addOptionGroup(colorModeGroup);
        }

        // "None" is always offered. The two duplex flags are added only for duplex-capable names,
        // and createRenderer maps them to bytes 0x03 (tumble) and 0x04 (no tumble).
        OptionGroup duplexmodeGroup = new OptionGroup("duplexmode", false);
        duplexmodeGroup.addValue(new FlagOption("None"), true);
        if (duplex) {
            duplexmodeGroup.appendValue(new FlagOption("DuplexNoTumble", true));
            duplexmodeGroup.appendValue(new FlagOption("DuplexTumble"));
        }
        addOptionGroup(duplexmodeGroup);

        // When "enabled" is the chosen value, createRenderer takes the option's primary, secondary
        // and tertiary strings as job name, user name and password.
        if (plus) {
            OptionGroup secureGroup = new OptionGroup("secure_print", false);
            secureGroup.appendValue(new ExtendedOption("disabled"));
            secureGroup.addValue(new ExtendedOption("enabled"), true);
            addOptionGroup(secureGroup);
        }
    }

    /**
     * Sums the input lengths, allocates one array, then copies each input in argument order. For
     * example, {1,2} and {3} give {1,2,3}, and no arguments give an empty array. A null element
     * throws NullPointerException when its length is read.
     */
    private byte[] concatBytes(byte[]... arrs) {
        int size = 0;
        for (byte[] arr : arrs) {
            size += arr.length;
        }

        byte[] result = new byte[size];
        int offset = 0;
        for (byte[] arr : arrs) {
            System.arraycopy(arr, 0, result, offset, arr.length);
            offset += arr.length;
        }
        return result;
    }

    /**
     * The header gets the combined length of all parts, then the parts follow back to back in
     * argument order. Empty arrays add nothing, so empty placeholders only shape the argument
     * list. For example, {0,9} plus the 20-byte default job name declares 22.
     */
    private void writePacket(OutputStream stream, int index, int command, byte[]... args) throws IOException {
        int length = 0;
        for (byte[] arg: args) {
            length += arg.length;
        }
        writeHeader(stream, index, command, length);
        if (length > 0) {
            for (byte[] arg: args) {
                stream.write(arg);
            }
        }
    }

    @Override
    protected PageRenderer createRenderer(final PageGeometry page, final OutputStream out, InputStream commandStream) throws IOException {
        // Holds up to 129 rows of ARGB pixels. drawBand reads at most 128 rows of width w per
        // getPixels call, so a chunk fits whenever the band bitmap is no wider than
        // page.imageWidth.
        final int[] pixels = new int[page.imageWidth * 129];
        // Sizes registered with an empty id yield "" here, which selects e0 = 0x01 below.
        final String pageSize = getSettings().getOptionGroup("paper").getValue().getId();
        String duplexMode = ((FlagOption) getSettings().getOptionGroup("duplexmode").getValue()).getId();
        // Non-plus models have no color_mode group, so the ternary avoids reading it and forces
        // monochrome.
        final boolean colorEnabled = plusEnabled ? "color".equals(((TextOption) getSettings().getOptionGroup("color_mode").getValue()).getId()) : false;
        // 8x8 dither thresholds built from the 4x4 cluster template
        final int[][] cluster_template_8x = new int[8][8];
        // Top-left quadrant: a template value t becomes level 1+2t, and the threshold is 254000 -
        // 255000*level/65 with integer division. Thresholds share the luminance scale of the pixel
        // test (weights 299+587+114 = 1000, so white is 255000). For t = 0: 255000/65 = 3923,
        // giving a threshold of 250077.
        for (int i = 0; i < 4; i++) {
            for (int z = 0; z < 4; z++) {
                cluster_template_8x[i][z] = 254000 - 255000 * (1 + 2 * RasterFile.cluster_template_4x[i][z]) / 65;
            }
        }
        // Bottom-right quadrant: the same template cell gives level 2+2t, interleaving with the
        // odd levels of the top-left quadrant.
        for (int i = 0; i < 4; i++) {
            for (int z = 0; z < 4; z++) {
                cluster_template_8x[i + 4][z + 4] = 254000 - 255000 * (1 + 2 * RasterFile.cluster_template_4x[i][z] + 1) / 65;
            }
        }
        // Bottom-left quadrant: reads the template mirrored across its anti-diagonal ([3-z][3-i]),
        // inverts it as 15-t, and offsets by 32. The result is level 33+2(15-t'), which puts these
        // dots in the upper half of the levels.
        for (int i = 0; i < 4; i++) {
            for (int z = 0; z < 4; z++) {
                cluster_template_8x[i + 4][z] = 254000 - 255000 * (1 + 2 * (15 - RasterFile.cluster_template_4x[3 - z][3 - i]) + 32) / 65;
            }
        }
        // Top-right quadrant: same mirrored, inverted cell as the bottom-left but with offset 33,
        // giving even levels 34+2(15-t'). Mid-gray 128,128,128 has darkness 127000; this exceeds
        // the threshold at level 33 (124539) but not at level 32 (128462).
        for (int i = 0; i < 4; i++) {
            for (int z = 0; z < 4; z++) {
                cluster_template_8x[i][z + 4] = 254000 - 255000 * (1 + 2 * (15 - RasterFile.cluster_template_4x[3 - z][3 - i]) + 33) / 65;
            }
        }
        // Per-page header sent by startPage. Bytes 3-4 hold imageWidth big-endian. Bytes 5-6 hold
        // imageHeight scaled by horizontal/vertical resolution, so a 4400-row page at 600x400
        // becomes 6600 = 0x19,0xC8. The byte casts keep only 16 bits.
        byte[] header0 = new byte[18];
        header0[0] = (byte)0x03;
        header0[1] = (byte)0xe7;
        header0[2] = (byte)0x85;
        header0[3] = (byte)(page.imageWidth / 256);
        header0[4] = (byte)(page.imageWidth % 256);
        header0[5] = (byte)(page.imageHeight * page.horizontalResolution / page.verticalResolution / 256);
        header0[6] = (byte)(page.imageHeight * page.horizontalResolution / page.verticalResolution % 256);
        header0[7] = (byte)0xde;
        header0[8] = (byte)0x80;
        header0[9] = (byte)0x00;
        header0[10] = (byte)0xc8;
        header0[11] = (byte)0x00;
        header0[12] = (byte)0xca;
        header0[13] = (byte)0xa1;
        header0[14] = (byte)0x78;
        header0[15] = (byte)0x78;
        header0[16] = (byte)0xcb;
        // The final byte is 1 only when a plus model prints in color.
        header0[17] = (byte)((plusEnabled && colorEnabled) ? 0x01 : 0x00);
        final byte[] header = header0;
        // Bytes per packed 1-bit row, rounded up. For example, imageWidth 4961 gives 621.
        int width = (page.imageWidth + 7) / 8;
        // password stays null unless secure printing is enabled. Its presence raises the field
        // count in the first packet from 9 to 10.
        byte[] job_name, user_name, password = null;
        // US-ASCII encoding replaces characters outside ASCII with '?', so the byte length always
        // equals the string length.
        job_name = "Printed from Android".getBytes("US-ASCII");
        user_name = "user".getBytes("US-ASCII");
        OptionGroup group = getSettings().getOptionGroup("secure_print");
        // The null check covers variants that never registered a secure_print group.
        if (group != null) {
            ExtendedOption opt = (ExtendedOption) group.getValue();
            if (opt.getId().equals("enabled")) {
                job_name = opt.primary.getBytes("US-ASCII");
                user_name = opt.secondary.getBytes("US-ASCII");
                password = opt.tertiary.getBytes("US-ASCII");
            }
        }
        // Job-open packet (command 107): the field count comes first and the job name appears
        // twice. The user name is preceded by {0,6,0,3+len,0,4,len}; for "user" that is
        // {0,6,0,7,0,4,4}. Lengths occupy single bytes, so they round-trip only up to 252 bytes.
        // concatBytes here yields just the password bytes.
        writePacket(out, 0, 107, new byte[]{0, (byte)(password != null ? 10 : 9)}, new byte[]{}, new byte[]{}, new byte[]{}, job_name, new byte[]{},
                job_name, new byte[]{0, 6, 0, (byte)(3 + user_name.length), 0, 4, (byte)user_name.length}, user_name,
                password != null ? concatBytes(new byte[]{}, new byte[]{}, password) : new byte[]{}, new byte[]{}, new byte[]{}, new byte[]{});
        // Fixed preamble packets follow in a set order, on resource 0 with commands 18 through 24.
        writePacket(out, 0, 18, new byte[]{});
        writePacket(out, 0, 20, new byte[]{0, 0, 0, 0});
        writePacket(out, 0, 21, new byte[]{});
        writePacket(out, 0, 21, new byte[]{}, job_name);
        // Copy count as 16-bit big-endian for plus models (3 copies give 0,3). Other models always
        // send 0,1.
        writePacket(out, 0, 21, new byte[]{7, (byte)0xd7, plusEnabled ? (byte)(page.copyCount / 256) : 0, plusEnabled ? (byte)(page.copyCount % 256) : 1});
        // Collation byte: 15 for collated or non-plus jobs, 11 for uncollated plus jobs.
        writePacket(out, 0, 21, new byte[]{7, (byte)0xd8, (byte)(plusEnabled ? (page.collated ? 15 : 11) : 15)});
        writePacket(out, 0, 21, new byte[]{});
        writePacket(out, 0, 21, new byte[]{});
        writePacket(out, 0, 21, new byte[]{});
        writePacket(out, 0, 21, new byte[]{});
        writePacket(out, 0, 23, new byte[]{0, 0, 0, 0});
        writePacket(out, 0, 24, new byte[]{});
        writePacket(out, 0, 24, new byte[]{});
        writePacket(out, 0, 24, new byte[]{});
        int cd, e0;
        // After both checks, e0 ends up 0x01 for empty-id paper sizes and 0x64 for named ones such
        // as letter or legal. e0 is sent after the 0xc3 marker in the page-setup packet.
        if ("".equals(pageSize)) {
            cd = 0x02;
            e0 = 0x00;
        } else {
            cd = 0x0d;
            e0 = 0x64;
        }
        if ("".equals(pageSize)) {
            cd = 0x01;
            e0 = 0x01;
        }
        writePacket(out, 0, 24, new byte[]{});
        writePacket(out, 0, 24, new byte[]{});
        // The duplex packet carries 0x03 for DuplexTumble and 0x04 for DuplexNoTumble. With "None"
        // an empty packet takes its place, so the packet count stays the same.
        if (!"None".equals(duplexMode)) {
            writePacket(out, 0, 24, new byte[]{7, (byte)0xdf, "DuplexTumble".equals(duplexMode) ? (byte)0x03 : (byte)0x04});
        } else {
            writePacket(out, 0, 24, new byte[]{});
        }
        writePacket(out, 0, 24, new byte[]{});
        writePacket(out, 0, 24, new byte[]{});
        // Resolution packet with both values as 16-bit big-endian. For example, 600 becomes
        // 0x02,0x58.
        writePacket(out, 0, 24, new byte[]{0, 0x3a, 8, (byte)(page.horizontalResolution / 256), (byte)(page.horizontalResolution % 256), (byte)(page.verticalResolution / 256), (byte)(page.verticalResolution % 256)});
        // Plus models send four more empty packets, then five for color or four for grayscale.
        if (plusEnabled) {
            writePacket(out, 0, 24, new byte[]{});
            writePacket(out, 0, 24, new byte[]{});
            writePacket(out, 0, 24, new byte[]{});
            writePacket(out, 0, 24, new byte[]{});
            if (colorEnabled) {
                writePacket(out, 0, 24, new byte[]{});
                writePacket(out, 0, 24, new byte[]{});
                writePacket(out, 0, 24, new byte[]{});
                writePacket(out, 0, 24, new byte[]{});
                writePacket(out, 0, 24, new byte[]{});
            } else {
                writePacket(out, 0, 24, new byte[]{});
                writePacket(out, 0, 24, new byte[]{});
                writePacket(out, 0, 24, new byte[]{});
                writePacket(out, 0, 24, new byte[]{});
            }
        }
        // Pushes the whole preamble to the transport before the page-setup packet on resource 2.
        out.flush();
        if (plusEnabled) {
            // Plus page setup: carries the horizontal resolution, e0, and a duplex flag of 0 for
            // "None" and 1 otherwise.
            writePacket(out, 2, 26, new byte[]{1, 1, (byte)0xc1, (byte)0x85, 0x20, 0, 0, 0, (byte)0xc2, 0, (byte)0xd8, (byte)0x84, (byte)(page.horizontalResolution / 256), (byte)(page.horizontalResolution % 256), (byte)0xdd, (byte)0x80,
                    (byte)0xc8, (byte)0xf0, (byte)0x84, 0x08, 0x00, 0x07, (byte)0xf4, (byte)0x84, 0x02, 0x7d, 0x02, (byte)0xc3, (byte)e0, (byte)0xc5, (byte)("None".equals(duplexMode) ? 0 : 1), (byte)0xc6, 0x02, 0x51, (byte)0xf2, 0});
        } else {
            // Non-plus page setup: also carries the vertical resolution. The byte after 0x10 is
            // 0x89 for capt models and 0x84 otherwise.
            writePacket(out, 2, 26, new byte[]{1, 1, (byte)0xc1, (byte)0x85, 0x10, 0x00, 0x10, (byte)(captEnabled ? 0x89 : 0x84), (byte)0xc2, 0x00, (byte)0xd8, (byte)0x84, (byte)(page.horizontalResolution / 256), (byte)(page.horizontalResolution % 256), (byte)0xdd, (byte)0x80, (byte)0xc8, (byte)0xf0, (byte)0x84, (byte)0x08, (byte)0x00, (byte)0xe9, (byte)0x84, (byte)(page.verticalResolution / 256), (byte)(page.verticalResolution % 256), (byte)0x02, (byte)0xc3, (byte)e0, (byte)0xc4, 0x00, (byte)0xc5, (byte)("None".equals(duplexMode) ? 0 : 1), (byte)0xc6, 0x00, 0x51, (byte)0xf2, 0});
        }
        final boolean colorEnabledf = colorEnabled;
        return new PageRenderer() {
            // Collects RasterEncoder output for one 256-row strip on the default path. It is
            // emptied after each strip is sent.
            private ByteArrayOutputStream buffer;
            // Previous row for RasterEncoder's delta coding. It starts as zeros and is reset to
            // zeros after each strip.
            private byte[] lastRow;
            // 128 KiB scratch area: compressed bits for capt chunks, or JPEG read chunks of up to
            // 65000 bytes for plus.
            private byte[] buffer2;
            private RasterEncoder encoder;

            @Override
            public void startPage(int pageNumber, boolean reverse) throws IOException {
                // Page-open packet: a lead byte 1, then byte 19 for every page after the first,
                // then the shared header. The per-variant buffers are reallocated here, so
                // drawBand must not run before startPage.
                writeHeader(out, 2, 26, 1 + (pageNumber > 0 ? 1 : 0) + header.length);
                out.write(1);
                if (pageNumber > 0) {
                    out.write(19);
                }
                out.write(header);
                if (!captEnabled && !plusEnabled) {
                    // A zero row lets the first row of the page be encoded as a delta against
                    // blank paper.
                    lastRow = new byte[width];
                    buffer = new ByteArrayOutputStream(131072);
                    encoder = new RasterEncoder(page.imageWidth, page.imageHeight, false, buffer);
                } else {
                    buffer2 = new byte[131072];
                }
            }

            @Override
            public void drawBand(int bandIndex, int top, Bitmap bitmap) throws IOException {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                // Plus path: the whole band is JPEG-compressed at quality 95. A descriptor packet
                // carries top, imageWidth and top+h as 16-bit big-endian values and the JPEG size
                // n twice as 32-bit big-endian; the JPEG itself follows in chunks.
                if (plusEnabled) {
                    ByteArrayOutputStream buffer1 = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, buffer1);
                    long n = buffer1.size();
                    writePacket(out, 2, 26, new byte[]{
                            1, 0x37, (byte)0xcd, (byte)0x87, 0, 0,
                            (byte)(top / 256), (byte)(top % 256),
                            (byte)(page.imageWidth / 256), (byte)(page.imageWidth % 256),
                            (byte)((top + h) / 256), (byte)((top + h) % 256),
                            0x24, (byte)0xee
                    }, top == 0 ? new byte[]{} : new byte[]{1, 0x43}, new byte[]{(byte)0xe8, (byte)0xa5, 0, 0,
                            (byte)(top / 256), (byte)(top % 256)}, new byte[]{(byte)0xe2, (byte)0x85,
                            (byte)(page.imageWidth / 256), (byte)(page.imageWidth % 256), (byte)(w / 256), (byte)(w % 256)}, new byte[]{(byte)0xe3, (byte)0x85,
                            (byte)(page.imageWidth / 256), (byte)(page.imageWidth % 256), (byte)(w / 256), (byte)(w % 256)}, new byte[]{(byte)0xe5, 0x14}, new byte[]{},
                            new byte[]{(byte)0xe1, 0x0a}, new byte[]{},
                            new byte[]{(byte)0xd7, (byte)0xa8, (byte)(n >> 24 & 0xff), (byte)(n >> 16 & 0xff), (byte)(n >> 8 & 0xff), (byte)(n & 0xff), (byte)0x9e, (byte)(n >> 24 & 0xff), (byte)(n >> 16 & 0xff), (byte)(n >> 8 & 0xff), (byte)(n & 0xff)});
                    out.flush();
                    // Each chunk packet is a lead byte 1 plus up to 65000 JPEG bytes. The chunk
                    // that brings the running total to n also gets a trailing 0x18. For example,
                    // 140000 bytes go as 65000, 65000 and 10000, with payloads of 65001, 65001 and
                    // 10002.
                    InputStream s = new ByteArrayInputStream(buffer1.toByteArray());
                    int n0 = 0;
                    int n1;
                    while ((n1 = s.read(buffer2, 0, 65000)) >= 0) {
                        if (n1 > 0) {
                            writeHeader(out, 2, 26, 1 + n1 + (n0 + n1 == n ? 1 : 0));
                            out.write(1);
                            out.write(buffer2, 0, n1);
                            if (n0 + n1 == n) {
                                out.write(0x18);
                            }
                            out.flush();
                            n0 += n1;
                        }
                    }
                } else if (captEnabled) {
                    // Capt path: the band is cut into chunks of up to 128 rows. Each chunk is
                    // compressed independently into buffer2 and sent as one packet.
                    int j = 0;
                    do {
                        // Bits are only ever ORed in, so the buffer must start each chunk at zero.
                        Arrays.fill(buffer2, (byte) 0);
                        // most recently used row bytes, newest first
                        byte[] dd = new byte[16];
                        // Two row buffers are swapped after each row. previous is read only when i
                        // > 0, so the first row of a chunk never refers back to another chunk.
                        byte[] current = new byte[width];
                        byte[] previous = new byte[width];
                        byte[] tmp;
                        // Rows in this chunk: for example, h = 300 gives chunks of 128, 128 and
                        // 44.
                        int hh = j + 128 > h ? h - j : 128;
                        int y = top + j;
                        bitmap.getPixels(pixels, 0, w, 0, j, w, hh);
                        // buffer2p is the output byte index and mask the next bit within it, most
                        // significant first. cc counts valid entries in dd. buffer2q and rowToggle
                        // are one-bit states that flip the meaning of the short run codes.
                        int buffer2p = 0;
                        int loop = 0;
                        int cc = 0;
                        int buffer2q = 0;
                        int rowToggle = 0;
                        int mask = 128;
                        for (int i = 0; i < hh; i++) {
                            // The dither row is chosen by absolute page row, so the pattern
                            // continues without a seam across chunks and bands.
                            int[] pp = cluster_template_8x[(y + i) % 8];
                            int px = 0, p = 0, m = 128;
                            for (int x = 0; x < w && x < width * 8; x++) {
                                int b;
                                // Pure black is always printed and pure white never is. Other
                                // pixels print when their darkness, 255000 minus weighted
                                // luminance, exceeds the cell threshold.
                                if (pixels[loop + x] == 0xff000000) {
                                    b = 1;
                                } else {
                                    int n = pixels[loop + x];
                                    b = (pixels[loop + x] == 0xffffffff) ? 0 : (255000 - (((n & 0xff0000) >> 16) * 299 + ((n & 0xff00) >> 8) * 587 + (n & 0xff) * 114)) > pp[x % 8] ? 1 : 0;
                                }
                                if (b != 0) {
                                    px |= m;
                                }
                                // Eight pixels fill one byte, stored most significant bit first.
                                if ((m >>= 1) == 0) {
                                    current[p++] = (byte) px;
                                    px = 0;
                                    m = 128;
                                }
                            }
                            // bit-packed row compression against the previous row and the row itself
                            int z = 0;
                            // At each position z, four run lengths are measured. count_a counts
                            // bytes equal to the previous row at the same place, and count_b those
                            // equal to the previous row one byte to the right. count_c counts
                            // bytes equal to the byte one to the left, and count_d those equal to
                            // the byte two to the left.
                            while (z < current.length) {
                                int filter, count_a, count_b, count_c, count_d;
                                count_a = count_b = count_c = count_d = 0;
                                if (i > 0) {
                                    for (int k = 0; z + k < current.length && current[z + k] == previous[z + k]; k++) {
                                        count_a++;
                                    }
                                }
                                if (i > 0) {
                                    for (int k = 0; z + k + 1 < current.length && current[z + k] == previous[z + k + 1]; k++) {
                                        count_b++;
                                    }
                                }
                                if (z > 0) {
                                    for (int k = 0; z + k < current.length && current[z + k] == current[z + k - 1]; k++) {
                                        count_c++;
                                    }
                                }
                                if (z > 1) {
                                    for (int k = 0; z + k < current.length && current[z + k] == current[z + k - 2]; k++) {
                                        count_d++;
                                    }
                                }
                                // With no run longer than one byte, the byte is coded on its own.
                                // It is looked up in dd, the history of up to 16 recent bytes.
                                if (count_b <= 1 && count_a <= 1 && count_c <= 1 && count_d <= 1) {
                                    int k;
                                    for (k = 0; k < cc && dd[k] != current[z]; k++) {

                                    }
                                    if (k != cc) {
                                        // A history hit at position k emits 6 bits: 1, 0, then
                                        // 15-k in four bits. For example, k = 0 gives 101111.
                                        // Entries before k then shift right, and dd[0] is set to
                                        // this byte below, which moves it to the front.
                                        for (int ll = 0, bit = 8; ll < 6; ll++) {
                                            if (ll == 0) {
                                                buffer2[buffer2p] |= mask;
                                            } else if (ll > 1) {
                                                if (((15 - k) & bit) != 0) {
                                                    buffer2[buffer2p] |= mask;
                                                }
                                                bit >>= 1;
                                            }
                                            mask >>= 1;
                                            if (mask == 0) {
                                                buffer2p++;
                                                mask = 128;
                                            }
                                        }
                                        if (k >= 0) {
                                            System.arraycopy(dd, 0, dd, 1, k);
                                        }
                                    } else {
                                        // A byte missing from the history emits prefix 1101
                                        // followed by its 8 bits. For example, 0xA5 gives 1101
                                        // 10100101.
                                        if (current[z] != 0) {
                                            for (int ll = 0; ll < 4; ll++) {
                                                if (ll != 2) {
                                                    buffer2[buffer2p] |= mask;
                                                }
                                                mask >>= 1;
                                                if (mask == 0) {
                                                    buffer2p++;
                                                    mask = 128;
                                                }
                                            }
                                            for (int ll = 0, bit = 128; ll < 8; ll++, bit >>= 1) {
                                                if ((current[z] & bit) != 0) {
                                                    buffer2[buffer2p] |= mask;
                                                }
                                                mask >>= 1;
                                                if (mask == 0) {
                                                    buffer2p++;
                                                    mask = 128;
                                                }
                                            }
                                        } else {
                                            // A zero byte missing from the history uses the 8-bit
                                            // code 11111101 instead.
                                            for (int ll = 0; ll < 8; ll++) {
                                                if (ll != 6) {
                                                    buffer2[buffer2p] |= mask;
                                                }
                                                mask >>= 1;
                                                if (mask == 0) {
                                                    buffer2p++;
                                                    mask = 128;
                                                }
                                            }
                                        }
                                        // The history grows to at most 16 entries. Shifting right
                                        // by cc-1 drops the oldest entry once it is full.
                                        if (cc < 16) {
                                            cc++;
                                        }
                                        if (cc - 1 >= 0) {
                                            System.arraycopy(dd, 0, dd, 1, cc - 1);
                                        }
                                    }
                                    dd[0] = current[z];
                                    z++;
                                } else {
                                    // The longest run wins, with ties going to a, then b, c, d.
                                    // The winning length is then kept in count_b. Bit 0 means
                                    // whichever of a or b was last chosen; the code 1100 (filter
                                    // 2) selects the other one and flips buffer2q. Both start with
                                    // a.
                                    if (count_a >= count_b && count_a >= count_c && count_a >= count_d) {
                                        filter = buffer2q != 0 ? 2 : 0;
                                        count_b = count_a;
                                    } else if (count_b >= count_a && count_b >= count_c && count_b >= count_d) {
                                        filter = buffer2q != 0 ? 0 : 2;
                                    } else if (count_c >= count_a && count_c >= count_b && count_c >= count_d) {
                                        // For the left-repeat runs, 1110 (filter 3) means
                                        // whichever of distance 1 or 2 was last chosen. The code
                                        // 111110 (filter 5) selects the other and flips rowToggle;
                                        // distance 1 comes first.
                                        filter = rowToggle != 0 ? 5 : 3;
                                        count_b = count_c;
                                    } else {
                                        filter = rowToggle != 0 ? 3 : 5;
                                        count_b = count_d;
                                    }
                                    z += count_b;
                                    // Runs of 128 or more first emit 11111100 and the number of
                                    // whole 128-byte blocks in the length code below. The code for
                                    // the remainder follows the filter code.
                                    if (count_b > 127) {
                                        int count = count_b / 128;
                                        count_b %= 128;
                                        for (int k = 0; k < 8; k++) {
                                            if (k < 6) {
                                                buffer2[buffer2p] |= mask;
                                            }
                                            mask >>= 1;
                                            if (mask == 0) {
                                                buffer2p++;
                                                mask = 128;
                                            }
                                        }
                                        int k;
                                        // Length code: k ones and a zero, where k is the smallest
                                        // value with count <= 2^(2+k)-1. Counts 1 to 3 use 0
                                        // followed by 0 (1), 11 (2) or 10 (3). Larger counts
                                        // append k+1 bits of 2^(2+k)-1-count, so 5 gives 10 10 and
                                        // 8 gives 110 111.
                                        for (k = 0; count > (1 << (2 + k)) - 1; k++) {

                                        }
                                        for (int ll = 0; ll <= k; ll++) {
                                            if (ll != k) {
                                                buffer2[buffer2p] |= mask;
                                            }
                                            mask >>= 1;
                                            if (mask == 0) {
                                                buffer2p++;
                                                mask = 128;
                                            }
                                        }
                                        if (count < 4) {
                                            for (int ll = 0; ll < (count == 1 ? 1 : 2); ll++) {
                                                if ((ll == 0 && count != 1) || (ll == 1 && count == 2)) {
                                                    buffer2[buffer2p] |= mask;
                                                }
                                                mask >>= 1;
                                                if (mask == 0) {
                                                    buffer2p++;
                                                    mask = 128;
                                                }
                                            }
                                        } else {
                                            for (int ll = 0, mask2 = (1 << (2 + k)) - 1 - count, mask1 = (1 << k); ll <= k; ll++, mask1 >>= 1) {
                                                if ((mask2 & mask1) != 0) {
                                                    buffer2[buffer2p] |= mask;
                                                }
                                                mask >>= 1;
                                                if (mask == 0) {
                                                    buffer2p++;
                                                    mask = 128;
                                                }
                                            }
                                        }
                                    }
                                    // The filter code is written after the optional long-run
                                    // prefix and before the remainder length.
                                    if (filter == 0) {
                                        mask >>= 1;
                                        if (mask == 0) {
                                            buffer2p++;
                                            mask = 128;
                                        }
                                    } else if (filter == 2) {
                                        buffer2q ^= 1;
                                        for (int k = 0; k < 4; k++) {
                                            if (k < 2) {
                                                buffer2[buffer2p] |= mask;
                                            }
                                            mask >>= 1;
                                            if (mask == 0) {
                                                buffer2p++;
                                                mask = 128;
                                            }
                                        }
                                    } else if (filter == 3) {
                                        for (int k = 0; k < 4; k++) {
                                            if (k < 3) {
                                                buffer2[buffer2p] |= mask;
                                            }
                                            mask >>= 1;
                                            if (mask == 0) {
                                                buffer2p++;
                                                mask = 128;
                                            }
                                        }
                                    } else {
                                        rowToggle ^= 1;
                                        for (int k = 0; k < 6; k++) {
                                            if (k < 5) {
                                                buffer2[buffer2p] |= mask;
                                            }
                                            mask >>= 1;
                                            if (mask == 0) {
                                                buffer2p++;
                                                mask = 128;
                                            }
                                        }
                                    }
                                    // A run whose length is an exact multiple of 128 leaves a
                                    // remainder of 0. That remainder is written as six one bits.
                                    if (count_b != 0) {
                                        int k;
                                        for (k = 0; count_b > (1 << (2 + k)) - 1; k++) {

                                        }
                                        for (int ll = 0; ll <= k; ll++) {
                                            if (ll != k) {
                                                buffer2[buffer2p] |= mask;
                                            }
                                            mask >>= 1;
                                            if (mask == 0) {
                                                buffer2p++;
                                                mask = 128;
                                            }
                                        }
                                        if (count_b < 4) {
                                            for (int ll = 0; ll < (count_b == 1 ? 1 : 2); ll++) {
                                                if ((ll == 0 && count_b != 1) || (ll == 1 && count_b == 2)) {
                                                    buffer2[buffer2p] |= mask;
                                                }
                                                mask >>= 1;
                                                if (mask == 0) {
                                                    buffer2p++;
                                                    mask = 128;
                                                }
                                            }
                                        } else {
                                            for (int ll = 0, mask2 = (1 << (2 + k)) - 1 - count_b, mask1 = (1 << k); ll <= k; ll++, mask1 >>= 1) {
                                                if ((mask2 & mask1) != 0) {
                                                    buffer2[buffer2p] |= mask;
                                                }
                                                mask >>= 1;
                                                if (mask == 0) {
                                                    buffer2p++;
                                                    mask = 128;
                                                }
                                            }
                                        }
                                    } else {
                                        for (int k = 0; k < 6; k++) {
                                            buffer2[buffer2p] |= mask;
                                            mask >>= 1;
                                            if (mask == 0) {
                                                buffer2p++;
                                                mask = 128;
                                            }
                                        }
                                    }
                                }
                            }
                            // Steps to the next row in the pixel buffer and swaps the row buffers
                            // so previous holds the row just encoded.
                            loop += w;
                            tmp = previous;
                            previous = current;
                            current = tmp;
                        }
                        // End-of-chunk marker: the 10 bits 1111111000.
                        for (int k = 0; k < 10; k++) {
                            if (k < 7) {
                                buffer2[buffer2p] |= mask;
                            }
                            mask >>= 1;
                            if (mask == 0) {
                                buffer2p++;
                                mask = 128;
                            }
                        }
                        // pad to a 4-byte boundary
                        while (buffer2p % 4 != 0 || mask != 128) {
                            buffer2[buffer2p] |= mask;
                            mask >>= 1;
                            if (mask == 0) {
                                buffer2p++;
                                mask = 128;
                            }
                        }
                        // Every encoded byte, including marker and padding, is XORed with 0x43
                        // before sending.
                        for (int k = 0; k < buffer2p; k++) {
                            buffer2[k] ^= 0x43;
                        }
                        // The chunk size travels in 16-bit fields, so a compressed chunk plus its
                        // 14-byte block header must not exceed 65536 bytes.
                        if (buffer2p + 14 > 65536) {
                            throw new IOException("Huge data block is not implemented yet, please contact support!");
                        }
                        if (y == 0) {
                            writeHeader(out, 2, 26, 29 + 14 + buffer2p);
                            out.write(1);
                            out.write(new byte[]{});
                        } else {
                            // The declared length is the lead byte plus the 22 descriptor bytes
                            // (23), then 14 for the 13-byte block header and the closing 0x80,
                            // then the data.
                            writeHeader(out, 2, 26, 23 + 14 + buffer2p);
                            out.write(1);
                        }
                        // Chunk descriptor: width w, row count hh, starting row y, and the block
                        // size 14+buffer2p written twice, all as 16-bit big-endian values.
                        out.write(new byte[]{
                                0x62, (byte)0xe3, (byte)0x85,
                                (byte)(w / 256), (byte)(w % 256),
                                (byte)(hh / 256), (byte)(hh % 256),
                                (byte)0xe8, (byte)0xa5, 0, 0,
                                (byte)(y / 256), (byte)(y % 256),
                                (byte)0xe1, (byte)0x03, (byte)0xd7, (byte)0xa4,
                                (byte)((14 + buffer2p) / 256), (byte)((14 + buffer2p) % 256), (byte)0x9d, (byte)((14 + buffer2p) / 256), (byte)((14 + buffer2p) % 256)
                        });
                        // The continuation byte is 1 unless this chunk ends on the page's last
                        // row. The data length that follows is little-endian, so 1000 becomes
                        // 0xE8,0x03.
                        out.write(new byte[]{
                                1, 2, 1, 1, 0, -1, 0, 0,
                                (byte)((y + hh != page.imageHeight) ? 1 : 0),
                                (byte)(buffer2p % 256),
                                (byte)(buffer2p / 256),
                                0, 0
                        });
                        out.write(buffer2, 0, buffer2p);
                        out.write(0x80);
                        out.flush();
                        j += hh;
                    } while (j < h);
                } else {
                    // Default path: dithered rows go through RasterEncoder into buffer. They are
                    // sent in strips that close every 256 absolute rows and at the page's end.
                    int j = 0;
                    do {
                        int hh = j + 128 > h ? h - j : 128;
                        bitmap.getPixels(pixels, 0, w, 0, j, w, hh);
                        for (int b = 0, y = top + j; b < hh; b++) {
                            // Each row needs a new array because lastRow keeps a reference to the
                            // previous one.
                            byte[] row = new byte[width];
                            int p = 0, px = 0, m = 128;
                            // paint is true while inside a run of pure-white pixels. Entering such
                            // a run stores the partial byte and skips the rest of the run. Leaving
                            // it recomputes p and m from x and reloads px. For example, white from
                            // x = 3 to 20 stores row[0] at x = 3, then resumes at p = 2, m = 4.
                            boolean paint = false;
                            int[] pp = cluster_template_8x[y % 8];
                            for (int x = 0; x < w && x < width * 8; x++) {
                                if (pixels[b * w + x] == 0xffffffff) {
                                    if (!paint) {
                                        row[p++] = (byte) px;
                                        paint = true;
                                    }
                                } else {
                                    if (paint) {
                                        m = 128 >> x % 8;
                                        p = x / 8;
                                        paint = false;
                                        px = row[p];
                                    }
                                    if (pixels[b * w + x] == 0xff000000 || ((255000 - (((pixels[b * w + x] & 0xff0000) >> 16) * 299 + ((pixels[b * w + x] & 0xff00) >> 8) * 587 + (pixels[b * w + x] & 0xff) * 114)) > pp[x % 8])) {
                                        px |= m;
                                    }
                                    if ((m >>= 1) == 0) {
                                        row[p++] = (byte) px;
                                        px = 0;
                                        m = 128;
                                    }
                                }
                            }
                            // After the increment, y counts rows finished. Rows inside a strip are
                            // delta-encoded against lastRow. The strip's last row is closed with
                            // encodeLastRow, and lastRow is zeroed so the next strip starts fresh.
                            if (++y % 256 != 0 && y != page.imageHeight) {
                                encoder.encodeRow(row, lastRow);
                                lastRow = row;
                            } else {
                                encoder.encodeLastRow(row, lastRow, true);
                                lastRow = new byte[width];
                                buffer.flush();
                                int n = buffer.size();
                                if (n > 65536) {
                                    throw new IOException("Huge data block is not implemented yet, please contact support!");
                                }
                                // Every strip before the last is 256 rows high. For example, a
                                // 6600-row page ends with a 200-row strip.
                                int height = y == page.imageHeight ? page.imageHeight % 256 : 256;
                                // This local header shadows the page header. Byte 11 is y/256-1,
                                // so the strip ending at row 512 carries 1.
                                byte[] header = new byte[]{
                                        0x62, (byte)0xe3, (byte)0x85,
                                        (byte)(w / 256), (byte)(w % 256),
                                        (byte)(height / 256), (byte)(height % 256),
                                        (byte)0xe8, (byte)0xa5, 0, 0,
                                        (byte)(y / 256 - 1), 0, (byte)0xe1, (byte)0x05, (byte)0xd7, (byte)0xa4,
                                        (byte)(n / 256), (byte)(n % 256), (byte)0x9d, (byte)(n / 256), (byte)(n % 256)
                                };
                                if (y == 256 || y == page.imageHeight) {
                                    writeHeader(out, 2, 26, 14 + 15 + n);
                                    out.write(1);
                                    out.write(new byte[]{});
                                } else {
                                    // Lead byte plus 22 header bytes make the 23 counted as 14+9,
                                    // followed by the n encoded bytes.
                                    writeHeader(out, 2, 26, 14 + 9 + n);
                                    out.write(1);
                                }
                                out.write(header);
                                // buffer is sent and then reset, so the next strip's output starts
                                // empty.
                                buffer.writeTo(out);
                                buffer.reset();
                                out.flush();
                            }
                        }
                        j += hh;
                    } while (j < h);
                }
            }

            @Override
            public void finish() throws IOException {
                // The trailer reports pageCount times copyCount in 16 bits. For example, 3 pages
                // and 2 copies give 0,6.
                int pn = page.pageCount * page.copyCount;
                // Closes the last page on resource 2, then sends the job-close packets on resource
                // 0 in a fixed order.
                writePacket(out, 2, 26, new byte[]{});
                writePacket(out, 0, 26, new byte[]{1});
                writePacket(out, 0, 25, new byte[]{});
                writePacket(out, 0, 21, new byte[]{1, 19, 0, 0, (byte)(pn >> 8 & 0xff), (byte)(pn & 0xff)});
                writePacket(out, 0, 22, new byte[]{});
                writePacket(out, 0, 18, new byte[]{1, 19, 0, 0, (byte)(pn >> 8 & 0xff), (byte)(pn & 0xff)});
                // Plus models send one additional empty command-18 packet before the final one.
                if (plusEnabled) {
                    writePacket(out, 0, 18, new byte[]{});
                }
                writePacket(out, 0, 19, new byte[]{0});
                out.flush();
            }

            // Sheet boundaries produce no output; each page's framing comes from startPage.
            @Override
            public void beginSheet(int i) {}
        };
    }

    // packet header; only an empty header is written
    private void writeHeader(OutputStream stream, int resource_id, int command, int length) throws IOException {
        // Writing a zero-length array leaves the stream unchanged, so resource_id, command and
        // length do not appear in the output.
        stream.write(new byte[]{});
    }
}
