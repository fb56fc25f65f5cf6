/*
 * Makes input for each print source and checks both the preview's page count and the printer
 * output. Inputs are image and PDF files, text intents, and fake contacts, calendar, call-log and
 * SMS/MMS providers registered under the platform authorities. setUp starts a loopback socket
 * whose accept thread puts each connection's bytes into received. It also opens the dashboard,
 * points a hand-set raw printer at that port and marks the app as paid. printFromPreview opens a
 * preview, waits for its page-count text, confirms the print options and counts the ESC/POS raster
 * commands that arrive. It also stores the total set bits in ink, which the message tests compare
 * between runs. tearDown closes the socket, which ends the accept thread.
 */
package com.torrofen.printhand.sources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.huawei.hms.iap.Iap;
import com.torrofen.printhand.App;
import com.torrofen.printhand.AppHost;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.mail.LocalPrinter;
import com.torrofen.printhand.shadows.ShadowPdfDocument;
import com.torrofen.printhand.shadows.ShadowPdfRenderer;
import com.torrofen.printhand.ui.ActivityPreviewCalendar;
import com.torrofen.printhand.ui.ActivityPreviewCallLog;
import com.torrofen.printhand.ui.ActivityPreviewContacts;
import com.torrofen.printhand.ui.ActivityPreviewFiles;
import com.torrofen.printhand.ui.ActivityPreviewImages;
import com.torrofen.printhand.ui.ActivityPreviewMessages;
import com.torrofen.printhand.ui.widget.ConversationThread;
import com.torrofen.printhand.ui.ActivityPreviewText;
import com.torrofen.printhand.ui.ActivityPreviewWebPages;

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

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;


