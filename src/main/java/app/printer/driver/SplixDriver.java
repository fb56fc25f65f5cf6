/*
 * Adapts the list-backed parser to a DynamixDriver filter. Listing and detection both read the
 * drv_splix.dat asset through DriverListParser, so each entry's identifier is "drv_splix|" plus
 * the asset line number. Detection uses the parser's default exact-name scoring and has no
 * fallback names.
 */
package app.printer.driver;

import android.content.Context;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.DynamixDriver;
import printer.driver.PrintJob2;

import java.util.List;

/**
 * Driver definition for DynamixDriver, backed by the Splix printer list.
 */
public class SplixDriver extends PrinterDriver {
    /**
     * Kept for the filter, which takes the Android context in addition to the usual arguments.
     */
    private final Context context;
    private final DriverListParser listParser;
    private static final String[] DELL_MODELS= new String[] { "Dell 3130" };
    private static final String[] SAMSUNG_MODELS= new String[] { "Samsung M2023" };

    public SplixDriver(PrinterSettings settings, PrintingPreferences options, Context context) {
        super("drv_splix", settings, options);
        this.context= context;
        // Two list names each gain one extra alias. The alias entry shares the original's line
        // identifier, so both select the same list line. Every other name gets the parent's empty
        // alias array.
        listParser= new DriverListParser(this, context, "drv_splix.dat") {
            @Override
            String[] expandAliases(String modelName) {
                if (modelName.equals("Dell 1100")) {
                    return DELL_MODELS;
                }else if (modelName.equals("Samsung M2020")) {
                    return SAMSUNG_MODELS;
                }
                return super.expandAliases(modelName);
            }
        };
    }

    @Override
    public List<DriverEntry> getPrinters() {
        return listParser.readAllPrinters();
    }

    @Override
    public PrintJob2 createFilter(String deviceName, String localPath, BluetoothTransportBase transport) {
        return deviceName.contains(name) ?
                new DynamixDriver(this, deviceName, localPath, settings, options, transport, context)
            : null;
    }

    @Override
    public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
        return listParser.readMatchingPrinters(capabilities);
    }
}
