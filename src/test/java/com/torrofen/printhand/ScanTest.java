/*
 * Runs the scan screen end to end under Robolectric, with the SANE native calls handled by
 * ShadowSaneNative. setUp builds the lib_sane pack with a shell script and serves it over local
 * HTTP. It has the printer manager download and install the pack, initialises SANE from the
 * installed folder and merges the first reported device into a printer. That printer's raw
 * transport points at a local socket that drains whatever it receives, and driver setup must end
 * with OK and the printer current. Each test opens ActivityScan through the launcher's scan button
 * and polls the main looper with idleUntil until background work lands. FolderProvider serves the
 * save folder from a temp directory.
 */
package com.torrofen.printhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.os.Bundle;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.hms.iap.Iap;
import com.sun.net.httpserver.HttpServer;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.mail.LocalPrinter;
import com.torrofen.printhand.shadows.ShadowSaneNative;
import com.torrofen.printhand.ui.ActivityScan;
import com.torrofen.printservice.core.scan.SaneNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import app.print.LibraryInstallListener;
import app.print.OperationStatus;
import app.print.PrintManager;
import app.printer.job.DriverEntry;
import app.print.model.BinaryPayload;
import app.printer.details.UserInfo;
import app.printer.job.Printer2;
import app.printer.transport.RawPrinter;
import app.scan.ScanOption;
import library.DownloadListener;

