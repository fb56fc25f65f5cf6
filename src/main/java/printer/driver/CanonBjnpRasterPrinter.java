/*
 * Streams pages to the printer's raster language as a one-bit black plane. The constructor sets
 * the paper and resolution choices and reads the model flag from the name. createRenderer writes
 * the job header once and returns a PageRenderer that thresholds each band against a 4-wide
 * screen. The renderer compresses each non-blank row with packBits, and the skipped counter it
 * shares with skip batches blank rows into one command.
 */
package printer.driver;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.torrofen.printservice.cups.RasterFile;

import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.printer.driver.PrinterDriver;
import app.transfer.BluetoothTransportBase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Canon inkjets in BJ raster mode: ESC [ K initialises, ESC ( commands set the job, each dot row
 * of the black plane goes out PackBits-coded in ESC ( A, blank rows are skipped with ESC ( e, and
 * a form feed ends the page. The "_gxxxx" models (G series) take the page size command as well.
 */
public class CanonBjnpRasterPrinter extends PrintJob2 {

    private final boolean gSeries;

    public CanonBjnpRasterPrinter(PrinterDriver driver, String name, String id, PrinterSettings settings,
                                  PrintingPreferences prefs, BluetoothTransportBase transport) {
        super(driver, name, id, settings, prefs, transport);
        gSeries = name.endsWith("_gxxxx");

        OptionGroup paper = new OptionGroup("paper", true);
        // The last argument is the paper's custom string, which createRenderer parses as the paper
        // code for the p and g commands, so it must stay numeric.
        paper.appendValue(new PaperSize("letter", 612, 792, new Rect(9, 9, 603, 777), "13"));
        paper.addValue(new PaperSize("a4", 595, 842, new Rect(9, 9, 586, 827), "3"), true);
        paper.appendValue(new PaperSize("photo", 288, 432, new Rect(9, 9, 279, 417), "52"));
        addOptionGroup(paper);

        OptionGroup printoutMode = new OptionGroup("printoutmode", false);
        printoutMode.addValue(new Resolution("normal", 300, 300), true);
        printoutMode.appendValue(new Resolution("high", 600, 600));
        addOptionGroup(printoutMode);
    }

    @Override
    protected PageRenderer createRenderer(final PageGeometry geometry, final OutputStream out, InputStream in)
            throws IOException {
        // Rounded up to whole bytes: a 2481-dot width needs 311 bytes, the last of them with seven
        // unused zero bits.
        final int bytesPerRow = (geometry.imageWidth + 7) / 8;
        final int paperCode = Integer.parseInt(getSettings().getPaper().custom);

        out.write(new byte[]{0x1b, '[', 'K', 0x02, 0x00, 0x00, 0x0f});
        command(out, 'a', 1);
        command(out, 'c', 0x10, 0x00, 0x01);
        // Each resolution goes out high byte first: 600 becomes 0x02, 0x58.
        command(out, 'd', geometry.horizontalResolution >> 8, geometry.horizontalResolution & 0xff,
                geometry.verticalResolution >> 8, geometry.verticalResolution & 0xff);
        if (gSeries) {
            command(out, 'g', paperCode);
        }
        out.flush();

        return new PageRenderer() {
            private int skipped;

            @Override
            public void startPage(int pageNumber, boolean isSpreadPage) throws IOException {
                skipped = 0;
                command(out, 'p', 0x00, paperCode);
            }

            @Override
            public void drawBand(int pageNumber, int bandOffsetY, Bitmap bitmap) throws IOException {
                int w = bitmap.getWidth();
                int[] pixels = new int[w];
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    bitmap.getPixels(pixels, 0, w, 0, y, w, 1);
                    byte[] row = new byte[bytesPerRow];
                    // The screen row follows the absolute row on the page, bandOffsetY + y, so the
                    // pattern carries on unbroken across band boundaries.
                    int[] screen = RasterFile.cluster_template_4x[(bandOffsetY + y) % 4];
                    boolean blank = true;
                    for (int x = 0; x < w && x < bytesPerRow * 8; x++) {
                        int p = pixels[x];
                        int luma = ((p >> 16 & 0xff) * 299 + (p >> 8 & 0xff) * 587 + (p & 0xff) * 114) / 1000;
                        // A template entry t sets the threshold at 16t + 8; with t = 2, a dot is
                        // set only when darkness exceeds 40, that is, when luma is below 215.
                        if (255 - luma > screen[x % 4] * 16 + 8) {
                            row[x >> 3] |= (byte) (0x80 >> (x & 7));
                            blank = false;
                        }
                    }
                    if (blank) {
                        skipped++;
                        continue;
                    }
                    skip();
                    byte[] packed = packBits(row);
                    // The little-endian length counts the K byte plus the packed data: 20 packed
                    // bytes give 21, written 0x15, 0x00.
                    out.write(new byte[]{0x1b, '(', 'A', (byte) ((packed.length + 1) & 0xff), (byte) ((packed.length + 1) >> 8), 'K'});
                    out.write(packed);
                    out.write(0x0d);
                    // Starting the count at 1 makes the next skip advance past this printed row as
                    // well. Two printed rows in a row send ESC ( e with 1 between them, and
                    // printed, three blank, printed sends 4. A count left at page end is dropped
                    // by startPage.
                    skipped = 1;
                }
                out.flush();
            }

            @Override
            public void beginSheet(int physicalPageNumber) throws IOException {
                out.write(0x0c);
                out.flush();
            }

            @Override
            public void finish() throws IOException {
                out.write(new byte[]{0x1b, '@'});
                out.flush();
            }

            private void skip() throws IOException {
                if (skipped > 0) {
                    command(out, 'e', skipped >> 8, skipped & 0xff);
                }
                skipped = 0;
            }
        };
    }

    /** ESC ( c with a two-byte little-endian length and the parameters. */
    private static void command(OutputStream out, char c, int... params) throws IOException {
        // Params are written with write(int), which keeps only the low eight bits: command(out,
        // 'd', 2, 88, 2, 88) sends 1b 28 64 04 00 02 58 02 58.
        out.write(new byte[]{0x1b, '(', (byte) c, (byte) (params.length & 0xff), (byte) (params.length >> 8)});
        for (int p : params) {
            out.write(p);
        }
    }

    /** PackBits: a count n >= 0 copies n + 1 bytes, a count -n repeats the next byte n + 1 times. */
    static byte[] packBits(byte[] data) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int i = 0;
        while (i < data.length) {
            int run = 1;
            while (i + run < data.length && run < 128 && data[i + run] == data[i]) run++;
            // A repeat of up to 128 bytes comes out as 1 - run and then the byte, so five zero
            // bytes give 0xFC, 0x00. A literal of n bytes gives n - 1 and then the bytes. For {1,
            // 2, 3, 3} the output is 01 01 02 FF 03.
            if (run > 1) {
                o.write(1 - run);
                o.write(data[i]);
                i += run;
            } else {
                int start = i;
                // A literal grows while the next byte differs, stopping before a byte that begins
                // a repeat or at 128 bytes.
                while (i < data.length && i - start < 128
                        && (i + 1 >= data.length || data[i + 1] != data[i])) i++;
                if (i == start) i++;
                o.write(i - start - 1);
                o.write(data, start, i - start);
            }
        }
        return o.toByteArray();
    }
}
