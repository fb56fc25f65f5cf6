/*
 * Maps receipt-printer models onto the StarIoPrinter filter, passing paper width and transport
 * details through the device identifier rather than through separate arguments. Models are grouped
 * by paper width, and within a group every alias counts as the same printer. getPrinters leaves
 * the port fields empty, while detectPrinters fills them from capability properties, so a manually
 * chosen entry and a detected one have different identifiers.
 */
package app.printer.driver;

import android.content.Context;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.PrintJob2;
import printer.driver.StarIoPrinter;

import java.util.ArrayList;
import java.util.List;

public class StarMicronicsDriver extends PrinterDriver {
    // *Group* interchangeable printers into paper sizes.
    private static final String[][] STAR_58MM_MODELS= new String[][] {
            new String[] { "mC-Print2", "MCP20", "MCP21" },
            new String[] { "mPOP" },
            new String[] { "SM-S210" },
            new String[] { "SM-S220" },
            new String[] { "SM-S230" },
            new String[] { "SM-L200", "L200", "L204" },
    };

    /**
     * As in the 58mm table, the first string of each group is the display name, and every string
     * of the group is tried by containsAny. A group is listed or detected once, however many of
     * its strings match.
     */
    private static final String[][] STAR_80MM_MODELS= new String[][] {
            new String[] { "mC-Print3", "MCP31" },
            new String[] { "FVP10" },
            new String[] { "TSP100", "TSP113", "TSP143" },
            new String[] { "TSP650", "TSP654", "TSP651" },
            new String[] { "TSP700", "TSP743" },
            new String[] { "TUP500", "TUP592", "TUP542" },
            new String[] { "SP700", "SP712", "SP717", "SP742", "SP747" },
            new String[] { "SM-T300", "SM-T301" },
            new String[] { "SM-L300", "L300", "L304" },
            new String[] { "BSC10" }
    };

    private static final String[][] STAR_112MM_MODELS= new String[][] {
            new String[] { "TSP800", "TSP847" },
            new String[] { "SM-T400" }
    };

    private final Context context;

    public StarMicronicsDriver(PrinterSettings settings, PrintingPreferences options, Context context) {
        super("internal|||starmicronics", settings, options);
        this.context= context;
    }

    @Override
    public List<DriverEntry> getPrinters() {
        List<DriverEntry> entries= new ArrayList<DriverEntry>();

        // Listing identifiers take the form name + ".width:W.portName:.portSettings:", with W set
        // to 58, 80 or 112 and both port values left empty.
        for (String[] modelGroup: STAR_58MM_MODELS) {
            entries.add(new DriverEntry(name, name + ".width:58.portName:.portSettings:", "StarMicronics " + modelGroup[0]));
        } entries.add(new DriverEntry(name, name + ".width:58.portName:.portSettings:", "Generic StarMicronics 58mm"));

        for (String[] modelGroup: STAR_80MM_MODELS) {
            entries.add(new DriverEntry(name, name + ".width:80.portName:.portSettings:", "StarMicronics " + modelGroup[0]));
        } entries.add(new DriverEntry(name, name + ".width:80.portName:.portSettings:", "Generic StarMicronics 80mm"));

        for (String[] modelGroup: STAR_112MM_MODELS) {
            entries.add(new DriverEntry(name, name + ".width:112.portName:.portSettings:", "StarMicronics " + modelGroup[0]));
        } entries.add(new DriverEntry(name, name + ".width:112.portName:.portSettings:", "Generic StarMicronics 112mm"));

        return entries;
    }

    @Override
    public PrintJob2 createFilter(String deviceName, String localPath, BluetoothTransportBase transport) {
        // Only this filter receives the Android context; null is returned for identifiers that
        // lack the driver name.
        return deviceName.contains(name) ?
               new StarIoPrinter(this, deviceName, localPath, settings, options, transport, context)
               : null;
    }

    @Override
    public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
        List<DriverEntry> result= new ArrayList<>();

        // Both words must appear in the capabilities, or nothing is returned. When they do, the
        // three generic widths are always added at score 2, after any named groups matched at
        // score 0.
        if (capabilities.containsAll("star", "micronics")) {
            // Built once and shared by every entry of this call. For example, width 80 with
            // portName P and portSettings S gives name + ".width:80.portName:P.portSettings:S".
            String transportParams= ".portName:" + capabilities.getProperty("portName") + ".portSettings:" + capabilities.getProperty("portSettings");

            for (String[] modelGroup: STAR_58MM_MODELS) {
                if (capabilities.containsAny(modelGroup)) {
                    result.add(new DriverEntry(name, name + ".width:58" + transportParams, "StarMicronics " + modelGroup[0], 0));
                }
            }

            for (String[] modelGroup: STAR_80MM_MODELS) {
                if (capabilities.containsAny(modelGroup)) {
                    result.add(new DriverEntry(name, name + ".width:80" + transportParams, "StarMicronics " + modelGroup[0], 0));
                }
            }

            for (String[] modelGroup: STAR_112MM_MODELS) {
                if (capabilities.containsAny(modelGroup)) {
                    result.add(new DriverEntry(name, name + ".width:112" + transportParams, "StarMicronics " + modelGroup[0], 0));
                }
            }

            // Generic equivalents
            result.add(new DriverEntry(name, name + ".width:58" + transportParams, "Generic StarMicronics 58mm", 2));
            result.add(new DriverEntry(name, name + ".width:80" + transportParams, "Generic StarMicronics 80mm", 2));
            result.add(new DriverEntry(name, name + ".width:112" + transportParams, "Generic StarMicronics 112mm", 2));
        }

        return result;
    }
}
