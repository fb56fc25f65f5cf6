/*
 * Registers a printer family whose entries all share one device identifier, the bare driver name,
 * and hands matching devices to a DitheredDriver filter. getPrinters lists every model plus a
 * generic entry for manual choice. detectPrinters scores the models found in a printer's reported
 * capabilities. createFilter builds the job filter for any device name that contains the driver
 * name.
 */
package app.printer.driver;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.DitheredDriver;
import printer.driver.PrintJob2;

import java.util.ArrayList;
import java.util.List;

/**
 * Driver definition for DitheredDriver (Able Systems printers).
 */
public class AbleSystemsDriver extends PrinterDriver {
    /**
     * Model table shared by listing and detection, so adding a model here makes it both selectable
     * and detectable.
     */
    private static final String[] ABLE_MODELS= new String[] { "Ap1200", "Ap1300", "Ap1310", "Ap1400" };

    public AbleSystemsDriver(PrinterSettings settings, PrintingPreferences options) {
        super("internal|||able_systems", settings, options);
    }

    @Override
    public List<DriverEntry> getPrinters() {
        List<DriverEntry> entries= new ArrayList<>();

        for (String modelName: ABLE_MODELS) {
            entries.add(new DriverEntry(name, name, "Able_Systems " + modelName));
        } entries.add(new DriverEntry(name, name, "Generic Able_Systems"));
        return entries;
    }

    @Override
    public PrintJob2 createFilter(String deviceName, String localPath, BluetoothTransportBase transport) {
        return deviceName.contains(name)
                       ? new DitheredDriver(this, deviceName, localPath, settings, options, transport)
                       : null;
    }

    @Override
    public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
        // The generic entry is offered only when the printer reports this exact language string,
        // so it can appear with or without any model hit, always at score 2.
        final String driverModel= "application/vnd.cups-raster 100 rastertoasl";

        List<DriverEntry> result= new ArrayList<>();

        // This printer supports multiple models including:
        //   Ap1400, Ap1310, Ap1300 & Ap1200.
        for (String model : ABLE_MODELS) {
            if (capabilities.containsKeyword(model)) { // Not strict startsWithTerm
                result.add(new DriverEntry(name, name, "Able_Systems " + model, 0));
            }
        }

        if (capabilities.supportsLanguage(driverModel)) {
            result.add(new DriverEntry(name, name, "Generic Able_Systems", 2));
        }

        return result;
    }
}
