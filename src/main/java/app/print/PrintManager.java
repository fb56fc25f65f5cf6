/*
 * Finds printers over several discovery channels, turns a chosen printer into one with a working
 * transport and driver, and keeps the current printer and a most-recent-first list persisted
 * through PrinterStore. Setup starts in setupPrinter, which routes on the printer's type code to a
 * search. A per-setup listener waits for the target printer to appear among the results and hands
 * a matching connection to connectPrinter, which builds the driver on a fresh thread and calls
 * setCurrentPrinter. Job loading goes through a single worker thread and reports back on the main
 * looper, while Bluetooth, network and Wi-Fi Direct searches, connections and status refreshes are
 * started on new threads. The setupBusy flag, shared with SetupThread, decides whether a late
 * connection sends start to its listener again, and foundPrinters and activeSearches are shared
 * across discovery threads under their own locks.
 */
package app.print;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.torrofen.printservice.core.scan.SaneNative;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.log.AnalyticsTracker;
import app.printer.discovery.BaseDiscovery;
import discovery.BluetoothDiscovery;
import app.printer.discovery.BonjourPrinterDiscovery;
import discovery.NetbiosDiscovery;
import discovery.NetworkDiscovery;
import app.printer.discovery.PrintHandDiscovery;
import app.printer.discovery.SmbDiscovery;
import app.printer.discovery.SnmpPrinterScanner;
import discovery.UpnpDiscovery;
import app.printer.discovery.WifiDirectPrinterDiscovery;
import discovery.WsdDiscovery;
import printer.driver.BusinessPrinter;
import printer.driver.GenericFilePrinter;
import printer.driver.PrintHandPrinter;
import printer.driver.PrintJob2;
import app.printer.job.DriverEntry;
import model.JobFactory;
import app.printer.job.Printer2;
import app.printer.job.PrinterCapabilities;
import app.printer.transport.ConnectionHolder;
import app.printer.transport.FileConnection;
import app.printer.transport.StarMicronicsPrinter;
import app.smb.model.SmbItem;
import app.transfer.BluetoothTransport;
import app.transfer.BluetoothTransportBase;
import app.printer.details.BluetoothAdapters;
import app.printer.details.PrinterStore;
import app.printer.details.StarPrinterFinder;
import app.printer.details.UserInfo;

/**
 * Central printer discovery, connection, and library management.
 * <p>
 * Coordinates searches (Bluetooth, network, SMB, WSD, business server),
 * resolves a {@link PrinterDriver} to a ready {@link Printer2} transport,
 * installs libraries via {@link JobFactory}, and tracks the current/recent printer.
 */
public class PrintManager {

    /**
     * Holds the timeouts for each search kind and is handed to every driver and scanner; it is
     * built before jobFactory and the recent list, which both take it.
     */
    private final PrintingPreferences portRegistry;
    /**
     * Checked, fetched and reported for the optional SANE library before a network search starts
     * its scanners.
     */
    private final DiscoverCallback settings;
    private final PrinterSettings callbacks;
    private final Application app;

    /**
     * Printers reported by the current network search; it is cleared when a network or WSD search
     * starts, and DiscoveryListener reads and changes it under its own lock.
     */
    private List<PrinterDriver> foundPrinters;
    /**
     * Listener of the latest network search; it is replaced on every allowed startNetworkSearch,
     * and initSane sets its probe flag.
     */
    private DiscoveryListener discoveryListener;
    /**
     * Scanners of the last network search, guarded by synchronizing on the list itself;
     * DiscoveryListener compares its size with the number of finished services to know when all
     * have ended.
     */
    private List<BaseDiscovery> activeSearches;
    /**
     * Most recent first, with no duplicates by equals, because setCurrentPrinter removes a printer
     * before putting it at the head; each change is saved through PrinterStore.
     */
    private LinkedList<PrinterDriver> recentPrinters;
    private BaseDiscovery bluetoothSearch;
    /**
     * Holds the last SmbDiscovery from startSnmpSearch or startSnmpSearchWithAuth;
     * refreshPrinterStatus casts it back for type 3 printers.
     */
    private BaseDiscovery networkSearch;
    private BaseDiscovery wsdSearch;
    /**
     * Holds the WifiDirectPrinterDiscovery built by startSmbSearch; refreshPrinterStatus casts it
     * back for type 12 printers.
     */
    private BaseDiscovery smbSearch;
    private BaseDiscovery businessSearch;
    private PrinterDriver currentPrinter;
    private SharedPreferences prefs;

    /**
     * Set false when setupPrinter begins and set true by each setup listener's onResult and by the
     * first connection attempt; a connection thread that finds it already true calls the
     * listener's start again before reporting. SetupThread reads and writes it the same way.
     */
    boolean setupBusy;

    public PrintManager(Application app, PrinterSettings callbacks, DiscoverCallback settings) {
        this.app = app;
        this.callbacks = callbacks;
        this.settings = settings;
        this.portRegistry = new PrintingPreferences(app);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(app);
        this.jobFactory = new JobFactory(callbacks, portRegistry, app, settings);
        this.activeSearches = new ArrayList<>();
        this.foundPrinters = new ArrayList<>();
        // Recent printers are restored from storage with the port registry, so the registry has to
        // exist before this line.
        this.recentPrinters = PrinterStore.loadRecentPrinters(app, portRegistry);
    }


    /**
     * A single thread, so loadJobAsync, loadJobDetailAsync and the driver installs queued after a
     * library download run one at a time in submission order.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so postResult callbacks run on the main thread whichever thread
     * produced the result.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private <T> void postResult(ValueCallback<T> callback, T result) {
        mainHandler.post(() -> deliverResult(callback, result));
    }

    /**
     * The raw types let one helper serve every ValueCallback type; the generic signature of
     * postResult keeps callback and result types matched.
     */
    private static void deliverResult(ValueCallback callback, Object result) {
        callback.accept(result);
    }

    JobFactory jobFactory;

    /**
     * Returns at once; the transport check, any library download and the driver install happen on
     * a new SetupThread, and the outcome reaches the listener from that thread or from the worker.
     */
    public void setupInBackground(final PrinterDriver printerDriver, final DriverEntry entry, final LibraryPack libraryPack,
                                  final boolean andPrint, final LibraryInstallListener listener) {
        new SetupThread(this, listener, printerDriver, libraryPack,
                entry, andPrint).start();
    }


