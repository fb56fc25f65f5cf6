/*
 * Keeps one printer, and possibly its SANE scanner, reachable through one or more connections, and
 * ties discovery, saved settings and job dispatch together. Discovery code fills it from server
 * XML through parseDetails or readDetails. merge folds duplicates together by inserting their
 * connections in sorted order and uniting their ids. A driver attached by setDriverInfo supplies
 * option groups, and the chosen values are mirrored per content type in the options map. writeXml
 * and the XML constructor round-trip identity, owner, options, scan options and, for type 6, one
 * connection, while print jobs run one at a time on a static single-worker executor that logs an
 * analytics record after each.
 */
package app.printer.job;

import android.app.Application;
import android.content.Context;
import android.util.Pair;

import com.torrofen.printservice.ScanRequest;
import com.torrofen.printservice.core.printerparameters.SaneOption;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.printservice.core.scan.ScanController;

import app.log.AnalyticsTracker;
import app.print.ContentType;
import app.print.DriverOption;
import app.print.DriverOptionValue;
import app.print.DriverUtils;
import app.print.LibraryInstallListener;
import app.print.LibraryPack;
import app.print.OperationStatus;
import app.print.PrintJobListener;
import app.print.PrinterCapabilities;
import app.print.PrinterDriver;
import app.print.PrintingPreferences;
import app.print.ResultCode;

import app.print.model.BinaryPayload;
import app.print.model.OptionGroup;
import app.print.model.PrinterConfig;

import app.printer.details.PrinterMatcher;
import app.printer.details.PrinterStore;
import app.printer.details.UserInfo;
import app.printer.details.XmlUtils;

import app.printer.transport.BjnpPrinter;
import app.printer.transport.BluetoothPrinter;
import app.printer.transport.ConnectionComparator;
import app.printer.transport.ConnectionHolder;
import app.printer.transport.IppPrinter;
import app.printer.transport.LpdPrinter;
import app.printer.transport.RawPrinter;
import app.printer.transport.StarMicronicsPrinter;
import app.printer.transport.WprtPrinter;

import app.scan.ScanCallback;
import app.scan.ScanOption;

import app.transfer.BluetoothTransportBase;

import printer.driver.PrintJob2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements PrinterDriver by passing option and job calls to the attached PrintJob2 driver and
 * connection calls to its ConnectionHolder lists; most getters return the public fields filled by
 * the XML readers or by merge.
 */
public class Printer2 implements app.print.PrinterDriver {

    /**
     * Thread pool whose only addition is runJob, which wraps one print call and its analytics
     * logging into a single queued task.
     */
    static class PrintJobExecutor extends ThreadPoolExecutor {

        public PrintJobExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        }

