/*
 * Renders print jobs into a file stream instead of a printer, either as one PDF document or as a
 * zip of JPEG images, chosen by the "save_as" option, with an optional grayscale filter. The
 * public output stream must be set before the renderer is created, because the zip sink wraps it
 * at construction and the PDF sink writes to it on close. startPage opens a sink page and drawBand
 * paints each band onto its canvas. beginSheet ends the page, and finish closes the sink and then
 * the output stream.
 */
package printer.driver;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.print.model.PlainOption;
import app.print.model.Resolution;
import app.print.model.TextOption;
import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.printer.driver.PrinterDriver;
import app.transfer.BluetoothTransportBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@SuppressLint("NewApi")
public class GenericFilePrinter extends PrintJob2 {

    /**
     * Destination of the file. finish closes it and resets it to null, so it has to be set again
     * before each job.
     */
    public OutputStream output = null;

    public GenericFilePrinter(PrinterSettings s, PrintingPreferences pref, BluetoothTransportBase document) {
        super(PrinterDriver.NO_DRIVER, "generic_file", "Generic Print to File", s, pref, document);

        // With multi-copy off, printPages produces a single copy whatever the request asks for.
        this.multiCopy = false;

        OptionGroup g_paper = new OptionGroup("paper", true);
        g_paper.appendValue(new PaperSize("photo", 288, 432, new Rect(0, 0, 288, 432), ""));
        g_paper.appendValue(new PaperSize("l", 252, 360, new Rect(0, 0, 252, 360), ""));
        g_paper.appendValue(new PaperSize("letter", 612, 792, new Rect(0, 0, 612, 792), ""));
        // Every image rectangle here covers the whole sheet, so no margin is kept.
        g_paper.addValue(new PaperSize("a4", 595, 842, new Rect(0, 0, 595, 842), ""), true);
        g_paper.appendValue(new PaperSize("legal", 612, 1008, new Rect(0, 0, 612, 1008), ""));
        g_paper.appendValue(new PaperSize("ledger", 792, 1224, new Rect(0, 0, 792, 1224), ""));
        g_paper.appendValue(new PaperSize("b4", 729, 1033, new Rect(0, 0, 729, 1033), ""));
        g_paper.appendValue(new PaperSize("a3", 842, 1190, new Rect(0, 0, 842, 1190), ""));
        this.addOptionGroup(g_paper);

        OptionGroup g_printoutmode = new OptionGroup("printoutmode", false);
        g_printoutmode.appendValue(new Resolution("draft", 150, 150));
        g_printoutmode.addValue(new Resolution("normal", 300, 300), true);
        g_printoutmode.appendValue(new Resolution("high", 600, 600));
        this.addOptionGroup(g_printoutmode);

        OptionGroup g_colormode = new OptionGroup("color_mode", false);
        g_colormode.addValue(new TextOption("color", ""), true);
        g_colormode.appendValue(new TextOption("gray", ""));
        this.addOptionGroup(g_colormode);

        OptionGroup g_saveas = new OptionGroup("save_as", false);
        g_saveas.addValue(new PlainOption("pdf"), true);
        g_saveas.appendValue(new PlainOption("archive"));
        this.addOptionGroup(g_saveas);
    }

    @Override
    protected PageRenderer createRenderer(final PageGeometry geometry,
                                          OutputStream outputStream, InputStream inputStream) {
        // Any save_as value other than "pdf" selects the zip sink.
        final PageSink sink = getSettings().getOptionGroup("save_as").getValue().getId().equals("pdf")
                ? new PdfSink() : new ZipJpegSink();
        final Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setDither(false);
        // Saturation 0 turns every band drawn with this paint into gray.
        if (getSettings().getOptionGroup("color_mode").getValue().getId().equals("gray")) {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0);
            ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
            paint.setColorFilter(f);
        }