    /**
     * Runs on the worker; any exception or OutOfMemoryError from the factory is logged, and the
     * callback then receives null instead of a job.
     */
    private void loadJob(final DriverEntry entry, final ValueCallback<PrintJob2> callback) {
        PrintJob2 result = null;
        try {
            result = jobFactory.createJob(entry);
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
        } catch (OutOfMemoryError e) {
            AnalyticsTracker.logError(e);
        }
        postResult(callback, result);
    }

    /**
     * Unlike loadJob, a failed or null result becomes an empty FileNode, so this callback never
     * receives null.
     */
    private void loadJobDetail(final PrinterCapabilities.Params params, final ValueCallback<FileNode> callback) {
        FileNode result = null;
        try {
            result = jobFactory.createJobFromParams(params);
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
        } catch (OutOfMemoryError e) {
            AnalyticsTracker.logError(e);
        }
        if (result == null) {
            result = new FileNode("");
        }
        postResult(callback, result);
    }

    /**
     * Reports OK from a new thread, so the listener is not called back on the thread that asked
     * for setup.
     */
    private void finishOk(final LibraryInstallListener listener){
        Thread t = new Thread() {

            @Override
            public void run() {
                listener.onResult(OperationStatus.OK);
            }

        };
        t.start();
    }

    /**
     * A null listener is allowed; the error status still gets its result code set.
     */
    final void reportLibraryMissing(LibraryInstallListener listener) {

        OperationStatus error = OperationStatus.SETUP_ERROR;
        error.setResultCode(ResultCode.ERROR_LIBRARY_PACK_NOT_INSTALLED);
        if (listener != null) {
            listener.onResult(error);
        }
    }

    /**
     * Resets setupBusy and calls start before routing, so listeners see start first. A null
     * printer, as when nothing was saved, just reports OK, and a type code not listed below
     * reports nothing at all.
     */
    private void setupPrinter(final PrinterDriver p, final LibraryInstallListener listener){
        setupBusy = false;
        listener.start();

        if (p != null) {
            switch (p.getType()) {
                case 0:
                case 5:
                case 9:
                case 10:
                    // Type codes 0, 5, 9 and 10 use the multi-scanner network search filtered to
                    // the printer's ids; when that search is refused because an unfiltered one is
                    // still alive, OK is reported without connecting.
                    if (!startNetworkSearch(new EthernetListener(p, listener), ((Printer2)p).ids, portRegistry.wifiInitTimeout.getValue())){
                        finishOk(listener);
                    }
                    break;
                case 1:
                    // Refused only while a previous Bluetooth search is alive, which reports OK
                    // without connecting; a missing or disabled adapter reaches EthernetListener
                    // as a discover error instead.
                    if (!startBluetoothSearch(new EthernetListener(p, listener), ((Printer2)p).ids, portRegistry.bluetoothInitTimeout.getValue())){
                        finishOk(listener);
                    }
                    break;
                case 3:
                    // Type 3 starts an SmbDiscovery reporting to a ResultListener; there is no
                    // refusal case, so nothing is reported from here directly.
                    startSnmpSearch(new ResultListener(p, listener), ((Printer2)p).ids, portRegistry.wifiInitTimeout.getValue());
                    break;
                case 4:
                    // The WSD search has no refusal check and reports through EthernetListener.
                    startWsdSearch(new EthernetListener(p, listener), ((Printer2)p).ids, portRegistry.wifiInitTimeout.getValue());
                    break;
                case 6:
                    // Type 6 skips discovery and connects straight to the first package, which
                    // must be a ConnectionHolder.
                    connectPrinter((ConnectionHolder)p.getPackages().get(0), (Printer2)p, listener);
                    break;
                case 8:
                    // Reuses the credentials the last business search stored in preferences; any
                    // that were never stored read as null.
                    startBusinessSearch(prefs.getString("BusinessUsername", null), prefs.getString("BusinessPassword", null),
                            prefs.getString("BusinessServer", null), prefs.getBoolean("BusinessUseSSL", false), new BusinessListener(p, listener),
                            portRegistry.wifiInitTimeout.getValue());
                    break;
                case 11:
                    // Type 11 needs no search: a file connection and the generic file driver are
                    // attached right away, the same wiring addPrintToFile uses.
                    ConnectionHolder filePort = new FileConnection();
                    Printer2 prn = (Printer2)p;
                    prn.addTransport(filePort);
                    prn.setTransportTypeName(filePort.getName());
                    prn.setDriverInfo(new GenericFilePrinter(callbacks, portRegistry, filePort.getTransport()));
                    setCurrentPrinter(p);
                    finishOk(listener);
                    break;
                case 12:
                    // Type 12 uses the Wi-Fi Direct discovery with its own init timeout and is
                    // refused while a previous one is alive.
                    if (!startSmbSearch(new EthernetListener(p, listener), ((Printer2)p).ids, portRegistry.wifiDirectInitTimeout.getValue())) {
                        finishOk(listener);
                    }
                    break;
                default:
                    break;
            }
        } else {
            finishOk(listener);
        }

    }

    public PrinterDriver getCurrentPrinter() {
        return currentPrinter;
    }

    public void loadJobAsync(final DriverEntry entry, final ValueCallback<PrintJob2> callback) {
        worker.execute(() -> loadJob(entry, callback));
    }

    public void loadJobDetailAsync(final PrinterCapabilities.Params params, final ValueCallback<FileNode> callback) {
        worker.execute(() -> loadJobDetail(params, callback));
    }


    /**
     * A copy, so callers may change the returned list without touching the stored order.
     */
    public List<PrinterDriver> getRecentPrinters() {
        return new LinkedList<PrinterDriver>(recentPrinters);
    }

    public PrintingPreferences getPortRegistry() {
        return portRegistry;
    }

    /**
     * False when the printer has no driver yet; otherwise the factory is asked by the driver's
     * model name.
     */
    public boolean isLibraryInstalledFor(Printer2 printer) {
        PrintJob2 driver = printer.driver;
        return driver != null && jobFactory.isLibraryInstalled(driver.printerModel.name);
    }

