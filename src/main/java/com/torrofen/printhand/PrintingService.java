/*
 * Runs a bound Android service that lets other apps query the current printer, change image and
 * document layout options, and send print work through a single binder. A client gets apiBinder
 * from onBind, registers its print and service callbacks, then calls print for a prebuilt job or
 * printPHrendering for an image or document Uri. Each path builds a ScanRequest around an input
 * source and passes it to the current PrinterDriver's init together with jobCallback, which relays
 * progress and results to the client. Documents may first need the renderer or the extra fonts
 * downloaded, and are then rendered on a single-thread executor. The imageOptions and fileOptions
 * lists hold option values for the whole service and are copied onto each new input source.
 */
package com.torrofen.printhand;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.torrofen.intentapi.IDocument;
import com.torrofen.intentapi.IIntentAPI;
import com.torrofen.intentapi.IJob;
import com.torrofen.intentapi.IPrintCallback;
import com.torrofen.intentapi.IPrinterContext;
import com.torrofen.intentapi.IPrinterInfo;
import com.torrofen.intentapi.IServiceCallback;
import com.torrofen.intentapi.ISetLicenseCallback;
import com.torrofen.intentapi.PrintHandOption;
import com.torrofen.intentapi.PrinterOption;
import com.torrofen.intentapi.PrinterOptionValue;
import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printhand.purchasing.PurchaseManager;
import com.torrofen.printhand.ui.ActivityPreviewIDocument;
import com.torrofen.printhand.ui.PrintPreviewActivity;
import com.torrofen.printservice.ScanRequest;

import app.log.AnalyticsTracker;

import app.print.DriverOption;
import app.print.DriverOptionValue;
import app.print.OperationStatus;
import app.print.PrintJobListener;
import app.print.PrinterCapabilities;
import app.print.PrinterDriver;
import app.print.PrintManager;

import app.print.model.PrinterConfig;

import app.render.K2PageRenderer;
import app.render.Renderer;

import app.print2.DocumentSection;
import app.print2.ImagesLayout;
import app.print2.JobSection;
import app.print2.PaperOptions;

