/*
 * Holds one instance of each of the 35 driver classes, built in a fixed order in the constructor,
 * and routes every lookup through that list. detect gathers and ranks the families' matches for a
 * capabilities object; it serves both findDrivers for a saved printer and the tree built by
 * createJobFromParams. createFilter asks the families in list order to build a job for a driver
 * path, and the three public job builders differ only in the transport and names they pass to it.
 * Library checks and installs go straight to the DiscoverCallback given to the constructor.
 */
package model;

import android.app.Application;

import app.print.DiscoverCallback;
import app.print.FileNode;
import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.printer.driver.AbleSystemsDriver;
import app.printer.driver.AirPrintUrfDriver;
import app.printer.driver.BrotherInkjetDriver;
import app.printer.driver.BrotherLaserDriver;
import app.printer.driver.BrotherPrinterDriver;
import app.printer.driver.CanonBjnpJpegDriver;
import app.printer.driver.CanonBjnpRasterDriver;
import app.printer.driver.CanonCaptDriver;
import app.printer.driver.CanonUfrDriver;
import app.printer.driver.DatamaxDriver;
import app.printer.driver.EltronEplDriver;
import app.printer.driver.EpsonEscposDriver;
import app.printer.driver.EpsonEscprDriver;
import app.printer.driver.EscposDriver;
import app.printer.driver.FujitsuDriver;
import app.printer.driver.GutenprintDriver;
import app.printer.driver.Gwp80Driver;
import app.printer.driver.HplipDriver;
import app.printer.driver.KodakOplDriver;
import app.printer.driver.OkiMl9PinDriver;
import app.printer.driver.PanasonicJbigDriver;
import app.printer.driver.PlanOnPrintStikDriver;
import app.printer.driver.PrtMptDriver;
import app.printer.driver.RegoDriver;
import app.printer.driver.RicohJbigDriver;
import app.printer.driver.RongtaDriver;
import app.printer.driver.SplixDriver;
import app.printer.driver.SprocketDriver;
import app.printer.driver.SprtKeenerDriver;
import app.printer.driver.StarMicronicsDriver;
import app.printer.driver.ToshibaHspDriver;
import app.printer.driver.ToshibaTpclDriver;
import app.printer.driver.TscAlphaDriver;
import app.printer.driver.WoosimDriver;
import app.printer.driver.ZebraFamilyDriver;
import app.printer.driver.PrinterDriver;
import app.printer.job.DriverEntry;
import app.printer.job.Printer2;
import app.printer.job.PrinterCapabilities;
import app.printer.transport.ConnectionHolder;
import app.transfer.BluetoothTransportBase;
import app.transfer.NullTransport;
import printer.driver.PrintJob2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Knows every driver family: finds the drivers that fit a printer, lists them all as a tree, and
 * creates the print job (filter) for a chosen driver on a connection. Driver libraries are
 * checked and installed through the DiscoverCallback.
 */
public class JobFactory {

    /**
     * Name of the tree branch holding the compatible and generic matches of a printer.
     */
    private static final String POSSIBLY_COMPATIBLE = "_pos_com_";

    private final DiscoverCallback libraries;
    /**
     * Order matters here: createFilter returns the first family's job, and both detect and the
     * maker branches keep this order among entries that tie.
     */
    private final List<PrinterDriver> drivers = new ArrayList<>();

    /**
     * Every family gets the same settings and preferences; some families also receive the
     * Application.
     */
    public JobFactory(PrinterSettings settings, PrintingPreferences preferences, Application app, DiscoverCallback libraries) {
        this.libraries = libraries;
        drivers.add(new AbleSystemsDriver(settings, preferences));
        drivers.add(new AirPrintUrfDriver(settings, preferences));
        drivers.add(new BrotherInkjetDriver(settings, preferences));
        drivers.add(new BrotherLaserDriver(settings, preferences));
        drivers.add(new BrotherPrinterDriver(settings, preferences));
        drivers.add(new CanonBjnpJpegDriver(settings, preferences, app));
        drivers.add(new CanonBjnpRasterDriver(settings, preferences));
        drivers.add(new CanonCaptDriver(settings, preferences));
        drivers.add(new CanonUfrDriver(settings, preferences));
        drivers.add(new DatamaxDriver(settings, preferences));
        drivers.add(new EltronEplDriver(settings, preferences));
        drivers.add(new EpsonEscposDriver(settings, preferences));
        drivers.add(new EpsonEscprDriver(settings, preferences, app));
        drivers.add(new EscposDriver(settings, preferences));
        drivers.add(new FujitsuDriver(settings, preferences));
        drivers.add(new GutenprintDriver(settings, preferences, app));
        drivers.add(new Gwp80Driver(settings, preferences));
        drivers.add(new HplipDriver(settings, preferences, app));
        drivers.add(new KodakOplDriver(settings, preferences));
        drivers.add(new OkiMl9PinDriver(settings, preferences));
        drivers.add(new PanasonicJbigDriver(settings, preferences));
        drivers.add(new PlanOnPrintStikDriver(settings, preferences));
        drivers.add(new PrtMptDriver(settings, preferences));
        drivers.add(new RegoDriver(settings, preferences));
        drivers.add(new RicohJbigDriver(settings, preferences));
        drivers.add(new RongtaDriver(settings, preferences));
        drivers.add(new SplixDriver(settings, preferences, app));
        drivers.add(new SprocketDriver(settings, preferences, app));
        drivers.add(new SprtKeenerDriver(settings, preferences));
        drivers.add(new StarMicronicsDriver(settings, preferences, app));
        drivers.add(new ToshibaHspDriver(settings, preferences));
        drivers.add(new ToshibaTpclDriver(settings, preferences));
        drivers.add(new TscAlphaDriver(settings, preferences));
        drivers.add(new WoosimDriver(settings, preferences));
        drivers.add(new ZebraFamilyDriver(settings, preferences));
    }