        return new PageRenderer() {
            @Override
            public void startPage(int targetPage, boolean blankSpreadPage) throws IOException {
                // Page numbers passed to the sink are 1-based, so the first zip entry is "1.jpg".
                // When the page's flag is set, width and height are swapped to give a landscape
                // page.
                sink.beginPage(targetPage + 1,
                        blankSpreadPage ? geometry.paperHeight : geometry.paperWidth,
                        blankSpreadPage ? geometry.paperWidth : geometry.paperHeight);
                // Rotating by 270 degrees and then shifting by the paper width maps a portrait
                // point (x, y) to (y, paperWidth - x), so the portrait content fills the swapped
                // page. Blank padding pages report false and are never turned.
                sink.getCanvas().rotate(blankSpreadPage ? 270 : 0);
                sink.getCanvas().translate(blankSpreadPage ? -geometry.paperWidth : 0, 0);
            }

            @Override
            public void drawBand(int targetPage, int yOffset, Bitmap bitmap) {
                sink.getCanvas().drawBitmap(bitmap, null,
                        new Rect(geometry.imageLeft, yOffset, geometry.imageLeft + bitmap.getWidth(), yOffset + bitmap.getHeight()),
                        paint);
            }

            @Override
            public void beginSheet(int targetPage) throws IOException {
                // printPages calls this after the last band of each page, so it closes the sink
                // page that startPage opened.
                sink.endPage();
            }

            @Override
            public void finish() throws IOException {
                // The nested finally blocks close and clear the output even if writing the PDF or
                // finishing the zip throws.
                try {
                    sink.close();
                } finally {
                    try {
                        GenericFilePrinter.this.output.close();
                    } finally {
                        GenericFilePrinter.this.output = null;
                    }
                }
            }
        };
    }

    /**
     * Keeps one PdfDocument in memory and writes it to output only in close, so nothing reaches
     * the stream until the job ends.
     */
    private class PdfSink implements PageSink {
        PdfDocument doc = new PdfDocument();
        PdfDocument.Page page = null;

        /**
         * Page sizes use integer division: a 2480-dot width at resolution 300 gives 2480 * 72 /
         * 300 = 595 points. The canvas scale of 0.24 then maps the dot coordinates onto that page.
         */
        @Override
        public void beginPage(int number, int width, int height) {
            // The page is sized in points; the bands are drawn in dots, scaled by the canvas.
            PdfDocument.PageInfo.Builder b = new PdfDocument.PageInfo.Builder(width * 72 / getSettings().getHResolution(), height * 72 / getSettings().getVResolution(), number);
            page = doc.startPage(b.create());
            page.getCanvas().scale(72f / getSettings().getHResolution(), 72f / getSettings().getVResolution());
        }

        @Override
        public void endPage() {
            doc.finishPage(page);
        }

        @Override
        public Canvas getCanvas() {
            return page.getCanvas();
        }

        @Override
        public void close() throws IOException {
            try {
                doc.writeTo(GenericFilePrinter.this.output);
            } finally {
                doc.close();
            }
        }
    }

    private class ZipJpegSink implements PageSink {
        /**
         * Wraps output as soon as the sink is built, so output must already be set when
         * createRenderer runs.
         */
        ZipOutputStream zip = new ZipOutputStream(GenericFilePrinter.this.output);
        Bitmap bitmap = null;
        Canvas canvas = null;

        @Override
        public void beginPage(int number, int width, int height) throws IOException {
            zip.putNextEntry(new ZipEntry(number + ".jpg"));
            try {
                // A full-page ARGB_8888 bitmap takes four bytes per pixel, so 2480 by 3508 dots is
                // about 35 MB. An out-of-memory error becomes an IOException whose "Out of memory"
                // text print maps to the page-size result code.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                throw new IOException("Error: Out of memory. Paper size is too large");
            }
            canvas = new Canvas(bitmap);
        }

        @Override
        public void endPage() throws IOException {
            // Each page is compressed at quality 95 into its own entry. The bitmap is then freed
            // and the entry closed before the next beginPage opens another.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, zip);
            bitmap.recycle();
            canvas = null;
            zip.closeEntry();
        }

        @Override
        public Canvas getCanvas() {
            return canvas;
        }

        @Override
        public void close() throws IOException {
            // Writes the end of the zip without closing output; the renderer's finish closes the
            // stream afterwards.
            zip.finish();
        }
    }

    /**
     * Calls run as beginPage, drawing through getCanvas and endPage for each page, then close once
     * at the end.
     */
    private interface PageSink {
        void beginPage(int number, int width, int height) throws IOException;
        void endPage() throws IOException;
        Canvas getCanvas();
        void close() throws IOException;
    }
}