import library.DownloadListener;
import library.LibraryManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrintingService extends Service implements ServiceConnection {

    /**
     * Gates print and printPHrendering on premium status and performs server license verification
     * for setLicense.
     */
    private PurchaseManager purchaseManager;

    /**
     * Taken from App.getPrinterManager() and used to check and download the "lib_extra_fonts"
     * pack; it is also handed to the renderer in onCreate, so it must be assigned first.
     */
    private LibraryManager settingsManager;
    /**
     * A single worker thread runs every renderDocument call in submission order, off the binder
     * thread. A password retry is queued behind any work already waiting.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Supplies the current PrinterDriver on each call; getCurrentPrinter may return null, which
     * most callers check.
     */
    private PrintManager printerManager;
    /**
     * Holds the service-wide image option values; each new ImagesLayout gets these values copied
     * on by id before printing.
     */
    private List<PaperOptions.PaperOption> imageOptions;
    /**
     * Holds the service-wide document option values, copied by id onto each DocumentSection before
     * printing.
     */
    private List<PaperOptions.PaperOption> fileOptions;
    private Renderer renderer;
    /**
     * Holds the only client print callback; a new setPrintCallback replaces it, and while it is
     * null, results and progress are dropped.
     */
    private IPrintCallback printCallback;
    /**
     * Asked for library consent, passwords and download progress; calls on it are not guarded for
     * null, so it must be set before a document print.
     */
    private IServiceCallback serviceCallback;
    /**
     * Maps a client tag to its submitted job; a repeated tag replaces the earlier entry.
     */
    private final Map<String, IJob> printJobs = new HashMap<String, IJob>();

    /**
     * Mime types are matched exactly against these strings; a type in neither list leads to no
     * print and no callback.
     */
    private final static String[] imageMimeTypes = new String[]{"image/png", "image/jpeg", "image/bmp", "image/jpg"};
    /**
     * Any of these mime types is routed through the renderer path in printPHrendering.
     */
    private final static String[] documentMimeTypes = new String[]{"application/pdf", "application/vnd.ms-word", "application/ms-word", "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.ms-excel", "application/ms-excel", "application/msexcel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/vnd.ms-powerpoint", "application/ms-powerpoint", "application/mspowerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation", "application/haansofthwp" };

    /**
     * Adapts driver progress events to the remote IPrintCallback. Each method skips the call when
     * no callback is set and logs a RemoteException instead of throwing, so the print job
     * continues if the client process dies.
     */
    private final PrintJobListener jobCallback = new PrintJobListener() {
        @Override
        public void finishingPrintJob() {
            if (printCallback != null) {
                try {
                    printCallback.finishingPrintJob();
                } catch (android.os.RemoteException e) {
                    AnalyticsTracker.logError(e);
                }
            }
        }

        @Override
        public boolean needCancel() {
            // When there is no callback or the remote call fails, false is returned, so the job is
            // not cancelled.
            if (printCallback != null) {
                try {
                    return printCallback.needCancel();
                } catch (android.os.RemoteException e) {
                    AnalyticsTracker.logError(e);
                }
            }
            return false;
        }

        @Override
        public void preparePage(int arg0) {
            if (printCallback != null) {
                try {
                    printCallback.preparePage(arg0);
                } catch (android.os.RemoteException e) {
                    AnalyticsTracker.logError(e);
                }
            }
        }

        @Override
        public void sendingPage(int arg0, int arg1) {
            if (printCallback != null) {
                try {
                    printCallback.sendingPage(arg0, arg1);
                } catch (android.os.RemoteException e) {
                    AnalyticsTracker.logError(e);
                }
            }
        }

        @Override
        public void start() {
            if (printCallback != null) {
                try {
                    printCallback.start();
                } catch (android.os.RemoteException e) {
                    AnalyticsTracker.logError(e);
                }
            }
        }

        @Override
        public void onJobResult(OperationStatus status, int jobID) {
            // Converts by enum name, so each OperationStatus name and result-code name must exist
            // in Result and ResultType, or valueOf throws IllegalArgumentException. The message is
            // set on the shared enum constant, so it persists into later uses of that constant.
            Result result = Result.valueOf(status.name());
            ResultType resultType = ResultType.valueOf(status.toResultCode().name());
            resultType.setMessage(status.toResultCode().getMessage());

            result.setType(resultType);
            if (printCallback != null) {
                try {
                    printCallback.finish(result, jobID);
                } catch (android.os.RemoteException e) {
                    AnalyticsTracker.logError(e);
                }
            }
        }

        @Override
        public void startingPrintJob() {
            if (printCallback != null) {
                try {
                    printCallback.startingPrintJob();
                } catch (android.os.RemoteException e) {
                    AnalyticsTracker.logError(e);
                }
            }
        }
    };

    /**
     * Offers a live view of whichever printer is current at each call, because every method
     * fetches the driver again. With no printer, methods return null, -1 or false.
     */
    private final IPrinterInfo.Stub printerInfo = new IPrinterInfo.Stub() {

        @Override
        public String getDescription() {
            PrinterDriver driver = printerManager.getCurrentPrinter();
            if (driver != null) {
                return driver.getDescription();
            }
            return null;
        }

        @Override
        public String getName() {
            PrinterDriver driver = printerManager.getCurrentPrinter();
            if (driver != null) {
                return driver.getName();
            }
            return null;
        }

        // Finds the driver option whose id matches and returns its selected value, using the
        // value's id both as id and as name. Returns null if there is no printer or no id matches.
        @Override
        public PrinterOptionValue getOptionValue(PrinterOption option) {
            PrinterDriver driver = printerManager.getCurrentPrinter();
            if (driver != null) {
                for (DriverOption o : driver.getOptions()) {
                    if (o.getId().equals(option.getId())) {
                        DriverOptionValue driverOptionValue = driver.getSelectedValue(o);
                        return new PrinterOptionValue(driverOptionValue.getId(), driverOptionValue.getId());
                    }
                }
            }
            return null;
        }

        @Override
        public List<PrinterOptionValue> getOptionValueList(PrinterOption option) {
            PrinterDriver driver = printerManager.getCurrentPrinter();
            if (driver != null) {
                for (DriverOption o : driver.getOptions()) {
                    if (o.getId().equals(option.getId())) {
                        ArrayList<PrinterOptionValue> optionValueList = new ArrayList<PrinterOptionValue>();
                        for (DriverOptionValue driverOptionValue : driver.getOptionValues(o)) {
                            optionValueList.add(new PrinterOptionValue(driverOptionValue.getId(), driverOptionValue.getId()));
                        }
                        return optionValueList;
                    }
                }
            }
            return null;
        }

        @Override
        public List<PrinterOption> getOptions() {
            PrinterDriver driver = printerManager.getCurrentPrinter();
            if (driver != null) {
                ArrayList<PrinterOption> optionList = new ArrayList<PrinterOption>();
                for (DriverOption o : driver.getOptions()) {
                    optionList.add(new PrinterOption(o.getId(), o.getId()));
                }
                return optionList;
            }
            return null;
        }

        @Override
        public String getOwner() {
            PrinterDriver driver = printerManager.getCurrentPrinter();
            if (driver != null) {
                return driver.getOwner();
            }
            return null;
        }

        @Override
        public IPrinterContext getPrinterContext() {
            PrinterDriver driver = printerManager.getCurrentPrinter();
            if (driver != null) {
                try {
                    final PrinterCapabilities capabilities = driver.getContext();
                    return new IPrinterContext.Stub() {

                        @Override
                        public int getHResolution() {
                            return capabilities.getHResolution();
                        }

                        @Override
                        public Rect getImageArea() {
                            return capabilities.getImageArea();
                        }

                        @Override
                        public int getPaperHeight() {
                            return capabilities.getPaperHeight();
                        }

                        @Override
                        public int getPaperWidth() {
                            return capabilities.getPaperWidth();
                        }

                        @Override
                        public int getVResolution() {
                            return capabilities.getVResolution();
                        }
                    };
                } catch (Exception e) {
                    AnalyticsTracker.logError(e);
                }
            }
            return null;
        }

        @Override
        public int getType() {
            PrinterDriver driver = printerManager.getCurrentPrinter();
            if (driver != null) {
                return driver.getType();
            }
            // Returns -1 as the no-printer sentinel.
            return -1;
        }

        @Override
        public boolean setOption(PrinterOption option, PrinterOptionValue optionValue) {
            PrinterDriver driver = printerManager.getCurrentPrinter();
            if (driver != null) {
                for (DriverOption o : driver.getOptions()) {
                    if (o.getId().equals(option.getId())) {
                        for (DriverOptionValue v : driver.getOptionValues(o)) {
                            if (v.getId().equals(optionValue.getId())) {
                                try {
                                    return driver.validateOption(PrintingService.this, o, v);
                                } catch (Exception e) {
                                    AnalyticsTracker.logError(e);
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }
    };

    /**
     * The one binder returned from onBind; all client requests enter through its methods.
     */
    private final IIntentAPI.Stub apiBinder = new IIntentAPI.Stub() {

        @Override
        public boolean print(String tag, IJob job, int pages) {
            if (purchaseManager.isPremium()) {
                printJobs.put(tag, job);
                ScanRequest.ScanSettings scanSettings = new ScanRequest.ScanSettings();
                scanSettings.copies = pages;
                JobSection inputSource = new JobSection(job);
                ScanRequest scanRequest = new ScanRequest("intent_api_service", inputSource, scanSettings);
                PrinterDriver driver = printerManager.getCurrentPrinter();
                driver.init(getApplication(), scanRequest, jobCallback);
            } else {
                Result result = Result.PRINTING_ERROR;
                result.setType(ResultType.ERROR_FREE_VERSION);
                if (printCallback != null) {
                    try {
                        printCallback.finish(result, 0);
                    } catch (android.os.RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            return false;
        }

        // Sends OK/OK on a valid key and LICENSE_ERROR/ERROR_LICENSE_CHECK otherwise, logging a
        // failed remote delivery.
        private static void finishLicenseCheck(ISetLicenseCallback callback, boolean isValid) {
            Result serverCheckResult = isValid ? Result.OK : Result.LICENSE_ERROR;
            serverCheckResult.setType(isValid ? ResultType.OK : ResultType.ERROR_LICENSE_CHECK);
            try {
                callback.finish(serverCheckResult);
            } catch (android.os.RemoteException e) {
                AnalyticsTracker.logError(e);
            }
        }

        @Override
        public void printPHrendering(String source, String mimeType, Uri contentURI) {
            if (purchaseManager.isPremium()) {
                PrinterDriver driver = printerManager.getCurrentPrinter();
                if (driver != null) {
                    if (Arrays.asList(imageMimeTypes).contains(mimeType)) {
                        // Wraps the one image Uri in a single-element list for the layout.
                        PaperOptions inputSource = new ImagesLayout(getApplicationContext(), Collections.singletonList(contentURI));

                        // Saved values are copied first, then the driver's paper is applied on
                        // top; the cast needs getContext to return a PrinterConfig.
                        restoreOptionValues(inputSource, imageOptions);

                        inputSource.applyOptions(((PrinterConfig) driver.getContext()).getPaper());

                        ScanRequest scanRequest = new ScanRequest("intent_api_service", inputSource, new ScanRequest.ScanSettings());

                        driver.init(getApplication(), scanRequest, jobCallback);
                    }

                    if (Arrays.asList(documentMimeTypes).contains(mimeType)) {
                        // Install state is read here and passed to the client, which decides
                        // whether downloads may proceed.
                        boolean isRenderingInstalled = renderer.isInstalled();
                        boolean isFontsInstalled = settingsManager.isInstalled("lib_extra_fonts");
                        boolean hasLibraryRequirements = false;
                        try {
                            // If this remote call fails, hasLibraryRequirements stays false, and
                            // the no-download branch runs.
                            hasLibraryRequirements = serviceCallback.onRenderLibraryCheck(isRenderingInstalled, isFontsInstalled);
                        } catch (RemoteException e) {
                            AnalyticsTracker.logError(e);
                        }
                        if (hasLibraryRequirements) {
                            // The renderer download chains to the fonts download when the fonts
                            // are also missing (the first argument is true).
                            if (!isRenderingInstalled) {
                                downloadRendererAndRender(!isFontsInstalled, driver, contentURI);
                            } else {
                                if (!isFontsInstalled) {
                                    downloadFontsAndRender(driver, contentURI);
                                } else {
                                    renderAsync(driver, contentURI);
                                }
                            }
                        } else {
                            // Without consent, a missing renderer ends with
                            // ERROR_LIBRARY_PACK_NOT_INSTALLED. Missing fonts alone do not block
                            // rendering.
                            if (!isRenderingInstalled) {
                                Result result = Result.RENDERING_ERROR;
                                ResultType resultType = ResultType.ERROR_LIBRARY_PACK_NOT_INSTALLED;
                                resultType.setMessage("rendering library is required to render document");
                                result.setType(resultType);
                                if (printCallback != null) {
                                    try {
                                        printCallback.finish(result, 0);
                                    } catch (android.os.RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                renderAsync(driver, contentURI);
                            }
                        }
                    }

                } else {
                    Result result = Result.PRINTING_ERROR;
                    result.setType(ResultType.ERROR_PRINTER_NOT_INSTALLED);
                    if (printCallback != null) {
                        try {
                            printCallback.finish(result, 0);
                        } catch (android.os.RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else {
                Result result = Result.PRINTING_ERROR;
                result.setType(ResultType.ERROR_FREE_VERSION);
                if (printCallback != null) {
                    try {
                        printCallback.finish(result, 0);
                    } catch (android.os.RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public boolean checkPremium() {
            // Reports the same premium flag that gates print and printPHrendering.
            return purchaseManager.isPremium();
        }

        @Override
        public IPrinterInfo getCurrentPrinter() {
            // Returns the shared printerInfo, which resolves the current printer on each call.
            return printerInfo;
        }

        @Override
        public List<PrintHandOption> getFilesOptions() {
            return toPrintHandOptions(fileOptions);
        }

        @Override
        public List<PrintHandOption> getImagesOptions() {
            return toPrintHandOptions(imageOptions);
        }

        @Override
        public List<String> getPrintJobs() {
            // Returns a copy of the tags, so later map changes do not alter the caller's list.
            return new ArrayList<String>(printJobs.keySet());
        }

        @Override
        public void removePrintJob(String tag) {
            printJobs.remove(tag);
        }

        @Override
        public void setDocument(IDocument doc) {
            // Stores the document in a static field that ActivityPreviewIDocument reads; a later
            // call overwrites it.
            ActivityPreviewIDocument.pendingDocument = doc;
        }

        @Override
        public void setFilesOptions(List<PrintHandOption> optionList) {
            // Updates the service-wide document options; ids that don't match and values not
            // allowed are ignored.
            applyOptionValues(fileOptions, optionList);
        }

        @Override
        public void setImagesOptions(List<PrintHandOption> optionList) {
            // Updates the service-wide image options under the same matching rules.
            applyOptionValues(imageOptions, optionList);
        }

        @Override
        public void setLicense(String key, final ISetLicenseCallback callback) {
            try {
                callback.start();
                callback.serverCheck();
            } catch (RemoteException e) {
                AnalyticsTracker.logError(e);
            }
            purchaseManager.verifyWithServer(key, isValid -> finishLicenseCheck(callback, isValid));
        }

        @Override
        public void setPrintCallback(IPrintCallback callback) {
            // Replaces any earlier callback; passing null stops all result delivery.
            printCallback = callback;
        }

        @Override
        public void setServiceCallback(IServiceCallback callback) {
            serviceCallback = callback;
        }

        // Queues rendering on the single executor so this binder call returns at once.
        private void renderAsync(final PrinterDriver driver, final Uri contentURI) {
            executor.execute(() -> renderDocument(contentURI, driver));
        }

        // Forwards download percentages to the client and renders on success. A failed download
        // finishes with RENDERING_ERROR and ERROR_LIBRARY_PACK_INSTALLATION and job id 0.
        private void downloadFontsAndRender(final PrinterDriver driver, final Uri contentURI) {
            settingsManager.download("lib_extra_fonts", new DownloadListener() {
                @Override
                public void onProgress(int percent) {
                    try {
                        serviceCallback.onLibraryDownload(percent);
                    } catch (RemoteException e) {
                        AnalyticsTracker.logError(e);
                    }
                }

                @Override
                public void onComplete(boolean ok) {
                    if (ok) {
                        renderAsync(driver, contentURI);
                    } else {
                        Result result = Result.RENDERING_ERROR;
                        ResultType type = ResultType.ERROR_LIBRARY_PACK_INSTALLATION;
                        result.setType(type);
                        if (printCallback != null) {
                            try {
                                printCallback.finish(result, 0);
                            } catch (android.os.RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }

        private void downloadRendererAndRender(final boolean importProjects, final PrinterDriver driver, final Uri contentURI) {
            // Registers a listener on the renderer. On success it either chains to the fonts
            // download (when importProjects is true) or renders directly, and a failure reports
            // the same installation error as the fonts path.
            renderer.setDownloadListener(new DownloadListener() {
                @Override
                public void onProgress(int percent) {
                    try {
                        serviceCallback.onLibraryDownload(percent);
                    } catch (RemoteException e) {
                        AnalyticsTracker.logError(e);
                    }
                }

                @Override
                public void onComplete(boolean ok) {
                    if (ok) {
                        if (importProjects) {
                            downloadFontsAndRender(driver, contentURI);
                        } else {
                            renderAsync(driver, contentURI);
                        }
                    } else {
                        Result result = Result.RENDERING_ERROR;
                        ResultType type = ResultType.ERROR_LIBRARY_PACK_INSTALLATION;
                        result.setType(type);
                        if (printCallback != null) {
                            try {
                                printCallback.finish(result, 0);
                            } catch (android.os.RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }

        // Runs on the executor thread. A local path is used directly unless it lies inside the
        // app's data directory, which ends with ERROR_INTERNAL. Anything else is first copied to a
        // cache file, then opened with the renderer.
        private void renderDocument(Uri contentURI, PrinterDriver driver) {
            File file = null;
            if (isLocalFileUri(contentURI) && contentURI.getPath() != null) {
                file = new File(contentURI.getPath());
                if (isInsideDataDir(file)) {
                    Result result = Result.RENDERING_ERROR;
                    ResultType type = ResultType.ERROR_INTERNAL;
                    result.setType(type);
                    if (printCallback != null) {
                        try {
                            printCallback.finish(result, 0);
                        } catch (android.os.RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }
            }
            // Content that is not a readable local file is copied to a temporary file first
            if ((file == null) || (!(file.isFile() && file.exists() && file.canRead()))) {
                // The same file name is reused, so each copy overwrites the previous one. If the
                // copy fails, the error is logged and the file is still handed to the renderer.
                file = new File(getExternalCacheDir(), "api-print.tmp");
                InputStream in = null;
                try {
                    in = getContentResolver().openInputStream(contentURI);
                    if (in != null) {
                        FileOutputStream out;
                        out = new FileOutputStream(file);
                        byte[] b = new byte[4096];
                        int l;
                        while ((l = in.read(b)) != -1) {
                            out.write(b, 0, l);
                        }
                        out.close();
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                    AnalyticsTracker.logError(e);
                } catch (IOException e) {
                    AnalyticsTracker.logError(e);
                } catch (SecurityException e) {
                    AnalyticsTracker.logError(e);
                }
            }

            // Result 0 is success and -1 asks for a password; any other code is reported as
            // ERROR_INTERNAL with the code as the message, so 3 becomes "3".
            int errorCode = renderer.open(file);
            // -1 means the document is password protected
            if (errorCode == -1) {
                try {
                    // The password comes from the client, then the whole render is queued again,
                    // so the file is reopened with it set.
                    renderer.setPassword(serviceCallback.onPasswordRequired());
                    renderAsync(driver, contentURI);
                } catch (RemoteException e) {
                    AnalyticsTracker.logError(e);
                }
            } else if (errorCode != 0) {
                Result result = Result.RENDERING_ERROR;
                ResultType type = ResultType.ERROR_INTERNAL;
                type.setMessage(String.valueOf(errorCode));
                result.setType(type);
                if (printCallback != null) {
                    try {
                        printCallback.finish(result, 0);
                    } catch (android.os.RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // The renderer is closed before the section is built from it and the file, as on
                // the image path.
                renderer.close();

                PaperOptions inputSource = new DocumentSection(renderer, file);

                // Saved document values are restored, then the driver's paper is applied, then the
                // request goes to the driver.
                restoreOptionValues(inputSource, fileOptions);

                inputSource.applyOptions(((PrinterConfig) driver.getContext()).getPaper());

                ScanRequest scanRequest = new ScanRequest("intent_api_service", inputSource, new ScanRequest.ScanSettings());
                driver.init(getApplication(), scanRequest, jobCallback);
            }
        }
    };

    private static boolean isLocalFileUri(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null || ContentResolver.SCHEME_FILE.equals(scheme);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * keeps a sibling such as dataDir plus "2" from matching. An IOException counts as inside, so
     * the file is refused.
     */
    private boolean isInsideDataDir(File file) {
        try {
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * For each incoming value, every option with the same id gets it only if the value is among
     * its allowed values. An id like "size" with an unlisted value leaves the option unchanged.
     */
    private static void applyOptionValues(List<PaperOptions.PaperOption> options,
                                          List<PrintHandOption> values) {
        for (PrintHandOption printHandOption : values) {
            final List<PaperOptions.PaperOption> options1 = options;
            for (PaperOptions.PaperOption option : options1) {
                if (printHandOption.getId().equals(option.getId())) {
                    if (Arrays.asList(option.getAllowedValues()).contains(printHandOption.getValue())) {
                        option.setValue(printHandOption.getValue());
                    }
                }
            }
        }
    }

    /**
     * Copies saved values onto a fresh section's options by id, without checking allowed values;
     * ids absent from values keep their defaults.
     */
    private static void restoreOptionValues(PaperOptions section,
                                            List<PaperOptions.PaperOption> values) {
        for (PaperOptions.PaperOption option : section.getOptions()) {
            for (PaperOptions.PaperOption value : values) {
                if (option.getId().equals(value.getId())) {
                    option.setValue(value.getValue());
                }
            }
        }
    }

    /**
     * The selected index is the current value's position among the allowed values, or -1 from
     * indexOf when it is not listed.
     */
    private static List<PrintHandOption> toPrintHandOptions(List<PaperOptions.PaperOption> options) {
        List<PrintHandOption> printHandOptions = new ArrayList<PrintHandOption>(options.size());
        for (PaperOptions.PaperOption option : options) {
            List<String> valuesList = Arrays.asList(option.getAllowedValues());
            printHandOptions.add(new PrintHandOption(option.getId(), option.getId(), valuesList.toArray(new String[0]), valuesList.indexOf(option.getValue())));
        }
        return printHandOptions;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        purchaseManager = ((App) getApplicationContext()).getPurchaseManager();
        printerManager = ((App) getApplicationContext()).getDriverInstaller();

        imageOptions = (new ImagesLayout(getApplicationContext(), Collections.<Uri>emptyList())).getOptions();

        settingsManager = ((App) getApplicationContext()).getPrinterManager();
        this.renderer = new K2PageRenderer(getApplicationContext(), this.settingsManager);
        fileOptions = (new DocumentSection(renderer, new File(""))).getOptions();

        // Shares jobCallback through a static field, so preview-activity printing also reports to
        // the current client callback.
        PrintPreviewActivity.externalListener = jobCallback;
    }

    @Override
    public void onDestroy() {
        // shutdown lets queued renders finish but rejects new ones.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {}

    @Override
    public void onServiceDisconnected(ComponentName name) {}

    @Override
    public IBinder onBind(Intent intent) {
        return apiBinder;
    }
}
