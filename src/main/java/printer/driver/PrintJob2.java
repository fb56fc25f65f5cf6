/*
 * Base of the printer drivers: subclasses register option groups in their constructors and supply
 * a PageRenderer, while print runs the job over the transport. print calls onBeforePrint, hands
 * printPages to document.send with the transport streams, then calls onDocumentStart. It turns any
 * exception into an error status whose result code is picked from the message text. printPages
 * works out the geometry from the settings and orders pages and copies for collation and two-sided
 * sheets. It renders each page in horizontal bands and calls the renderer's startPage, drawBand
 * for each band and beginSheet for each page, then finish once.
 */
package printer.driver;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.torrofen.printservice.ScanRequest;

import app.log.AnalyticsTracker;
import app.print.model.FlagOption;
import app.print.model.OptionGroup;
import app.print.model.PaperSize;
import app.print.model.PrinterConfig;
import app.print.model.Resolution;
import app.print.OperationStatus;
import app.print.PrintJobFactory;
import app.print.PrintJobListener;
import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.print.ResultCode;
import app.print.UnitConverter;
import app.printer.driver.PrinterDriver;
import app.transfer.BluetoothTransportBase;
import app.printer.details.PrinterStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class PrintJob2 {

    public final PrinterDriver printerModel;
    /**
     * Option values for this job, built from the printer settings and the preferences and filled
     * by subclasses through addOptionGroup.
     */
    private final PrinterConfig settings;
    private final PrinterSettings profile;
    private final String printerId;
    private final String displayName;
    /**
     * When false, printPages ignores the requested copy count and prints one copy.
     */
    protected boolean multiCopy = true;
    /**
     * When true, bands are at most 1024 rows and shrink after an out-of-memory error. When false,
     * each page is rendered as one band and the first out-of-memory error fails the job.
     */
    protected boolean retryOnLowMemory = true;

    /**
     * Transport that print sends the job through; setDocument can replace it between jobs.
     */
    private BluetoothTransportBase document;

    public PrintJob2(PrinterDriver printerModel, String printerId,
                     String name, PrinterSettings s, PrintingPreferences pref,
                     BluetoothTransportBase document) {
        this.printerModel = printerModel;
        this.printerId = printerId;
        this.displayName = name;
        this.settings = new PrinterConfig(s, pref);
        this.profile = s;
        this.document = document;
    }

    private void printPages(final ScanRequest request, final ScanRequest.ScanResult res,
                            final PrintJobListener callback,
                            OutputStream outputStream, InputStream inputStream) throws IOException {
        // Geometry values are converted with UnitConverter.toPoints at the job's horizontal and
        // vertical resolution, and renderers receive them in those units.
        final int horizontalResolution = getSettings().getHResolution();
        final int verticalResolution = getSettings().getVResolution();
        final int pageWidth = UnitConverter.toPoints(
                getSettings().getPaperWidth(), horizontalResolution);
        final int pageHeight = UnitConverter.toPoints(
                getSettings().getPaperHeight(), verticalResolution);
        final int imageLeft = UnitConverter.toPoints(
                getSettings().getImageArea().left, horizontalResolution);
        final int imageTop = UnitConverter.toPoints(
                getSettings().getImageArea().top, verticalResolution);
        final int imageRight = UnitConverter.toPoints(
                getSettings().getImageArea().right, horizontalResolution);
        final int imageBottom = UnitConverter.toPoints(
                getSettings().getImageArea().bottom, verticalResolution);
        final int imageWidth = imageRight - imageLeft;
        int imageHeight = imageBottom - imageTop;

        FlagOption duplexOption;
        OptionGroup duplexGroup = getSettings().getOptionGroup("duplexmode");
        if (duplexGroup != null) {
            duplexOption = (FlagOption) duplexGroup.getValue();
        } else {
            duplexOption = null;
        }

        // Duplex counts as supported only when a duplexmode group exists and its value is neither
        // "None" nor "DuplexOff". The back-side flip further down also needs the option's enabled
        // flag.
        boolean duplexSupported = duplexOption != null
                && !duplexOption.getId().equals("None")
                && !duplexOption.getId().equals("DuplexOff");
        boolean isDuplex = duplexSupported && duplexOption.enabled;

        PaperSize paperSize = getSettings().getPaper();
        Resolution printoutMode = getSettings().getPrintoutMode();

        int pageCount, copyCount;
        final PrintJobFactory.PageSource pages = request.scanner.createJob(paperSize, printoutMode);
        res.pageCount = pages.getPageCount();

        if (this.multiCopy)
            copyCount = request.settings.copies;
        else
            copyCount = 1;

        // Spread mode treats pages in pairs as front and back of a sheet, and needs more than one
        // page plus duplex support.
        boolean spreadPdfMode = pages.getPageCount() > 1 && duplexSupported;
        pageCount = spreadPdfMode ? (pages.getPageCount()) * copyCount : pages.getPageCount()*copyCount;
        // With an odd page count, each copy but the last gets a blank back page: 3 pages and 2
        // copies give 6 + 1 = 7 pages.
        if (spreadPdfMode
                && copyCount > 1 && pages.getPageCount() % 2==1)  {
            pageCount += copyCount - 1;
        }

        final PageGeometry geometry = new PageGeometry();
        geometry.pageCount = pageCount;
        geometry.copyCount = request.settings.copies;
        // collated is filled from the autoRotate setting, which also picks the loop order below.
        geometry.collated = request.settings.autoRotate;
        geometry.horizontalResolution = horizontalResolution;
        geometry.verticalResolution = verticalResolution;
        geometry.paperWidth = pageWidth;
        geometry.paperHeight = pageHeight;
        geometry.imageLeft = imageLeft;
        geometry.imageTop = imageTop;
        geometry.imageWidth = imageWidth;
        geometry.imageHeight = imageHeight;

        final PageRenderer renderer = createRenderer(geometry, outputStream, inputStream);

        int maxBandHeight = retryOnLowMemory ? 1024 : imageHeight;
        // One blank page pads an odd spread to whole sheets, and targetPage is the padded page
        // count.
        int blankPage = spreadPdfMode && pages.getPageCount() % 2 == 1 ? 1 : 0;
        int currentPage;
        PrintJobFactory.Page page1 = null;
        int targetPage = pages.getPageCount() + blankPage;
        try {
        // With autoRotate set, this loop repeats the whole document once per copy, one page at a
        // time. Otherwise it runs once, and the output loop repeats each page (or each pair in
        // spread mode) copyCount times before moving on. With 3 pages, spread mode and 2 copies,
        // the order is 0, 1, 0, 1, 2, blank, 2.
        for (int copy = 0; copy < ((request.settings.autoRotate) ? copyCount : 1); copy++) {
            for (currentPage = 0; currentPage < targetPage; currentPage+= request.settings.autoRotate ? 1 : (spreadPdfMode ? 2 : 1)) {
                for (int output = 0; output < ((request.settings.autoRotate) ? 1 : copyCount); output++) {
                    for (int page = 0; page < ((request.settings.autoRotate || !spreadPdfMode) ? 1 : 2); page++) {
                        boolean blank = false;
                        int target = currentPage + page;
                        // The index one past the last real page is the padding page, which gets a
                        // white page instead of document content.
                        if (target == pages.getPageCount()) {
                            blank = true;
                        }

                        // The padding blank page is left out after the last copy
                        if (blankPage==1 && (copy + output == copyCount-1 && blank)) {
                            // Reached only on the last copy in either loop order, because one of
                            // copy and output always stays zero, so their sum equals copyCount - 1
                            // only then.
                            break;
                        } else if (callback.needCancel()) {
                            res.status = OperationStatus.CANCEL;
                            break;
                        }

                        if (!blank) {
                            callback.preparePage(target);
                        }

                        page1 = blank ? createBlankPage() : pages.getPage(target);

                        // The renderer receives the page's isDone flag, and blank pages always
                        // report false.
                        renderer.startPage(target, page1.isDone());

                        if (!blank) {
                            callback.sendingPage(target, 0);
                        }

                        int offsetY = imageTop;
                        // Bands run from imageTop to imageBottom: with top 0, bottom 2500 and
                        // 1024-row bands, they are 0-1024, 1024-2048 and 2048-2500.
                        while (offsetY < imageBottom) {
                            if (callback.needCancel()) {
                                res.status = OperationStatus.CANCEL;
                                break;
                            }

                            int nextY = Math.min(offsetY + maxBandHeight, imageBottom);
                            try {
                                Bitmap b;
                                // With top 0 and bottom 2500, the first band (0-1024) is taken
                                // from rows 1476-2500 and turned over, so back pages are emitted
                                // starting from their bottom edge.
                                if (target % 2 == 1 && spreadPdfMode && isDuplex) {
                                    // Back sides take the mirrored band, turned upside down
                                    int flippedTop = imageTop + imageBottom - nextY;
                                    int flippedBottom = imageTop + imageBottom - offsetY;
                                    b = page1.renderRegion(imageLeft, flippedTop, imageRight, flippedBottom);
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(180);
                                    b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                                } else {
                                    b = page1.renderRegion(imageLeft, offsetY, imageRight, nextY);
                                }

                                if (profile.isColor()) {
                                    Canvas c = new Canvas(b);
                                    int step = b.getWidth()/11;
                                    float[] m = new float[40];
                                    for (int i = 0; i < 10; i++) {
                                        m[i*4] = step*(i+1);
                                        m[i*4+1] = 0;
                                        m[i*4+2] = step*(i+1);
                                        m[i*4+3] = b.getHeight();
                                    }
                                    Paint paint = new Paint();
                                    paint.setColor(Color.RED);
                                    paint.setStrokeWidth(b.getWidth() / 40f);
                                    c.drawLines(m, paint);
                                }

                                // The bitmap is recycled as soon as the renderer returns, so
                                // renderers must not keep it.
                                renderer.drawBand(target, offsetY, b);
                                b.recycle();

                                if (!blank) {
                                    // Progress is nextY as a percentage of imageBottom: after a
                                    // band ending at 1024 of 2500, it reports 40.
                                    callback.sendingPage(target, 100 * nextY / imageBottom);
                                }

                                // offsetY advances only after a band succeeds, so an out-of-memory
                                // error retries the same band.
                                offsetY = nextY;
                            } catch (OutOfMemoryError e) {
                                // Retry the band with half the height
                                PrinterStore.forceGarbageCollection();
                                // Halving from 1024 allows eight retries down to 4, and the next
                                // failure would reach 2 and throws. Its "Out of memory" text maps
                                // to the page-size result code. The reduced height stays in force
                                // for the rest of the job.
                                maxBandHeight /= 2;
                                if (maxBandHeight < 4 || !retryOnLowMemory) {
                                    throw new IOException(
                                            "Error: Out of memory. Paper size is too large");
                                }
                            }
                        }

                        page1.close();
                        page1 = null;
                        // Pages left early by a cancel are not counted or reported as complete,
                        // and blank pages never are.
                        if (!blank && offsetY >= imageBottom) {
                            callback.sendingPage(target, 100);
                            res.pageIndex++;
                        }

                        // Called for every page, including blank and cancelled ones, so each
                        // startPage gets a matching end.
                        renderer.beginSheet(target);
                    }
                }
            }
        }
        } catch (IOException | RuntimeException e) {
            // On failure, only the open page and the page source are closed here before the error
            // goes on to print.
            if (page1 != null) {
                page1.close();
            }
            pages.close();
            throw e;
        }

        // On normal completion the listener is told first, then the source is closed, then the
        // renderer writes its trailing output.
        callback.finishingPrintJob();
        pages.close();
        renderer.finish();
    }

    public final ScanRequest.ScanResult print(ScanRequest request, PrintJobListener listener) {
        // onJobResult below runs whether or not the job failed, with the number of pages completed
        // so far.
        ScanRequest.ScanResult res = new ScanRequest.ScanResult();
        listener.start();
        try {
            listener.startingPrintJob();
            onBeforePrint(document);
            // printPages runs as the callback given to send, using the output and input streams
            // that send supplies.
            document.send((outputStream, inputStream) -> printPages(request, res, listener, outputStream, inputStream));
            onDocumentStart(document);
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
            res.status = OperationStatus.PRINTING_ERROR;
            ResultCode resultCode = ResultCode.ERROR_INTERNAL;
            String message = e.getMessage();
            if (message != null) {
                // Result codes are picked by message text. Connection failures map to the
                // network-unreachable code, "Out of memory" to the page-size code and "HTTP error
                // 401" to unauthorized. Anything else, including a null message, stays internal.
                if (message.contains("failed to connect") ||
                        message.contains("Connection timed out") ||
                        message.contains("Host is down")) {
                    resultCode = ResultCode.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
                } else if (message.contains("Out of memory")) {
                    resultCode = ResultCode.ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE;
                } else if (message.contains("HTTP error 401")) {
                    resultCode = ResultCode.ERROR_UNAUTHORIZED;
                }
            }
            resultCode.setMessage(message);
            res.status.setResultCode(resultCode);
        }

        listener.onJobResult(res.status, res.pageIndex);
        return res;
    }

    /**
     * Called before the document is sent. This implementation does nothing, but it can be
     * overridden by subclasses.
     *
     * @param transport The transport used by print job to send data to the printer.
     */
    protected void onBeforePrint(BluetoothTransportBase transport) {
    }

    /**
     * Called after the document has been sent. This implementation does nothing.
     */
    protected void onDocumentStart(BluetoothTransportBase transport) {}

    /**
     * Create a {@link PageRenderer} that receives the rasterized pages of this print job.
     * @param geometry     The page and image area sizes of the job.
     * @param outputStream The OutputStream of the transport.
     * @param inputStream  The InputStream to receive messages from the printer.
     */
    protected abstract PageRenderer createRenderer(PageGeometry geometry, OutputStream outputStream,
                                                   InputStream inputStream) throws IOException;

    protected final void addOptionGroup(OptionGroup group) {
        settings.addOptionGroup(group.copy());
    }

    public final PrinterConfig getSettings() {
        return settings;
    }

    public final String getId2() {
        return printerId;
    }

    public final String getDisplayName() {
        return displayName;
    }

    /**
     * Supplies the padding page of an odd spread. Every region renders as a white ARGB_8888 bitmap
     * of the requested size, isDone reports false, and close has nothing to release.
     */
    private PrintJobFactory.Page createBlankPage() {
        return new PrintJobFactory.Page() {
            @Override
            public Bitmap renderRegion(int left, int top, int right, int bottom) {
                Bitmap bitmap = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                return bitmap;
            }

            @Override
            public boolean isDone() {
                return false;
            }

            @Override
            public void close() {}
        };
    }

    public void setDocument(BluetoothTransportBase d) {
        this.document = d;
    }

    /**
     * Filled once per job by printPages and handed to createRenderer. pageCount includes copies
     * and padding pages, while copyCount is the requested copy count even when multiCopy is off.
     */
    protected static class PageGeometry {
        int pageCount;
        int copyCount;
        boolean collated;
        int horizontalResolution;
        int verticalResolution;
        int paperWidth;
        int paperHeight;
        int imageLeft;
        int imageTop;
        int imageWidth;
        int imageHeight;
    }

    /**
     * Receives the rasterized pages of a print job and turns them into the output of a driver.
     *
     * For each page {@link #startPage} is called, then {@link #drawBand} for each band of the
     * page and then {@link #beginSheet}. The {@link #finish} method is called once at the end
     * of the job.
     */
    protected interface PageRenderer {
        /**
         * Called at the beginning of each page.
         * @param pageNumber The 0-based index of the current page.
         * @param isSpreadPage The flag reported by the page being printed.
         * @throws IOException
         */
        void startPage(int pageNumber, boolean isSpreadPage) throws IOException;

        /**
         * Render a horizontal band of the current page.
         * @param pageNumber The 0-based index of the current page.
         * @param bandOffsetY The vertical coordinate of the current band offset. This value can be
         * zero or greater.
         * @param bitmap The pixel data for the band being rendered.
         * @throws IOException
         */
        void drawBand(int pageNumber, int bandOffsetY, Bitmap bitmap) throws IOException;

        /**
         * Called after all bands of a page have been drawn.
         *
         * @param physicalPageNumber The 0-based index of the page that was drawn.
         * @throws IOException
         */
        void beginSheet(int physicalPageNumber) throws IOException;

        /**
         * Called at the end of the output stream. If any final formatting or page ejects are required
         * this is the place to add them.
         * @throws IOException
         */
        void finish() throws IOException;
    }

}