    public boolean isLibrarySupportedFor(Printer2 printer) {
        PrintJob2 driver = printer.driver;
        return driver != null && jobFactory.isLibrarySupported(driver.printerModel.name);
    }

    /**
     * Starts an unfiltered Bluetooth search with the regular Bluetooth timeout; false means a
     * previous Bluetooth search is still running.
     */
    public boolean startBusinessSearchDefaultAsync(app.print.DiscoveryListener listener) {
        return startBluetoothSearch(listener, null, portRegistry.bluetoothTimeout.getValue());
    }

    public void startBusinessSearchDefault(String username, String password,
                                           String businessServer, boolean ssl, PrinterEventListener listener) {
        startBusinessSearch(username, password, businessServer, ssl, listener, portRegistry.wifiTimeout.getValue());
    }

    private SmbDiscovery startSnmpSearchDefault(SmbDiscoveryListener listener, Set<String> expectedIds) {
        return startSnmpSearch(listener, expectedIds, portRegistry.wifiTimeout.getValue());
    }

    public void startNetworkSearchDefaultAsync(String businessServer, boolean ssl, PrinterEventListener listener) {
        new PrintHandDiscovery(app, portRegistry.wifiTimeout.getValue(), businessServer, ssl, listener);
    }

    public SmbDiscovery startRemotePrintDefaultAsync(SmbDiscoveryListener listener) {
        return startSnmpSearchDefault(listener, null);
    }

    public void startNetworkSearchDefault(app.print.DiscoveryListener listener) {
        startWsdSearchDefault(listener, null);
    }

    public boolean startSmbSearchNoFilter(app.print.DiscoveryListener listener) {
        return startSmbSearchDefault(listener, null);
    }

    /**
     * A timeout of exactly 1000 also makes DiscoveryListener stop all scanners as soon as more
     * than one printer has been found.
     */
    public boolean startNetworkSearchFixed(app.print.DiscoveryListener listener) {
        return startNetworkSearch(listener, null, 1000);
    }

    public boolean startDefaultNetworkSearch(app.print.DiscoveryListener listener) {
        return startNetworkSearch(listener, null, portRegistry.wifiTimeout.getValue());
    }

    private void startWsdSearchDefault(app.print.DiscoveryListener listener, Set<String> expectedIds) {
        startWsdSearch(listener, expectedIds, portRegistry.wifiTimeout.getValue());
    }

    private boolean startSmbSearchDefault(app.print.DiscoveryListener listener, Set<String> expectedIds) {
        return startSmbSearch(listener, expectedIds, portRegistry.wifiDirectTimeout.getValue());
    }

    /**
     * Removing first and then adding at the head keeps one copy per printer: for example, recents
     * [A, B, C] with B chosen become [B, A, C]. Null clears the current printer without adding
     * anything to the list. Both the current printer and the list are persisted on every call.
     */
    final void setCurrentPrinter(PrinterDriver p) {
        recentPrinters.remove(p);
        if (p != null) {
            recentPrinters.addFirst(p);
        }
        currentPrinter = p;
        PrinterStore.saveCurrentPrinter(app, p);
        PrinterStore.saveRecentPrinters(app, recentPrinters);
    }

    /**
     * Saves only when something was actually removed; null or unknown printers leave storage
     * untouched.
     */
    public void removeRecent(PrinterDriver p) {
        if (p != null && recentPrinters != null && recentPrinters.contains(p)) {
            if (recentPrinters.remove(p)) {
                PrinterStore.saveRecentPrinters(app, recentPrinters);
            }
        }
    }

    /**
     * Restores the printer saved by setCurrentPrinter and runs the full setup on it.
     */
    public void setupSavedPrinter(LibraryInstallListener listener) {
        setupPrinter(PrinterStore.loadCurrentPrinter(app, portRegistry), listener);
    }

    /**
     * A printer that already has a driver becomes current and reports OK synchronously on the
     * caller's thread; any other printer goes through setupPrinter and reports asynchronously. The
     * argument must be a Printer2.
     */
    public void selectPrinter(PrinterDriver printer, LibraryInstallListener listener) {
        if (((Printer2)printer).hasDriver()) {
            setCurrentPrinter(printer);
            listener.onResult(OperationStatus.OK);
        } else {
            setupPrinter(printer, listener);
        }
    }

    /**
     * Types 5 and 8 get fixed driver classes built on the pack's transport, and every other type
     * asks the factory for a driver from the entry. The printer becomes current only when
     * setDriverInfo accepts the driver, yet the listener hears OK either way. On failure the
     * current printer is cleared only for andPrint, and the exception message is put into the
     * error's result code.
     */
    final void installDriver(PrinterDriver printerDriver, DriverEntry entry, LibraryPack pack, boolean andPrint,
                             LibraryInstallListener listener) {
        try {
            int type = printerDriver.getType();
            PrintJob2 driverDescription = type != 5
                    ? type != 8 ? jobFactory.createEntryJob((ConnectionHolder)pack, entry)
                            : new BusinessPrinter(callbacks, portRegistry, ((ConnectionHolder)pack).getTransport(), app)
                    : new PrintHandPrinter(callbacks, portRegistry, ((ConnectionHolder)pack).getTransport(), app);
            if (((Printer2)printerDriver).setDriverInfo(driverDescription)) {
                ((Printer2)printerDriver).setTransportTypeName(pack.getName());
                setCurrentPrinter(printerDriver);
            }
            if (listener != null) {
                listener.onResult(OperationStatus.OK);
            }
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
            if (andPrint) {
                setCurrentPrinter(null);
            }
            OperationStatus error = OperationStatus.SETUP_ERROR;
            ResultCode code = ResultCode.ERROR_DRIVER;
            code.setMessage(e.getMessage());
            error.setResultCode(code);
            if (listener != null) {
                listener.onResult(error);
            }
        }
    }

    /**
     * Connects with explicit credentials instead of calling start; the discovery is kept in
     * networkSearch so a later status refresh can reuse it.
     */
    public SmbDiscovery startSnmpSearchWithAuth(SmbDiscoveryListener listener, String ip, String login, String password, String domain) {
        networkSearch = new SmbDiscovery(app, portRegistry.wifiTimeout.getValue(), listener, null);
        ((SmbDiscovery)networkSearch).connect(ip, login, password, domain);
        return (SmbDiscovery)networkSearch;
    }