/**
 * Each source's input, made here, reaches its preview with the right page count, and
 * the preview's print button (paid by this test's own store call) sends the pages as ESC/POS to
 * a raw printer set up by hand at 127.0.0.1 (LocalPrinter.setUpByHand).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfDocument.class, ShadowPdfRenderer.class, ShadowPdfRenderer.Page.class})
public class SourcesTest {
    // The application under Robolectric, used for resources, the cache dir and building intents.
    private App app;
    // Stands in as the raw printer: setUpByHand points the printer at its port.
    private ServerSocket server;
    /** The dashboard the start left open. */
    private FragmentActivity host;
    // One entry per printer connection, holding everything sent until the sender closed it; the
    // accept thread adds entries and the test thread polls them.
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        // Port 0 picks a free port, with a backlog of 50 on the loopback address only.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Serves connections one after another: readAllBytes blocks until the sender closes, so
        // each queue entry is one whole print connection.
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    received.add(s.getInputStream().readAllBytes());
                } catch (IOException e) {
                    // The thread stops on any IOException from accept or read, including the one
                    // close() in tearDown causes; after that nothing more is received.
                    return;
                }
            }
        }).start();
        // The dashboard left open after start, used as the activity for setting up the printer and
        // as the web-page preview's host.
        host = (FragmentActivity) AppHost.launch();
        // Points the app's printer at this test's socket.
        LocalPrinter.setUpByHand(host, server.getLocalPort());
        LocalPrinter.setPaid();
    }

    @After
    public void tearDown() throws IOException {
        server.close();
        Iap.setOwnedPurchases();
    }

    /**
     * Opens the preview, waits for its page count, checks it, taps print and OK in the options
     * dialog, and returns the ESC/POS pages (GS v 0 rasters) that reach the listener.
     */
    private int printFromPreview(Class<? extends Activity> preview, Intent intent, int pages) throws Exception {
        // Sets the component so the same intent, even one the app built itself, starts the preview
        // class asked for.
        intent.setClass(app, preview);
        // setup() takes the activity through create, start and resume, so it begins loading its
        // source at once.
        Activity activity = Robolectric.buildActivity(preview, intent).setup().get();
        TextView description = activity.findViewById(R.id.preview_description);
        long end = System.currentTimeMillis() + 30000;
        // For up to 30 seconds, runs pending main-looper work and sleeps 20 ms so background
        // loading can finish, until the description shows a non-empty page count.
        while (description.getVisibility() != View.VISIBLE || description.getText().length() == 0) {
            assertTrue("the preview counted no pages", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // For example, pages = 2 must give the text of R.string.__pages formatted with 2.
        assertEquals(app.getString(R.string.__pages, pages), description.getText().toString());
        activity.findViewById(R.id.button_print).performClick();
        // Lets the click's handler run so its options dialog is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.print_options), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        int rasters = 0;
        // Reset for each print, so ink holds only this print's bytes.
        ink = 0;
        end = System.currentTimeMillis() + 30000;
        // Stops once the expected number of rasters has arrived or after 30 seconds; the count is
        // returned either way, so the caller's assertEquals reports any shortfall.
        while (rasters < pages && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            byte[] b = received.poll(20, TimeUnit.MILLISECONDS);
            // Adds the set bits of every received byte, command bytes included; for example, byte
            // 0xF0 adds 4.
            for (int i = 0; b != null && i < b.length; i++) ink += Integer.bitCount(b[i] & 0xff);
            // Counts each GS v 0 raster command (bytes 0x1D 'v' '0'), one per printed page; a
            // match is looked for only within one connection's bytes.
            for (int i = 0; b != null && i + 2 < b.length; i++) {
                if (b[i] == 0x1d && b[i + 1] == 'v' && b[i + 2] == '0') rasters++;
            }
        }
        return rasters;
    }

    /** The dots set in the last print's bytes. */
    private long ink;

    // Writes a 400 x 300 PNG of one colour into the cache dir and returns its file URI.
    private Uri image(String name, int color) throws IOException {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), LocalPrinter.png(400, 300, color));
        return Uri.fromFile(file);
    }

    @Test
    public void twoImagesPrintTwoPages() throws Exception {
        ArrayList<Uri> images = new ArrayList<>();
        images.add(image("one.png", Color.RED));
        images.add(image("two.png", Color.BLUE));
        // Two image URIs shared together as EXTRA_STREAM, one page each.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
        assertEquals(2, printFromPreview(ActivityPreviewImages.class, intent, 2));
    }

    @Test
    public void clipboardTextPrintsItsPages() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 3; i++) text.append("Line ").append(i).append('\n');
        Intent intent = new Intent().putExtra(Intent.EXTRA_TEXT, text.toString());
        assertEquals(1, printFromPreview(ActivityPreviewText.class, intent, 1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void twoPagePdfPrintsTwoPages() throws Exception {
        // The system renderer, as a user picks it in the settings (PDFium and K2 are native packs).
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_pdf_renderer", "System").commit();
        // A minimal two-page PDF: the Pages node has /Count 2 and two Page children, which inherit
        // its 595 x 842 point (A4) MediaBox.
        String pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 595 842] >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n"
                + "4 0 obj << /Type /Page /Parent 2 0 R >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n";
        File file = new File(app.getCacheDir(), "two.pdf");
        // ISO-8859-1 writes one byte per character, so the text goes to disk as written.
        Files.write(file.toPath(), pdf.getBytes(StandardCharsets.ISO_8859_1));
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf");
        assertEquals(2, printFromPreview(ActivityPreviewFiles.class, intent, 2));
    }

    /** The contacts provider with two contacts, each with a name and a phone number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The second path segment is the contact id, and index 0 of names is blank so that ids 1
         * and 2 map to the two contacts. A two-segment path gets one name row; a data query whose
         * selection names the phone item type gets one mobile-number row, such as "+1 555 0101"
         * for id 1. Anything else gets an empty cursor.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            List<String> path = uri.getPathSegments();
            // A second segment that is not a number throws here.
            int id = Integer.parseInt(path.get(1));
            String[] names = {"", "Ann Example", "Bob Example"};
            if (path.size() == 2) {
                // Two values, so MatrixCursor accepts this row only for a two-column projection;
                // the phone row below needs three.
                cursor.addRow(new Object[] {names[id], null});
            } else if (selection.contains(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                cursor.addRow(new Object[] {ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null, "+1 555 010" + id});
            }
            return cursor;
        }

        /**
         * The preview only reads, so these write methods do nothing.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void twoContactsPrintOnOnePage() throws Exception {
        // Registered under the contacts authority, so the preview's contacts queries reach this
        // class.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Contact ids 1 and 2, the two that query() knows.
        Intent intent = new Intent().putExtra("data", new int[] {1, 2});
        assertEquals(1, printFromPreview(ActivityPreviewContacts.class, intent, 1));
    }

    // Milliseconds in a day; the trailing L keeps the product in long.
    private static final long DAY = 24 * 3600 * 1000L;
    // The fixed base time in milliseconds from which every fake event, call and message time is
    // offset.
    private static final long START = 1700000000000L;

    /** The calendar provider's instances: three events on two days, in the asked range. */
    public static class Calendar extends ContentProvider {
        public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The instances URI carries the range as path segments .../instances/when/<from>/<to>,
            // read here from positions 2 and 3.
            List<String> path = uri.getPathSegments();
            long from = Long.parseLong(path.get(2));
            long to = Long.parseLong(path.get(3));
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[][] events = {
                    {1, "Standup", "Room 1", START + 3600000L, START + 7200000L, 0, "UTC", 2460000},
                    {2, "Review", "Room 2", START + 10800000L, START + 14400000L, 0, "UTC", 2460000},
                    {3, "Holiday", null, START + DAY, START + 2 * DAY, 1, "UTC", 2460001}};
            for (Object[] event : events) {
                // Keeps events whose begin time (column 3) is within [from, to). For the test's
                // range START to START + 7 days, begins of START + 1 h, START + 3 h and START + 1
                // day all pass, giving three rows.
                if ((Long) event[3] >= from && (Long) event[3] < to) cursor.addRow(event);
            }
            // Each row has eight values, so it is accepted only when the projection has eight
            // columns in the order written.
            return cursor;
        }

        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void threeCalendarEventsPrint() throws Exception {
        Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
        Intent intent = new Intent().putExtra("start", START).putExtra("end", START + 7 * DAY);
        assertEquals(1, printFromPreview(ActivityPreviewCalendar.class, intent, 1));
    }

    /** The call log: three calls, of which those in the asked range (date > ? AND date < ?) answer. */
    public static class Calls extends ContentProvider {
        public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[][] calls = {
                    {"+1 555 0101", START + 3 * DAY, CallLog.Calls.INCOMING_TYPE, 65, "Ann Example", 2, null},
                    {"+1 555 0102", START + 2 * DAY, CallLog.Calls.OUTGOING_TYPE, 120, null, null, null},
                    {"+1 555 0103", START + DAY, CallLog.Calls.MISSED_TYPE, 0, null, null, null}};
            for (Object[] call : calls) {
                // The two arguments are the lower and upper bound, and both are exclusive. For
                // START to START + 7 days, calls at 1, 2 and 3 days pass, while a call at exactly
                // START would be dropped.
                if ((Long) call[1] > Long.parseLong(args[0]) && (Long) call[1] < Long.parseLong(args[1])) cursor.addRow(call);
            }
            // Rows carry seven values, so the projection must have seven columns.
            return cursor;
        }

        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void callLogPrints() throws Exception {
        Robolectric.setupContentProvider(Calls.class, CallLog.AUTHORITY);
        Intent intent = new Intent().putExtra("start", START).putExtra("end", START + 7 * DAY);
        assertEquals(1, printFromPreview(ActivityPreviewCallLog.class, intent, 1));
    }

    /**
     * The SMS/MMS providers (mms-sms, mms, sms) with thread 5: an SMS, then an MMS retrieved
     * from the same number with a text and a picture part (content://mms/part/7).
     */
    public static class Messages extends ContentProvider {
        /**
         * The one file openFile serves, set by each test before the preview starts; it is static
         * because every registered instance reads it.
         */
        static File picture;
        /** When the SMS was sent. */
        static long sent = START;

        public boolean onCreate() { return true; }

        /**
         * Takes key/value pairs in turn, such as ("_id", 1L), and a later duplicate key overwrites
         * an earlier one. An odd count throws on the missing value.
         */
        private static Map<String, Object> row(Object... pairs) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < pairs.length; i += 2) row.put((String) pairs[i], pairs[i + 1]);
            return row;
        }

        /**
         * Looks up rows by authority plus path, such as "mms/2/part", and maps them onto whatever
         * projection is asked for.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<Map<String, Object>> rows = new ArrayList<>();
            // Joining authority and path tells apart the three authorities this one class is
            // registered under.
            String path = uri.getAuthority() + uri.getPath();
            if (path.equals("mms-sms/conversations/5")) {
                // Thread 5 holds one SMS and one MMS, told apart by transport_type; the MMS row
                // gives only its id, so its contents come from the queries below.
                rows.add(row("transport_type", "sms", "_id", 1L, "address", "+1 555 0101", "body", "Hello from SMS",
                        "date", sent, "type", 1));
                rows.add(row("transport_type", "mms", "_id", 2L, "sub", "Photo", "sub_cs", 106, "m_type", 132,
                        "msg_box", 1));
            } else if (path.equals("mms/2")) {
                // This date is START/1000 + 60, in seconds, while the SMS row holds milliseconds.
                rows.add(row("msg_box", 1, "thread_id", 5L, "m_type", 132, "v", 18, "date", START / 1000 + 60,
                        "sub", "Photo", "sub_cs", 106, "m_id", "id2", "ct_t", "application/vnd.wap.multipart.related"));
            } else if (path.equals("mms/2/addr")) {
                rows.add(row("address", "+1 555 0101", "charset", 106, "type", 137));
            } else if (path.equals("mms/2/part")) {
                rows.add(row("_id", 8L, "ct", "text/plain", "chset", 106, "cl", "text.txt", "text", "Look at this"));
                rows.add(row("_id", 7L, "ct", "image/png", "cl", "pic.png", "name", "pic.png"));
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, Object> row : rows) {
                Object[] values = new Object[projection.length];
                // Columns are filled by name and absent ones are null, so any projection gets a
                // row; unknown paths return an empty cursor.
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Every URI opens the same picture, read-only.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void conversationWithSmsAndMmsPrints() throws Exception {
        // The same PNG helper makes the MMS picture, so the message page holds a coloured image.
        Messages.picture = new File(image("pic.png", Color.GREEN).getPath());
        // One class serves all three message authorities, and its static picture and sent are
        // shared by them.
        for (String authority : new String[] {"mms-sms", "mms", "sms"}) {
            Robolectric.setupContentProvider(Messages.class, authority);
        }
        // Thread 6 has no messages: its page holds the conversation's heading alone.
        Intent empty = new Intent().putExtra("data", new Parcelable[] {
                new ConversationThread(6, "Ann Example", "+1 555 0101", START, 0, null)});
        // Thread 6 matches no path in query(), so its page holds only the heading; its ink is the
        // baseline.
        assertEquals(1, printFromPreview(ActivityPreviewMessages.class, empty, 1));
        long heading = ink;
        Intent intent = new Intent().putExtra("data", new Parcelable[] {
                new ConversationThread(5, "Ann Example", "+1 555 0101", START, 2, "Photo")});
        assertEquals(1, printFromPreview(ActivityPreviewMessages.class, intent, 1));
        // The conversation page must set more than five times the heading's dots, showing that the
        // SMS, the MMS text and the picture were drawn.
        assertTrue(ink + " dots, " + heading + " for the heading", ink > heading * 5);
    }

    /** A message's sent line holds its time: the same SMS sent a minute later prints other dots. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sentLineHoldsTheTime() throws Exception {
        Messages.picture = new File(image("pic.png", Color.GREEN).getPath());
        for (String authority : new String[] {"mms-sms", "mms", "sms"}) {
            Robolectric.setupContentProvider(Messages.class, authority);
        }
        long[] dots = new long[2];
        for (int i = 0; i < 2; i++) {
            // i = 0 prints the SMS at START and i = 1 at START + 60000 ms, one minute later.
            Messages.sent = START + i * 60000;
            Intent intent = new Intent().putExtra("data", new Parcelable[] {
                    new ConversationThread(5, "Ann Example", "+1 555 0101", START, 2, "Photo")});
            assertEquals(1, printFromPreview(ActivityPreviewMessages.class, intent, 1));
            dots[i] = ink;
        }
        // Differing dot counts show that the time change reached the printed sent line.
        assertNotEquals(dots[0], dots[1]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void webPageStripsPrint() throws Exception {
        // Robolectric's WebView lays out and draws nothing: this one has the size of a loaded
        // page 800 x 1500, which renderWebPagesPreview cuts into two strips.
        WebView page = new WebView(host) {
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // Always reports 800 x 1500, the size of a loaded page, whatever size is asked
                // for.
                setMeasuredDimension(800, 1500);
            }
        };
        // Builds the preview from the page and starts the preview activity on host instead of
        // showing it.
        ActivityPreviewWebPages.renderWebPagesPreview(host, page, "web_pages", "Example", null, null);
        // The intent the app started is taken from the host's shadow, which records it rather than
        // launching it.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ActivityPreviewWebPages.class.getName(), started.getComponent().getClassName());
        // The app's own intent is reused, and the 1500-pixel-high page must come out as two
        // strips.
        assertEquals(2, printFromPreview(ActivityPreviewWebPages.class, started, 2));
    }
}
