/*
 * Turns rendered page bands into a PJL job for Ricoh printers that take JBIG images.
 * createRenderer writes the PJL opening at once. The renderer then JBIG-encodes each page into
 * memory while counting its black dots. beginSheet writes the page's PJL settings, including the
 * image length, then the data and the dot count, and finish closes the job. ditherRow does the
 * bi-level conversion and is shared with the Kodak job.
 */
package job;

import android.graphics.Bitmap;
import android.graphics.Rect;

import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.print.UnitConverter;
import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.printer.details.RasterEncoder;
import app.printer.driver.PrinterDriver;
import app.transfer.BluetoothTransportBase;
import printer.driver.PrintJob2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Ricoh JBIG printers: a PJL job in which each page is one JBIG image (with its header) announced
 * by its size. The paper's custom field is the PJL paper name.
 */
public class RicohJbigPrintJob extends PrintJob2 {

    public RicohJbigPrintJob(PrinterDriver driver, String id, String name, PrinterSettings settings,
                             PrintingPreferences preferences, BluetoothTransportBase transport) {
        super(driver, id, name, settings, preferences, transport);

        OptionGroup paper = new OptionGroup("paper", true);
        // 612 by 792 points is 8.5 by 11 inches at 72 per inch, and the rect leaves 12 on each
        // side.
        paper.appendValue(new PaperSize("letter", 612, 792, new Rect(12, 12, 600, 780), "LETTER"));
        paper.addValue(new PaperSize("a4", 595, 842, new Rect(12, 12, 583, 830), "A4"), true);
        addOptionGroup(paper);

        OptionGroup printoutMode = new OptionGroup("printoutmode", false);
        // Only one resolution, 600 by 600, is offered.
        printoutMode.addValue(new Resolution("normal", 600, 600), true);
        addOptionGroup(printoutMode);
    }

    @Override
    protected PageRenderer createRenderer(PageGeometry geometry, final OutputStream out, InputStream in)
            throws IOException {
        final int hRes = getSettings().getHResolution();
        final int vRes = getSettings().getVResolution();
        final Rect area = getSettings().getImageArea();
        final int width = UnitConverter.toPoints(area.right, hRes) - UnitConverter.toPoints(area.left, hRes);
        final int height = UnitConverter.toPoints(area.bottom, vRes) - UnitConverter.toPoints(area.top, vRes);
        final int bytesPerRow = (width + 7) / 8;
        final PaperSize paper = getSettings().getPaper();

        // ESC followed by "%-12345X" is the PJL universal exit language sequence that opens the
        // job, and finish sends it again to close it.
        out.write(0x1b);
        out.write(("%-12345X@PJL\r\n"
                + "@PJL SET COMPRESS=JBIG\r\n"
                + "@PJL SET USERNAME=\"Android\"\r\n"
                + "@PJL SET COVER=OFF\r\n"
                + "@PJL SET HOLD=OFF\r\n").getBytes());
        out.flush();

        return new PageRenderer() {
            private ByteArrayOutputStream page;
            private RasterEncoder encoder;
            private byte[] previous;
            // Sum of the counts returned by ditherRow over every row of the current page, reset in
            // startPage.
            private long dots;

            @Override
            public void startPage(int pageNumber, boolean isSpreadPage) throws IOException {
                page = new ByteArrayOutputStream();
                encoder = new RasterEncoder(width, height, false, true, page);
                previous = new byte[bytesPerRow];
                dots = 0;
            }

            @Override
            public void drawBand(int pageNumber, int bandOffsetY, Bitmap bitmap) throws IOException {
                int w = bitmap.getWidth();
                int[] pixels = new int[w];
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    bitmap.getPixels(pixels, 0, w, 0, y, w, 1);
                    // A fresh zeroed row is needed because ditherRow only ORs bits in.
                    byte[] row = new byte[bytesPerRow];
                    // The absolute page row, band offset plus row, selects the screen row, so the
                    // dither pattern does not restart at each band.
                    dots += ditherRow(pixels, Math.min(w, width), bandOffsetY + y, row);
                    encoder.encodeLine(row, previous);
                    previous = row;
                }
            }

            @Override
            public void beginSheet(int physicalPageNumber) throws IOException {
                // IMAGELEN precedes the data, which is why the whole encoded page must be buffered
                // before anything is sent.
                out.write(("@PJL SET PAGESTATUS=START\r\n"
                        + "@PJL SET COPIES=1\r\n"
                        + "@PJL SET MEDIASOURCE=TRAY1\r\n"
                        + "@PJL SET PAPER=" + paper.custom + "\r\n"
                        + "@PJL SET PAPERWIDTH=" + width + "\r\n"
                        + "@PJL SET PAPERLENGTH=" + height + "\r\n"
                        + "@PJL SET RESOLUTION=" + hRes + "\r\n"
                        + "@PJL SET IMAGELEN=" + page.size() + "\r\n").getBytes());
                page.writeTo(out);
                out.write(("@PJL SET DOTCOUNT=" + dots + "\r\n"
                        + "@PJL SET PAGESTATUS=END\r\n").getBytes());
                out.flush();
            }

            @Override
            public void finish() throws IOException {
                out.write("@PJL EOJ\r\n".getBytes());
                out.write(0x1b);
                out.write("%-12345X".getBytes());
                out.flush();
            }
        };
    }

    /**
     * Packs one row of ARGB pixels into bits (1 = black) with a 4x4 clustered-dot screen on the
     * luminance, and returns how many dots were set.
     */
    static int ditherRow(int[] pixels, int width, int y, byte[] row) {
        int count = 0;
        // Rows cycle through the four rows of the screen by absolute page row, e.g. rows 0, 4 and
        // 8 all use the first.
        int[] screen = com.torrofen.printservice.cups.RasterFile.cluster_template_4x[y % 4];
        // Bounded both by the pixel count given and by the row's capacity of 8 bits per byte, so
        // the row buffer is never overrun.
        for (int x = 0; x < width && x < row.length * 8; x++) {
            int p = pixels[x];
            // Integer form of 0.299 R + 0.587 G + 0.114 B, with alpha ignored; pure red 0xFFFF0000
            // gives 255*299/1000 = 76.
            int luma = ((p >> 16 & 0xff) * 299 + (p >> 8 & 0xff) * 587 + (p & 0xff) * 114) / 1000;
            // 255 - luma is the darkness, which must exceed the screen entry times 16 plus 8.
            // Black gives 255; white gives 0 and stays unset whenever the entry is 0 or more.
            if (255 - luma > screen[x % 4] * 16 + 8) {
                // Most significant bit first: x = 10 sets bit 0x20 of byte 1.
                row[x >> 3] |= (byte) (0x80 >> (x & 7));
                count++;
            }
        }
        return count;
    }
}