    public void startRemotePrint(String username, String password, String businessServer,
                                 boolean ssl, String fileName, String base64, String printerId,
                                 String printIt, String forFactory, String inkFillLevel,
                                 String tonerFillLevel, String bcc, String auth, PrinterEventListener listener) {
        // The listener receives start before the discovery is even built.
        listener.start();
        PrintHandDiscovery discovery = new PrintHandDiscovery(app,
                portRegistry.wifiTimeout.getValue(), prefs, username, password, businessServer, ssl, fileName, base64, printerId,
                printIt, forFactory, inkFillLevel, tonerFillLevel, bcc, auth, listener);
        discovery.start();
    }

    /**
     * Builds a ready file printer with the same wiring as type 11 in setupPrinter and makes it
     * current, which also puts it at the head of the recent list.
     */
    public void addPrintToFile() {
        Printer2 printer = new Printer2(11);
        printer.model = "Print to File";
        printer.title = "Print to File";
        printer.ids.add("printer_pdf");
        printer.online = true;
        printer.owner = new UserInfo();
        ConnectionHolder filePort = new FileConnection();
        printer.addTransport(filePort);
        printer.setTransportTypeName(filePort.getName());
        printer.setDriverInfo(new GenericFilePrinter(callbacks, portRegistry, filePort.getTransport()));
        setCurrentPrinter(printer);
    }


    /**
     * Returns false only while an earlier Bluetooth search is still alive, and in that case the
     * listener hears nothing. With no adapter, or a disabled one, a discover error is reported and
     * true is still returned. The discovery itself is built and started on a new thread.
     */
    private boolean startBluetoothSearch(final app.print.DiscoveryListener listener, final Set<String> expectedIds, final int timeout) {
        boolean searchAllowed = true;
        if (bluetoothSearch != null) {
            searchAllowed = !bluetoothSearch.isAlive();
        }
        if (searchAllowed) {
            BluetoothAdapter adapter = BluetoothAdapters.getBluetoothAdapter(app);
            if (adapter != null && adapter.isEnabled()) {
                listener.start();
                (new Thread() {
                    public void run() {
                        bluetoothSearch = new BluetoothDiscovery(app, timeout, listener, expectedIds);
                        bluetoothSearch.start();
                    }
                }).start();
            } else {
                OperationStatus error = OperationStatus.DISCOVER_ERROR;
                error.setResultCode(ResultCode.ERROR_BLUETOOTH);
                listener.onResult(error);
            }
        }
        return searchAllowed;
    }

    public void cancelBluetoothSearch() {
        if (bluetoothSearch != null) {
            bluetoothSearch.cancel();
        }
    }

    /**
     * Only the scanners of the last network search are cancelled; Bluetooth, SMB, WSD and business
     * searches keep running.
     */
    public void cancelAllSearches() {
        synchronized (activeSearches) {
            for (BaseDiscovery b : activeSearches) {
                if (b.isAlive()) {
                    b.cancel();
                }
            }
        }
    }

    // A device with a single network interface is treated as having no network.
    public static boolean hasEthernet() {
        // The result starts true, so zero interfaces, more than one, or an exception while listing
        // all count as having a network; only exactly one interface gives false.
        boolean result = true;
        try {
            Enumeration e = NetworkInterface.getNetworkInterfaces();
            int c = 0;
            while (e.hasMoreElements()) {
                e.nextElement();
                ++c;
            }
            if (c == 1) {
                result = false;
            }
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
        }
        return result;
    }

    public void cancelSmbSearch() {
        if (smbSearch != null) {
            smbSearch.cancel();
        }
    }


    // Business server search; the credentials are remembered in the preferences
    private void startBusinessSearch(String username, String password, String businessServer, boolean ssl, PrinterEventListener listener, int timeout) {
        // The listener receives start before the credentials are stored and the search begins;
        // apply writes them in the background, but later reads through the same preferences
        // already see them.
        listener.start();
        businessSearch = new PrintHandDiscovery(app, timeout, prefs, username, password, businessServer, ssl, listener);
        SharedPreferences.Editor e = prefs.edit();
        e.putString("BusinessUsername", username);
        e.putString("BusinessPassword", password);
        e.putString("BusinessServer", businessServer);
        e.putBoolean("BusinessUseSSL", ssl);
        e.apply();
        businessSearch.start();
    }

    /**
     * Always starts a new SmbDiscovery and keeps it in networkSearch; no check for a running one
     * is made.
     */
    private SmbDiscovery startSnmpSearch(SmbDiscoveryListener listener, Set<String> expectedIds, int timeout) {
        networkSearch = new SmbDiscovery(app, timeout, listener, expectedIds);
        networkSearch.start();
        return (SmbDiscovery)networkSearch;
    }

    /**
     * Clears foundPrinters even though the WSD discovery reports to the given listener directly
     * rather than through DiscoveryListener.
     */
    private void startWsdSearch(app.print.DiscoveryListener listener, Set<String> expectedIds, int timeout) {
        listener.start();
        foundPrinters.clear();
        wsdSearch = new WsdDiscovery(app, callbacks, portRegistry, timeout, listener, expectedIds);
        wsdSearch.start();
    }

