/*
 * Declares one driver serving Zebra, Zicox, Xprinter and 4BARCODE label printers, rendering all of
 * them through ZplCpclDriver. The variant is carried in the driver name as the plain name or a
 * "_zpl", "_2inch" or "_3inch" suffix, and createFilter accepts each because it still contains the
 * base name. getPrinters and detectPrinters walk the same model arrays, so editing an array
 * changes both the full list and detection.
 */
package app.printer.driver;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.ZplCpclDriver;
import printer.driver.PrintJob2;

import java.util.ArrayList;
import java.util.List;

public class ZebraFamilyDriver extends PrinterDriver {

    /**
     * Entries from this array use the plain driver name, the same one the generic CPCL entry uses,
     * while zplExtraModels use the "_zpl" suffix.
     */
    private static final String[] zplModels = new String[] { "iMZ220", "iMZ320",
        "P4T", "QLn220", "QLn320", "ZQ510", "ZQ520", "ZQ320", "RW420" };
    private static final String[] zplExtraModels =
        new String[] { "ZP 450" };
    private static final String[] zicox2inchModels =
        new String[] { "HDT312A", "HDT322" };
    private static final String[] zicox3inchModels =
        new String[] { "XT4131A", "HDM322A" };
    private static final String[] xprinterModels =
        new String[] { "XP-420B", "XP-460B" };
    private static final String[] barcode4Models =
        new String[] { "4B-2054L" };


    @Override
    public List<DriverEntry> getPrinters() {
        // Within each group the named models come before their generic entry, and the groups
        // follow the order written here.
        List<DriverEntry> out = new ArrayList<>();
        for (String model : zplExtraModels)
            out.add(new DriverEntry(name, name + "_zpl", "Zebra " + model));
        out.add(new DriverEntry(name, name + "_zpl", "Generic Zebra (ZPL)"));
        for (String model : zplModels)
            out.add(new DriverEntry(name, name, "Zebra " + model));
        out.add(new DriverEntry(name, name, "Generic Zebra (CPCL)"));
        for (String model : zicox2inchModels)
            out.add(new DriverEntry(name, name + "_2inch", "Zicox " + model));
        for (String model : zicox3inchModels)
            out.add(new DriverEntry(name, name + "_3inch", "Zicox " + model));
        out.add(new DriverEntry(name, name + "_2inch", "Generic Zicox (2 inch)"));
        out.add(new DriverEntry(name, name + "_3inch", "Generic Zicox (3 inch)"));
        for (String model : xprinterModels)
            out.add(new DriverEntry(name, name + "_zpl", "Xprinter " + model));
        out.add(new DriverEntry(name, name + "_zpl", "Generic Xprinter"));
        for (String model : barcode4Models)
            out.add(new DriverEntry(name, name + "_zpl", "4BARCODE " + model));
        out.add(new DriverEntry(name, name + "_zpl", "Generic 4BARCODE"));
        return out;
    }

    @Override
    public List<DriverEntry> detectPrinters(PrinterCapabilities c) {
        // The four brand checks are independent, so a device whose terms match more than one
        // prefix collects entries from each. Within a brand, matched models get score 0 and
        // generic entries score 2.
        List<DriverEntry> out = new ArrayList<>();
        if (c.startsWithTerm("zebra")) {
            for (String model : zplModels)
                if (c.containsKeyword(model))
                    out.add(new DriverEntry(name, name, "Zebra " + model, 0));
            for (String model : zplExtraModels)
                if (c.containsKeyword(model))
                    out.add(new DriverEntry(name, name + "_zpl", "Zebra " + model, 0));
            // Exactly one generic Zebra entry is added: CPCL when the capabilities contain " mz",
            // " imz" or " rw", otherwise ZPL under the "_zpl" suffix.
            if (c.containsAny(" mz", " imz", " rw"))
                out.add(new DriverEntry(name, name, "Generic Zebra (CPCL)", 2));
            else
                out.add(new DriverEntry(name, name + "_zpl", "Generic Zebra (ZPL)", 2));
        }
        if (c.startsWithTerm("zicox")) {
            for (String model : zicox2inchModels)
                if (c.containsKeyword(model))
                    out.add(new DriverEntry(name, name + "_2inch", "Zicox " + model, 0));
            for (String model : zicox3inchModels)
                if (c.containsKeyword(model))
                    out.add(new DriverEntry(name, name + "_3inch", "Zicox " + model, 0));
            // Both Zicox width generics are added for every Zicox device, after any matched
            // models.
            out.add(new DriverEntry(name, name + "_2inch", "Generic Zicox (2 inch)", 2));
            out.add(new DriverEntry(name, name + "_3inch", "Generic Zicox (3 inch)", 2));
        }
        if (c.startsWithTerm("xprinter")) {
            for (String model : xprinterModels)
                if (c.containsKeyword(model))
                    out.add(new DriverEntry(name, name + "_zpl", "Xprinter " + model, 0));
            // The generic Xprinter entry is added even when a named model already matched.
            out.add(new DriverEntry(name, name + "_zpl", "Generic Xprinter", 2));
        }
        if (c.startsWithTerm("4barcode")) {
            for (String model : barcode4Models)
                if (c.containsKeyword(model))
                    out.add(new DriverEntry(name, name + "_zpl", "4BARCODE " + model, 0));
            out.add(new DriverEntry(name, name + "_zpl", "Generic 4BARCODE", 2));
        }
        return out;
    }

    public ZebraFamilyDriver(PrinterSettings s, PrintingPreferences o) {
        super("internal|||generic_zebra", s, o);
    }

    @Override
    public PrintJob2 createFilter(String name, String uuid, BluetoothTransportBase transport) {
        // For example, "internal|||generic_zebra_3inch" contains the base name and gets a
        // ZplCpclDriver; names of other drivers return null.
        return name.contains(this.name) ? new ZplCpclDriver(this, name, uuid, settings, options, transport) : null;
    }
}
