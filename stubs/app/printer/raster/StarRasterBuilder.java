// Stand-in for the StarIO Extension SDK's command builder (ICommandBuilder; the SDK is not served):
// only the commands the app builds, a monochrome raster image and a cut, in the Star raster or
// the ESC/POS command set.
package app.printer.raster;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Collects the commands of one print: a monochrome raster image and a cut. Star emulations use
 * raster mode (ESC * r A, one "b n1 n2 data" per row, ESC * r B); ESC/POS ones use GS v 0.
 */
public class StarRasterBuilder {

    public enum CutType { FullCut, PartialCut, FullCutWithFeed, PartialCutWithFeed }

    private final boolean escPos;
    private final ByteArrayOutputStream commands = new ByteArrayOutputStream();

    StarRasterBuilder(boolean escPos) {
        this.escPos = escPos;
    }

    public void beginDocument() {
        if (escPos) {
            write(0x1b, 0x40);
        } else {
            // ESC @ initialises; ESC * r R resets raster settings.
            write(0x1b, 0x40, 0x1b, '*', 'r', 'R');
        }
    }

    /**
     * Rows of 1-bit dots, most significant bit first; a dot prints when its luminance is below
     * half. With diffusion an error-diffusion dither is used instead of the plain threshold.
     */
    public void appendBitmap(Bitmap bitmap, boolean diffusion) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int bytesPerRow = (w + 7) / 8;
        int[] row = new int[w];
        int[] error = new int[w + 1];
        if (escPos) {
            write(0x1d, 'v', '0', 0, bytesPerRow & 0xff, bytesPerRow >> 8 & 0xff, h & 0xff, h >> 8 & 0xff);
        } else {
            write(0x1b, '*', 'r', 'A');
        }
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            byte[] line = new byte[bytesPerRow];
            int carry = 0;
            for (int x = 0; x < w; x++) {
                int p = row[x];
                int luma = ((p >> 16 & 0xff) * 299 + (p >> 8 & 0xff) * 587 + (p & 0xff) * 114) / 1000;
                if ((p >>> 24) < 128) luma = 255;
                int value = diffusion ? luma + (carry + error[x]) / 2 : luma;
                boolean black = value < 128;
                if (black) line[x >> 3] |= (byte) (0x80 >> (x & 7));
                if (diffusion) {
                    int e = value - (black ? 0 : 255);
                    carry = e;
                    error[x] = e;
                }
            }
            if (escPos) {
                commands.write(line, 0, line.length);
            } else {
                write('b', bytesPerRow & 0xff, bytesPerRow >> 8 & 0xff);
                commands.write(line, 0, line.length);
            }
        }
        if (!escPos) {
            write(0x1b, '*', 'r', 'B');
        }
    }

    public void appendCutPaper(CutType type) {
        boolean partial = type == CutType.PartialCut || type == CutType.PartialCutWithFeed;
        boolean feed = type == CutType.FullCutWithFeed || type == CutType.PartialCutWithFeed;
        if (escPos) {
            // GS V m: 0/1 cut at once, 65/66 feed to the cutter first.
            write(0x1d, 'V', (feed ? 65 : 0) + (partial ? 1 : 0), 0);
        } else {
            // ESC d n: 0 full, 1 partial, 2 full after feed, 3 partial after feed.
            write(0x1b, 'd', (feed ? 2 : 0) + (partial ? 1 : 0));
        }
    }

    public void endDocument() {
    }

    public byte[] getCommands() {
        return commands.toByteArray();
    }

    private void write(int... bytes) {
        for (int b : bytes) commands.write(b);
    }
}
