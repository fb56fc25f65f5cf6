package com.torrofen.printhand.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.huawei.hms.iap.Iap;
import com.torrofen.printhand.App;
import com.torrofen.printhand.AppHost;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.shadows.ShadowPdfRenderer;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.ActivityPreviewText;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.dialog.DialogFragmentPrinterManualSetup;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.print.FinishListener;
import app.print.LibraryInstallListener;
import app.print.OperationStatus;
import app.print.PrintManager;
import app.print.model.PaperSize;
import app.print.model.PrinterConfig;
import app.printer.job.DriverEntry;
import app.printer.job.Printer2;
import app.printer.transport.ConnectionHolder;

/**
 * The mail tests' printer: a raw ESC/POS printer at 127.0.0.1 set up through the manual-setup
 * dialog (setUpByHand, which other tests share), with the store set paid by the test's own call,
 * and the waits the tests share.
 */
public final class LocalPrinter implements AutoCloseable {
    private final ServerSocket server;
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

    public LocalPrinter() throws Exception {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    InputStream in = s.getInputStream();
                    byte[] b = new byte[8192];
                    for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
                    received.add(out.toByteArray());
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        setUpByHand((FragmentActivity) AppHost.launch(), server.getLocalPort());
        setPaid();
    }

    /**
     * A raw ESC/POS printer at 127.0.0.1 on the port, through the manual-setup dialog shown over
     * the dashboard, detection and setupInBackground.
     */
    public static Printer2 setUpByHand(FragmentActivity host, int port) throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Object before = ActivityPrinter.selectedPrinter;
        DialogFragmentPrinterManualSetup setup = new DialogFragmentPrinterManualSetup();
        setup.show(host.getSupportFragmentManager(), "manual");
        idle();
        Dialog form = setup.getDialog();
        ((EditText) form.findViewById(R.id.printer_name)).setText("Daruma DRM-380");
        ((Spinner) form.findViewById(R.id.protocol)).setSelection(0);
        idle();
        ((EditText) form.findViewById(R.id.ip_address)).setText("127.0.0.1");
        ((EditText) form.findViewById(R.id.port_number)).setText(String.valueOf(port));
        ((AlertDialog) form).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor("the printer did not connect", () -> ActivityPrinter.selectedPrinter != before);
        Printer2 printer = (Printer2) ActivityPrinter.selectedPrinter;
        PrintManager manager = app.getDriverInstaller();
        List<DriverEntry> found = new ArrayList<>();
        CountDownLatch detected = new CountDownLatch(1);
        manager.refreshPrinterStatus(printer, new FinishListener() {
            @Override
            public void finish(List<DriverEntry> result) {
                found.addAll(result);
                detected.countDown();
            }
        });
        waitFor("no drivers", () -> detected.getCount() == 0);
        DriverEntry entry = null;
        for (DriverEntry e : found) {
            if (entry == null && e.driverPath.contains("escpos")) entry = e;
        }
        OperationStatus[] result = new OperationStatus[1];
        manager.setupInBackground(printer, entry, (ConnectionHolder) ActivityPrinter.pendingSelection, false,
                new LibraryInstallListener() {
                    public void start() {}
                    public void libraryPackInstallationProcess(int progress) {}
                    public void onResult(OperationStatus status) {
                        result[0] = status;
                    }
                });
        waitFor("setup did not finish", () -> result[0] != null);
        assertEquals(OperationStatus.OK, result[0]);
        return printer;
    }

    /** Paid by the test's own call to the store stand-in, then checked as the app checks it. */
    public static void setPaid() throws InterruptedException {
        Iap.setOwnedPurchases("{\"productId\":\"premium\",\"purchaseState\":0}");
        App app = (App) RuntimeEnvironment.getApplication();
        CountDownLatch checked = new CountDownLatch(1);
        app.getPurchaseManager().checkPremium(premium -> checked.countDown());
        waitFor("premium not checked", () -> checked.getCount() == 0);
        assertTrue(app.getPurchaseManager().isPremium());
    }

    /** Taps the launcher's printer button (with no printer yet it opens the printer screen) and opens that screen. */
    public static Activity printerScreen() throws Exception {
        ActivityMain main = (ActivityMain) AppHost.launch();
        ((View) main.getUiHelper().getActionBarView().findViewById(R.id.item_text).getParent()).performClick();
        return Robolectric.buildActivity(ActivityPrinter.class, started(main)).setup().get();
    }

    /** Opens the printer screen, taps its button of the type, and opens the pane it starts. */
    public static ActivityController<ActivityPrinterDetails> printerPane(String type) throws Exception {
        Activity printers = printerScreen();
        printers.findViewById(android.R.id.content).findViewWithTag(type).performClick();
        return Robolectric.buildActivity(ActivityPrinterDetails.class, started(printers)).setup();
    }

    /** Copies the text, taps the launcher's clipboard button and opens the preview it starts. */
    public static Activity textPreview(String text) throws Exception {
        Activity main = AppHost.launch();
        ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
        main.findViewById(R.id.btn_holder).findViewWithTag("clipboard").performClick();
        return Robolectric.buildActivity(ActivityPreviewText.class, started(main)).setup().get();
    }

    /** The start a tap made, taken off the starts that AppHost.launch would otherwise run as its splash. */
    public static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** A PNG of the given size in one solid colour. */
    public static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    public static void waitFor(String failure, BooleanSupplier condition) throws InterruptedException {
        waitFor(failure, 30000, condition);
    }

    /** Runs the main looper until the condition holds, for at most the given milliseconds. */
    public static void waitFor(String failure, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue(failure, System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * The next start of the given activity class, waiting for a background thread to start it;
     * other starts (the splash screen) are passed over.
     */
    public static Intent nextStarted(Activity activity, Class<? extends Activity> expected) throws InterruptedException {
        Intent[] started = new Intent[1];
        waitFor(expected.getSimpleName() + " was not started", () -> {
            started[0] = shadowOf(activity).getNextStartedActivity();
            return started[0] != null && new ComponentName(activity, expected).equals(started[0].getComponent());
        });
        return started[0];
    }

    /**
     * Opens the preview the intent names, checks its page count, taps print and OK, and returns
     * the number of ESC/POS page rasters (GS v 0) that reach the printer.
     */
    public int print(Intent intent, int pages) throws Exception {
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        TextView description = activity.findViewById(R.id.preview_description);
        waitFor("the preview counted no pages",
                () -> description.getVisibility() == View.VISIBLE && description.getText().length() > 0);
        assertEquals(activity.getString(R.string.__pages, pages), description.getText().toString());
        activity.findViewById(R.id.button_print).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        int rasters = 0;
        long end = System.currentTimeMillis() + 30000;
        while (rasters < pages && System.currentTimeMillis() < end) {
            idle();
            byte[] b = received.poll(20, TimeUnit.MILLISECONDS);
            for (int i = 0; b != null && i + 2 < b.length; i++) {
                if (b[i] == 0x1d && b[i + 1] == 'v' && b[i + 2] == '0') rasters++;
            }
        }
        return rasters;
    }

    /** The next start for a result of the action (a system picker's), passing over other starts. */
    public static Intent picker(Activity activity, String action) {
        Intent intent;
        do intent = started(activity); while (!action.equals(intent.getAction()));
        return intent;
    }

    /**
     * With print to file chosen, opens the preview the intent names, checks its page count and
     * that its first page shows the block of {@link ShadowPdfRenderer#document} upright, taps
     * print and OK, answers the save picker with a file, and checks that each saved page has the
     * paper's size in points (turned with a turned page) and the block upright.
     */
    public static void saveToFile(Intent intent, int pages) throws Exception {
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        TextView description = activity.findViewById(R.id.preview_description);
        waitFor("the preview counted no pages",
                () -> description.getVisibility() == View.VISIBLE && description.getText().length() > 0);
        assertEquals(activity.getString(R.string.__pages, pages), description.getText().toString());
        AdapterView<?> list = activity.findViewById(R.id.h_list_view);
        Bitmap[] page = new Bitmap[1];
        waitFor("no page previewed", () -> (page[0] = ((BitmapDrawable) ((ImageView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.item_surface)).getDrawable()).getBitmap()) != null);
        int w = page[0].getWidth(), h = page[0].getHeight();
        int[] pixels = new int[w * h];
        page[0].getPixels(pixels, 0, w, 0, 0, w, h);
        ShadowPdfRenderer.assertUpright("preview", ShadowPdfRenderer.block(pixels, w), w, h);

        activity.findViewById(R.id.button_print).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        File file = new File(activity.getCacheDir(), "saved.pdf");
        file.delete();
        shadowOf(activity).receiveResult(picker(activity, Intent.ACTION_CREATE_DOCUMENT), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        waitFor("nothing saved", () -> {
            try {
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).endsWith("%%EOF\n");
            } catch (IOException e) {
                return false;
            }
        });
        PaperSize paper = ((PrinterConfig) ((App) activity.getApplication()).getDriverInstaller().getCurrentPrinter().getContext()).getPaper();
        try (PDDocument pdf = Loader.loadPDF(file)) {
            assertEquals(pages, pdf.getNumberOfPages());
            for (int i = 0; i < pages; i++) {
                PDRectangle box = pdf.getPage(i).getMediaBox();
                // A page drawn turned is saved on the paper turned, so that it reads upright.
                String size = Math.round(box.getWidth()) + " x " + Math.round(box.getHeight());
                assertTrue(size, size.equals(paper.width + " x " + paper.height) || size.equals(paper.height + " x " + paper.width));
                BufferedImage saved = new PDFRenderer(pdf).renderImage(i);
                w = saved.getWidth();
                h = saved.getHeight();
                ShadowPdfRenderer.assertUpright("saved page " + (i + 1), ShadowPdfRenderer.block(saved.getRGB(0, 0, w, h, null, 0, w), w), w, h);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    @Override
    public void close() throws IOException {
        server.close();
        Iap.setOwnedPurchases();
    }
}
