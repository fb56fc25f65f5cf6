/*
 * Runs document scans on the app's current printer and shows the last scanned page as a preview. A
 * tap on the scan or preview button goes to runScan, which starts a ScanThread; the thread picks
 * the next free "scanimage_N.jpg" name, starts the printer scan and reports progress through
 * scanListener, which forwards it as numbered messages to uiHandler for the progress UI. On the
 * main thread, the handler built in runScan stores the finished file path in scanFilePath and then
 * asks mainHandler to redraw the preview. On Lollipop and later the saved scan location is a
 * document tree URI and finished scans are copied into it from the app's external cache; on older
 * systems files go straight to a filesystem path, which needs the storage permission. Scan options
 * are loaded in the background once per onCreate, and the options panel is rebuilt for the current
 * orientation.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.files.DisplayUtils;
import util.PermissionUtils;
import app.files.PrintLabels;
import app.log.AnalyticsTracker;
import dialogs.DialogUtils;
import app.print.OperationStatus;
import app.print.PrintJobListener;
import app.printer.job.Printer2;
import androidx.documentfile.provider.DocumentFile;
import app.scan.ScanCallback;
import app.scan.ScanOption;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.dialog.DialogFragmentPayment;
import com.torrofen.printhand.ui.dialog.DialogFragmentTryAgain;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.phone.ActivityOptionsScan;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ActivityScan extends BaseActivity {

    /**
     * Turns scan callbacks, which arrive on the scan thread, into uiHandler messages so that the
     * UI only changes on the main thread: 1 starts the progress display, 4 and 5 show and hide the
     * job message, 6 marks a page being prepared, 3 carries the percent, and 2 carries the final
     * OperationStatus.
     */
    protected PrintJobListener scanListener = new PrintJobListener() {

        @Override
        public void startingPrintJob() {
            try {
                uiHandler.sendEmptyMessage(4);
            } catch (Exception exc) {
                AnalyticsTracker.logError(exc);
            }
        }

        @Override
        public void start() {
            try {
                uiHandler.sendEmptyMessage(1);
            } catch (Exception exc) {
                AnalyticsTracker.logError(exc);
            }
        }

        @Override
        public void sendingPage(int currentPage, int inCurrentPage) {
            try {
                // Page numbers are sent one-based (page 0 is sent as 1), but handler case 3 reads
                // only "percent".
                Message msg = uiHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putInt("pageNum", currentPage + 1);
                bundle.putInt("percent", inCurrentPage);
                msg.setData(bundle);
                msg.what = 3;
                uiHandler.sendMessage(msg);
            } catch (Exception exc) {
                AnalyticsTracker.logError(exc);
            }
        }

        @Override
        public void preparePage(int currentPage) {
            try {
                Message msg = uiHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putInt("pageNum", currentPage + 1);
                msg.setData(bundle);
                msg.what = 6;
                uiHandler.sendMessage(msg);
            } catch (Exception exc) {
                AnalyticsTracker.logError(exc);
            }
        }

        @Override
        public void finishingPrintJob() {
            try {
                uiHandler.sendEmptyMessage(5);
            } catch (Exception exc) {
                AnalyticsTracker.logError(exc);
            }
        }

        @Override
        public void onJobResult(OperationStatus status, int jobId) {
            // The status goes in obj and the job id in arg1; handler case 2 uses only the status.
            Message msg = new Message();
            msg.what = 2;
            msg.obj = status;
            msg.arg1 = jobId;
            try {
                uiHandler.sendMessage(msg);
            } catch (Exception exc) {
                AnalyticsTracker.logError(exc);
            }
        }

        @Override
        public boolean needCancel() {
            // Check if cancellation requested.
            return cancelRequested;
        }
    };

    /**
     * Handles the message codes sent by scanListener; it is created with the activity, so it runs
     * on the main thread.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    hideProgress();
                    break;
                case 1:
                    showProgressWithCancel(getResources().getString(R.string.processing), 0);
                    break;
                // A result always hides the progress first. Only OK and CANCEL produce the result
                // dialog, and every status, including those two, is then passed to
                // handleResultError.
                case 2:
                    hideProgress();
                    OperationStatus scanStatus = (OperationStatus) msg.obj;
                    if (scanStatus == OperationStatus.OK
                            || scanStatus == OperationStatus.CANCEL)
                        showScanResult(scanStatus == OperationStatus.CANCEL);
                    handleResultError(scanStatus);
                    break;
                case 3:
                    updateProgressPercent(msg.getData().getInt("percent"));
                    break;
                case 4:
                    // Show processing action message.
                    showScanJobMessage(true);
                    break;
                case 5:
                    // Hide processing action message.
                    showScanJobMessage(false);
                    break;
                case 6:
                    showScanningMessage();
                    break;
            }
        }
    };
    /**
     * ImageView for the scanned page; ScanThread also reads its current width and height as the
     * scan size arguments.
     */
    protected ImageView previewImage;
    private View pageView;
    private TextView pageNumText;
    private boolean isLandscape;
    /**
     * Local file of the last completed scan or preview, decoded by refreshPreview and
     * showLargePreview; while it is null neither of them does anything. Cancelled and failed scans
     * reset it to null.
     */
    private String scanFilePath = null;
    /**
     * Space for the page in pixels, computed in onCreate from the screen size; pageHeight minus
     * 40dp gives the preview decode height.
     */
    int pageWidth, pageHeight;

    /**
     * Set when a result with request code 89 arrives, so that the next onResume rebuilds
     * everything through refreshAll.
     */
    private boolean pendingRescan;

    /**
     * Runs at most once per onCreate because paramsLoading is never cleared after being set. The
     * background load only starts when a current printer exists and its scan options are still
     * null; otherwise the buttons keep their current state.
     */
    private void loadPrinterParams(ViewGroup root) {
        // If parameters are not yet loaded - load them.
        if (!paramsLoading) {
            paramsLoading = true;
            Printer2 pmInst = (Printer2) ((App) getApplicationContext()).getDriverInstaller().getCurrentPrinter();
            if (pmInst != null && pmInst.getScanOptions() == null) {
                // Using an AsyncTask to avoid UI thread blocking on loading
                // parameters.
                new AsyncTask<Void, Void, Boolean>() {

                    Button scanImageButton = null;
                    Button printButton = null;
                    Button optionsButton = null;

                    @Override
                    protected void onPreExecute() {
                        // The buttons are looked up under the given root, so it must contain the
                        // scan, print and options buttons or the calls below fail.
                        scanImageButton = (Button) root.findViewById(R.id.button_scanimage);
                        printButton = (Button) root.findViewById(R.id.button_print);
                        optionsButton = (Button) root.findViewById(R.id.button_options);

                        scanImageButton.setEnabled(false);
                        printButton.setEnabled(false);
                        optionsButton.setEnabled(false);


                        // Showing progress message.
                        showProcessing();
                        super.onPreExecute();
                    }

                    @Override
                    protected Boolean doInBackground(Void... arg0) {
                        // A single attempt to load the scan options from the device.
                        int attempts = 1;
                        // The loop allows a retry count, but with 1 it makes exactly one
                        // isScanAvailable call on the background thread.
                        boolean loaded = false;
                        while (attempts > 0 && !loaded) {
                            loaded = ((Printer2) ((App) getApplicationContext()).getDriverInstaller()
                                    .getCurrentPrinter()).isScanAvailable();
                            attempts--;
                        }
                        return loaded;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        // Hiding processing message.
                        hideProgress();
                        // Displaying result.
                        if (result) {
                            // On success the buttons are enabled again and the options panel is
                            // rebuilt from the options that are now loaded; on failure the error
                            // dialog closes the activity when it is dismissed.
                            scanImageButton.setEnabled(true);
                            printButton.setEnabled(true);
                            optionsButton.setEnabled(true);

                            refreshOptionsPanel();
                        } else {
                            showErrorWithListener(getString(R.string.error_cant_get_parameters_from_device), new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });
                        }
                        super.onPostExecute(result);
                    }
                }.execute();
            }
        }
    }

    /**
     * Picks the dashboard for the current orientation (landscape uses preview_dashboard_v,
     * portrait uses preview_dashboard_h). If that dashboard has an "options" list, it gets one row
     * per scan option plus a row for the save location; otherwise an options fragment is put in
     * the matching holder.
     */
    private void refreshOptionsPanel() {
        LinearLayout optionsLayout = (LinearLayout)
                ((ViewGroup) findViewById(isLandscape ? R.id.preview_dashboard_v : R.id.preview_dashboard_h)).findViewById(R.id.options);

        if (optionsLayout != null) {
            // The dashboard has an inline options list - filling it.
            optionsLayout.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Printer2 pmInst = (Printer2) ((App) getApplicationContext()).getDriverInstaller().getCurrentPrinter();
            if (pmInst != null) {
                List<ScanOption> params = pmInst.getScanOptions();
                if (params != null) {
                    for (ScanOption param : params) {

                        // Each row shows the label of the option and the display name of the value
                        // the printer has selected for it.
                        ViewGroup item = (ViewGroup) inflater.inflate(R.layout.preview_option, null);

                        ((TextView) item.findViewById(R.id.item_name)).setText(PrintLabels.optionName(this, param) + ":");
                        ((TextView) item.findViewById(R.id.item_value)).setText(PrintLabels.optionDisplayName(this, pmInst.getSelectedValue(param)));

                        optionsLayout.addView(item);
                    }
                }

                {
                    ViewGroup item = (ViewGroup) inflater.inflate(R.layout.preview_option, null);

                    ((TextView) item.findViewById(R.id.item_name)).setText(getString(R.string.scan_path) + ":");

                    // On Lollipop and later this is a tree URI string, which is turned into the
                    // folder's display name below, or into an empty string if the URI can't be
                    // opened; on older systems the plain path is shown.
                    String currentScanPath = getScanPath(this);

                    if (currentScanPath != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        DocumentFile storageFolder = null;
                        try {
                            storageFolder = DocumentFile.fromTreeUri(this, Uri.parse(currentScanPath));
                        } catch (Exception exc) {
                            AnalyticsTracker.logError(exc);
                        }
                        if (storageFolder != null)
                            currentScanPath = storageFolder.getName();
                        else
                            currentScanPath = "";
                    }

                    ((TextView) item.findViewById(R.id.item_value)).setText(currentScanPath != null ? currentScanPath : "");

                    optionsLayout.addView(item);
                }
            }

        } else {
            // No inline options list - showing the options fragment instead.
            FragmentManager fm = getSupportFragmentManager();
            FragmentOptionsScanSane fragmentV = (FragmentOptionsScanSane) fm.findFragmentById(R.id.fragment_options_holder_v);
            FragmentOptionsScanSane fragmentH = (FragmentOptionsScanSane) fm.findFragmentById(R.id.fragment_options_holder_h);
            FragmentTransaction ft = fm.beginTransaction();

            // The fragment in the holder for the other orientation is removed, so only one options
            // fragment is attached; a new instance then replaces whatever is in the holder for the
            // current orientation.
            if (isLandscape) {
                if (fragmentH != null)
                    ft.remove(fragmentH);

            } else {
                if (fragmentV != null)
                    ft.remove(fragmentV);
            }

            FragmentOptionsScanSane f = FragmentOptionsScanSane.newInstance();

            ft.replace(isLandscape ? R.id.fragment_options_holder_v
                    : R.id.fragment_options_holder_h, f);
            ft.setTransition(4099);

            // Allowing state loss means the commit does not throw if it runs after the activity
            // state has been saved, for example when called from onResume or an async result.
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Reads the "scan_path" preference as a document tree URI and returns the folder only if it
     * exists and is writable. A missing preference, a URI that fails to parse or open, or a
     * read-only folder all give null, and callers treat null as "no folder chosen yet".
     */
    private static DocumentFile getSavedScanFolder(Context ctx) {
        String currentScanPath;
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        currentScanPath = sharedPreferences.getString("scan_path", null);

        DocumentFile storageFolder = null;
        if (currentScanPath != null) {
            try {
                storageFolder = DocumentFile.fromTreeUri(ctx, Uri.parse(currentScanPath));
            } catch (Exception exc) {
                AnalyticsTracker.logError(exc);
            }
        }
        if (storageFolder == null || !storageFolder.canWrite()) {
            storageFolder = null;
        }
        return storageFolder;
    }

    /**
     * Finds the next free name in the chosen destination folder, so the numbering follows that
     * folder and not the cache where the scanner writes. The number after the last "_" plus one is
     * taken for each file, and the largest wins. For example, "scanimage_4.jpg" and
     * "scanimage_9.jpg" give "scanimage_10.jpg", and an empty folder gives "scanimage_0.jpg".
     */
    private String nextFileNameInFolder(DocumentFile folderForScan) {
        DocumentFile[] files = folderForScan.listFiles();
        int max = 0;
        for (DocumentFile file : files) {
            if (file.isDirectory()) {
                continue;
            }
            if (file.getName() != null && file.getName().startsWith("scanimage_")) {
                int left1 = file.getName().lastIndexOf("_");
                if (left1 < 0) {
                    continue;
                }
                // When the name has no dot, or its last dot comes before the last underscore, the
                // number runs to the end of the name, so "scanimage_7" counts as 8.
                int right1 = file.getName().lastIndexOf(".");
                if (right1 < left1) {
                    right1 = file.getName().length();
                }
                int res;
                try {
                    res = Integer.parseInt(file.getName()
                            .substring(left1 + 1, right1));
                    res++;
                } catch (Exception exc) {
                    AnalyticsTracker.logError(exc);
                    // A non-numeric suffix such as "scanimage_a.jpg" becomes -1 and can never
                    // raise max above 0.
                    res = -1;
                }
                if (res > max) {
                    max = res;
                }
            }
        }
        String scanFileName = "scanimage_" + max + ".jpg";
        return scanFileName;
    }

    /**
     * Filesystem version of nextFileNameInFolder. Unlike that method, it skips names without a dot
     * and takes the number between the last "_" and the last "." (so "scanimage_2.jpg" gives
     * "scanimage_3.jpg"). If the directory can't be listed, list() returns null and the result is
     * "scanimage_0.jpg".
     */
    private String nextFileName(String path) {
        File pathToScanFile = new File(path);
        String[] files = pathToScanFile.list();
        int max = 0;
        if (files != null)
            for (String file : files) {
                if (new File(path + "/" + file).isDirectory()) {
                    continue;
                }
                if (file.startsWith("scanimage_")) {
                    int right1 = file.lastIndexOf(".");
                    int left1;
                    int res;
                    if (right1 != -1) {
                        String filebase = file.substring(0, right1);
                        left1 = filebase.lastIndexOf("_");
                        if (left1 < 0) {
                            continue;
                        }
                        try {
                            res = Integer.parseInt(filebase
                                    .substring(left1 + 1));
                            res += 1;
                        } catch (Exception exc) {
                            AnalyticsTracker.logError(exc);
                            res = -1;
                        }
                        if (res > max) {
                            max = res;
                        }
                    }
                }
            }
        String scanFileName = "scanimage_" + max + ".jpg";
        return scanFileName;
    }

    /**
     * Returns where scans should be saved. On Lollipop and later this is the saved tree URI
     * string, or null when no writable folder is saved. On older systems it is the saved path or,
     * if none is saved, a "PrintHandScan" directory on external storage, which is created on the
     * spot but not saved to the preference.
     */
    public static String getScanPath(Context context) {
        String currentScanPath;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            DocumentFile storageFolder = getSavedScanFolder(context);

            currentScanPath = null;
            if (storageFolder != null && storageFolder.canWrite()) {
                currentScanPath = storageFolder.getUri().toString();
            }
        } else {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            currentScanPath = sharedPreferences.getString("scan_path", null);

            if (currentScanPath == null) {
                currentScanPath = Environment.getExternalStorageDirectory()
                        + "/" + "PrintHandScan";
                File dirFile = new File(currentScanPath);
                dirFile.mkdirs();
            }
        }
        return currentScanPath;
    }

    private void openScanOptions(View button) {
        startActivity(new Intent().setClass(this, ActivityOptionsScan.class));
    }

    /**
     * Decodes the scan at twice the normal preview height, so it is subsampled less, on a worker
     * thread while a progress message is shown. It opens the full-screen preview only if the
     * decode succeeds.
     */
    private void showLargePreview(View button) {
        if (scanFilePath != null) {
            showProgress(getResources().getString(R.string.processing));
            int imageHeight = pageHeight - (int) (getResources().getDisplayMetrics().density * 40);
            new Thread() {
                @Override
                public void run() {
                    final Bitmap bmp = decodeScanBitmap(imageHeight * 2);
                    runOnUiThread(() -> {
                        hideProgress();
                        if (bmp != null) {
                            ActivityPagePreview.showPreview(ActivityScan.this, bmp);
                        }
                    });
                }

            }.start();
        }
    }

    boolean paramsLoading = false;

    /**
     * Caption under the preview: the saved file name for a real scan, the "preview" string for a
     * preview, or an empty string after a cancel or failure.
     */
    private String statusText = "";

    /**
     * Goes to the payment dialog when the purchase manager says a purchase flow is needed;
     * otherwise it rechecks activation through DialogFragmentTryAgain.
     */
    private void onUpgradeClicked(DialogInterface dialog, int which) {
        if (((App) getApplication()).getPurchaseManager()
                .needsPurchaseFlow()) {
            DialogFragmentPayment paymentDialog = new DialogFragmentPayment();
            paymentDialog.show(getSupportFragmentManager(), "payment");
        } else {
            DialogFragmentTryAgain.checkActivation(ActivityScan.this);
        }
    }

    /**
     * Without a current printer, this offers printer setup. With one, premium users go on to
     * onPrepare, and everyone else gets an upgrade dialog that can still run a preview scan
     * through its neutral button.
     */
    private void onScanImageClick(View view) {
        if (((App) getApplicationContext()).getDriverInstaller().getCurrentPrinter() == null) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.to_print_document_setup_printer_first__ask_setup_now)
                    .setPositiveButton(R.string.ok,
                            (DialogInterface dialog, int which) -> onSetupPrinterClicked(dialog, which))
                    .setNegativeButton(R.string.cancel, null).show();
        } else {
            if (((App) getApplicationContext()).getPurchaseManager().isPremium()) {
                onPrepare();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.upgrade_required)
                        .setMessage(R.string.need_upgrade_for_scan_text)
                        .setPositiveButton(R.string.upgrade,
                                (DialogInterface dialog, int which) -> onUpgradeClicked(dialog, which))
                        .setNeutralButton(R.string.scan_preview,
                                (DialogInterface dialog, int which) -> onScanPreviewClicked(dialog, which))
                        .setNegativeButton(R.string.cancel, null).show();

            }
        }
    }

    /**
     * Decodes in two passes: the first reads only the image size, and the second decodes with a
     * sample size of the original height divided by the target. For example, a 3300-pixel-tall
     * scan with a 1000-pixel target uses 3300 / 1000 = 3; a scan shorter than the target gives 0
     * and is decoded at full size. An IOException or OutOfMemoryError returns null, which callers
     * take as "nothing to show".
     */
    private Bitmap decodeScanBitmap(int imageHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream inputStream = null;
        try {
            options.inJustDecodeBounds = true;
            inputStream = new FileInputStream(scanFilePath);
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            decodeOptions.inSampleSize = options.outHeight / imageHeight;
            decodeOptions.inDither = false;
            decodeOptions.inMutable = true;
            // The first stream was already closed above; the field now points at the second
            // stream, so the finally block closes the stream that is still open.
            inputStream = new FileInputStream(scanFilePath);
            return BitmapFactory.decodeStream(inputStream, null, decodeOptions);
        } catch (IOException exc) {
            AnalyticsTracker.logError(exc);
            return null;
        } catch (OutOfMemoryError err) {
            AnalyticsTracker.logError(err);
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    AnalyticsTracker.logError(e);
                }
            }
        }
    }

    /**
     * Stores the location in the same "scan_path" preference that getSavedScanFolder and
     * getScanPath read; apply() writes it in the background.
     */
    public static void saveScanPath(Context context, String value) {
        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(context);

        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        prefEditor.putString("scan_path", value);

        prefEditor.apply();
    }

    /**
     * Runs the decode on a worker thread and sizes the ImageView on the UI thread so the page
     * keeps its aspect ratio at a fixed height. For example, a 1275×1650 decoded bitmap with
     * imageHeight 1512 gets a width of 1275 × 1512 / 1650 = 1168 pixels.
     */
    protected void refreshPreview() {
        if (scanFilePath != null) {
            pageNumText.setText(statusText);
            int imageHeight = pageHeight - (int) (getResources().getDisplayMetrics().density * 40);
            new Thread() {
                @Override
                public void run() {
                    final Bitmap bmp = decodeScanBitmap(imageHeight);
                    runOnUiThread(() -> showBitmap(bmp, imageHeight));
                }

                private void showBitmap(Bitmap bmp, int imageHeight) {
                    if (bmp != null) {
                        int imageWidth = bmp.getWidth() * imageHeight / bmp.getHeight();
                        ViewGroup.LayoutParams lp = previewImage.getLayoutParams();
                        lp.width = imageWidth;
                        lp.height = imageHeight;
                        previewImage.setLayoutParams(lp);
                        previewImage.setImageBitmap(bmp);
                    }
                }
            }.start();
        }
    }

    /**
     * Shows the side dashboard in landscape or the bottom dashboard in portrait, and rebuilds the
     * options panel for that layout before resizing the page view.
     */
    public void onOrientationChanged(int orientation) {
        isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

        findViewById(R.id.preview_dashboard_v).setVisibility(
                isLandscape ? View.VISIBLE : View.GONE);
        findViewById(R.id.preview_dashboard_bottom_h)
                .setVisibility(isLandscape ? View.GONE : View.VISIBLE);

        refreshOptionsPanel();

        // Refreshing page view parameters.
        ViewGroup.LayoutParams lp = pageView.getLayoutParams();
        int screenWidth = DisplayUtils.screenWidth(this);
        lp.height = isLandscape ? ViewGroup.LayoutParams.FILL_PARENT
                : pageHeight;
        // In landscape the page width is the screen width minus 240dp, capped at pageWidth. For
        // example, a 1920-pixel-wide screen at density 2 gives min(1440, pageWidth); in portrait
        // the page takes the full screen width and pageHeight.
        lp.width = isLandscape ? Math.min(
                screenWidth - (int) (getResources().getDisplayMetrics().density * 240), pageWidth)
                : screenWidth;
        pageView.setLayoutParams(lp);
    }

    /**
     * Relabels the print button as the preview button. The options button is hidden when the
     * dashboard has no inline options list; otherwise it opens the scan options screen. The click
     * handlers and parameter loading come from setupButtons.
     */
    public void setupPreviewButtons(ViewGroup container) {
        ((Button) container.findViewById(R.id.button_print)).setText(R.string.scan_preview);
        container.findViewById(R.id.button_scanimage).setVisibility(View.VISIBLE);
        LinearLayout optionsLayout = (LinearLayout) container.findViewById(R.id.options);
        if (optionsLayout == null)
            container.findViewById(R.id.button_options).setVisibility(View.GONE);
        else {
            container.findViewById(R.id.button_options).setOnClickListener((View v) -> openScanOptions(v));
        }

        setupButtons(container);
    }

    /**
     * Starts a scan into the saved scan location, asking for a folder or
     * for the storage permission first if needed.
     */
    @Override
    public void onPrepare() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            DocumentFile storageFolder = getSavedScanFolder(this);

            if (storageFolder != null) {
                // Scan folder already chosen - saving scan file.
                runScan(false, getScanPath(this), mainHandler);
            } else {
                // The folder picker's result comes back in onActivityResult with request code
                // 6785, which saves the folder and starts the scan.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                startActivityForResult(intent, 6785);
            }
        } else {
            if (PermissionUtils.hasPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Permission granted for use of external storage - saving scan file.
                runScan(false, getScanPath(this), mainHandler);
            } else {
                // The answer arrives in onRequestPermissionsResult with request code 34556.
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 34556);
            }
        }
    }

    /**
     * Bound to the main looper; runScan's result handler sends it refreshWhat after every scan
     * outcome, so the preview is redrawn or cleared.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == refreshWhat) {
                refreshPreview();
            }
        }

    };

    final int refreshWhat = 1;

    /**
     * The handler h is created on the calling thread (the main thread for every caller here) and
     * receives the outcome from ScanThread: 0 success with the file path, 1 write error, 2
     * cancelled, 3 failed. After any of these it sends refreshWhat to hndlr.
     */
    void runScan(boolean preview, String scanPath, Handler hndlr) {
        final Handler handler = hndlr;
        Handler h = new Handler() {
            public void handleMessage(Message msg) {

                switch (msg.what) {
                    case 0:
                        // Scan (or preview) completed successfully.
                        scanFilePath = (String) msg.obj;
                        // The success is passed through scanListener, so it reaches the same case
                        // 2 of uiHandler as cancels and failures.
                        scanListener.onJobResult(OperationStatus.OK, 1);
                        break;
                    case 1:
                        // Can't save to selected path.
                        Toast.makeText(
                                getApplicationContext(),
                                getResources().getString(
                                        R.string.error_cannot_write_to_path),
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        // Scan cancelled.
                        scanFilePath = null;
                        statusText = "";
                        scanListener.onJobResult(OperationStatus.CANCEL, 0);
                        break;

                    case 3:
                        // Scan failed.
                        scanFilePath = null;
                        statusText = "";
                        scanListener.onJobResult(OperationStatus.SCAN_ERROR, 0);
                        break;
                }
                Message hmsg = new Message();
                hmsg.what = refreshWhat;
                handler.sendMessage(hmsg);
            }
        };
        ScanThread st;
        // When a destination tree is saved, the scanner always writes into the external cache and
        // the file is copied into the tree afterwards. A preview passes a null folder, so it stays
        // in the cache and is never copied.
        DocumentFile storageFolder = getSavedScanFolder(this);
        if (storageFolder != null) {
            scanPath = getExternalCacheDir().getAbsolutePath();
        }
        st = new ScanThread(scanPath, preview ? null : storageFolder, preview, h);
        st.start();
    }

    /**
     * Performs one scan off the main thread: it names the file, starts the scan on the current
     * printer, and turns the scan callback into messages for the handler it was given.
     */
    class ScanThread extends Thread {
        /**
         * Local directory the scanner writes into; the destination tree, if any, is in folder.
         */
        String path;
        boolean preview;
        DocumentFile folder;

        public ScanThread(String path, DocumentFile fl, boolean preview, Handler handler) {
            this.path = path;
            this.folder = fl;
            this.preview = preview;
            this.handler = handler;
        }

        Handler handler;

        @Override
        public void run() {
            Looper.prepare();

            File dir = new File(path);
            // The directory is only created for plain filesystem scans; when a tree folder is set,
            // path is the external cache directory.
            if (folder == null && !dir.exists()) {
                // Creating directory if necessary.
                dir.mkdirs();
            }
            String fileNameBase;
            if (folder != null) {
                fileNameBase = nextFileNameInFolder(folder);
            } else {
                fileNameBase = nextFileName(path);
            }
            // The name comes from the destination folder when there is one, so the cache file and
            // the copy have the same name.
            String fileName = path + "/" + fileNameBase;

            final Printer2 printer = (Printer2) ((App) getApplicationContext()).getDriverInstaller().getCurrentPrinter();

            // This order opens the progress display, shows the job message, marks page 0 and
            // reports 0% before the printer is asked to scan.
            scanListener.start();
            scanListener.startingPrintJob();
            int currentPage = 0;  //always 0 for image scan
            scanListener.preparePage(currentPage);
            int inCurrentPage = 0;

            scanListener.sendingPage(currentPage, inCurrentPage);


            final String finFileNameBase = fileNameBase;

            // Cancellation is checked on each progress call: when cancelRequested is set, the
            // scanner is told to stop and the flag makes onDone delete the partial file and report
            // code 2.
            ScanCallback scanCallback = new ScanCallback() {
                boolean cancelled = false;


                @Override
                public void onProgress(int i) {
                    scanListener.sendingPage(0, i);
                    if (scanListener.needCancel()) {
                        printer.cancelScanner();
                        cancelled = true;
                    }
                }

                @Override
                public void onDone(String s, int i) {
                    // statusText is set before the outcome is known, so refreshPreview shows it;
                    // the cancel and failure cases in runScan clear it again.
                    statusText = preview ? getResources().getString(R.string.preview) : finFileNameBase;
                    scanListener.finishingPrintJob();
                    Message msg = new Message();
                    // A code of 0 from the printer means the scan finished. Any other code is sent
                    // as what 3 with the code in arg1.
                    if (i == 0) {
                        if (cancelled) {
                            File file = new File(s);
                            if (file.exists()) {
                                file.delete();
                            }
                            msg.what = 2;
                        } else {
                            msg.what = 0;
                            msg.obj = s;

                            // If the copy fails it is logged and the scan is reported as failed
                            // (what 3).
                            if (folder != null) {
                                // Copying the scanned file into the chosen folder.
                                try {
                                    // Copies the cache file into a new document in the chosen
                                    // folder through a write-mode file descriptor, in 1024-byte
                                    // chunks. The try-with-resources blocks close the descriptor
                                    // and both streams even if the copy fails.
                                    File file = new File(s);
                                    try (FileInputStream inStream = new FileInputStream(file)) {
                                        DocumentFile newFile = folder.createFile("image/jpg", finFileNameBase);
                                        // createFile returns null when the document can't be
                                        // created; turning that into FileNotFoundException lets
                                        // the catch below report it as a failed scan.
                                        if (newFile == null) {
                                            throw new FileNotFoundException(finFileNameBase);
                                        }
                                        try (ParcelFileDescriptor pfd = ((getContentResolver()).openFileDescriptor(newFile.getUri(), "w"));
                                             FileOutputStream outStream = new FileOutputStream(pfd.getFileDescriptor())) {
                                            byte[] buffer = new byte[1024];
                                            int length;
                                            while ((length = inStream.read(buffer)) != -1) {
                                                outStream.write(buffer, 0, length);
                                            }
                                        }
                                    }
                                } catch (FileNotFoundException e) {
                                    // This catch must come before the IOException one because
                                    // FileNotFoundException is a subclass. On failure msg.what
                                    // becomes 3 while msg.obj still holds the cache path.
                                    AnalyticsTracker.logError(e);
                                    msg.what = 3;
                                } catch (IOException e) {
                                    AnalyticsTracker.logError(e);
                                    msg.what = 3;
                                }
                            }
                        }
                    } else {
                        msg.what = 3;
                        msg.arg1 = i;
                    }
                    handler.sendMessage(msg);
                }
            };

            // Both calls get the single target path and the preview view's size; previews use
            // startScanWithFormat and real scans use startScan.
            String[] fileNames = new String[]{fileName};
            if (preview)
                printer.startScanWithFormat(scanCallback, fileNames, previewImage.getWidth(), previewImage.getHeight(), false);
            else
                printer.startScan(scanCallback, fileNames, previewImage.getWidth(), previewImage.getHeight(), false);
        }

    }

    /**
     * Hides the preview and scan buttons when the current printer reports isScannerNull. With no
     * printer at all they stay visible, so a tap can offer printer setup. It ends by starting the
     * one-time parameter load for this container.
     */
    protected void setupButtons(ViewGroup container) {
        Button printButton = (Button) container.findViewById(R.id.button_print);
        printButton.setOnClickListener((View v) -> onPrintClicked(v));
        Button scanImageButton = (Button) container.findViewById(R.id.button_scanimage);
        scanImageButton.setOnClickListener((View v) -> onScanImageClick(v));

        Printer2 p = (Printer2) ((App) getApplicationContext()).getDriverInstaller().getCurrentPrinter();
        if (p != null && p.isScannerNull()) {
            printButton.setVisibility(View.GONE);
            scanImageButton.setVisibility(View.GONE);
        } else {
            printButton.setVisibility(View.VISIBLE);
            scanImageButton.setVisibility(View.VISIBLE);
        }
        loadPrinterParams(container);
    }

    /**
     * A cancel is always confirmed. A successful scan is announced only while the
     * showScanCompleted preference is on, and that dialog's "don't show again" box writes the
     * preference through setScanCompletedFlag.
     */
    public void showScanResult(boolean cancelled) {
        if (cancelled) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.scanning_canceled)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } else if (((App) getApplication()).getPreferences().showScanCompleted.getValue()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(R.string.scanning_completed_successfully)
                    .setPositiveButton(R.string.ok, null);
            DialogUtils.addDontShowAgainCheckBox(builder, (boolean completed) -> setScanCompletedFlag(completed));
            builder.show();
        }
    }

    /**
     * Redraws the preview and sets up the buttons on both dashboards, since either one may be the
     * visible one after a rotation.
     */
    protected void refreshAll() {
        refreshPreview();

        setupPreviewButtons((ViewGroup) this.findViewById(R.id.preview_dashboard_h));
        setupPreviewButtons((ViewGroup) this.findViewById(R.id.preview_dashboard_v));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 89 only sets pendingRescan and clears splashStarted, which lets the next
        // onResume call refreshAll.
        if (requestCode == 89) {
            pendingRescan = true;
            splashStarted = false;
        }
        if (requestCode == 6785) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The read and write grant is made persistable, so the saved tree URI stays
                    // usable after a restart; getSavedScanFolder relies on this to find the folder
                    // writable later.
                    getContentResolver().takePersistableUriPermission(data.getData(),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    saveScanPath(this, data.getData().toString());
                    runScan(false, getScanPath(this), mainHandler);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.onOrientationChanged(newConfig.orientation);
    }

    /**
     * The keep-screen-on flag is added before super.onCreate. Page size is worked out from the
     * screen before onOrientationChanged uses it, and paramsLoading is reset so this activity
     * instance loads scan options once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (((App) getApplicationContext()).getPreferences().keepScreenOnPref
                .getValue()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_scan);
        getUiHelper().setActionBarTitle(getResources().getString(R.string.scan));
        paramsLoading = false;

        final int[] dims = DisplayUtils.screenSize(this);

        pageWidth = dims[1];
        // For example, a screen size of {1920, 1080} at density 3 with a 168-pixel action bar on a
        // screen that isn't large gives pageWidth 1080 and pageHeight 1920 − 168 − 120 = 1632.
        pageHeight = dims[0] - getUiHelper().getActionBarHeight()
                - (int) (DisplayUtils.isLargeScreen(this) ? 20
                * getResources().getDisplayMetrics().density : 40
                * getResources().getDisplayMetrics().density);

        pendingRescan = false;
        pageView = findViewById(R.id.page);
        previewImage = (ImageView) findViewById(R.id.item_surface);
        if (((App) getApplication()).getAppComponent().isLargePreviewEnabled()) {
            previewImage.setOnClickListener((View v) -> showLargePreview(v));
        }

        pageNumText = (TextView) findViewById(R.id.item_page_num);

        onOrientationChanged(getResources()
                .getConfiguration().orientation);

        // When a splash is running the button setup is skipped here, and the loadPrinterParams
        // call below does the parameter load on the whole content view instead; if refreshAll
        // already ran, that call does nothing because paramsLoading is set.
        if (!splashStarted) {
            refreshAll();
        }

        loadPrinterParams((ViewGroup) findViewById(android.R.id.content));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 34556) {
            // If the permission is granted, the scan is retried; if it is refused, ActivityDetails
            // is opened with the original intent, the permissions and the reason text, and this
            // activity closes.
            if (grantResults.length > 0 && PermissionUtils.hasPermissions(this, permissions)) {
                // Permission granted. Retrying.
                runScan(false, getScanPath(this), mainHandler);
            } else {
                Intent intent = new Intent();
                intent.setClass(this, ActivityDetails.class);
                intent.putExtra("type", "permission_denied");
                intent.putExtra("source_type", "scan");
                intent.putExtra("old_intent", getIntent());
                intent.putExtra("permissions", permissions);
                intent.putExtra("rationale", R.string.storage_access_required_to_save_scanned_files);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * The options panel and the preview are refreshed on every resume. A full refreshAll only
     * happens after a request-code-89 result with no splash running, and any exception it throws
     * is logged.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshOptionsPanel();
        refreshPreview();
        try {
            if (!splashStarted && pendingRescan) {
                refreshAll();
                pendingRescan = false;
            }
        } catch (Exception exc) {
            AnalyticsTracker.logError(exc);
        }
    }

    /**
     * The preview button scans straight into the external cache with no premium check.
     */
    private void onPrintClicked(View v) {
        runScan(true, getExternalCacheDir().getAbsolutePath(), mainHandler);
    }

    private void onSetupPrinterClicked(DialogInterface dialog, int which) {
        getUiHelper().showPrinterDialog(null);
    }

    /**
     * Same preview path as onPrintClicked, reached from the upgrade dialog.
     */
    private void onScanPreviewClicked(DialogInterface dialog, int which) {
        runScan(true, getExternalCacheDir().getAbsolutePath(), mainHandler);
    }

    /**
     * The checkbox means "don't show again", so a ticked box stores false and turns off the
     * success dialog in showScanResult.
     */
    private void setScanCompletedFlag(boolean checked) {
        ((App) getApplicationContext()).getPreferences().showScanCompleted.setValue(!checked);
    }

}
