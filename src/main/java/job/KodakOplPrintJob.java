/*
 * Turns rendered page bands into a Kodak OPL byte stream. The constructor picks the compression
 * from the driver id and offers the paper and resolution options. createRenderer writes the job
 * line and returns a renderer that buffers each page in memory: startPage opens the buffer,
 * drawBand dithers each bitmap row to one bit per pixel and feeds it to gzip or the JBIG encoder,
 * and beginSheet writes the page header with the buffered byte count, then the data. finish writes
 * the closing line.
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
import java.util.zip.GZIPOutputStream;

/**
 * Kodak OPL printers. Each page is one bi-level image, compressed with JBIG for the plain driver
 * id and with gzip for ids ending in "gziptok"; a text line giving the page's size, resolution,
 * compression and byte count comes before the data.
 */
public class KodakOplPrintJob extends PrintJob2 {

    private final boolean gzip;

    public KodakOplPrintJob(PrinterDriver driver, String id, String name, PrinterSettings settings,
                            PrintingPreferences preferences, BluetoothTransportBase transport) {
        super(driver, id, name, settings, preferences, transport);
        // For example, an id ending in "gziptok" selects gzip, and any other id selects JBIG.
        gzip = id.endsWith("gziptok");

        OptionGroup paper = new OptionGroup("paper", true);
        // Sizes are in points, 612 by 792 being 8.5 by 11 inches at 72 per inch; the rect leaves 9
        // on each side, and the last argument is the name written in the job line.
        paper.appendValue(new PaperSize("letter", 612, 792, new Rect(9, 9, 603, 783), "Letter"));
        paper.addValue(new PaperSize("a4", 595, 842, new Rect(9, 9, 586, 833), "A4"), true);
        // The 4x6 size, 288 by 432, has a rect covering the whole sheet, so it has no margin.
        paper.appendValue(new PaperSize("photo", 288, 432, new Rect(0, 0, 288, 432), "4x6"));
        addOptionGroup(paper);

        OptionGroup printoutMode = new OptionGroup("printoutmode", false);
        printoutMode.addValue(new Resolution("normal", 300, 300), true);
        printoutMode.appendValue(new Resolution("high", 600, 600));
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
        // One bit per pixel, rounded up to whole bytes: a width of 2475 needs 310 bytes per row,
        // with the last 5 bits unused.
        final int bytesPerRow = (width + 7) / 8;
        final String paperName = getSettings().getPaper().custom;

        // Written once per job, before any page, as soon as the renderer is created.
        out.write(("OPL JOB PAPER=" + paperName + "\n").getBytes());
        out.flush();

        return new PageRenderer() {
            private ByteArrayOutputStream page;
            private OutputStream gzipStream;
            private RasterEncoder encoder;
            private byte[] previous;

            @Override
            public void startPage(int pageNumber, boolean isSpreadPage) throws IOException {
                // The compressed page is held in memory because its size must go in the header
                // ahead of the data.
                page = new ByteArrayOutputStream();
                if (gzip) {
                    gzipStream = new GZIPOutputStream(page);
                } else {
                    encoder = new RasterEncoder(width, height, false, true, page);
                }
                // Passed to encodeLine with each row; at the top of every page it is an all-zero
                // row.
                previous = new byte[bytesPerRow];
            }

            @Override
            public void drawBand(int pageNumber, int bandOffsetY, Bitmap bitmap) throws IOException {
                int w = bitmap.getWidth();
                int[] pixels = new int[w];
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    bitmap.getPixels(pixels, 0, w, 0, y, w, 1);
                    // A fresh zeroed row is needed because ditherRow only sets bits and never
                    // clears them.
                    byte[] row = new byte[bytesPerRow];
                    // Columns past the image width are not dithered, and the row index counted
                    // from the page top keeps the screen pattern continuous across bands.
                    RicohJbigPrintJob.ditherRow(pixels, Math.min(w, width), bandOffsetY + y, row);
                    if (gzip) {
                        gzipStream.write(row);
                    } else {
                        encoder.encodeLine(row, previous);
                    }
                    previous = row;
                }
            }

            @Override
            public void beginSheet(int physicalPageNumber) throws IOException {
                if (gzip) {
                    // Closing the gzip stream writes its remaining data and trailer into the page
                    // buffer, so page.size() below counts the complete stream.
                    gzipStream.close();
                }
                out.write(("OPL PAGE WIDTH=" + width + " HEIGHT=" + height + " RES=" + hRes + "x" + vRes
                        + " COMPRESS=" + (gzip ? "GZIP" : "JBIG") + " SIZE=" + page.size() + "\n").getBytes());
                page.writeTo(out);
                out.flush();
            }

            @Override
            public void finish() throws IOException {
                out.write("OPL END\n".getBytes());
                out.flush();
            }
        };
    }
}