/**
 * Scanning through ActivityScan with a SANE scanner as the current printer: the lib_sane pack is
 * installed from a server on 127.0.0.1 (built by stubs/native/build.sh), the library loads from it,
 * the device is the stand-in ShadowSaneNative reports.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowSaneNative.class}, instrumentedPackages = {"com.torrofen.printservice.core.scan"})
public class ScanTest {
    // Answers the single pack path on an ephemeral loopback port; stopped in tearDown.
    private HttpServer server;
    private App app;
    // Set as the current printer in setUp; the tests read its scan options and change its
    // resolution through it.
    private Printer2 printer;
    // Listener behind the printer's raw transport; closing it in tearDown makes accept throw,
    // which ends the drain thread.
    private ServerSocket sink;

    @Before
    public void setUp() throws Exception {
        AppHost.launch();
        app = (App) RuntimeEnvironment.getApplication();
        File packs = Files.createTempDirectory("packs").toFile();
        // The build script must exit with 0; inheritIO sends its output to the test log, and it
        // must leave lib_sane.zip in the packs directory.
        assertEquals(0, new ProcessBuilder("sh", "stubs/native/build.sh", packs.getPath()).inheritIO().start().waitFor());
        byte[] pack = Files.readAllBytes(new File(packs, "lib_sane.zip").toPath());
        // Port 0 lets the system choose a free port, which is read back through
        // getAddress().getPort() when the URL is stored.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/libs/lib_sane.zip", exchange -> {
            // The length is the exact pack size, so the body is sent with a fixed Content-Length
            // rather than chunked.
            exchange.sendResponseHeaders(200, pack.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(pack);
            }
        });
        server.start();
        // commit writes synchronously, so the URL is stored before install is called; the base URL
        // plus lib_sane.zip equals the one path the server answers.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("libraries_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/libs/").commit();
        // Index 0 marks that the callback ran and index 1 holds its result; an array lets the
        // anonymous listener write them, and idleUntil polls index 0.
        boolean[] installed = {false, false};
        app.getPrinterManager().install("lib_sane", new DownloadListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onComplete(boolean success) {
                installed[0] = true;
                installed[1] = success;
            }
        });
        idleUntil(() -> installed[0]);
        assertTrue(installed[1]);
        // what PrintManager.initSane does once the pack is supported
        assertTrue(app.getPrinterManager().isSupported("lib_sane"));
        // Points SANE at the folder the pack was installed into under the app's files directory; a
        // status of 0 is required next.
        SaneNative.saneInit(new File(app.getFilesDir(), "lib_sane").getAbsolutePath());
        assertEquals(0, SaneNative.libStatus());
        List<Printer2> found = new ArrayList<>();
        // Collects a printer for every device the library reports, returning 0 from each callback;
        // only the first is used for the merge.
        SaneNative.getDevices((n, dev) -> {
            found.add(SaneNative.printerFromDevice(dev, null));
            return 0;
        });
        // a printer on this machine that discovery matched with the scanner (PrintManager's merge)
        sink = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Accepts connections one at a time and reads each to its end, so anything sent to the raw
        // transport is consumed; once the socket closes, accept throws and the thread returns.
        new Thread(() -> {
            while (!sink.isClosed()) {
                try (Socket s = sink.accept()) {
                    s.getInputStream().readAllBytes();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        PrintManager manager = app.getDriverInstaller();
        // The same pdl URI names the printer in ids and addresses the raw transport, both at the
        // sink's port.
        String uri = "pdl://127.0.0.1:" + sink.getLocalPort();
        printer = new Printer2(0);
        printer.title = "Daruma DRM-380";
        printer.model = "Daruma DRM-380";
        printer.ids.add(uri);
        printer.owner = new UserInfo();
        RawPrinter raw = new RawPrinter(uri, uri, manager.getPortRegistry());
        printer.addPendingTransport(raw);
        // The merge must carry the scanner over from the first SANE device, which hasSaneDevice
        // checks.
        printer.merge(found.get(0));
        assertTrue(printer.hasSaneDevice());
        List<DriverEntry> drivers = new ArrayList<>();
        CountDownLatch detected = new CountDownLatch(1);
        manager.refreshPrinterStatus(printer, result -> {
            drivers.addAll(result);
            detected.countDown();
        });
        // Polls the latch count rather than calling await, because await would block the thread
        // that has to idle the main looper for the callback to run.
        idleUntil(() -> detected.getCount() == 0);
        OperationStatus[] status = new OperationStatus[1];
        // Sets up the printer with the first detected driver and the raw transport; the result
        // arrives through onResult and is polled the same way.
        manager.setupInBackground(printer, drivers.get(0), raw, false, new LibraryInstallListener() {
            public void start() {}
            public void libraryPackInstallationProcess(int progress) {}
            public void onResult(OperationStatus s) {
                status[0] = s;
            }
        });
        idleUntil(() -> status[0] != null);
        assertEquals(OperationStatus.OK, status[0]);
        // The launcher shows its scan button only with a scanner as the current printer, which
        // openScan relies on.
        assertEquals(printer, manager.getCurrentPrinter());
    }

    @After
    public void tearDown() {
        server.stop(0);
        // A failed close is ignored so that the purchase reset below still runs.
        try {
            sink.close();
        } catch (Exception e) {
        }
        // Called with no purchases, so the owned purchases are cleared before the next test.
        Iap.setOwnedPurchases();
    }

    // Polls for up to 60 seconds. Each round checks the condition first, fails with "timed out"
    // past the deadline, runs every pending main-looper task and sleeps 20 ms so background
    // threads can progress. A condition already true returns at once without idling.
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    // Collects the text of every TextView in the tree, depth-first in child order, into out and
    // returns that same list, so callers pass a fresh list on each call. A panel holding "Color"
    // and a group with "8" yields [Color, 8].
    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    // Finds the scan option whose id is "resolution" and returns its value whose id equals dpi,
    // casting each value to BinaryPayload. For "300" that is the payload listed as 300; an
    // AssertionError is thrown when no such value exists.
    private BinaryPayload resolution(String dpi) {
        for (ScanOption o : printer.getScanOptions()) {
            if (o.getId().equals("resolution")) {
                for (Object v : o.getValuesList()) {
                    if (((BinaryPayload) v).getId().equals(dpi)) return (BinaryPayload) v;
                }
            }
        }
        throw new AssertionError("no resolution " + dpi);
    }

    /** Taps the launcher's scan button (shown with a scanner as the current printer) and opens the screen it starts. */
    private static ActivityController<ActivityScan> openScan() throws Exception {
        // Launching the host again returns the main activity; the scan button is found by its
        // "scan" tag inside btn_holder.
        Activity main = AppHost.launch();
        main.findViewById(R.id.btn_holder).findViewWithTag("scan").performClick();
        // Builds ActivityScan from the intent LocalPrinter.started returns for the main activity
        // and runs it through setup, which creates, starts and resumes it.
        return Robolectric.buildActivity(ActivityScan.class, LocalPrinter.started(main)).setup();
    }

    /** Options listed, a preview shows (free), the full scan asks to upgrade. */
    @Test
    public void previewIsFreeAndScanAsksToUpgrade() throws Exception {
        ActivityController<ActivityScan> controller = openScan();
        ActivityScan activity = controller.get();
        View panel = activity.findViewById(R.id.preview_dashboard_h);
        // "150" appearing in the panel means the options have loaded and been listed; the colour
        // mode and bit depth are checked next.
        idleUntil(() -> texts(panel, new ArrayList<>()).contains("150"));
        List<String> listed = texts(panel, new ArrayList<>());
        assertTrue(listed.toString(), listed.contains("Color") && listed.contains("8"));

        // the chosen resolution is listed; the preview itself scans at the lowest one (ScanController)
        assertTrue(printer.setScanOption(activity, "resolution", resolution("300")));
        // Pausing and resuming makes the activity list the options again with the new resolution;
        // the panel is looked up afresh afterwards.
        controller.pause().resume();
        View panel2 = activity.findViewById(R.id.preview_dashboard_h);
        assertTrue(texts(panel2, new ArrayList<>()).contains("300"));
        ImageView preview = activity.findViewById(R.id.item_surface);
        panel2.findViewById(R.id.button_print).performClick();
        // The preview is done once the image view holds a bitmap.
        idleUntil(() -> preview.getDrawable() instanceof BitmapDrawable);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads the private scanFilePath and decodes bounds only. 637 by 877 is the 215.9 by 297
        // mm area at 75 dpi: 215.9 / 25.4 × 75 = 637.5 and 297 / 25.4 × 75 ≈ 877.0. So the preview
        // ran below the chosen 300.
        BitmapFactory.decodeFile((String) ReflectionHelpers.getField(activity, "scanFilePath"), bounds);
        assertEquals(637, bounds.outWidth);
        assertEquals(877, bounds.outHeight);

        panel2.findViewById(R.id.button_scanimage).performClick();
        // One idle lets the click's dialog be shown before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.need_upgrade_for_scan_text),
                shadowOf(dialog).getMessage().toString());
    }

    /** Paid by the test's own call: the scan goes as a JPEG of the chosen resolution into the chosen folder. */
    @Test
    public void paidScanIsSavedAsJpegIntoChosenFolder() throws Exception {
        // Marked paid before the screen opens, so the full scan goes ahead with no upgrade dialog.
        LocalPrinter.setPaid();
        File folder = Files.createTempDirectory("scans").toFile();
        // Registers FolderProvider under its authority with MANAGE_DOCUMENTS on both reads and
        // writes; root is assigned after create, before any query.
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderProvider.class).create(info).get().root = folder;
        // The tree's document id "root" is the one file() maps to the temp folder itself.
        Uri tree = DocumentsContract.buildTreeDocumentUri(FolderProvider.AUTHORITY, "root");
        // Grants the app's own package read and write on the tree, so it can create and write
        // documents through it.
        app.grantUriPermission(app.getPackageName(), tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ActivityScan.saveScanPath(app, tree.toString());

        ActivityScan activity = openScan().get();
        // Waits for the options to load, since resolution() iterates over them.
        idleUntil(() -> printer.getScanOptions() != null);
        assertTrue(printer.setScanOption(activity, "resolution", resolution("150")));
        activity.findViewById(R.id.preview_dashboard_h).findViewById(R.id.button_scanimage).performClick();
        // The first scan is expected under the name scanimage_0.jpg, and a non-zero length means
        // it was written.
        File saved = new File(folder, "scanimage_0.jpg");
        idleUntil(() -> saved.length() > 0);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        // the stand-in's full area (215.9 x 297 mm) at the chosen 150 dpi, where the preview had 75
        assertEquals(1275, bounds.outWidth);
        // Width 215.9 / 25.4 × 150 = 1275 exactly; height 297 / 25.4 × 150 ≈ 1753.9, which rounds
        // to 1754.
        assertEquals(1754, bounds.outHeight);
    }

    /** The folder the user picks (ACTION_OPEN_DOCUMENT_TREE): the calls DocumentFile makes of a documents provider, over a directory. */
    public static class FolderProvider extends ContentProvider {
        /**
         * Must match the authority in both the tree URI and the registered ProviderInfo.
         */
        static final String AUTHORITY = "com.torrofen.printhand.test.documents";
        /**
         * Directory under which every document id resolves; assigned by the test after the
         * provider is created.
         */
        File root;

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Maps a document id to a file: "root" is the directory itself, and "root/scanimage_0.jpg"
         * becomes scanimage_0.jpg inside it.
         */
        private File file(Uri uri) {
            String id = DocumentsContract.getDocumentId(uri);
            return id.equals("root") ? root : new File(root, id.substring("root/".length()));
        }

        /**
         * Fills one row in the cursor's column order. Directories get the directory MIME type and
         * everything else image/jpeg; every row allows create and write, and any column not named
         * gets the modification time.
         */
        private static void row(MatrixCursor c, String id, File f) {
            Object[] values = new Object[c.getColumnCount()];
            for (int i = 0; i < values.length; i++) {
                switch (c.getColumnName(i)) {
                    case Document.COLUMN_DOCUMENT_ID: values[i] = id; break;
                    case Document.COLUMN_DISPLAY_NAME: values[i] = f.getName(); break;
                    case Document.COLUMN_MIME_TYPE: values[i] = f.isDirectory() ? Document.MIME_TYPE_DIR : "image/jpeg"; break;
                    case Document.COLUMN_FLAGS: values[i] = Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_WRITE; break;
                    case Document.COLUMN_SIZE: values[i] = f.length(); break;
                    default: values[i] = f.lastModified();
                }
            }
            c.addRow(values);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor c = new MatrixCursor(projection);
            String id = DocumentsContract.getDocumentId(uri);
            // A children query lists each entry of the directory with id parent plus "/" plus
            // name; any other query returns the single document.
            if (uri.getPath().endsWith("/children")) {
                for (String name : file(uri).list()) row(c, id + "/" + name, new File(file(uri), name));
            } else {
                row(c, id, file(uri));
            }
            return c;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Answers document creation by returning a URI whose id is the parent id plus "/" plus
            // the display name, so "root" and scanimage_0.jpg give root/scanimage_0.jpg. No file
            // exists yet; it appears when openFile is called in a write mode.
            Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
            Bundle out = new Bundle();
            out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent,
                    DocumentsContract.getDocumentId(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME)));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns the mode string into open flags; "w" includes create and truncate,
            // so writing to a new document creates its file.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
