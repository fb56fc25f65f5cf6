package app.printer.details;

import java.io.IOException;
import java.io.OutputStream;

/**
 * JBIG (ITU T.82) encoder for one bi-level layer, sequential, with the three-line template and no
 * adaptive template moves. Rows are packed bits, most significant bit first, 1 = black.
 *
 * Each stripe ends with a flushed arithmetic coder and an SDNORM marker, or an SDRST marker after
 * which the next row starts as if the page began again.
 */
public class RasterEncoder {

    /* T.82 Table 24: Qe, next state after MPS, next state after LPS (bit 7: swap MPS). */
    private static final int[] QE = {
            0x5a1d, 0x2586, 0x1114, 0x080b, 0x03d8, 0x01da, 0x00e5, 0x006f,
            0x0036, 0x001a, 0x000d, 0x0006, 0x0003, 0x0001, 0x5a7f, 0x3f25,
            0x2cf2, 0x207c, 0x17b9, 0x1182, 0x0cef, 0x09a1, 0x072f, 0x055c,
            0x0406, 0x0303, 0x0240, 0x01b1, 0x0144, 0x00f5, 0x00b7, 0x008a,
            0x0068, 0x004e, 0x003b, 0x002c, 0x5ae1, 0x484c, 0x3a0d, 0x2ef1,
            0x261f, 0x1f33, 0x19a8, 0x1518, 0x1177, 0x0e74, 0x0bfb, 0x09f8,
            0x0861, 0x0706, 0x05cd, 0x04de, 0x040f, 0x0363, 0x02d4, 0x025c,
            0x01f8, 0x01a4, 0x0160, 0x0125, 0x00f6, 0x00cb, 0x00ab, 0x008f,
            0x5b12, 0x4d04, 0x412c, 0x37d8, 0x2fe8, 0x293c, 0x2379, 0x1edf,
            0x1aa9, 0x174e, 0x1424, 0x119c, 0x0f6b, 0x0d51, 0x0bb6, 0x0a40,
            0x5832, 0x4d1c, 0x438e, 0x3bdd, 0x34ee, 0x2eae, 0x299a, 0x2516,
            0x5570, 0x4ca9, 0x44d9, 0x3e22, 0x3824, 0x32b4, 0x2e17, 0x56a8,
            0x4f46, 0x47e5, 0x41cf, 0x3c3d, 0x375e, 0x5231, 0x4c0f, 0x4639,
            0x415e, 0x5627, 0x50e7, 0x4b85, 0x5597, 0x504f, 0x5a10, 0x5522,
            0x59eb
    };
    private static final byte[] NEXT_MPS = {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 13, 15, 16,
            17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32,
            33, 34, 35, 9, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48,
            49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 32,
            65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 48,
            81, 82, 83, 84, 85, 86, 87, 71, 89, 90, 91, 92, 93, 94, 86, 96,
            97, 98, 99, 100, 93, 102, 103, 104, 99, 106, 107, 103, 109, 107, 111, 109,
            111
    };
    private static final int[] NEXT_LPS = {
            129, 14, 16, 18, 20, 23, 25, 28, 30, 33, 35, 9, 10, 12, 143, 36,
            38, 39, 40, 42, 43, 45, 46, 48, 49, 51, 52, 54, 56, 57, 59, 60,
            62, 63, 32, 33, 165, 64, 65, 67, 68, 69, 70, 72, 73, 74, 75, 77,
            78, 79, 48, 50, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 61, 61,
            193, 80, 81, 82, 83, 84, 86, 87, 87, 72, 72, 74, 74, 75, 77, 77,
            208, 88, 89, 90, 91, 92, 93, 86, 216, 95, 96, 97, 99, 99, 93, 223,
            101, 102, 103, 104, 99, 105, 106, 107, 103, 233, 108, 109, 110, 111, 238, 112,
            240
    };

    private static final int ESC = 0xff;
    private static final int STUFF = 0x00;
    private static final int SDNORM = 0x02;
    private static final int SDRST = 0x03;
    /* context of the typical prediction pseudo pixel of the three-line template */
    private static final int TPB3CX = 0x0e5;

    private final OutputStream out;
    private final int width;
    private final long height;
    private final boolean typicalPrediction;

    /* probability state per context: index in the low 7 bits, MPS in bit 7 */
    private final int[] states = new int[1024];
    private long c;
    private long a;
    private int ct;
    private int buffer;
    private long stacked;

    private byte[] rowBeforePrevious;
    private boolean lastTypical;
    private long rows;
    private boolean stripeOpen;

    /**
     * @param width              pixels per row
     * @param height             rows of the image; after that many rows the data ends by itself
     * @param typicalPrediction  code a row equal to the one above with a single pseudo pixel
     * @param header             start with the 20-byte bi-level image header
     */
    public RasterEncoder(long width, long height, boolean typicalPrediction, boolean header,
                         OutputStream out) throws IOException {
        this.out = out;
        this.width = (int) width;
        this.height = height;
        this.typicalPrediction = typicalPrediction;
        if (header) {
            // DL 0, D 0, P 1, XD, YD, L0 = YD (one stripe), MX 0, MY 0, order 0, options.
            out.write(new byte[]{0, 0, 1, 0});
            writeInt(width);
            writeInt(height);
            writeInt(height);
            out.write(new byte[]{0, 0, 0, (byte) (typicalPrediction ? 0x08 : 0)});
        }
        restart(true);
    }