    /**
     * With no expected ids, any live scanner blocks the new search, and false is returned with
     * nothing reported; with ids, live scanners are cancelled and the filtered search replaces
     * them. For example, setting up a known printer interrupts a user-started scan, but a second
     * user scan is refused.
     */
    private boolean startNetworkSearch(final app.print.DiscoveryListener listener, final Set<String> expectedIds, final int timeout) {
        boolean searchAllowed = true;
        synchronized (activeSearches) {
            for (BaseDiscovery s : activeSearches) {
                if (s.isAlive()) {
                    if (expectedIds == null || expectedIds.isEmpty()) {
                        searchAllowed = false;
                    } else {
                        s.cancel();
                    }
                }
            }
        }
        if (searchAllowed) {
            // A fresh listener per search, so service statuses and the probe flag start clean.
            discoveryListener = new DiscoveryListener(listener, timeout);
            (new Thread() {
                public void run() {
                    // The network check and scanner setup run off the caller's thread.
                    if (hasEthernet()) {
                        foundPrinters.clear();
                        synchronized (activeSearches) {
                            // Swapping the scanner list under its lock keeps cancelAllSearches and
                            // startNetworkSearch from walking a half-built set.
                            activeSearches.clear();
                            activeSearches.add(new SnmpPrinterScanner(app, portRegistry, timeout, discoveryListener, expectedIds));
                            activeSearches.add(new NetworkDiscovery(app, portRegistry, timeout, discoveryListener, expectedIds));
                            activeSearches.add(new BonjourPrinterDiscovery(app, portRegistry, timeout, discoveryListener, expectedIds));
                            activeSearches.add(new UpnpDiscovery(app, portRegistry, timeout, discoveryListener, expectedIds));
                            activeSearches.add(new NetbiosDiscovery(app, portRegistry, timeout, discoveryListener, expectedIds));
                            // When the SANE library is not yet usable but can be obtained, the
                            // scanners start only after that attempt completes, whether it
                            // succeeded or not; otherwise they start right away.
                            if (!settings.isSupported("lib_sane") && settings.isAvailable("lib_sane")) {
                                settings.discover("lib_sane", new DiscoverCallback.DiscoverListener() {

                                    @Override
                                    public void onProgress(int progress) {

                                    }

                                    @Override
                                    public void onComplete(boolean success) {
                                        initSane();
                                    }

                                });
                            } else {
                                initSane();
                            }
                        }
                    } else {
                        OperationStatus error = OperationStatus.DISCOVER_ERROR;
                        error.setResultCode(ResultCode.ERROR_ETHERNET);
                        listener.onResult(error);
                    }
                }

            }).start();
        }
        return searchAllowed;
    }

    // Loads the SANE library when it is present, then starts all network searches.
    private void initSane() {
        // Initialises the native library only when it is not already ready, from the copy under
        // the app's files directory; a status of zero afterwards turns on scanner probing for
        // printers found later. Load failures are logged, and the scanners start anyway.
        if (settings.isSupported("lib_sane")) {
            try {
                if (SaneNative.libStatus() != 0) {
                    SaneNative.saneInit(new File(app.getFilesDir(), "lib_sane").getAbsolutePath());
                }
                if (SaneNative.libStatus() == 0) {
                    discoveryListener.probeSane = true;
                }
            } catch (SaneNative.SaneException e) {
                AnalyticsTracker.logError(e);
            } catch (UnsatisfiedLinkError e) {
                AnalyticsTracker.logError(e);
            }
        }
        // Walks the list filled by startNetworkSearch; it is reached either inside that method's
        // lock or from the library download callback.
        for (BaseDiscovery ns : activeSearches) {
            ns.start();
        }
    }

    /**
     * Same refusal rule as Bluetooth: false only while the previous discovery is alive, with
     * nothing reported in that case.
     */
    private boolean startSmbSearch(final app.print.DiscoveryListener listener, final Set<String> expectedIds, final int timeout) {
        boolean searchAllowed = true;
        if (smbSearch != null) {
            searchAllowed = smbSearch.isAlive() ? false : true;
        }
        if (searchAllowed) {
            listener.start();
            (new Thread() {
                public void run() {
                    smbSearch = new WifiDirectPrinterDiscovery(app, portRegistry, timeout, listener, expectedIds);
                    smbSearch.start();

                }

            }).start();
        }
        return searchAllowed;
    }

    /**
     * Collects results from all scanners of one network search: it merges duplicates, may add a
     * scanner entry, forwards the whole list each time, and reports OK once every scanner has
     * finished. Each scanner calls onStatus when it starts and onWarning when it ends.
     */
    private class DiscoveryListener implements StatusCallback {

        private app.print.DiscoveryListener listener;
        private HashMap<String, Integer> statuses;
        /**
         * Created up front but acquired only when the first scanner reports, and released when all
         * have finished.
         */
        WifiManager.MulticastLock multicastLock;
        /**
         * Compared with 1000 to stop early; it is set to -1 afterwards so that stop happens only
         * once.
         */
        private int timeout;
        /**
         * Set by initSane when the native library is ready.
         */
        private boolean probeSane;

        public DiscoveryListener(app.print.DiscoveryListener listener, int timeout) {
            probeSane = false;
            this.listener = listener;
            this.timeout = timeout;
            statuses = new HashMap<String, Integer>();
            WifiManager manager = (WifiManager)app.getSystemService("wifi");
            if (manager != null) {
                try {
                    multicastLock = manager.createMulticastLock("PrintHand:multicast");
                } catch (Exception e) {
                    AnalyticsTracker.logError(e);
                }
            }
        }

        @Override
        public void onStatus(String serviceType) {
            // The first status of a search acquires the multicast lock and calls the caller's
            // start; each service is then marked 0, meaning running.
            synchronized (statuses) {
                if (statuses.size() == 0){
                    if (multicastLock != null) {
                        try {
                            multicastLock.acquire();
                        } catch (Exception e) {
                            AnalyticsTracker.logError(e);
                        }
                    }
                    listener.start();
                }
                statuses.put(serviceType, 0);
            }
        }

