/*
 * Runs printing end to end under Robolectric against listeners the test opens on loopback: a raw
 * socket that keeps each connection's bytes, an LPD receiver, and an IPP-over-HTTP server. All
 * three feed one queue of received transfers. setUpByHand adds a printer through the manual-setup
 * dialog and waits for it to become ActivityPrinter.selectedPrinter. It then runs detection and
 * setup on the app's PrintManager. The print helpers call Printer2.init and wait on a latch while
 * idling the main looper. The tests check the bytes sent per protocol and driver family, restoring
 * a saved printer, the premium gate on preview printing, print to file, and the reporting of a
 * refused job and a lost printer.
 */
package com.torrofen.printhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.huawei.hms.iap.Iap;
import com.sun.net.httpserver.HttpServer;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.mail.LocalPrinter;
import com.torrofen.printhand.ui.ActivityPreviewFiles;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.dialog.DialogFragmentPrinterManualSetup;
import com.torrofen.printhand.shadows.ShadowPdfDocument;
import com.torrofen.printhand.shadows.ShadowPdfRenderer;
import com.torrofen.printservice.ScanRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.print.FinishListener;
import app.print.LibraryInstallListener;
import app.print.OperationStatus;
import app.print.PrintJobFactory;
import app.print.PrintJobListener;
import app.print.PrintManager;
import app.print.PrinterDriver;
import app.print.ResultCode;
import app.print2.TextPageSource;
import app.printer.job.DriverEntry;
import app.printer.job.Printer2;
import app.printer.transport.ConnectionHolder;

