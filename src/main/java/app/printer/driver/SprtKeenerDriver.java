/*
 * Covers two receipt-printer families that share one EscPosDriver filter and one device
 * identifier, the bare driver name. As a result, no entry passes model or family information
 * through the identifier. Listing gives each family's models followed by that family's generic
 * entry.
 */
package app.printer.driver;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.EscPosDriver;
import printer.driver.PrintJob2;

import java.util.ArrayList;
import java.util.List;

public class SprtKeenerDriver extends PrinterDriver {
    private static final String[] SPRT_MODELS = new String[] {
            "T9",
            "T10"
    };

    private static final String[] KEENER_MODELS = new String[] {
            "K-9BT",
            "K-10BT",
    };

    public SprtKeenerDriver(PrinterSettings settings, PrintingPreferences options) {
        super("internal|||sprt", settings, options);
    }

    @Override
    public List<DriverEntry> getPrinters() {
        List<DriverEntry> entries= new ArrayList<>();

        // SPRT
        for (String modelName: SPRT_MODELS) {
            entries.add(new DriverEntry(name, name, "SPRT " + modelName));
        }

        entries.add(new DriverEntry(name, name, "Generic SPRT"));

        // Keener
        for (String modelName: KEENER_MODELS) {
            entries.add(new DriverEntry(name, name, "Keener " + modelName));
        }

        entries.add(new DriverEntry(name, name, "Generic Keener"));

        return entries;
    }

    @Override
    public PrintJob2 createFilter(String deviceName, String localPath, BluetoothTransportBase transport) {
        return deviceName.contains(name) ?
                new EscPosDriver(this, deviceName, localPath, settings, options, transport)
                : null;
    }

    @Override
    public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
        // Each family is gated by a plain keyword check rather than startsWithTerm, and the two
        // blocks run independently, so capabilities mentioning both families yield entries for
        // both. Once a family keyword is present, its generic entry is added at score 2 whether or
        // not any model matched.
        List<DriverEntry> result= new ArrayList<>();

        // Check for SPRT printers.
        if (capabilities.containsKeyword("sprt")) {
            for (String model : SPRT_MODELS) {
                // Model names such as T9 are short, so a match here rests only on containsKeyword
                // finding that text in capabilities already known to carry the family keyword.
                if (capabilities.containsKeyword(model)) {
                    result.add(new DriverEntry(name, name, "SPRT " + model, 0));
                }
            }

            // Generic equivalents
            result.add(new DriverEntry(name, name, "Generic SPRT", 2));
        }

        // Check for Keener printers.
        if (capabilities.containsKeyword("keener")) {
            for (String model : KEENER_MODELS) {
                if (capabilities.containsKeyword(model)) {
                    result.add(new DriverEntry(name, name, "Keener " + model, 0));
                }
            }

            // Generic equivalents
            result.add(new DriverEntry(name, name, "Generic Keener", 2));
        }

        return result;
    }
}
