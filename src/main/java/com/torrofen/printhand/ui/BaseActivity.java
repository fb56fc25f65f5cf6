/*
 * Manages a single shared progress dialog and its companion "canceling" dialog, maps operation
 * statuses to localized error text, and shows error alerts that can include a contact-support
 * action. The public show, hide and percent-update entry points run inline on the main looper and
 * post through runOnUiThread from any other thread. withDriverReady puts work behind the driver
 * library check: it installs the library pack when needed, reports progress and the final status
 * through the same dialog helpers, and runs the callback only on success. On create it may start
 * the splash activity. On resume it refreshes the action bar and pushes printCallback into the
 * current printer's config.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;

import app.files.ActionBarController;
import app.log.AnalyticsTracker;
import app.print.ContentType;
import app.print.LibraryInstallListener;
import app.print.OperationStatus;
import app.print.PrintManager;
import app.print.PrinterDriver;
import app.print.ResultCode;
import app.print.model.PrinterConfig;
import app.printer.details.PrinterStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class BaseActivity extends androidx.fragment.app.FragmentActivity {

    /**
     * Static, so every instance of every subclass shares it; when true, onCreate starts the splash
     * screen without checking the first-launch conditions.
     */
    public static boolean showSplash = true;

    /**
     * Assigned from the application's driver installer in onCreate and null before then, so
     * withDriverReady and onResume depend on onCreate having run.
     */
    private PrintManager driverManager;
    /**
     * Set as the size mode of the current printer's config on every resume, whatever its value,
     * including null.
     */
    protected ContentType printCallback;

    /**
     * Set by the cancel button of a dialog opened with cancel kind 0 or 3, and reset to false when
     * such a dialog is opened.
     */
    protected boolean cancelRequested;

    /**
     * Volatile because the cancel button writes it on the main thread while other threads may read
     * it; kind 2 and showLoading reset it to false.
     */
    protected volatile boolean cancelConfirmed;
    /**
     * True once onCreate has started the splash activity for this instance.
     */
    protected boolean splashStarted;

    /**
     * Only one loading dialog exists at a time: each show method dismisses the old one before
     * replacing it, and the message setters do nothing while this is null.
     */
    private AlertDialog loadingDialog;
    /**
     * Created with each cancelable loading dialog, shown when its cancel button is pressed, and
     * dismissed together with it in closeProgressDialogs.
     */
    private ProgressDialog cancelDialog;

    ActionBarController uiHelper;

    /**
     * Replaces any current loading dialog with one that has no cancel button; if showing throws,
     * the error is logged and the field is cleared so later message updates are skipped.
     */
    private void showProgressDialog(String message) {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loadingDialog = ProgressDialog.show(this, null, message);
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
            loadingDialog = null;
        }
    }

    /**
     * Must be called inside the Main Thread
     */
    private void closeProgressDialogs() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            // Both fields are cleared even when they were already null, so repeated closes and
            // later updates do nothing.
            loadingDialog = null;
            if (cancelDialog != null) {
                cancelDialog.dismiss();
            }
            cancelDialog = null;
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
        }
    }

    /**
     * The percent fills the processing string's placeholder, so 40 produces that string with 40 in
     * place of the placeholder.
     */
    private void updateProcessingMessage(int percent) {
        if (loadingDialog != null) {
            loadingDialog.setMessage(String.format(getResources().getString(R.string.processing_), percent));
        }
    }

    /**
     * Maps the status's result code to a localized string. msg stays 0 when no case matches
     * (Android resource ids are never 0), and the code's own getMessage text is returned instead,
     * for example for a code such as OK that has no case here.
     */
    public static String errorCodeMessage(Activity activity, OperationStatus error) {
        int msg = 0;
        switch (error.toResultCode()) {
            case ERROR_PRINTER_OFF_NETWORK_UNREACHABLE:
                msg = R.string.printer_is_off_or_network_unreachable;
                break;
            case ERROR_TRANSPORT:
                msg = R.string.connection_error;
                break;
            case ERROR_ETHERNET:
                msg = R.string.wifi_or_ethernet_connection_not_found;
                break;
            case ERROR_BLUETOOTH:
                msg = R.string.bluetooth_error;
                break;
            case ERROR_WIFIDIRECT:
                msg = R.string.wifi_direct_error;
                break;
            case ERROR_SMB:
                msg = R.string.windows_shared_printers_error;
                break;
            case ERROR_UNAUTHORIZED:
                msg = R.string.unauthorized_error;
                break;
            case ERROR_LIBRARY_PACK_NOT_INSTALLED:
                msg = R.string.library_pack_not_installed;
                break;
            case ERROR_LIBRARY_PACK_INSTALLATION:
                msg = R.string.library_pack_installation_error;
                break;
            case ERROR_PRINTER_UNSUPPORTED:
                msg = R.string.printer_unsupported;
                break;
            case ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE:
                msg = R.string.out_of_memory;
                break;
            case ERROR_NO_CONNECTION:
                msg = R.string.no_internet_text;
                break;
            case ERROR_DRIVER:
                msg = R.string.driver_error;
                break;
            case ERROR_INTERNAL:
                msg = R.string.internal_error;
                break;
            case ERROR_SCANNING:
                msg = R.string.error_during_scanning;
                break;
        }
        if (msg != 0) {
            return activity.getString(msg);
        } else {
            return error.toResultCode().getMessage();
        }
    }

    /**
     * Gives the headline for the failed operation. Only the four *_ERROR statuses have strings;
     * any other status returns its result code's toString.
     */
    public static String operationMessage(Activity activity, OperationStatus error) {
        int msg = 0;

        switch (error) {
            case DISCOVER_ERROR:
                msg = R.string.error_during_discover;
                break;
            case PRINTING_ERROR:
                msg = R.string.error_during_printing;
                break;
            case SCAN_ERROR:
                msg = R.string.error_during_scanning;
                break;
            case SETUP_ERROR:
                msg = R.string.error_during_setup;
                break;
        }

        if (msg != 0) {
            return activity.getString(msg);
        } else {
            return error.toResultCode().toString();
        }
    }

    /**
     * Appends a blank line and a single hint, chosen by the first substring found in the message.
     * The checks run top to bottom, so a message that contains both ECONNREFUSED and EPIPE gets
     * the ECONNREFUSED hint. Some checks compare against localized strings, so they only match
     * text built in the same locale, such as errorCodeMessage output. An unmatched message gets
     * the generic hint.
     */
    static String appendErrorSolution(Activity activity, String message) {
        return message + "\n\n" +
                activity.getString(
                        message.contains("wifi p2p disabled") ? R.string.error_solution_wifi_direct_disabled
                                : message.contains("ECONNREFUSED") ? R.string.error_solution_ECONNREFUSED_text
                                        : message.contains("ECONNRESET") ? R.string.error_solution_ECONNRESET_text
                                                : message.contains("EPIPE") ? R.string.error_solution_EPIPE_text
                                                        : message.contains("EADDRNOTAVAIL") ? R.string.error_solution_EADDRNOTAVAIL_text
                                                                : message.contains("EHOSTUNREACH") ? R.string.error_solution_EHOSTUNREACH_text
                                                                : message.contains("Access is denied") ? R.string.error_solution_access_denied_text
                                                                        : message.contains("Out of memory") ? R.string.error_solution_out_of_memory_text
                                                                                : message.contains("Go to the Outlook.com options page to enable POP") ? R.string.error_solution_outlook_pop_text
                                                                                        : message.contains("failed to connect to") ? R.string.error_solution_failed_to_connect_text
                                                                                        : message.contains("read failed, socket might closed") ? R.string.error_solution_bluetooth_read_failed_text
                                                                                        : message.contains(activity.getString(R.string.library_not_found)) ? R.string.error_solution_library_not_found_text
                                                                                        : message.contains(activity.getString(R.string.library_pack_installation_error)) ? R.string.error_solution_library_installation_error_text
                                                                                            : (message.contains("Printer is off") || message.contains(activity.getString(R.string.printer_is_off_or_network_unreachable))) ? R.string.error_solution_printer_off_text
                                                                                                    : R.string.error_solution_text
                );
    }

    /**
     * Runs when the install button is pressed: shows the processing dialog, then starts the
     * install, which reports back through listener.
     */
    private void onInstallConfirmed(final LibraryInstallListener listener,
                                    DialogInterface dialog, int which) {
        showProcessing();
        driverManager.installLibraryPack(listener);
    }

    /**
     * Builds a support email that holds app, printer and device details, with the recent logcat
     * output attached as a file. A null errMsg marks it as user feedback in the subject and leaves
     * out the error section. Any exception, including one from running logcat or writing the file,
     * is logged and no email is started.
     */
    public static void sendErrorLog(Activity activity, String errMsg) {
        boolean isFeedback = errMsg == null;
        try {
            // Used in both the subject and the body.
            final String installationId = ((App) activity.getApplication()).getPurchaseManager().getDeviceId();

            Uri uri = Uri.parse("mailto:");
            String to[] = new String[] { activity.getString(R.string.support_email) };
            String subject = activity.getString(R.string.app_name) + (isFeedback ? " User Feedback " : " Error Report ") + installationId;

            StringBuilder builder = new StringBuilder();
            builder.append("App name: ").append(activity.getString(R.string.app_name)).append("\n");
            builder.append("App build tag: ").append("printhandFreemiumWwHuaweiRetail").append("\n");
            builder.append("App version: ").append("13.5.2").append("\n");
            builder.append("App purchased: ").append(((App) activity.getApplication()).getPurchaseManager().isPremium() == true ? "yes" : "no").append("\n");
            builder.append("App installation id: ").append(installationId).append("\n");
            // Printer lines are added only when a current printer is selected.
            PrinterDriver driver = ((App) activity.getApplication()).getDriverInstaller().getCurrentPrinter();
            if (driver != null) {
                builder.append("Printer model: ").append(driver.getIdentifier()).append("\n");
                builder.append("Printer name: ").append(driver.getName()).append("\n");
                builder.append("Printer desc1: ").append(driver.getDescription()).append("\n");
                builder.append("Printer desc2: ").append(driver.getOwner()).append("\n");
                builder.append("Printer transport: ").append(driver.getFullPath()).append("\n");
                builder.append("Printer driver: ").append(driver.getVendor()).append("\n");
            }
            builder.append("Device OS version: ").append(Build.VERSION.RELEASE).append("[").append(Build.VERSION.SDK_INT).append("]").append("\n");
            builder.append("Device manufacturer/model: ").append(Build.MANUFACTURER).append(" / ").append(Build.MODEL).append("\n");
            if (errMsg != null) {
                builder.append("Error message: ").append("\n").append(errMsg).append("\n");
            }
            builder.append("----------\n").append("* Please do not delete or alter the details above. It would be help us provide support.\n").append("----------\n\n");

            // log
            Process process = Runtime.getRuntime().exec("logcat -t 1000");
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            // The file name is log_ followed by day, month, year, hours, minutes and seconds;
            // Locale.US keeps the digits unlocalized.
            File outputFile = new File(activity.getExternalFilesDir(null), "log_"
                    + new SimpleDateFormat("ddMMyyyyHHmmss", Locale.US).format(new Date())
                    + ".txt");
            BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(outputFile));
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                bufferedWriter.write(line + "\n");
            }
            // Close the BufferedReader
            bufferedReader.close();
            bufferedWriter.close();

            // FileProvider throws unless the authority packageName + ".provider.file" matches a
            // configured provider.
            Uri attachment = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider.file", outputFile);

            // ACTION_SENDTO with a mailto: URI limits the chooser to email apps.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, to);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
            emailIntent.putExtra(Intent.EXTRA_STREAM, attachment);
            // The read-grant flag together with the ClipData entry lets the chosen app open the
            // attachment URI.
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.setClipData(ClipData.newRawUri("log", attachment));
            activity.startActivity(Intent.createChooser(emailIntent, null));
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
        }
    }

    /**
     * No dialog is shown for OK or CANCEL; otherwise the operation headline and the detailed code
     * text are joined under the detailed-message label.
     */
    public static void showOperationError(Activity activity, OperationStatus error) {
        String operationMessage = operationMessage(activity, error);
        String detailedMessage = errorCodeMessage(activity, error);
        if (error == OperationStatus.OK || error == OperationStatus.CANCEL) {
            return;
        }
        String message = operationMessage + "\n\n" + activity.getString(R.string.detailed_message_) + " " + detailedMessage;
        showErrorDialog(activity, message);
    }

    /**
     * Does nothing for an activity that is finishing; otherwise runs the dialog task at once on
     * the main thread, or posts it there from other threads.
     */
    public static void showAlertDialog(Activity activity, String message, DialogInterface.OnDismissListener onDismissListener) {
        if (activity.isFinishing()) {
            return;
        }
        Runnable errorAlert = new ErrorDialogTask(activity, message, onDismissListener);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            errorAlert.run();
        } else {
            activity.runOnUiThread(errorAlert);
        }
    }

    public static void showErrorDialog(Activity activity, String message) {
        showAlertDialog(activity, message, null);
    }

    /**
     * message is captured by the posted Runnable, so the dialog shows the text passed at call
     * time.
     */
    public void showProgress(String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showProgressDialog(message);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog(message);
                }
            });
        }
    }

    /**
     * Controls how the progress dialog's cancel button works
     * 0, 3 - cancel sets cancelRequested, 2 - cancel sets cancelConfirmed,
     * 1 - cancel only shows the canceling dialog, other values - no cancel button
     */
    public void showProgressWithCancel(String message, int cancelKind) {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(message);
            // Not cancelable, so back and outside taps cannot close it; pressing its button
            // dismisses it as AlertDialog buttons do, leaving cancelDialog visible until
            // hideProgress.
            loadingDialog.setCancelable(false);
            if (cancelDialog != null) {
                cancelDialog.dismiss();
            }
            cancelDialog = new ProgressDialog(this);
            cancelDialog.setMessage(getResources().getString(R.string.canceling));
            cancelDialog.setCancelable(false);
            // Each kind resets only the flag its own button sets, so a flag left over from an
            // earlier dialog is cleared before this one can be canceled; kind 1 resets neither
            // flag.
            switch (cancelKind) {
                case 0:
                case 3:
                    cancelRequested = false;
                    loadingDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelRequested = true;
                            cancelDialog.show();
                        }
                    });
                    break;
                case 1:
                    loadingDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelDialog.show();
                        }
                    });
                    break;
                case 2:
                    cancelConfirmed = false;
                    loadingDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelConfirmed = true;
                            cancelDialog.show();
                        }
                    });
                    break;
            }
            loadingDialog.show();
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
            // Both fields are cleared so the message setters skip them after a failure.
            loadingDialog = cancelDialog = null;
        }
    }

    /**
     * Called on the main thread by the cancel button of the dialog that showLoading opens.
     */
    public static interface CancelListener {
        public void cancel();
    }

    /**
     * Like showProgressWithCancel, but the cancel button first calls the listener and then shows
     * the canceling dialog. There is no try/catch here, so a failure to show reaches the caller,
     * and cancelDialog stays cancelable because setCancelable is never called on it.
     */
    public void showLoading(final CancelListener cancelListener) {
        String message = getResources().getString(R.string.loading);
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(false);
        if (cancelDialog != null) {
            cancelDialog.dismiss();
        }
        cancelDialog = new ProgressDialog(this);
        cancelDialog.setMessage(getResources().getString(R.string.canceling));

        cancelConfirmed = false;
        loadingDialog.setButton(
                ProgressDialog.BUTTON_NEGATIVE,
                getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelListener.cancel();
                        cancelDialog.show();
                    }
                });
        loadingDialog.show();
    }

    interface DriverReadyCallback {
        public void onReady();
    }

    /**
     * Calls callback at once when the driver library is supported. Otherwise it installs the
     * library pack, directly when isLibraryInstalled is true and after asking the user otherwise.
     * callback runs only when the install reports OK, and declining the dialog drops it without
     * notice.
     */
    public void withDriverReady(DriverReadyCallback callback) {
        if (driverManager.isLibrarySupported()) {
            callback.onReady();
            return;
        }

        LibraryInstallListener installHook = new LibraryInstallListener() {

            @Override
            public void start() {
            }

            @Override
            public void onResult(OperationStatus result) {
                // Install events can arrive off the main thread; events for a finishing activity
                // are dropped and the rest are posted to the UI thread.
                if (isFinishing()) {
                    return;
                }
                runOnUiThread(() -> notifyResult(result, callback));
            }

            @Override
            public void libraryPackInstallationProcess(int i) {
                if (isFinishing()) {
                    return;
                }
                runOnUiThread(() -> reportProgress(i));
            }

            private void notifyResult(OperationStatus result, DriverReadyCallback callback) {
                hideProgress();
                // A failed install closes the progress dialog and shows the status error dialog.
                if (result.toResultCode() == ResultCode.OK) {
                    callback.onReady();
                } else {
                    handleResultError(result);
                }
            }

            private void reportProgress(int pct) {
                updateProgressPercent(pct);
            }

        };
        if (driverManager.isLibraryInstalled()) {
            showProcessing();
            driverManager.installLibraryPack(installHook);
        } else {
            // The install button goes through onInstallConfirmed with the same listener; cancel
            // only closes the question.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.ask_install_driver_text)
                    .setPositiveButton(R.string.install, (dialog, which) -> this.onInstallConfirmed(installHook, dialog, which))
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        }
    }

    public void showProcessing() {
        showProgress(getResources().getString(R.string.processing));
    }

    public void showErrorText(String message) {
        showErrorDialog(this, message);
    }

    public void showErrorWithListener(String message, DialogInterface.OnDismissListener listener) {
        showAlertDialog(this, message, listener);
    }

    /**
     * OK and CANCEL change nothing here, since showOperationError also ignores them; any other
     * status hides progress and then shows the error.
     */
    public void handleResultError(OperationStatus result) {
        if (result != OperationStatus.OK && result != OperationStatus.CANCEL) {
            hideProgress();
        }
        showOperationError(this, result);
    }

    public void hideProgress() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            closeProgressDialogs();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    closeProgressDialogs();
                }
            });
        }
    }

    public void updateProgressPercent(final int percent) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateProcessingMessage(percent);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateProcessingMessage(percent);
                }
            });
        }
    }

    /**
     * Unlike updateProgressPercent, this method and the message setters below do not switch
     * threads, so callers must be on the main thread; current 2 and total 5 fill the two
     * placeholders in that order.
     */
    public void updatePageProgress(int current, int total) {
        if (loadingDialog != null) {
            loadingDialog.setMessage(String.format(
                    getResources().getString(R.string.processing_page__of_), current,
                    total));
        }
    }

    public void updatePreparingPage(int percent) {
        if (loadingDialog != null) {
            loadingDialog.setMessage(String.format(
                    getResources().getString(R.string.prepare_page_), percent));
        }
    }

    public void showScanningMessage() {
        if (loadingDialog != null) {
            loadingDialog.setMessage(getString(R.string.scanning));
        }
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void onPrepare() {
    }

    /**
     * Runs the task on a new background thread.
     */
    public void runInBackground(Runnable task) {
        // Each call starts a new thread and keeps no reference to it, so the task cannot be joined
        // or interrupted from here.
        new Thread(task).start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // uiHelper is set in onCreate, which runs before any configuration change reaches this
        // activity.
        uiHelper.refreshPrinterButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHelper = new ActionBarController(this);
        splashStarted = false;
        driverManager = ((App) getApplication()).getDriverInstaller();
        App app = (App)getApplication();
        // When showSplash is false, the splash appears only on a first launch: no current or
        // recent printers, no restored state, the welcome preference on, and an ACTION_MAIN
        // intent.
        if (showSplash) {
            splashStarted = true;
            // The splash is started for a result with request code 89.
            startActivityForResult(new Intent(this, ActivitySplash.class), 89);
        } else {
            if (driverManager.getCurrentPrinter() == null &&
                    driverManager.getRecentPrinters().size() == 0 &&
                    savedInstanceState == null &&
                    app.getPreferences().showWelcomePref.getValue()) {
                if (Intent.ACTION_MAIN.equals(getIntent().getAction())) {
                    splashStarted = true;
                    startActivityForResult(new Intent(this, ActivitySplash.class), 89);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Closes both dialogs before the activity's window is torn down.
        hideProgress();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        PrinterStore.forceGarbageCollection();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((App) getApplication()).getPurchaseManager().refreshDeviceId();
        uiHelper.refreshPrinterButton();
        final PrinterDriver driver = driverManager.getCurrentPrinter();
        if (driver != null) {
            // Casts the driver's context to PrinterConfig; a context of any other type throws
            // ClassCastException here.
            final PrinterConfig config = (PrinterConfig) driver.getContext();
            config.setSizeMode(printCallback);
        }
    }

    /**
     * Like the other setters, this does nothing while no loading dialog is showing.
     */
    public void showPrintJobMessage(boolean inProgress) {
        if (loadingDialog != null) {
            loadingDialog.setMessage(String.format(getResources().getString(inProgress ? R.string.starting_print_job : R.string.finishing_print_job)));
        }
    }

    public void showScanJobMessage(boolean inProgress) {
        if (loadingDialog != null) {
            loadingDialog.setMessage(getString(inProgress ? R.string.starting_scan : R.string.finishing_scan));
        }
    }

    public ActionBarController getUiHelper() {
        return uiHelper;
    }
}
