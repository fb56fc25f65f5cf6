/*
 * Hosts the add-printer screen and a set of lazily created static discovery listeners that turn
 * driver callbacks into Handler messages. PrinterSearchListener posts what codes 0 to 3 for
 * printers found, search started, search finished and error; SmbPrinterListener adds 4 for SMB
 * items and 5 for a credentials request. An SMB credentials request blocks the discovery thread on
 * a latch until setAuthCredentials supplies an answer. The screen launches the wizard when asked
 * and closes itself when a child screen returns result code 1.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.wizard.ActivityWizard;

import app.log.AnalyticsTracker;
import app.print.LibraryPack;
import app.print.OperationStatus;
import app.print.PrinterDriver;
import app.print.DiscoveryListener;
import app.print.SmbDiscoveryListener;
import app.printer.job.DriverEntry;
import app.smb.model.SmbItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ActivityPrinter extends BaseActivity {

    /**
     * The handler is used only when the listener is first created; later calls return the existing
     * instance with its old handler, so callers that need a new handler must call setHandler.
     */
    public static SmbPrinterListener getSmbListener(Handler handler) {
        if (smbListener == null) {
            smbListener = new SmbPrinterListener(handler);
        }
        return smbListener;
    }

    public static PrinterSearchListener getSearchListener(Handler handler) {
        if (searchListener == null) {
            searchListener = new PrinterSearchListener(handler);
        }
        return searchListener;
    }

    /**
     * Each getter keeps its own instance, so search, driver, install and default listeners never
     * share a printer list.
     */
    public static PrinterSearchListener getDriverListener(Handler handler) {
        if (driverListener == null) {
            driverListener = new PrinterSearchListener(handler);
        }
        return driverListener;
    }

    public static PrinterSearchListener getInstallListener(Handler handler) {
        if (installListener == null) {
            installListener = new PrinterSearchListener(handler);
        }
        return installListener;
    }

    public static PrinterSearchListener getDefaultListener(Handler handler) {
        if (defaultListener == null) {
            defaultListener = new PrinterSearchListener(handler);
        }
        return defaultListener;
    }

    /**
     * These static listeners outlive any single activity instance and keep whatever handler they
     * were last given.
     */
    public static PrinterSearchListener searchListener = null;
    public static SmbPrinterListener smbListener = null;
    public static PrinterSearchListener driverListener = null;
    public static PrinterSearchListener installListener = null;
    public static PrinterSearchListener defaultListener = null;

    public static LibraryPack pendingSelection;
    public static DriverEntry pendingRequest;

    public static PrinterDriver selectedPrinter;

    /**
     * The screen opened this way hides the menu and passes the given system print service flag.
     */
    public static void startPrinterActivity(Activity activity, boolean isSystemPrintService) {
        activity.startActivity(new Intent(activity, ActivityPrinter.class)
            .putExtra(EXTRA_IS_SYSTEM_PRINT_SERVICE, isSystemPrintService)
            .putExtra(EXTRA_IS_SHOW_MENU, false)
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 from the wizard, or any other child, closes this screen too.
        if (resultCode == 1) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer);
        getUiHelper().setActionBarTitle(getResources().getString(R.string.add_printer));

        // Both extras default to true when absent, so the up arrow shows unless a caller sets
        // either one to false.
        if (isSystemPrintService() && isShowMenu()) {
            getUiHelper().setDisplayHomeAsUpEnabled(isSystemPrintService());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Skipping restored instances keeps the wizard from being launched again after recreation.
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra("start_wizard", false)) {
                Intent printerIntent = new Intent();
                printerIntent.setClass(this, ActivityWizard.class);
                startActivityForResult(printerIntent, 0);
            }
        }
    }

    private boolean isShowMenu() {
        return getIntent().getBooleanExtra(EXTRA_IS_SHOW_MENU, true);
    }

    private static final String EXTRA_IS_SHOW_MENU = "is_show_menu";

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    public static void startForAddPrinter(Activity activity) {
        startPrinterActivity(activity,false);
    }

    /**
     * A launch without this extra is treated as coming from the system print service.
     */
    public boolean isSystemPrintService() {
        return getIntent().getBooleanExtra(EXTRA_IS_SYSTEM_PRINT_SERVICE, true);
    }

    private static final String EXTRA_IS_SYSTEM_PRINT_SERVICE = "is_system_print_service";

    public static class PrinterSearchListener implements DiscoveryListener {
        private List<PrinterDriver> printers = new ArrayList<>();
        protected Handler handler;

        public PrinterSearchListener(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onResult(OperationStatus status) {
            // CANCEL is reported with the same message 2 as a normal finish; every other status is
            // passed as the message object under code 3.
            if (status == OperationStatus.OK || status == OperationStatus.CANCEL) {
                handler.sendEmptyMessage(2);
            } else {
                Message msg = new Message();
                msg.what = 3;
                msg.obj = status;
                handler.sendMessage(msg);
            }
        }

        @Override
        public void printerFound(List<PrinterDriver> printers) {
            // Each batch replaces the stored list rather than adding to it, so getPrinters returns
            // only the latest batch.
            this.printers = printers;
            Message msg = new Message();
            msg.what = 0;
            msg.obj = printers;
            handler.sendMessage(msg);
        }

        public List<PrinterDriver> getPrinters() {
            return printers;
        }

        public void setHandler(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void start() {
            handler.sendEmptyMessage(1);
        }

    }

    public static class SmbPrinterListener extends PrinterSearchListener implements SmbDiscoveryListener {
        private CountDownLatch authLatch;
        private String authResult;

        private List<SmbItem> smbItems = new ArrayList<SmbItem>();

        public SmbPrinterListener(Handler handler) {
            super(handler);
        }

        @Override
        public String authRequired() {
            // A fresh latch is made per request, and the local copy keeps this call waiting on its
            // own latch even if a later request replaces the field.
            CountDownLatch latch = authLatch = new CountDownLatch(1);
            handler.sendEmptyMessage(5);
            try {
                // This blocks the calling thread until setAuthCredentials counts down; called on
                // the handler's own looper thread, message 5 could never be handled and the wait
                // would not end.
                latch.await();
                return authResult;
            } catch (InterruptedException e) {
                // An interrupt returns null, the same answer as declined credentials.
                AnalyticsTracker.logError(e);
            }
            return null;
        }

        /**
         * Only non-null items whose type is exactly "workgroup" are counted; an empty list gives
         * 0.
         */
        public int countWorkgroups() {
            int workgroupsCount = 0;
            int size = smbItems.size();
            for (int i = 0; i < size; i++) {
                SmbItem item = smbItems.get(i);
                if (item != null && "workgroup".equals(item.getType()))
                    workgroupsCount++;
            }
            return workgroupsCount;
        }

        public void setAuthCredentials(String username, String password) {
            // Both null means no credentials; otherwise the two are joined with a colon, and a
            // single null becomes the text "null", so "bob" and null give "bob:null".
            if (username == null && password == null) {
                authResult = null;
            } else {
                authResult = username + ":" + password;
            }
            // authRequired must have run first, since authLatch is null until the first request
            // and this would then throw NullPointerException.
            authLatch.countDown();
        }

        @Override
        public void smbItemsFound(List<SmbItem> smbItems) {
            // The new list replaces the previous one and is sent as code 4 for the handler to
            // read.
            this.smbItems = smbItems;
            Message msg = new Message();
            msg.what = 4;
            msg.obj = this.smbItems;
            handler.sendMessage(msg);
        }

        public List<SmbItem> getSmbItems() {
            return smbItems;
        }

    }

}