/**
 * A printer is set up by hand at 127.0.0.1 through the manual-setup dialog, with a driver from
 * JobFactory's detection (PrintManager.refreshPrinterStatus, setupInBackground), then a page
 * prints through Printer2.init to a listener this test runs on the port the printer's settings
 * name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfDocument.class, ShadowPdfRenderer.class, ShadowPdfRenderer.Page.class})
public class PrintingTest {
    private App app;
    private PrintManager manager;
    private ServerSocket server;
    // Shared by all listeners, with one entry per connection or IPP request, empty ones included.
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        // The manager is taken from the running application, so the printer setUpByHand adds is
        // the one it reports as current.
        app = (App) RuntimeEnvironment.getApplication();
        manager = app.getDriverInstaller();
    }

    @After
    public void tearDown() throws IOException {
        // Closing the socket makes the listener thread's accept throw, which ends that thread.
        if (server != null) server.close();
        Iap.setOwnedPurchases();
    }

    /** A 9100-style listener: each connection's bytes up to the end of stream. */
    private int rawListener() throws IOException {
        // Kept in server so tearDown closes it. Each call replaces the field, so a test uses one
        // such listener.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                // Connections are served one at a time. readAllBytes blocks until the client
                // closes its side, so a transfer is queued only once it is complete.
                try (Socket s = server.accept()) {
                    received.add(s.getInputStream().readAllBytes());
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        return server.getLocalPort();
    }

    // Written on one thread and read on another (the listener's and the test's), hence volatile.
    private volatile String lpdControl;
    private volatile boolean lpdRefuses;

    /** An LPD listener: queue, control file and data file, each acknowledged by a zero byte. */
    private int lpdListener() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    OutputStream out = s.getOutputStream();
                    // Byte 2 opens the receive-job command, and the queue name runs to the
                    // newline. The answer is 0, or 1 while lpdRefuses is set;
                    // refusedJobAndLostPrinterAreReported expects that to make the print fail.
                    assertEquals(2, in.read());
                    String queue = line(in);
                    out.write(lpdRefuses ? 1 : 0);
                    assertEquals(2, in.read());
                    // Subcommand 2 carries the control file's length before a space. For example,
                    // a line "57 cfA001x" gives length 57. Then length + 1 bytes are read, because
                    // the control file is followed by a zero byte.
                    int length = Integer.parseInt(line(in).split(" ")[0]);
                    out.write(0);
                    byte[] control = new byte[length + 1];
                    in.readFully(control);
                    out.write(0);
                    // Subcommand 3 announces the data file. Its line is skipped, and the data is
                    // read to end of stream rather than by the length it states.
                    assertEquals(3, in.read());
                    line(in);
                    out.write(0);
                    byte[] data = in.readAllBytes();
                    // A connection with an empty data file leaves lpdControl alone, so it
                    // describes the last real job.
                    if (data.length > 0) {
                        lpdControl = "queue " + queue + "\n" + new String(control, 0, length, StandardCharsets.ISO_8859_1);
                    }
                    received.add(data);
                } catch (IOException | AssertionError e) {
                    return;
                }
            }
        }).start();
        return server.getLocalPort();
    }

    private HttpServer http;

    /**
     * An IPP server over HTTP that serves its printer under /printers only: each request's body,
     * answered with status successful-ok; other paths get 404.
     */
    private int ippListener() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // The body is read before the path check, so every request is drained. Paths outside
            // /printers/ get 404 with no body (-1).
            if (!exchange.getRequestURI().getPath().startsWith("/printers/")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            received.add(body);
            // A minimal IPP response: version 1.1, status-code 0 (successful-ok), the request's
            // own request-id copied from bytes 4 to 7, and tag 3 for end-of-attributes.
            byte[] reply = {1, 1, 0, 0, body[4], body[5], body[6], body[7], 3};
            exchange.getResponseHeaders().add("Content-Type", "application/ipp");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        http.start();
        return http.getAddress().getPort();
    }

    // Reads bytes up to a newline or end of stream, one char per byte, without the newline. At end
    // of stream it returns what it has read, possibly an empty string.
    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n' && c != -1) sb.append((char) c);
        return sb.toString();
    }

    /** The next non-empty transfer the listener got (status checks send nothing). */
    private byte[] nextJob() throws InterruptedException {
        byte[] b;
        do {
            // Each poll waits up to 30 seconds. Any number of empty transfers is skipped, as long
            // as each one arrives within that time.
            b = received.poll(30, TimeUnit.SECONDS);
            assertNotNull("the listener got no job", b);
        } while (b.length == 0);
        return b;
    }

    /** Waits on a latch, idling the main looper that PrintManager posts to. */
    private static void await(CountDownLatch latch) throws InterruptedException {
        // Checks the latch every 20 ms and idles the main looper in between, so callbacks posted
        // there can run and count it down. Fails after 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (!latch.await(20, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * The manual-setup dialog as a user fills it in (name, protocol spinner position, 127.0.0.1,
     * the listener's port, queue), then JobFactory's detection (refreshPrinterStatus) and
     * setupInBackground with the detected driver of the given family, as the printer details
     * screen does with the driver picked for the new printer.
     */
    private Printer2 setUpByHand(String name, int protocol, int port, String queue, String family) throws Exception {
        FragmentActivity host = (FragmentActivity) AppHost.launch();
        // The printer selected before the dialog ran. The wait below compares by reference to tell
        // when the dialog has set a new one.
        PrinterDriver before = ActivityPrinter.selectedPrinter;
        DialogFragmentPrinterManualSetup setup = new DialogFragmentPrinterManualSetup();
        setup.show(host.getSupportFragmentManager(), "manual");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog form = setup.getDialog();
        ((EditText) form.findViewById(R.id.printer_name)).setText(name);
        ((Spinner) form.findViewById(R.id.protocol)).setSelection(protocol);
        // Runs whatever the spinner selection posted before the address fields are filled.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) form.findViewById(R.id.ip_address)).setText("127.0.0.1");
        ((EditText) form.findViewById(R.id.port_number)).setText(String.valueOf(port));
        ((EditText) form.findViewById(R.id.queue)).setText(queue);
        ((AlertDialog) form).getButton(Dialog.BUTTON_POSITIVE).performClick();
        long end = System.currentTimeMillis() + 30000;
        // Polls for up to 30 seconds until selectedPrinter is no longer the old object.
        while (ActivityPrinter.selectedPrinter == before) {
            assertTrue("the dialog did not connect", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Printer2 printer = (Printer2) ActivityPrinter.selectedPrinter;
        // The pending selection is kept so it can be passed to setupInBackground below.
        ConnectionHolder holder = (ConnectionHolder) ActivityPrinter.pendingSelection;
        assertEquals(name, printer.getName());

        // A one-element array lets the anonymous listener store the result. The latch's countDown
        // and await make that write visible to this thread.
        final List<DriverEntry>[] found = new List[1];
        CountDownLatch detected = new CountDownLatch(1);
        manager.refreshPrinterStatus(printer, new FinishListener() {
            @Override
            public void finish(List<DriverEntry> result) {
                found[0] = result;
                detected.countDown();
            }
        });
        await(detected);
        DriverEntry entry = null;
        // Uses the first detected entry whose driverPath contains the family text, such as
        // "escpos". Later matches are ignored.
        for (DriverEntry e : found[0]) {
            if (entry == null && e.driverPath.contains(family)) entry = e;
        }
        assertNotNull(family + " not detected for " + name + ": " + found[0], entry);

        // Setup must succeed and leave the printer with a driver, current, and first among the
        // recent printers.
        assertEquals(OperationStatus.OK, setUp(printer, entry, holder));
        assertTrue(printer.hasDriver());
        assertEquals(printer, manager.getCurrentPrinter());
        assertEquals(printer, manager.getRecentPrinters().get(0));
        return printer;
    }

    /** PrintManager.setupInBackground with the picked driver, as the printer details screen calls it. */
    private OperationStatus setUp(Printer2 printer, DriverEntry entry, ConnectionHolder holder) throws InterruptedException {
        OperationStatus[] result = new OperationStatus[1];
        CountDownLatch done = new CountDownLatch(1);
        manager.setupInBackground(printer, entry, holder, false, new LibraryInstallListener() {
            public void start() {}
            public void libraryPackInstallationProcess(int progress) {}
            public void onResult(OperationStatus status) {
                result[0] = status;
                done.countDown();
            }
        });
        await(done);
        return result[0];
    }

    /** Printer2.init as the preview and options screens call it; returns the pages printed. */
    private static int print(PrinterDriver printer, PrintJobFactory content) throws InterruptedException {
        // pages starts at -1, so a result that never reports a count stays visible. The
        // three-argument overload returns the status for tests that expect a failure.
        int[] pages = {-1};
        OperationStatus status = print(printer, content, pages);
        // The result code is the assertion message, so a failure shows its cause.
        assertEquals(String.valueOf(status.toResultCode()), OperationStatus.OK, status);
        return pages[0];
    }

    private static OperationStatus print(PrinterDriver printer, PrintJobFactory content, int[] pages) throws InterruptedException {
        OperationStatus[] status = new OperationStatus[1];
        CountDownLatch done = new CountDownLatch(1);
        // ScanRequest wraps the content with default settings. Only onJobResult records anything,
        // and needCancel always answers false so the job runs to its end.
        printer.init(RuntimeEnvironment.getApplication(), new ScanRequest("app", content, new ScanRequest.ScanSettings()),
                new PrintJobListener() {
                    public void finishingPrintJob() {}
                    public void onJobResult(OperationStatus s, int printed) {
                        status[0] = s;
                        pages[0] = printed;
                        done.countDown();
                    }
                    public void preparePage(int page) {}
                    public void sendingPage(int page, int percent) {}
                    public void start() {}
                    public void startingPrintJob() {}
                    public boolean needCancel() { return false; }
                });
        await(done);
        return status[0];
    }

    private static String text(byte[] b) {
        // ISO-8859-1 maps every byte to one char, so binary jobs can be searched for text commands
        // without decoding errors.
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    private static PrintJobFactory previewPage() {
        return new TextPageSource("Printed from the text preview");
    }

    @Test
    public void rawEscPosPrinterIsSavedReadBackAndPrints() throws Exception {
        int port = rawListener();
        setUpByHand("Daruma DRM-380", 0, port, "", "escpos");

        // The current and recent printers are read back by a new manager, which connects it again.
        PrintManager restored = new PrintManager(app, app.getAppComponent(), new DriverIdInstaller(app));
        assertEquals("Daruma DRM-380", restored.getRecentPrinters().get(0).getName());
        CountDownLatch done = new CountDownLatch(1);
        OperationStatus[] result = new OperationStatus[1];
        restored.setupSavedPrinter(new LibraryInstallListener() {
            public void start() {}
            public void libraryPackInstallationProcess(int progress) {}
            public void onResult(OperationStatus status) {
                result[0] = status;
                done.countDown();
            }
        });
        await(done);
        assertEquals(OperationStatus.OK, result[0]);
        Printer2 printer = (Printer2) restored.getCurrentPrinter();
        assertTrue(printer.hasDriver());

        assertEquals(1, print(printer, previewPage()));
        byte[] job = nextJob();
        // ESC @, then GS v 0 with the width in bytes and the height, then the rows.
        assertEquals(0x1b, job[0]);
        assertEquals('@', job[1]);
        assertEquals(0x1d, job[2]);
        assertEquals('v', job[3]);
        assertEquals('0', job[4]);
        // GS v 0 is followed by a mode byte at job[5], then width and height as little-endian
        // 16-bit values. For example, bytes 0x30 0x00 give a width of 48. Masking with 0xff stops
        // bytes of 0x80 and above from turning negative.
        int width = (job[5 + 1] & 0xff) | (job[5 + 2] & 0xff) << 8;
        int height = (job[5 + 3] & 0xff) | (job[5 + 4] & 0xff) << 8;
        assertTrue(width > 0 && height > 0);
        // Ten header bytes (2 for ESC @, then 3 for GS v 0, 1 mode byte and 4 size bytes) plus
        // width times height bytes of rows.
        assertTrue(job.length >= 10 + width * height);
    }

    @Test
    public void rawTsplPrinterGetsTspl() throws Exception {
        int port = rawListener();
        // Spinner position 0 again with the raw listener. The family text "tsc" selects the
        // driver.
        Printer2 printer = setUpByHand("TSC Printer", 0, port, "", "tsc");
        assertEquals(1, print(printer, previewPage()));
        String job = text(nextJob());
        assertTrue(job, job.contains("SIZE "));
        assertTrue(job, job.contains("BITMAP "));
        assertTrue(job, job.contains("PRINT 1"));
    }

    @Test
    public void lpdZebraPrinterGetsZpl() throws Exception {
        int port = lpdListener();
        // Spinner position 1 with the LPD listener and its queue name.
        Printer2 printer = setUpByHand("Zebra ZT410", 1, port, "zebra", "zpl");
        assertEquals(1, print(printer, previewPage()));
        String job = text(nextJob());
        // The control file must name dfA001ANDROID after the 'l' command, which in LPD prints a
        // file with its control characters kept.
        assertTrue(lpdControl, lpdControl.startsWith("queue zebra\n"));
        assertTrue(lpdControl, lpdControl.contains("ldfA001ANDROID"));
        // ~DG stores a graphic and ^XA opens a label format, so the page is sent as a stored image
        // inside a label.
        assertTrue(job, job.contains("~DG000.GRF,"));
        assertTrue(job, job.contains("^XA"));
    }

    @Test
    public void ippAirPrintPrinterGetsPwgRaster() throws Exception {
        int port = ippListener();
        try {
            // The dialog finds the printer under /printers on its second try.
            Printer2 printer = setUpByHand("Xerox WorkCentre 3025", 2, port, "ipp/print", "generic_urf");
            assertEquals(1, print(printer, previewPage()));
            byte[] job = nextJob();
            while (job[3] != 2) job = nextJob(); // Print-Job, after the Get-Printer-Attributes checks
            String body = text(job);
            assertTrue(body.contains("printer-uri"));
            assertTrue(body.contains("ipp://127.0.0.1:" + port + "/printers/ipp/print"));
            assertTrue(body.contains("document-format"));
            assertTrue(body.contains("UNIRAST"));
        } finally {
            // The HTTP server is stopped here, because tearDown only closes the socket listeners.
            http.stop(0);
        }
    }

    /**
     * Print to file, chosen on the printer screen: a portrait and a landscape PDF, each picked
     * through the launcher's Files button, preview and save with ShadowPdfRenderer's block upright
     * on pages of the paper's size in points.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void printToFileSavesPdfPagesUprightInPoints() throws Exception {
        // Committed synchronously before any screen opens, so the first read of the setting sees
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_pdf_renderer", "System").commit();
        LocalPrinter.printerScreen().findViewById(android.R.id.content).findViewWithTag("to_file").performClick();
        // The to_file tap must leave a current printer of type 11 before any file is picked.
        assertEquals(11, manager.getCurrentPrinter().getType());
        Activity main = AppHost.launch();
        // Two sizes: 216 by 432 for portrait and the same swapped for landscape. Each is written
        // from ShadowPdfRenderer.document into the cache dir with a name such as 216x432.pdf.
        for (int[] size : new int[][] {{216, 432}, {432, 216}}) {
            File file = new File(app.getCacheDir(), size[0] + "x" + size[1] + ".pdf");
            Files.write(file.toPath(), ShadowPdfRenderer.document(size[0], size[1], 2));
            main.findViewById(R.id.btn_holder).findViewWithTag("files").performClick();
            // The Files button asks for a document with ACTION_OPEN_DOCUMENT. Its result is
            // delivered by hand with the file's URI.
            shadowOf(main).receiveResult(LocalPrinter.picker(main, Intent.ACTION_OPEN_DOCUMENT), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(file)));
            LocalPrinter.saveToFile(LocalPrinter.nextStarted(main, ActivityPreviewFiles.class), 2);
        }
    }

    /**
     * Opens the text preview from the launcher's clipboard button, waits until it shows the page
     * count and taps its print button.
     */
    private void printFromTextPreview() throws Exception {
        Activity preview = LocalPrinter.textPreview("Printed from the text preview");
        long end = System.currentTimeMillis() + 30000;
        TextView description = preview.findViewById(R.id.preview_description);
        // The preview is ready once the description is both visible and non-empty.
        while (description.getVisibility() != View.VISIBLE || description.length() == 0) {
            assertTrue("the preview counted no pages", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        preview.findViewById(R.id.button_print).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A print job (not a status check) within the given time, or null. */
    private byte[] jobWithin(long millis) throws InterruptedException {
        // Polls in 20 ms slices so the main looper keeps running while waiting. Empty transfers
        // are dropped, not put back, and null after the time is up means nothing printed.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            byte[] b = received.poll(20, TimeUnit.MILLISECONDS);
            if (b != null && b.length > 0) return b;
        }
        return null;
    }

    @Test
    public void previewPrintsToRealPrinterOnlyWithPremiumTestPageWithout() throws Exception {
        int port = rawListener();
        // The start (in setUpByHand) runs the splash, which asks the store: it answers unpaid.
        setUpByHand("Daruma DRM-380", 0, port, "", "escpos");

        printFromTextPreview();
        // Unpaid, a print from the preview sends nothing within 3 seconds and the upgrade dialog
        // shows instead.
        assertEquals(null, jobWithin(3000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.upgrade_required), shadowOf(dialog).getTitle().toString());

        // The dialog's other way out: the test page prints without premium.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        byte[] testPage = jobWithin(30000);
        assertNotNull("the test page printed nothing", testPage);
        // The test page also carries the GS v raster command at bytes 2 and 3.
        assertEquals(0x1d, testPage[2]);
        assertEquals('v', testPage[3]);

        // Once paid, the same tap opens the print options dialog, and its positive button prints.
        LocalPrinter.setPaid();

        printFromTextPreview();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.print_options), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        byte[] job = jobWithin(30000);
        assertNotNull("the preview printed nothing", job);
        assertEquals(0x1b, job[0]);
        assertEquals('@', job[1]);
        assertEquals(0x1d, job[2]);
        assertEquals('v', job[3]);
    }

    @Test
    public void refusedJobAndLostPrinterAreReported() throws Exception {
        int port = lpdListener();
        Printer2 printer = setUpByHand("Zebra ZT410", 1, port, "zebra", "zpl");

        // The queue refuses the job: the print fails and says so.
        lpdRefuses = true;
        // lpdRefuses is set before this print, and the listener reads it when it answers the queue
        // line.
        int[] pages = {-1};
        assertEquals(OperationStatus.PRINTING_ERROR, print(printer, previewPage(), pages));

        // The printer is gone: restoring the saved printer at the next start fails on the
        // transport and no printer stays current.
        server.close();
        PrintManager restored = new PrintManager(app, app.getAppComponent(), new DriverIdInstaller(app));
        OperationStatus[] result = new OperationStatus[1];
        CountDownLatch done = new CountDownLatch(1);
        restored.setupSavedPrinter(new LibraryInstallListener() {
            public void start() {}
            public void libraryPackInstallationProcess(int progress) {}
            public void onResult(OperationStatus status) {
                result[0] = status;
                done.countDown();
            }
        });
        await(done);
        assertEquals(OperationStatus.SETUP_ERROR, result[0]);
        assertEquals(ResultCode.ERROR_TRANSPORT, result[0].toResultCode());
        // The failed restore clears the current printer right after reporting.
        long end = System.currentTimeMillis() + 5000;
        while (restored.getCurrentPrinter() != null && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(null, restored.getCurrentPrinter());
    }
}