    /**
     * An encoder without header, whose stripes are ended by {@link #encodeLastRow}.
     */
    public RasterEncoder(int width, int height, boolean typicalPrediction, OutputStream out)
            throws IOException {
        this(width, height, typicalPrediction, false, out);
    }

    /**
     * Encodes one row; previous is the row above it (all zero for the first row).
     */
    public void encodeRow(byte[] row, byte[] previous) throws IOException {
        stripeOpen = true;
        byte[] above = rows == 0 ? null : previous;
        boolean typical = false;
        if (typicalPrediction) {
            typical = true;
            for (int i = 0; i < row.length && typical; i++) {
                typical = row[i] == (above == null ? 0 : above[i]);
            }
            encodeBit(TPB3CX, typical == lastTypical ? 1 : 0);
            lastTypical = typical;
        }
        if (!typical) {
            byte[] above2 = rowBeforePrevious;
            for (int x = 0; x < width; x++) {
                int cx = pixel(above2, x - 1) << 9 | pixel(above2, x) << 8 | pixel(above2, x + 1) << 7
                        | pixel(above, x - 2) << 6 | pixel(above, x - 1) << 5 | pixel(above, x) << 4
                        | pixel(above, x + 1) << 3 | pixel(above, x + 2) << 2
                        | pixel(row, x - 2) << 1 | pixel(row, x - 1);
                encodeBit(cx, pixel(row, x));
            }
        }
        rowBeforePrevious = above;
        rows++;
    }

    /**
     * Encodes a row and ends the stripe. With reset the next row is coded like the first row of
     * a page, with fresh statistics (SDRST); otherwise statistics go on (SDNORM).
     */
    public void encodeLastRow(byte[] row, byte[] previous, boolean reset) throws IOException {
        encodeRow(row, previous);
        endStripe(reset);
    }

    /**
     * Encodes a row; the row that completes the height also ends the data.
     */
    public void encodeLine(byte[] line, byte[] previous) throws IOException {
        encodeRow(line, previous);
        if (rows == height) {
            endStripe(false);
        }
    }

    private void endStripe(boolean reset) throws IOException {
        if (!stripeOpen) {
            return;
        }
        flush();
        out.write(ESC);
        out.write(reset ? SDRST : SDNORM);
        stripeOpen = false;
        if (reset) {
            rows = 0;
            rowBeforePrevious = null;
            lastTypical = false;
        }
        restart(reset);
    }

    private int pixel(byte[] row, int x) {
        if (row == null || x < 0 || x >= width || (x >> 3) >= row.length) {
            return 0;
        }
        return (row[x >> 3] >> (7 - (x & 7))) & 1;
    }

    private void writeInt(long v) throws IOException {
        out.write((int) (v >> 24) & 0xff);
        out.write((int) (v >> 16) & 0xff);
        out.write((int) (v >> 8) & 0xff);
        out.write((int) v & 0xff);
    }

    private void restart(boolean clearStates) {
        if (clearStates) {
            java.util.Arrays.fill(states, 0);
        }
        c = 0;
        a = 0x10000;
        ct = 11;
        buffer = -1;
        stacked = 0;
    }

    private void encodeBit(int cx, int bit) throws IOException {
        int state = states[cx];
        int index = state & 0x7f;
        int qe = QE[index];
        int mps = state >> 7;
        a -= qe;
        if (bit != mps) {
            // Less probable symbol: take the Qe interval, or the remainder when that is smaller.
            if (a >= qe) {
                c += a;
                a = qe;
            }
            states[cx] = (state & 0x80) ^ NEXT_LPS[index];
        } else {
            if (a >= 0x8000) {
                return;
            }
            if (a < qe) {
                c += a;
                a = qe;
            }
            states[cx] = (state & 0x80) | NEXT_MPS[index];
        }
        do {
            a <<= 1;
            c <<= 1;
            if (--ct == 0) {
                emit();
            }
        } while (a < 0x8000);
    }

    /* Moves the finished byte out of C, carrying into the bytes held back. */
    private void emit() throws IOException {
        int t = (int) (c >> 19);
        if (t > 0xff) {
            if (buffer >= 0) {
                writeByte(buffer + 1);
            }
            for (; stacked > 0; stacked--) {
                out.write(0x00);
            }
            buffer = t & 0xff;
        } else if (t == 0xff) {
            stacked++;
        } else {
            if (buffer >= 0) {
                writeByte(buffer);
            }
            for (; stacked > 0; stacked--) {
                writeByte(0xff);
            }
            buffer = t;
        }
        c &= 0x7ffff;
        ct = 8;
    }

    private void writeByte(int b) throws IOException {
        out.write(b);
        if (b == ESC) {
            out.write(STUFF);
        }
    }

    /* Ends the coded data with the fewest bytes that still fix the interval. */
    private void flush() throws IOException {
        long t = (a - 1 + c) & 0xffff0000L;
        c = t < c ? t + 0x8000 : t;
        c <<= ct;
        if ((c & 0xf8000000L) != 0) {
            if (buffer >= 0) {
                writeByte(buffer + 1);
            }
            if ((c & 0x7fff800L) != 0) {
                for (; stacked > 0; stacked--) {
                    out.write(0x00);
                }
            }
        } else {
            if (buffer >= 0) {
                writeByte(buffer);
            }
            for (; stacked > 0; stacked--) {
                writeByte(0xff);
            }
        }
        if ((c & 0x7fff800L) != 0) {
            writeByte((int) (c >> 19) & 0xff);
            if ((c & 0x7f800L) != 0) {
                writeByte((int) (c >> 11) & 0xff);
            }
        }
    }
}