        @Override
        public void onPrinter(PrinterDriver printer) {

            // A printer equal to a known one is merged into the stored entry rather than added,
            // and only when merge reports a change are missing or blank capability values filled
            // from the newcomer; values already present are kept.
            synchronized (foundPrinters) {
                boolean found = false;
                for (PrinterDriver p : foundPrinters) {
                    if (printer.equals(p)) {
                        found = true;
                        if (((Printer2)p).merge(printer)) {
                            if (((Printer2)printer).capabilities != null && ((Printer2)p).capabilities != null) {
                                for (String key : ((Printer2)printer).capabilities.keySet()) {
                                    String value = ((Printer2)p).capabilities.get(key);
                                    if (value == null || value.trim().isEmpty()) {
                                        ((Printer2)p).capabilities.put(key, ((Printer2)printer).capabilities.get(key));
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
                if (!found) {
                    foundPrinters.add(printer);
                    // Only new type 0 printers are probed. A keyword in the name or model picks a
                    // backend name and an address template, and the transport address must split
                    // into exactly four dotted parts, which fill the template's four placeholders
                    // in order; any other address form skips probing. A scanner entry is merged in
                    // only if the printer has none yet, and any failure is logged.
                    if (probeSane && printer.getType() == 0) {
                        Printer2 p = (Printer2)printer;
                        String pModel = p.model.toLowerCase();
                        String pName = p.getName().toLowerCase();
                        Pair<String, String> sd = null;
                        if (pName.contains("epson") || pModel.contains("epson")) {
                            sd = new Pair<String, String>("epson2", "epson2:net:%s.%s.%s.%s");
                        } else if (pName.contains("samsung") || pModel.contains("samsung") || pName.contains("xerox") || pModel.contains("xerox")) {
                            sd = new Pair<String, String>("xerox_mfp", "xerox_mfp:tcp %s.%s.%s.%s");
                        } else if (pName.contains("canon mp") || pModel.contains("canon mp")) {
                            sd = new Pair<String, String>("pixma", "pixma:%s.%s.%s.%s");
                        }
                        if (sd != null) {
                            try {
                                String[] ip = p.getTransportAddress().split("\\.");
                                String addr = null;
                                if (ip.length == 4) {
                                    addr = String.format(sd.second, ip[0], ip[1], ip[2], ip[3]);
                                }
                                if (addr != null) {
                                    if (!p.hasSaneDevice()) {
                                        p.merge(SaneNative.printerFromPID("sane://" + addr  + "|TITLE:" + p.title + "|VENDOR:" + sd.first + "|MODEL:" + p.model + "|.scanner"));
                                    }
                                }
                            } catch (Throwable t) {
                                AnalyticsTracker.logError(t);
                            }
                        }
                    }
                }
                // The caller gets the full list after every printer, not just the new one.
                listener.printerFound(foundPrinters);
                // For example, with the fixed 1000 timeout the second distinct printer makes the
                // size 2, which cancels every scanner.
                if (this.timeout == 1000 && foundPrinters.size() > 1) {
                    cancelAllSearches();
                    this.timeout = -1;
                }
            }
        }

        @Override
        public void onWarning(String serviceType) {
            synchronized (statuses) {
                // Marks the service finished (2). Completion needs no service left at 0 and as
                // many entries as scanners: with five scanners, the fifth finish releases the
                // multicast lock and reports OK. A service that warns without ever sending a
                // status still adds an entry.
                statuses.put(serviceType, 2);
                if (!statuses.containsValue(0) && statuses.size() == activeSearches.size()) {
                    if (multicastLock != null && multicastLock.isHeld()) {
                        try {
                            multicastLock.release();
                        } catch (Exception e) {
                            AnalyticsTracker.logError(e);
                        }
                    }
                    listener.onResult(OperationStatus.OK);
                }
            }
        }
    }

    /**
     * Waits for one specific printer during setup: printerFound may connect as soon as a matching
     * connection appears; otherwise onResult connects when the search ends, or reports why it
     * could not.
     */
    private class EthernetListener implements app.print.DiscoveryListener {

        private PrinterDriver printer;
        private LibraryInstallListener listener;
        private boolean found;
        private boolean setupFinished;

        public EthernetListener(PrinterDriver printer, LibraryInstallListener listener){
            this.printer = printer;
            this.listener = listener;
        }

        @Override
        public void start() {
            // Reset for each search, so an earlier sighting does not count.
            found = false;
            setupFinished = false;
        }

        @Override
        public void printerFound(List<PrinterDriver> printers) {
            // The first sighting marks the printer online and records that setup can finish; every
            // sighting merges the found copy into the target.
            if (printers.contains(printer)) {
                if (!found) {
                    ((Printer2)printer).online = true;
                    found = true;
                    setupFinished = true;
                }
                ((Printer2)printer).merge(printers.get(printers.indexOf(printer)));
                List<LibraryPack> packs = printer.getPackages();
                boolean bleCheck = ((Printer2)printer).hasSaneDevice();
                // An early connect waits until there are at least as many packages as expected
                // ids. A pack whose id is expected and whose name equals the printer's full path
                // connects now, and found is cleared so onResult will not connect again; a SANE
                // pack also clears found. Other searches are cancelled after a connect only when
                // the printer has no scanner entry, so scanner discovery can still finish.
                if (packs.size() >= ((Printer2)printer).ids.size()) {
                    boolean fin = false;
                    for (LibraryPack pack : packs) {
                        if (((Printer2)printer).ids.contains(((ConnectionHolder)pack).getId()) && pack.getName().equals(printer.getFullPath())) {
                            found = false;
                            connectPrinter((ConnectionHolder)pack, (Printer2)printer, listener);
                            fin = true;
                        }
                        if (bleCheck && ((ConnectionHolder)pack).getId().startsWith("sane://")) {
                            found = false;
                        }
                        if (fin && !bleCheck) {
                            cancelAllSearches();
                            cancelBluetoothSearch();
                            cancelSmbSearch();
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void onResult(OperationStatus result) {
            // An OK end after a sighting that is not yet connected leads to a connect here; if the
            // printer was seen and already connected, nothing is reported, since connectPrinter
            // reports. An OK end with no sighting becomes an unreachable error, and any other
            // result is forwarded; both clear the current printer. setupBusy is set at the end in
            // every case.
            if (result == OperationStatus.OK) {
                if (setupFinished) {
                    if (found) {
                        if (printer != null) {
                            boolean wrong = false;
                            List<LibraryPack> packs = printer.getPackages();
                            // Two passes: the first needs both the full-path name and an expected
                            // id, the second accepts any pack with an expected id. For example,
                            // packs whose names differ from the full path still connect on the
                            // second pass; with no expected id at all, the current printer is
                            // cleared and OK is reported.
                            while (true) {
                                for (LibraryPack pack : packs) {
                                    if (wrong || pack.getName().equals(printer.getFullPath())) {
                                        if (((Printer2)printer).ids.contains(((ConnectionHolder)pack).getId())) {
                                            connectPrinter((ConnectionHolder)pack, (Printer2)printer, listener);
                                            return;
                                        }
                                    }
                                }
                                if (!wrong) {
                                    wrong = true;
                                } else {
                                    setCurrentPrinter(null);
                                    listener.onResult(OperationStatus.OK);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    setCurrentPrinter(null);
                    OperationStatus error = OperationStatus.DISCOVER_ERROR;
                    error.setResultCode(ResultCode.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE);
                    listener.onResult(error);
                }
            } else {
                setCurrentPrinter(null);
                listener.onResult(result);
            }
            setupBusy = true;
        }


    }

    /**
     * Setup listener for the type 3 search: like EthernetListener, but it matches on package ids
     * alone, treats an OK end with no sighting as plain OK, and answers an authentication request
     * by giving up.
     */
    private class ResultListener implements SmbDiscoveryListener {

        private PrinterDriver printer;
        private LibraryInstallListener listener;
        private boolean found;
        private boolean setupFinished;

        public ResultListener(PrinterDriver printer, LibraryInstallListener listener){
            this.printer = printer;
            this.listener = listener;
        }

        @Override
        public void start() {
            found = false;
            setupFinished = false;
        }

        @Override
        public void printerFound(List<PrinterDriver> printers) {
            if (printers.contains(printer)) {
                if (!found) {
                    ((Printer2)printer).online = true;
                    found = true;
                    setupFinished = true;
                }
                ((Printer2)printer).merge(printers.get(printers.indexOf(printer)));
                // Connects with the first pack whose id is expected and clears found so onResult
                // will not connect again.
                for (LibraryPack pack : printer.getPackages()) {
                    if (((Printer2)printer).ids.contains(pack.getId())) {
                        found = false;
                        connectPrinter((ConnectionHolder)pack, (Printer2)printer, listener);
                        break;
                    }
                }
            }
        }

        @Override
        public void onResult(OperationStatus result) {
            if (result == OperationStatus.OK) {
                if (setupFinished) {
                    if (found) {
                        if (printer != null) {
                            for (LibraryPack pack : printer.getPackages()) {
                                if (((Printer2)printer).ids.contains(pack.getId())) {
                                    connectPrinter((ConnectionHolder)pack, (Printer2)printer, listener);
                                    return;
                                }
                            }
                            setCurrentPrinter(null);
                            listener.onResult(OperationStatus.OK);
                        }
                    }
                } else {
                    // Unlike EthernetListener, a finished search that never saw the printer
                    // reports OK rather than an error, after clearing the current printer.
                    setCurrentPrinter(null);
                    listener.onResult(OperationStatus.OK);
                }
            } else {
                setCurrentPrinter(null);
                listener.onResult(result);
            }
            setupBusy = true;
        }

        @Override
        public void smbItemsFound(List<SmbItem> items) {

        }

        /**
         * Supplies no credentials by returning null and ends setup with OK and no current printer.
         */
        @Override
        public String authRequired() {
            setCurrentPrinter(null);
            listener.onResult(OperationStatus.OK);
            return null;
        }

    }

    /**
     * Setup listener for the business search; it never connects in printerFound or marks the
     * printer online, so the connect waits for onResult, using the first package whose id is
     * expected.
     */
    private class BusinessListener implements PrinterEventListener {

        private PrinterDriver printer;
        private LibraryInstallListener listener;
        private boolean found;
        private boolean setupFinished;

        public BusinessListener(PrinterDriver printer, LibraryInstallListener listener){
            this.printer = printer;
            this.listener = listener;
        }

        @Override
        public void start() {
            found = false;
            setupFinished = false;
        }

        @Override
        public void printerFound(List<PrinterDriver> printers) {
            if (printers.contains(printer)) {
                if (!found) {
                    found = true;
                    setupFinished = true;
                }
                ((Printer2)printer).merge(printers.get(printers.indexOf(printer)));
            }
        }

        @Override
        public void onResult(OperationStatus result) {
            if (result == OperationStatus.OK) {
                if (setupFinished) {
                    if (found) {
                        if (printer != null) {
                            for (LibraryPack pack : printer.getPackages()) {
                                if (((Printer2)printer).ids.contains(((ConnectionHolder)pack).getId())) {
                                    connectPrinter((ConnectionHolder)pack, (Printer2)printer, listener);
                                    return;
                                }
                            }
                            setCurrentPrinter(null);
                            listener.onResult(OperationStatus.OK);
                        }
                    }
                } else {
                    setCurrentPrinter(null);
                    listener.onResult(OperationStatus.OK);
                }
            } else {
                setCurrentPrinter(null);
                listener.onResult(result);
            }
            setupBusy = true;
        }

        @Override
        public void onSettingsLoaded(Map settings) {

        }

        @Override
        public void onError(String message) {

        }

    }

    /**
     * Runs on a new thread. When setupBusy is already set, the listener's start is called again
     * before reporting; otherwise this call sets it. The transport status is checked first except
     * for type 12, and any exception from the check or from driver creation becomes a transport
     * setup error. On success the listener hears OK after the printer is made current; on failure
     * it is told before the current printer is cleared.
     */
    private void connectPrinter(final ConnectionHolder connection, final Printer2 printer, final LibraryInstallListener listener) {
        Thread setupThread = new Thread() {

            @Override
            public void run() {
                if (setupBusy) {
                    listener.start();
                } else {
                    setupBusy = true;
                }
                try {
                    if (printer.getType() != 12) {
                        connection.getTransport().checkStatus();
                    }
                    PrintJob2 driverDescription = null;
                    // Types 5 and 8 use fixed driver classes on the connection's transport, and
                    // the factory builds all others from the connection and the printer.
                    switch (printer.getType()) {
                        case 5:
                            driverDescription = new PrintHandPrinter(callbacks, portRegistry, connection.getTransport(), app);
                            break;
                        case 8:
                            driverDescription = new BusinessPrinter(callbacks, portRegistry, connection.getTransport(), app);
                            break;
                        default:
                            driverDescription = jobFactory.createTransportJob(connection, printer);
                    }
                    printer.setDriverInfo(driverDescription);
                    printer.setTransportTypeName(connection.getName());
                    setCurrentPrinter(printer);
                    listener.onResult(OperationStatus.OK);
                } catch (Exception e) {
                    AnalyticsTracker.logError(e);
                    OperationStatus error = OperationStatus.SETUP_ERROR;
                    ResultCode code = ResultCode.ERROR_TRANSPORT;
                    code.setMessage(e.getMessage());
                    error.setResultCode(code);
                    listener.onResult(error);
                    setCurrentPrinter(null);
                }
            }

        };
        setupThread.start();
    }

    /**
     * Does nothing, and never calls the listener, when there is no current printer or it has no
     * driver. Progress is forwarded, and completion becomes OK or a missing library pack error.
     */
    public void installLibraryPack(final LibraryInstallListener listener) {
        Printer2 printer2 = (Printer2)currentPrinter;
        if (printer2 != null && printer2.driver != null) {
            jobFactory.installLibrary(printer2.driver.printerModel.name, new DiscoverCallback.DiscoverListener() {

                @Override
                public void onProgress(int progress) {
                    listener.libraryPackInstallationProcess(progress);
                }

                @Override
                public void onComplete(boolean s) {
                    if (s) {
                        listener.onResult(OperationStatus.OK);
                    } else {
                        OperationStatus error = OperationStatus.SETUP_ERROR;
                        error.setResultCode(ResultCode.ERROR_LIBRARY_PACK_NOT_INSTALLED);
                        listener.onResult(error);
                    }
                }

            });
        }
    }

    public boolean isLibraryInstalled() {
        return currentPrinter != null ? isLibraryInstalledFor((Printer2)currentPrinter) : false;
    }

    public boolean isLibrarySupported() {
        return currentPrinter != null ? isLibrarySupportedFor((Printer2)currentPrinter) : false;
    }

    /**
     * Runs on a new thread and always calls finish, possibly with an empty list, even after an
     * exception or OutOfMemoryError. Types 3 and 12 refresh through the last kept discovery of
     * that kind, if there is one, type 1 refines the model first, and then drivers are looked up;
     * finding none is logged with the printer's details.
     */
    public void refreshPrinterStatus(final PrinterDriver printerDriver, final FinishListener listener) {
        (new Thread() {

            public void run() {
                List<DriverEntry> result = new ArrayList<DriverEntry>();
                try {
                    if (3 == printerDriver.getType() && networkSearch != null) {
                        ((SmbDiscovery)networkSearch).resolvePrinterName((Printer2)printerDriver);
                    }
                    if (12 == printerDriver.getType() && smbSearch != null) {
                        ((WifiDirectPrinterDiscovery)smbSearch).connectToDevice((Printer2)printerDriver);
                    }
                    if (1 == printerDriver.getType()) {
                        refinePrinterInfo((Printer2)printerDriver);
                    }
                    List<DriverEntry> drivers = jobFactory.findDrivers((Printer2)printerDriver);
                    if (drivers != null) {
                        result.addAll(drivers);
                    }
                    if (result.isEmpty()) {
                        AnalyticsTracker.logDriverNotFound(app, DriverUtils.typeToName(printerDriver.getType()), printerDriver.getIdentifier(), printerDriver.getName(), ((Printer2)printerDriver).hasIppTransport(),
                                ((Printer2)printerDriver).capabilities);
                    }
                } catch (Exception e) {
                    AnalyticsTracker.logError(e);
                } catch (OutOfMemoryError e) {
                    AnalyticsTracker.logError(e);
                }
                listener.finish(result);
            }

        }).start();
    }

    // Queries Bluetooth TSC and Star printers for their exact model details.
    private void refinePrinterInfo(final Printer2 printer) {
        // Applies only when the model equals the generic label checked here; a query goes out over
        // the first package's path, and the reply decides the refined model.
        if (printer.model.equals("TSC Printer")) {
            try {
                final String[] result = new String[1];
                BluetoothTransport adapter = new BluetoothTransport("", ((LibraryPack)printer.getPackages().get(0)).getPath(), BluetoothTransport.SPP_UUID, true, app);
                adapter.send(new BluetoothTransportBase.StreamHandler() {

                    @Override
                    public void handle(OutputStream os, InputStream is) throws IOException {
                        os.write("OUT GETSETTING$(\"SYSTEM\",\"INFORMATION\",\"MODEL\")\r\n".getBytes());
                        os.flush();

                        StringBuilder sb = new StringBuilder();

                        boolean finished = false;
                        byte[] buffer = new byte[100];
                        // Ten polls 50 ms apart give about half a second at most; each poll reads
                        // up to 100 of the available bytes, and polling stops once a received
                        // chunk contains a newline.
                        int q = 10;
                        //try n times
                        for (int i = 0; i < q && !finished; ++i) {
                            //wait 50 ms
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                AnalyticsTracker.logError(e);
                            }
                            int count = is.available();
                            if (count > 0) {
                                // read may return fewer bytes than were available, so only the
                                // bytes actually read are decoded.
                                int read = is.read(buffer, 0, Math.min(count, buffer.length));
                                String line = new String(buffer, 0, read);
                                sb.append(line);
                                if (line.contains("\n")) {
                                    finished = true;
                                }
                            }
                        }
                        result[0] = sb.toString();
                    }

                });
                // If the handler never ran or failed before storing, the answer is empty and the
                // model stays as it was; otherwise the first matching substring picks the model.
                String answer = result[0] != null ? result[0] : "";
                if (answer.contains("alpha-4l")) {
                    printer.model = "TSC Alpha-4L";
                } else if (answer.contains("alpha-3r")) {
                    printer.model = "TSC Alpha-3R";
                } else if (answer.contains("alpha-4r")) {
                    printer.model = "TSC Alpha-4R";
                }
            } catch (Exception e) {
                AnalyticsTracker.logError(e);
            }
        } else if (printer.getPackages().get(0) instanceof StarMicronicsPrinter) {
            // Reached only when the first package is that transport type; a lookup by the package
            // path returns the model, port and address details.
            try {
                StarPrinterFinder.StarPrinterInfo info = StarPrinterFinder.findBluetoothPrinter(app, ((LibraryPack)printer.getPackages().get(0)).getPath());
                if (info.exception != null) {
                    AnalyticsTracker.logError(info.exception);
                } else {
                    if (info.modelName != null) {
                        printer.model += " " + info.modelName;
                    }
                    // Replaces the whole capability table, so earlier capabilities are dropped;
                    // the port name and the MAC address, stored under portSettings, are added only
                    // when present.
                    printer.capabilities = new Hashtable<String, String>();
                    if (info.portName != null) {
                        printer.capabilities.put("portName", info.portName);
                    }
                    if (info.macAddress != null) {
                        printer.capabilities.put("portSettings", info.macAddress);
                    }
                }
            } catch (Exception e) {
                AnalyticsTracker.logError(e);
            }
        }
    }
}