        /**
         * Queues one job. The anonymous Thread is never started itself; it is passed only as a
         * Runnable, so the pool's worker calls its run method. Everything after driver.print runs
         * once print returns, so the analytics record describes the finished job.
         */
        public void runJob(final Application context, final Printer2 printer, final ScanRequest scanRequest, final PrintJobListener printJobListener) {
            execute(new Thread() {
                @Override
                public void run() {
                    try {
                        // Blocks this worker until the driver finishes; with a single worker,
                        // later jobs wait in jobQueue meanwhile.
                        ScanRequest.ScanResult result = printer.driver.print(scanRequest, printJobListener);
                        AnalyticsTracker.PrintJobInfo2 info = new AnalyticsTracker.PrintJobInfo2();

                        info.setSource(scanRequest.name);
                        info.getOptions().setCopies(scanRequest.settings.copies);
                        info.getOptions().setCollate(scanRequest.settings.autoRotate);
                        info.getOptions().setPagesRange(scanRequest.settings.pageRange);
                        info.getContent().setType(scanRequest.scanner.getName());
                        info.getContent().setPagesCount(result.pageCount);
                        info.getPrinter().setType(DriverUtils.typeToName(printer.type));
                        info.getPrinter().setModel(printer.getIdentifier());
                        info.getPrinter().setDriver(printer.driver.getId2());
                        info.getPrinter().setDriverPack(printer.driver.printerModel.name);
                        // Each optional group is looked up by id in the driver's current settings
                        // and recorded only when the driver exposes it, so a driver without, for
                        // example, a tray group leaves that field unset.
                        OptionGroup optionGroup = printer.driver.getSettings().getOptionGroup("paper");
                        if (optionGroup != null) {
                            info.getPrinter().setPaper(optionGroup.getValue().getId());
                        }
                        optionGroup = printer.driver.getSettings().getOptionGroup("printoutmode");
                        if (optionGroup != null) {
                            info.getPrinter().setPrintout(optionGroup.getValue().getId());
                        }
                        optionGroup = printer.driver.getSettings().getOptionGroup("duplexmode");
                        if (optionGroup != null) {
                            info.getPrinter().setDuplex(optionGroup.getValue().getId());
                        }
                        optionGroup = printer.driver.getSettings().getOptionGroup("tray");
                        if (optionGroup != null) {
                            info.getPrinter().setTray(optionGroup.getValue().getId());
                        }
                        optionGroup = printer.driver.getSettings().getOptionGroup("papertype");
                        if (optionGroup != null) {
                            info.getPrinter().setPaperType(optionGroup.getValue().getId());
                        }
                        optionGroup = printer.driver.getSettings().getOptionGroup("color_mode");
                        if (optionGroup != null) {
                            info.getPrinter().setColor(optionGroup.getValue().getId());
                        }
                        // Only PRINTING_ERROR and CANCEL are singled out; any other status is
                        // reported as successful.
                        switch (result.status) {
                        case PRINTING_ERROR:
                            info.setResult("failed");
                            break;
                        case CANCEL:
                            info.setResult("cancelled");
                            break;
                        default:
                            info.setResult("successful");
                        }
                        // The result page count comes from pageIndex, while the content page count
                        // above comes from pageCount.
                        info.setResultPagesCount(result.pageIndex);

                        AnalyticsTracker.logPrintJob(context, info);
                    } catch (Exception e) {
                        AnalyticsTracker.logError(e);
                    }
                }
            });
        }
    };

    /**
     * Unbounded queue shared by every printer; because it never rejects a task, the executor never
     * grows past its core size.
     */
    private static final LinkedBlockingQueue<Runnable> jobQueue = new LinkedBlockingQueue<>();
    /**
     * One core and one maximum thread, so jobs from every Printer2 run strictly one after another
     * in submission order. The 600-second keep-alive only affects threads above the core size, and
     * there are none here.
     */
    private static final PrintJobExecutor executor = new PrintJobExecutor(1, 1, 600, TimeUnit.SECONDS, jobQueue);
    /**
     * Numeric printer kind; adjustType and the XML constructor can rewrite it, and writeXml and
     * the constructor treat the value 6 specially.
     */
    public int type;

    /**
     * Scan option ids exposed by getScanOptions; other scanner options are hidden from those
     * callers but are still written by writeXml.
     */
    private static final List<String> scanOptionNames = Arrays.asList("depth", "mode", "resolution");

    /**
     * Confirmed connections, exposed through getPackages and inserted in ConnectionComparator
     * order by merge.
     */
    public CopyOnWriteArrayList<ConnectionHolder> transports;
    /**
     * Connections taken over from a scanner-bearing printer in merge; they are read by
     * getTransportAddress, adjustType and merge, but getPackages never offers them.
     */
    public transient CopyOnWriteArrayList<ConnectionHolder> pendingTransports;

    /**
     * Saved driver choices per content type: each option id maps to the chosen value id and a flag
     * telling whether the user picked it explicitly. setDriverInfo replays the entry for the
     * driver's size mode, validateOption updates it, and writeXml falls back to it when no driver
     * is attached.
     */
    private Map<ContentType, Map<String, Pair<String, Boolean>>> options;
    /**
     * Maps a scan option id to a value id; it is loaded from XML and replayed onto the scanner by
     * restoreScanSettings. volatile covers only the field reference, not updates inside the
     * HashMap.
     */
    private transient volatile Map<String, String> scanValues;
    /**
     * Null until setScanner is called. isScanAvailable, startScan, startScanWithFormat,
     * setScanOption, getScanOption and cancelScanner dereference it without a check, so they need
     * it set first.
     */
    private transient ScanController scanner = null;

    public CopyOnWriteArraySet<String> ids;

    public String title;
    public String model;
    /**
     * Copy of the attributes of the server's capabilities element, mapping each attribute name to
     * its value; it is rebuilt on every parse.
     */
    public Hashtable<String, String> capabilities;

    public String description;
    public UserInfo owner;
    /**
     * Taken from the server's online attribute: parseDetails accepts only the exact text True,
     * while readDetails accepts any letter case.
     */
    public boolean online;

    /**
     * Name of the connection chosen in installLibraryPack; getFullPath returns it and writeXml
     * persists it as current_transport_type_name.
     */
    public String transportTypeName;

    /**
     * Creates an empty printer of the given type; the identity fields stay null until
     * parseDetails, readDetails or merge fills them.
     */
    public Printer2(int type) {
        this.type = type;
        transports = new CopyOnWriteArrayList<>();
        pendingTransports = new CopyOnWriteArrayList<>();
        options = new HashMap<>();
        scanValues = new HashMap<>();
        ids = new CopyOnWriteArraySet<>();
    }

    /**
     * Syncs scanValues with the live scanner in a direction chosen by emptiness. An empty map
     * takes a snapshot of every current scanner value, while a non-empty map pushes each saved
     * value onto the option with the same id. Needs a non-null scanner. Example: a saved map of
     * resolution=300, against options depth, mode and resolution, sets only resolution; depth and
     * mode keep the scanner's values. A failing SetValue is logged and the remaining options are
     * still applied.
     */
    private void restoreScanSettings() {
        List<ScanOption> scanOptions = scanner.getOptions();
        if (scanValues.isEmpty()) {
            if (scanOptions != null) {
                for (ScanOption scanOption : scanOptions) {
                    // The cast requires every scanner option to be a SaneOption; the value id, not
                    // the value object, is stored, so it can later be written as text.
                    scanValues.put(((SaneOption) scanOption).getId(), ((SaneOption) scanOption).getValue().getId());
                }
            }
        } else {
            if (scanOptions != null) {
                // Saved ids with no matching option stay in the map untouched.
                for (String so : scanValues.keySet()) {
                    for (ScanOption scanOption : scanOptions) {
                        if (((SaneOption)scanOption).getId().equals(so)) {
                            try {
                                String v = scanValues.get(so);
                                ((SaneOption)scanOption).SetValue(v);
                            } catch (Exception e) {
                                AnalyticsTracker.logError(e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the grouped options format that writeXml produces. Each element child is named after a
     * ContentType constant and holds one element per option; that element's text is the value id
     * and its user_selected attribute marks an explicit choice. A name that is not a ContentType
     * constant makes valueOf throw. Option elements with no child node are skipped, and a repeated
     * content type replaces the earlier map.
     */
    private void readOptions(final Node node, Map datum) {
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            ContentType contentType = ContentType.valueOf(n.getNodeName());
            Map contentOptions = new HashMap<>();
            NodeList nl = n.getChildNodes();
            for (int j = 0; j < nl.getLength(); j++) {
                Node n2 = nl.item(j);
                if (n2.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                String optionName = n2.getNodeName();
                Node optionNode = n2.getFirstChild();
                if (optionNode != null) {
                    String optionValue = optionNode.getNodeValue();
                    // Only the exact lowercase text true counts as explicit. The attribute must be
                    // present, because getNamedItem returns null for a missing attribute and the
                    // value is read from that result directly.
                    boolean optionUserSelected = "true".equals(n2.getAttributes().getNamedItem("user_selected").getNodeValue());
                    contentOptions.put(optionName, new Pair<>(optionValue, optionUserSelected));
                }
            }
            datum.put(contentType, contentOptions);
        }
    }

    /**
     * Reads the older flat format, in which options sit directly under options with no content
     * type level, and spreads them over DEFAULT, FILES and IMAGES. The three paper variants go
     * only to their own type, under the shared key paper; every other option is copied to all
     * three. Example: paper_images=auto and duplexmode=default_long give IMAGES the entries
     * paper=(auto,false) and duplexmode=(long,true), while DEFAULT and FILES get only duplexmode.
     * Every element needs a child node, since its first child is read directly.
     */
    private void readLegacyOptions(Node node, Map datum) {
        NodeList nodes = node.getChildNodes();
        Map contentOptions = new HashMap<>();
        Map contentOptionsFile = new HashMap<>();
        Map contentOptionsImage = new HashMap<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            String name = n.getNodeName();
            String value = n.getFirstChild().getNodeValue();
            // Paper options count as user-chosen unless the value is auto in any letter case;
            // every other option counts as chosen. This is decided before the prefix is stripped
            // below, so default_auto still counts as chosen.
            boolean selected = name.startsWith("paper") ? !value.equalsIgnoreCase("auto") : true;
            // Strips the eight-character default_ prefix, so default_A4 is stored as A4.
            if (value.startsWith("default_")) {
                value = value.substring(8);
            }
            if (name.equals("paper")) {
                contentOptions.put("paper", new Pair<>(value, selected));
            } else if (name.equals("paper_files")) {
                contentOptionsFile.put("paper", new Pair<>(value, selected));
            } else if (name.equals("paper_images")) {
                contentOptionsImage.put("paper", new Pair<>(value, selected));
            } else {
                contentOptions.put(name, new Pair<>(value, selected));
                contentOptionsFile.put(name, new Pair<>(value, selected));
                contentOptionsImage.put(name, new Pair<>(value, selected));
            }
        }
        datum.put(ContentType.DEFAULT, contentOptions);
        datum.put(ContentType.FILES, contentOptionsFile);
        datum.put(ContentType.IMAGES, contentOptionsImage);
    }

    /**
     * Active driver, set only by setDriverInfo. Null means no driver has been attached;
     * getOptions, validateOption, installLibraryPack, writeXml and hasDriver check for that, while
     * getContext and runJob do not.
     */
    public PrintJob2 driver;
    @Override
    public int getType() {
        return type;
    }

    /**
     * When the printer has both confirmed and pending connections, its type becomes 10; otherwise
     * the type is left as it is. merge calls this only after something new was added.
     */
    public void adjustType() {
        if ((pendingTransports.size() > 0) && (transports.size() > 0)) {
            type = 10;
        }
    }

    /**
     * Attaches a driver and reconciles its option groups with the saved choices for the driver's
     * size mode. With no saved entry for that mode, the driver's current values are recorded.
     * Otherwise each saved value id is selected again when the driver still lists it. Example: a
     * saved paper=(A4,true) re-selects A4 as explicit, while a saved id the driver no longer
     * offers leaves the driver's current value in place. A null driver returns false and changes
     * nothing.
     */
    public boolean setDriverInfo(PrintJob2 job2) {
        boolean res = job2 != null;
        if (res) {
            driver = job2;
            driverName = job2.getId2();
            driverReadableName = job2.getDisplayName();
            // The options map is keyed by size mode, so a driver with a mode not seen before
            // starts a new selection map, which is stored in options right away.
            Map selections = options.get(job2.getSettings().getSizeMode());
            if (selections == null) {
                selections = new HashMap();
                options.put(job2.getSettings().getSizeMode(), selections);
            }
            List<DriverOption> optionList = job2.getSettings().getOptionGroups();
            // An empty map, whether new or loaded empty, counts as having no saved choices;
            // because the same map object already sits in options, filling it here records the
            // snapshot.
            if (selections.isEmpty()) {
                for (DriverOption option : optionList) {
                    OptionGroup oa = (OptionGroup)option;
                    selections.put(option.getId(), new Pair<String, Boolean>(oa.getValue().getId(), oa.isExplicit()));
                }
            } else {
                for (DriverOption option : optionList) {
                    String on = option.getId();
                    if (selections.containsKey(on)) {
                        for (DriverOptionValue ov : option.getValuesList()) {
                            if (ov.getId().equals(((Pair)selections.get(on)).first)) {
                                // A select that throws is logged and the remaining options are
                                // still restored; the saved explicit flag is passed along, so a
                                // value that was not chosen by the user stays marked as not
                                // explicit.
                                try {
                                    ((OptionGroup)option).select(ov, (Boolean)((Pair)selections.get(on)).second);
                                } catch (Exception e) {
                                    AnalyticsTracker.logError(e);
                                }
                            }
                        }
                    }
                }
            }
        }
        return res;
    }

    /**
     * Selects a value as an explicit user choice, mirrors it into the saved map for the current
     * size mode and saves the whole printer through PrinterStore. Without a driver only the
     * selection happens and nothing is saved. Returns whatever select returned.
     */
    @Override
    public boolean validateOption(Context context, DriverOption item, DriverOptionValue value) {
        boolean q = ((OptionGroup) item).select(value, true);
        if (driver != null) {
            Map selections = options.get(driver.getSettings().getSizeMode());
            if (selections != null ) {
                selections.put(item.getId(), new Pair<String, Boolean>(value.getId(), true));
            }
            PrinterStore.saveCurrentPrinter(context, this);
        }
        return q;
    }

    /**
     * Sets a scanner option and, if the scanner accepts it, records its value id in scanValues and
     * saves the printer through PrinterStore. Returns whether the first set succeeded. Needs
     * scanner set; SaneException propagates to the caller.
     */
    public boolean setScanOption(Context context, String id, BinaryPayload value) throws SaneNative.SaneException {
        boolean wasSet = scanner.setOptionValue(id, value);
        if (wasSet) {
            if (scanner.setOptionValue(id, value)) {
                scanValues.remove(id);
                scanValues.put(id, value.getId());
                PrinterStore.saveCurrentPrinter(context, this);
            }
        }
        return wasSet;
    }

    /**
     * Returns the scanner's current value for the id; needs scanner set.
     */
    public BinaryPayload getScanOption(String id) {
        BinaryPayload op = scanner.getOptionValue(id);
        return op;
    }

    /**
     * Returns the driver's live option groups, or a new empty list before a driver is attached, so
     * callers can iterate without a null check.
     */
    @Override
    public List<DriverOption> getOptions() {
        List<DriverOption> l;
        if (driver != null) {
            l = driver.getSettings().getOptionGroups();
        } else {
            l = new ArrayList<>();
        }
        return l;
    }

    @Override
    public String getVendor() {
        // Returns the driver's display name as stored by setDriverInfo or read from XML, so it is
        // available even when no driver object is attached.
        return driverReadableName;
    }

    @Override
    public String getOwner() {
        // owner must have been set, by parseDetails, readDetails, merge or the XML constructor,
        // before this is called.
        return owner.name;
    }

    @Override
    public String getName() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public PrinterCapabilities getContext() {
        // Needs a driver; unlike getOptions, this has no null check.
        return driver.getSettings();
    }

    @Override
    public List<LibraryPack> getPackages() {
        // Copies only confirmed connections into a new list; the index passed to
        // installLibraryPack refers to this same order.
        List<LibraryPack> res = new ArrayList<>();
        res.addAll(transports);
        return res;
    }

    @Override
    public void installLibraryPack(Context context, int index, LibraryInstallListener listener) {
        // Does nothing without a driver, and in that case the listener is never called.
        if (driver != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs on a new thread on each call; the listener gets start and then one
                    // onResult. An index outside transports makes get throw, which is reported
                    // through the failure path below.
                    try {
                        listener.start();
                        BluetoothTransportBase transport = transports.get(index).getTransport();
                        // checkStatus runs before setDocument, so a connection that fails its
                        // check is never handed to the driver or saved as current.
                        transport.checkStatus();
                        driver.setDocument(transport);
                        transportTypeName = transports.get(index).getName();
                        PrinterStore.saveCurrentPrinter(context, Printer2.this);
                        listener.onResult(OperationStatus.OK);
                    } catch (Exception e) {
                        AnalyticsTracker.logError(e);
                        OperationStatus status = OperationStatus.SETUP_ERROR;
                        ResultCode code = ResultCode.ERROR_TRANSPORT;
                        // The exception text reaches the listener inside the result code attached
                        // to the status.
                        code.setMessage(e.getMessage());
                        status.setResultCode(code);
                        listener.onResult(status);
                    }
                }
            }).start();
        }
    }

    /**
     * Checks the first confirmed connection, which after merge is first in ConnectionComparator
     * order. With no connections it throws a bare Exception without a message, and any exception
     * from checkStatus also propagates.
     */
    public void initTransport() throws Exception {
        List<LibraryPack> li = getPackages();
        if (li != null && li.size()>0) {
            ((ConnectionHolder) li.get(0)).getTransport().checkStatus();
        } else {
            Exception e = new Exception();
            throw e;
        }
    }

    /**
     * Returns the host of the first confirmed connection, falling back to the first pending one
     * only when that gives null; it is null when both lists are empty. Each loop breaks after one
     * element, so only the first entry of each list is looked at.
     */
    public String getTransportAddress() {
        String address = null;
        List<LibraryPack> lpList = getPackages();
        for (LibraryPack lp : lpList) {
            address = PrinterStore.extractHost(lp.getPath());
            break;
        }
        if (address == null) {
            List<ConnectionHolder> pList = pendingTransports;
            for (ConnectionHolder p : pList) {
                address = PrinterStore.extractHost(p.getPath());
                break;
            }
        }
        return address;
    }

    /**
     * Returns null when there is no scanner or the scanner reports no options; otherwise returns a
     * new list holding only the depth, mode and resolution options, in the scanner's order.
     */
    public List<ScanOption> getScanOptions() {
        List<ScanOption> result = null;
        if (scanner != null) {
            List<ScanOption> scannerOptions = scanner.getOptions();
            if (scannerOptions != null) {
                result = new ArrayList<ScanOption>();
                for (ScanOption o : scannerOptions) {
                    if (scanOptionNames.contains(o.getId())) {
                        result.add(o);
                    }
                }
            }
        }
        return result;
    }

    public boolean hasSaneDevice() {
        boolean result = false;
        if (SaneNative.libStatus() == 0) {
            for (String s : ids) {
                if (s.startsWith("sane://")) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * True when any confirmed connection is an IppPrinter; pending connections are not checked.
     */
    public boolean hasIppTransport() {
        boolean result = false;
        List<ConnectionHolder> cl = transports;
        for (ConnectionHolder ch : cl) {
            if (ch instanceof IppPrinter) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Needs scanner set; runs a full scan through the scanner's startScan.
     */
    public boolean startScan(ScanCallback callback, String mimeList[], int w, int h, boolean autorotate) {
        return scanner.startScan(callback, mimeList, w, h, autorotate);
    }

    /**
     * Calls the scanner's startPreview with the same arguments; needs scanner set.
     */
    public boolean startScanWithFormat(ScanCallback callback, String mimeList[], int w, int h, boolean autorotate) {
        return scanner.startPreview(callback, mimeList, w, h, autorotate);
    }

    /**
     * Driver id and display name, set by setDriverInfo and persisted as drv_name and
     * drv_readable_name.
     */
    public String driverName;
    public String driverReadableName;

    @Override
    public String getFullPath() {
        return transportTypeName;
    }

    @Override
    public String getIdentifier() {
        return model;
    }

    /**
     * Equality with another Printer2 is decided by PrinterMatcher; null and objects of other types
     * never compare equal.
     */
    @Override
    public boolean equals(final Object opp) {
        boolean res = false;
        if (opp != null) {
            if (opp instanceof Printer2) {
                res = PrinterMatcher.matches(this, (Printer2) opp);
            }
        }
        return res;
    }

    /**
     * Fills identity fields from a server details element and returns the id it registered, built
     * as public-id@domainName: public-id p7 under domain office gives p7@office. Each call
     * overwrites online, description, title, model and capabilities, and adds a new id without
     * removing older ones. owner changes only when an owner element exists; otherwise the previous
     * owner stays.
     */
    public String parseDetails(Element eDetails, String domainName) {
        String main = null;
        String base = XmlUtils.getText(eDetails, "public-id");
        main = base + "@" + domainName;
        ids.add(main);

        // Case-sensitive: only True counts as online.
        online = "True".equals(eDetails.getAttribute("online")) ;
        description = XmlUtils.getText(eDetails, "location");
        title = XmlUtils.getText(eDetails, "title");
        model = XmlUtils.getText(eDetails, "model");

        Element eOwner = XmlUtils.getElement(eDetails, "owner");
        if (eOwner != null) {
            owner = new UserInfo();
            owner.readFromXml(eOwner);
        }

        Element eServerProperties = XmlUtils.getElement(eDetails, "details");
        // A new table on each call, so capabilities from an earlier parse do not linger.
        capabilities = new Hashtable<String, String>();
        Element eCapabilities = XmlUtils.getElement(eServerProperties, "capabilities");
        if (eCapabilities != null) {
            NamedNodeMap attributes = eCapabilities.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node n = attributes.item(i);
                capabilities.put(n.getNodeName(), n.getNodeValue());
            }
        }

        return main;
    }

    /**
     * Parses like parseDetails with these differences: the raw public-id is added without a
     * domain, online is compared in any letter case, and a missing owner element falls back to
     * defaultOwner. Nothing is returned.
     */
    public void readDetails(UserInfo defaultOwner, Element eDetails) {
        ids.add(XmlUtils.getText(eDetails, "public-id"));

        // Lowercased first, so True, TRUE and true all count as online.
        online = "true".equals(eDetails.getAttribute("online").toLowerCase());
        description = XmlUtils.getText(eDetails, "location");
        title = XmlUtils.getText(eDetails, "title");
        model = XmlUtils.getText(eDetails, "model");

        // Without an owner element the given owner is used
        Element eOwner = XmlUtils.getElement(eDetails, "owner");
        if (eOwner != null) {
            owner = new UserInfo();
            owner.readFromXml(eOwner);
        } else {
            owner = defaultOwner;
        }

        Element eServerProperties = XmlUtils.getElement(eDetails, "details");
        capabilities = new Hashtable<String, String>();
        Element eCapabilities = XmlUtils.getElement(eServerProperties, "capabilities");
        if (eCapabilities != null) {
            NamedNodeMap attributes = eCapabilities.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node n = attributes.item(i);
                capabilities.put(n.getNodeName(), n.getNodeValue());
            }
        }
    }

    /**
     * Appends at the end without sorting, unlike merge; merge's binary search relies on the list
     * being in ConnectionComparator order.
     */
    public void addPendingTransport(ConnectionHolder transport) {
        pendingTransports.add(transport);
    }

    /**
     * Appends at the end without sorting, the same as addPendingTransport.
     */
    public void addTransport(ConnectionHolder connectionHolder) {
        transports.add(connectionHolder);
    }

    /**
     * Needs scanner set; reports the scanner's own readiness.
     */
    public boolean isScanAvailable() {
        return scanner.isReady();
    }

    /**
     * Folds another printer describing the same device into this one and returns whether any
     * connection was added. The argument must be a Printer2, since it is cast. Ids are always
     * united, but the return value and the adjustType call depend only on new connections.
     */
    public boolean merge(PrinterDriver drv) {
        Printer2 d = (Printer2) drv;
        boolean integrated = false;

        // A scanner entry with no confirmed connections takes over the other side's identity and
        // capabilities. This check uses this printer's ids from before the other's ids are added
        // below.
        if (hasSaneDevice() && (transports.isEmpty())) {
            owner = d.owner;
            title = d.title;
            model = d.model;
            capabilities = d.capabilities;
        }

        // Pending connections and the scanner are taken only from a side that itself has a SANE
        // device; the scanner is replaced each time a new pending connection is found.
        if (d.hasSaneDevice()) {
            for (ConnectionHolder transportBluetooth : d.pendingTransports) {
                if (!pendingTransports.contains(transportBluetooth)) {
                    integrated = true;
                    setScanner(d.scanner);
                    // binarySearch requires pendingTransports to be in ConnectionComparator order
                    // already. A negative result encodes the insertion point as -(point)-1, so -3
                    // inserts at 2. A non-negative result means the comparator found an equal
                    // element, and the new one goes in front of it. contains uses equals, which
                    // may not agree with the comparator, so both checks run.
                    int index = Collections.binarySearch(pendingTransports, transportBluetooth, new ConnectionComparator());
                    if (index < 0) {
                        pendingTransports.add(-index - 1, transportBluetooth);
                    } else {
                        pendingTransports.add(index, transportBluetooth);
                    }
                }
            }
        }
        // Confirmed connections are merged the same way whether or not either side has a scanner;
        // getPackages returns a copy, so inserting here does not disturb the loop.
        for (LibraryPack lp : drv.getPackages()) {
            ConnectionHolder transport = (ConnectionHolder) lp;
            if (!transports.contains(transport)) {
                int index = Collections.binarySearch(transports, transport, new ConnectionComparator());
                if (index < 0) {
                    transports.add(-index - 1, transport);
                } else {
                    transports.add(index, transport);
                }
                integrated = true;
            }
        }
        // Ids are united even when no connection was added, so the returned flag can be false
        // while ids changed.
        for (String id : d.ids) {
            ids.add(id);
        }
        // Replays or snapshots scan values on the current scanner; this needs this.scanner set,
        // either earlier or by the setScanner call above.
        if (d.hasSaneDevice()) {
            restoreScanSettings();
        }
        if (integrated) {
            adjustType();
        }
        return integrated;
    }

    /**
     * Replaces the scanner used by every scan method; merge also calls this.
     */
    public void setScanner(ScanController scanner) {
        this.scanner = scanner;
    }

    /**
     * Needs scanner set.
     */
    public void cancelScanner() {
        this.scanner.cancel();
    }

    /**
     * Appends a printer element holding everything the XML constructor reads back: ids, type,
     * identity, owner fields, driver names, options, scan options and, for type 6, the first
     * confirmed connection. owner must be non-null, since each of its fields is read directly.
     */
    public void writeXml(Element root) {
	    Element element = XmlUtils.addElement(root, "printer");
		
		for (String id : ids) {
			XmlUtils.addTextElement(element, "id", id);
		}
		XmlUtils.addTextElement(element, "type", Integer.toString(type));
		XmlUtils.addTextElement(element, "title", title);
		XmlUtils.addTextElement(element, "model", model);
		XmlUtils.addTextElement(element, "description", description);

        XmlUtils.addTextElement(element, "current_transport_type_name", transportTypeName);
		XmlUtils.addTextElement(element, "owner.address", owner.address);
		XmlUtils.addTextElement(element, "owner.city", owner.city);
		XmlUtils.addTextElement(element, "owner.country", owner.country);
		XmlUtils.addTextElement(element, "owner.email", owner.mail);
		XmlUtils.addTextElement(element, "owner.id", owner.accountId);
		XmlUtils.addTextElement(element, "owner.login", owner.login);
		XmlUtils.addTextElement(element, "owner.name", owner.name);
		XmlUtils.addTextElement(element, "owner.nick", owner.nick);
		XmlUtils.addTextElement(element, "owner.password", owner.password);
		XmlUtils.addTextElement(element, "owner.phone", owner.phone);
		XmlUtils.addTextElement(element, "owner.state", owner.state);
		XmlUtils.addTextElement(element, "owner.zip", owner.zip);

        XmlUtils.addTextElement(element, "drv_name", driverName);
        XmlUtils.addTextElement(element, "drv_readable_name", driverReadableName);

        // With a driver attached, the driver's live choices are written; otherwise the saved map
        // is written. Both use the grouped layout of content type elements with one child per
        // option, each carrying user_selected and a text value.
        if (driver != null) {
            Element eOpt = XmlUtils.addElement(element, "options");
            // The same option groups are written under every ContentType name, because the
            // driver's settings do not depend on the loop variable; only the saved map keeps
            // distinct choices per type.
            for (ContentType contentType : ContentType.values()) {
                PrinterConfig config = driver.getSettings();
                if (config != null) {
                    Element eSizeOpt = XmlUtils.addElement(eOpt, contentType.name());
                    List<DriverOption> optionList = config.getOptionGroups();
                    for (DriverOption option : optionList) {
                        OptionGroup oa = (OptionGroup)option;
                        Element eOption = null;
                        Document owner = eSizeOpt.getOwnerDocument();
                        // Option ids become element names, so each id must be a valid XML name.
                        eOption = owner.createElement(option.getId());
                        eOption.setAttribute("user_selected",  oa.isExplicit() ? "true" : "false");
                        eOption.appendChild(owner.createTextNode(oa.getValue().getId()));
                        eSizeOpt.appendChild(eOption);
                    }
                }
            }
        } else if (options != null) {
            // Only content types that have a saved map get a group element.
            Element eOpt = XmlUtils.addElement(element, "options");
            for (ContentType contentType : ContentType.values()) {
                Map<String, Pair<String, Boolean>> ro = options.get(contentType);
                if (ro != null) {
                    Element eSizeOpt = XmlUtils.addElement(eOpt, contentType.name());
                    Iterator i = ro.entrySet().iterator();
                    while (i.hasNext()) {
                        Map.Entry entry = (Map.Entry) i.next();
                        Element eOption = null;
                        Document owner = eSizeOpt.getOwnerDocument();
                        eOption = owner.createElement((String)entry.getKey());
                        eOption.setAttribute("user_selected", (Boolean)((Pair<String, Boolean>)entry.getValue()).second ? "true" : "false");
                        eOption.appendChild(owner.createTextNode((String)((Pair<String, Boolean>)entry.getValue()).first));
                        eSizeOpt.appendChild(eOption);
                    }
                }
            }
        }

        if (hasSaneDevice()) {
            if (scanner != null) {
                List<ScanOption> scanOptions = scanner.getOptions();
                if (scanOptions != null) {
                    Element eSopt = XmlUtils.addElement(element, "scan_options");
                    for (ScanOption o : scanOptions) {
                        XmlUtils.addTextElement(eSopt, ((SaneOption)o).getId(), ((SaneOption)o).getValue().getId());
                    }
                }
            }
        }

        // Type 6 persists only the first confirmed connection, which is enough for the constructor
        // to rebuild it; transports must not be empty here.
        if (type == 6) {
            ConnectionHolder transport = transports.get(0);
            XmlUtils.addTextElement(element, "transport_type.id", transport.id);
            XmlUtils.addTextElement(element, "transport_type.name", transport.name);
            XmlUtils.addTextElement(element, "transport_type.connectionString", transport.connectionString);
        }

	}

    /**
     * Rebuilds a printer from an element written by writeXml. getElementsByTagName searches all
     * descendants, not only direct children, so nested elements with the same names are picked up
     * too. type must be present and numeric, or Integer.valueOf throws. scanner and driver stay
     * null here.
     */
    public Printer2(Element element, PrintingPreferences prefs, Context context) {
        ids = new CopyOnWriteArraySet<String>();
        transports = new CopyOnWriteArrayList<>();
        pendingTransports = new CopyOnWriteArrayList<>();

        NodeList idlist = element.getElementsByTagName("id");
        for (int i = 0; i < idlist.getLength(); i++) {
            if ((idlist.item(i).getNodeType() == Node.ELEMENT_NODE) && idlist.item(i).getNodeName().equals("id")) {
                NodeList ids2 = idlist.item(i).getChildNodes();
                for (int j = 0; j < ids2.getLength(); j++) {
                    // Every child node of an id element is added, normally its single text node.
                    ids.add(ids2.item(j).getNodeValue());
                }
            }
        }
        options = new HashMap();
        type = Integer.valueOf(XmlUtils.getText(element, "type"));
        title = XmlUtils.getText(element, "title");
        model = XmlUtils.getText(element, "model");
        description = XmlUtils.getText(element, "description");
        transportTypeName = XmlUtils.getText(element, "current_transport_type_name");

        owner = new UserInfo();
        owner.address = XmlUtils.getText(element, "owner.address");
        owner.city = XmlUtils.getText(element, "owner.city");
        owner.country = XmlUtils.getText(element, "owner.country");
        owner.mail = XmlUtils.getText(element, "owner.email");
        owner.accountId = XmlUtils.getText(element, "owner.id");
        owner.login = XmlUtils.getText(element, "owner.login");
        owner.name = XmlUtils.getText(element, "owner.name");
        owner.nick = XmlUtils.getText(element, "owner.nick");
        owner.password = XmlUtils.getText(element, "owner.password");
        owner.phone = XmlUtils.getText(element, "owner.phone");
        owner.state = XmlUtils.getText(element, "owner.state");
        owner.zip = XmlUtils.getText(element, "owner.zip");

        driverName = XmlUtils.getText(element, "drv_name");
        driverReadableName = XmlUtils.getText(element, "drv_readable_name");

        // Only the first options element is read, because of the break after the chosen reader
        // runs.
        NodeList eOpts = element.getElementsByTagName("options");
        if (eOpts.getLength() > 0) {
            options.clear();
        }
        for (int i = 0; i < eOpts.getLength(); i++) {
            Node eOptsNode = eOpts.item(i);
            if ((eOptsNode.getNodeType() == Node.ELEMENT_NODE) && eOptsNode.getNodeName().equals("options")) {
                NodeList children = eOptsNode.getChildNodes();
                // Only a DEFAULT group marks options grouped by content type
                boolean legacy = true;
                for (int j = 0; j < children.getLength(); j++) {
                    Node n = children.item(j);
                    if (n.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    if (n.getNodeName().equals(ContentType.DEFAULT.name())) {
                        legacy = false;
                        break;
                    } else if (n.getNodeName().equals("paper")) {
                        legacy = true;
                        break;
                    }
                }
                // Example: an options element whose first matching child is DEFAULT goes to
                // readOptions, while one whose first matching child is paper goes to
                // readLegacyOptions. The scan stops at whichever comes first, and if neither
                // appears the legacy reader is used.
                if (legacy) {
                    readLegacyOptions(eOptsNode, options);
                } else {
                    readOptions(eOptsNode, options);
                }
                break;
            }
        }

        // Scan option values are kept only in scanValues until a scanner is attached and
        // restoreScanSettings applies them; each element child must have a text child.
        scanValues = new HashMap<String, String>();
        NodeList eScanOpts = element.getElementsByTagName("scan_options");
        if (eScanOpts != null) {
            for (int i = 0; i < eScanOpts.getLength(); i++) {
                if ((eScanOpts.item(i).getNodeType() == Node.ELEMENT_NODE) && eScanOpts.item(i).getNodeName().equals("scan_options")) {
                    NodeList ids2 = eScanOpts.item(i).getChildNodes();
                    for (int j = 0; j < ids2.getLength(); j++) {
                        if (ids2.item(j).getNodeType() == Node.ELEMENT_NODE) {
                            scanValues.put(ids2.item(j).getNodeName(), ids2.item(j).getFirstChild().getNodeValue());
                        }
                    }
                }
            }
        }
        // Rebuilds the single connection written for type 6, choosing its class by the saved name.
        // A Bluetooth connection also switches type to 1 and sets transportTypeName, so the next
        // writeXml writes no transport_type block. If building throws, the exception is logged and
        // the connection is not added.
        if (type == 6) {
            try {
                String id = XmlUtils.getText(element, "transport_type.id");
                String trn = XmlUtils.getText(element, "transport_type.name");
                String connStr = XmlUtils.getText(element, "transport_type.connectionString");
                ConnectionHolder transport = null;
                if ("RAW".equals(trn)) {
                    transport = new RawPrinter(id, connStr, prefs);
                } else if ("LPD".equals(trn)) {
                    transport = new LpdPrinter(id, connStr, prefs);
                } else if ("IPP".equals(trn)) {
                    transport = new IppPrinter(id, connStr, prefs);
                } else if ("BJNP".equals(trn)) {
                    transport = new BjnpPrinter(id, connStr, prefs);
                } else if ("WPRT".equals(trn)) {
                    transport = new WprtPrinter(id, connStr, prefs);
                } else if ("StarMicronics".equals(trn)) {
                    transport = new StarMicronicsPrinter(id);
                } else if ("Bluetooth".equals(trn)) {
                    transport = new BluetoothPrinter(id, connStr, BluetoothPrinter.DEFAULT_MODE, true, context);
                    type = 1;
                    transportTypeName = "Bluetooth";
                }
                transports.add(transport);
            } catch (Exception e) {
                AnalyticsTracker.logError(e);
            }
        }
    }

    public boolean hasDriver() {
        return driver != null;
    }

    public boolean isScannerNull() {
        return scanner == null;
    }

    /**
     * Hands the job to the static single-worker executor and returns at once; the listener is
     * passed on to the driver's print call.
     */
    @Override
    public void init(Application context, ScanRequest scanRequest, PrintJobListener printJobListener) {
        executor.runJob(context, this, scanRequest, printJobListener);
    }

    @Override
    public List<DriverOptionValue> getOptionValues(DriverOption item) {
        return item.getValuesList();
    }

    @Override
    public DriverOptionValue getSelectedValue(DriverOption item) {
        return item.getValue();
    }

    public Set<String> getIds() {
        return ids;
    }

    /**
     * Stores the path name as the description, which writeXml persists.
     */
    @Override
    public void setPathName(String pathName) {
        this.description = pathName;
    }

    public void setTransportTypeName(String transportTypeName) {
        this.transportTypeName = transportTypeName;
    }
}
