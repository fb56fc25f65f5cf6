/*
 * Lists and detects a single thermal model family and hands matching devices to
 * ThermalRasterDriver. Named models use the identifier name + "_2inch", while the generic entry
 * uses the bare name, so the two reach the filter with different device strings.
 */
package app.printer.driver;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.PrintJob2;
import printer.driver.ThermalRasterDriver;

import java.util.ArrayList;
import java.util.List;

public class RongtaDriver extends PrinterDriver {
    private static final String[] RONGTA_MODELS = new String[] {
            "RPP02N",
    };

    public RongtaDriver(PrinterSettings settings, PrintingPreferences options) {
        super("internal|||generic_rongta", settings, options);
    }

    @Override
    public List<DriverEntry> getPrinters() {
        List<DriverEntry> entries= new ArrayList<>();

        for (String modelName: RONGTA_MODELS) {
            entries.add(new DriverEntry(name, name + "_2inch", "Rongta " + modelName));
        }

        entries.add(new DriverEntry(name, name, "Generic Rongta"));
        return entries;
    }

    @Override
    public PrintJob2 createFilter(String deviceName, String localPath, BluetoothTransportBase transport) {
        return deviceName.contains(name) ?
                new ThermalRasterDriver(this, deviceName, localPath, settings, options, transport)
                : null;
    }

    @Override
    public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
        List<DriverEntry> result= new ArrayList<>();

        // Every result depends on the vendor prefix: without it no entry is returned, even if a
        // model keyword appears. With it, the generic entry is always added, at score 1 rather
        // than the 2 used by the other generic entries in this package.
        if (capabilities.startsWithTerm("rongta")) {
            // Directly supported models
            for (String model : RONGTA_MODELS) {
                if (capabilities.containsKeyword(model)) {
                    result.add(new DriverEntry(name, name + "_2inch", "Rongta " + model, 0));
                }
            }

            // Generic equivalents
            result.add(new DriverEntry(name, name, "Generic Rongta", 1));
        }

        return result;
    }
}
