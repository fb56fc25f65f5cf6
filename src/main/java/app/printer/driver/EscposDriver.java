/*
 * Declares a raster ESC/POS driver that lists two named models and a generic entry, all under the
 * same driver name, and renders jobs through EscPosRasterDriver.
 */
package app.printer.driver;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.EscPosRasterDriver;
import printer.driver.PrintJob2;

import java.util.ArrayList;
import java.util.List;

public class EscposDriver extends PrinterDriver {

    @Override
    public List<DriverEntry> getPrinters() {
        List<DriverEntry> out = new ArrayList<>();
        out.add(new DriverEntry(name, name, "Daruma DRM-380"));
        out.add(new DriverEntry(name, name, "AVPos MP800"));
        out.add(new DriverEntry(name, name, "Generic ESC/POS"));
        return out;
    }

    @Override
    public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
        // Detection returns only the two named models, each with score 0; the generic ESC/POS
        // entry is listed but never returned here. The "Printer001" keyword is what selects the
        // AVPos MP800 entry.
        List<DriverEntry> out = new ArrayList<>();
        if (capabilities.containsKeyword("daruma drm-380")) {
            out.add(new DriverEntry(name, name, "Daruma DRM-380", 0));
        }
        if (capabilities.containsKeyword("Printer001")) {
            out.add(new DriverEntry(name, name, "AVPos MP800", 0));
        }
        return out;
    }

    public EscposDriver(PrinterSettings s, PrintingPreferences o) {
        super("internal|||escpos", s, o);
    }

    @Override
    public PrintJob2 createFilter(String name, String uuid, BluetoothTransportBase transport) {
        return name.contains(this.name) ? new EscPosRasterDriver(this, name, uuid, settings, options, transport) : null;
    }
}
