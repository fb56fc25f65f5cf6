/*
 * Maps laser models onto the PclDriver filter. Every entry, listed or detected, uses the bare
 * driver name as its device identifier, so the identifier carries no model information to the
 * filter. getPrinters lists all models plus a generic choice, and detectPrinters scores
 * capabilities against the same table.
 */
package app.printer.driver;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.PclDriver;
import printer.driver.PrintJob2;

import java.util.ArrayList;
import java.util.List;

/**
 * Driver definition for Brother laser printers (brlaser)
 */
public class BrotherLaserDriver extends PrinterDriver {
    /**
     * Display text for each model: a listed entry reads as the vendor prefix plus this text, and
     * detection passes this full text, including any " Series" suffix, to containsKeyword.
     */
    private static final String[] BROTHER_LASER_MODELS = {
            "DCP-1510 Series",
            "DCP-1600 Series",
            "DCP-7030",
            "DCP-7040",
            "DCP-7055",
            "DCP-7055W",
            "DCP-7060D",
            "DCP-7065DN",
            "DCP-7080",
            "DCP-L2500D Series",
            "DCP-L2520D Series",
            "DCP-L2540DW Series",
            "HL-1110 Series",
            "HL-1200 Series",
            "HL-2030 Series",
            "HL-2130 Series",
            "HL-2140 Series",
            "HL-2220 Series",
            "HL-L2300D Series",
            "HL-L2305D Series",
            "HL-L2315D Series",
            "HL-L2320D Series",
            "HL-L2340D Series",
            "HL-L2360D Series",
            "HL-L2365D Series",
            "MFC-1910W",
            "MFC-7240",
            "MFC-7360N",
            "MFC-7365DN",
            "MFC-7840W",
            "MFC-L2710DW Series",
            "MFC-L2750W",
            "HL-2270DW"
    };

    public BrotherLaserDriver(PrinterSettings settings, PrintingPreferences options) {
        super("internal|||generic_brlaser", settings, options);
    }

    @Override
    public List<DriverEntry> getPrinters() {
        List<DriverEntry> entries= new ArrayList<DriverEntry>();

        for (String modelName: BROTHER_LASER_MODELS) {
            entries.add(new DriverEntry(name, name, "Brother " + modelName));
        } entries.add(new DriverEntry(name, name, "Generic Brother Laser"));

        return entries;
    }

    @Override
    public PrintJob2 createFilter(String deviceName, String localPath, BluetoothTransportBase transport) {
        return deviceName.contains(name) ?
                new PclDriver(this, deviceName, localPath, settings, options, transport)
                : null;
    }

    @Override
    public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
        // This language string is shared with the inkjet driver in this package. That driver pairs
        // it with getBrotherJSeries, while this one pairs it with getBrotherNonJ.
        final String driverModel= "application/vnd.brother-hbp";

        List<DriverEntry> result= new ArrayList<>();

        // Named models are matched only under the vendor prefix, and each hit gets score 0.
        if (capabilities.startsWithTerm("brother")) {
            for (String model : BROTHER_LASER_MODELS) {
                if (capabilities.containsKeyword(model)) {
                    result.add(new DriverEntry(name, name, "Brother " + model, 0));
                }
            }
        }

        // The generic entry is independent of the model loop and gets score 2, so one printer can
        // receive both a named entry and the generic one.
        if ( capabilities.supportsLanguageOrCommand(driverModel, "hbp")
               && capabilities.getBrotherNonJ()
          ) {
            result.add(new DriverEntry(name, name, "Generic Brother Laser", 2));
        }

        return result;
    }
}