    /**
     * Every family's matches, best score first (0 exact, 1 compatible, 2 generic).
     */
    private List<DriverEntry> detect(PrinterCapabilities capabilities) {
        List<DriverEntry> result = new ArrayList<>();
        for (PrinterDriver driver : drivers) {
            List<DriverEntry> found = driver.detectPrinters(capabilities);
            // A family returning null has no match and adds nothing, the same as an empty list.
            if (found != null) {
                result.addAll(found);
            }
        }
        // Collections.sort is stable, so entries of equal type keep the family order of the
        // drivers list; for example, two type 1 matches from the second and fifth families stay in
        // that order after the sort.
        Collections.sort(result, (e1, e2) -> Integer.compare(e1.type, e2.type));
        return result;
    }

    public List<DriverEntry> findDrivers(Printer2 printer) {
        return detect(new PrinterCapabilities(printer));
    }

    /**
     * The driver tree: with params, the exact matches first and the other matches in the
     * possibly-compatible branch; then every driver, one branch per maker (the first word of the
     * model name).
     */
    public FileNode createJobFromParams(PrinterCapabilities.Params params) {
        FileNode root = new FileNode("");
        // A null params skips detection entirely, leaving a tree made only of the maker branches.
        if (params != null) {
            FileNode compatible = new FileNode(POSSIBLY_COMPATIBLE);
            // Type 0 entries go straight into the root's entries and every other type into the
            // compatible branch, which keeps detect's ranking.
            for (DriverEntry entry : detect(new PrinterCapabilities(params))) {
                (entry.type == 0 ? root : compatible).entries.add(entry);
            }
            // The compatible branch is added only when it is non-empty, and before any maker
            // branch, so when present it is the first child.
            if (!compatible.entries.isEmpty()) {
                root.children.add(compatible);
            }
        }
        // Keyed case-insensitively, so makers that differ only in case share one branch named by
        // the first spelling seen, and branches come out in alphabetical order.
        Map<String, FileNode> makers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (PrinterDriver driver : drivers) {
            List<DriverEntry> printers = driver.getPrinters();
            // A family with no printer list contributes nothing to the maker branches.
            if (printers == null) {
                continue;
            }
            for (DriverEntry entry : printers) {
                // The maker is the first space-separated word of the trimmed name: "Acme LX 300"
                // gives "Acme", and a blank name gives the empty string, which sorts first.
                String maker = entry.printerName.trim().split(" ")[0];
                FileNode node = makers.get(maker);
                if (node == null) {
                    node = new FileNode(maker);
                    makers.put(maker, node);
                }
                node.entries.add(entry);
            }
        }
        // values() iterates in the map's sorted order, so the maker branches follow the compatible
        // branch alphabetically.
        root.children.addAll(makers.values());
        return root;
    }

    /**
     * The first family that accepts the driver path builds the job; null when none does.
     */
    private PrintJob2 createFilter(String driverPath, String printerName, BluetoothTransportBase transport) {
        // Families are asked in constructor order and the first non-null job wins, so if two
        // families accept the same path the earlier one builds it.
        for (PrinterDriver driver : drivers) {
            PrintJob2 job = driver.createFilter(driverPath, printerName, transport);
            if (job != null) {
                return job;
            }
        }
        return null;
    }

    /**
     * A job with no printer behind it, to show a driver's options.
     */
    public PrintJob2 createJob(DriverEntry entry) {
        // The NullTransport is named after the printer and gets an empty second argument, so the
        // job is not tied to any ConnectionHolder.
        return createFilter(entry.driverPath, entry.printerName, new NullTransport(entry.printerName, ""));
    }

    public PrintJob2 createEntryJob(ConnectionHolder connection, DriverEntry entry) {
        // Same lookup as createJob, but the job writes to the connection's transport.
        return createFilter(entry.driverPath, entry.printerName, connection.getTransport());
    }

    /**
     * Rebuilds the job of a saved printer from its driver path and name; null without a saved
     * driver.
     */
    public PrintJob2 createTransportJob(ConnectionHolder connection, Printer2 printer) {
        // Without a stored driver path there is nothing for the families to match, so no lookup is
        // made.
        if (printer.driverName == null) {
            return null;
        }
        // The saved printer's driverName serves as the driver path, and driverReadableName as the
        // printer name passed to the families.
        return createFilter(printer.driverName, printer.driverReadableName, connection.getTransport());
    }

    /**
     * True when the library is installed; libraries that no driver needs count as installed.
     */
    public boolean isLibrarySupported(String libraryId) {
        return libraries.isSupported(libraryId);
    }

    /**
     * True when the library can be downloaded.
     */
    public boolean isLibraryInstalled(String libraryId) {
        return libraries.isAvailable(libraryId);
    }

    public void installLibrary(String libraryId, DiscoverCallback.DiscoverListener listener) {
        libraries.discover(libraryId, listener);
    }
}
