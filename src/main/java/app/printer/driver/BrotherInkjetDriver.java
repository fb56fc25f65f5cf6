/*
 * Maps a large set of inkjet models onto the single StandardPaperDriver filter. The models sit in
 * three tables, and the table a model belongs to decides the suffix (BH9, BH11 or BHS13) appended
 * to the device identifier of its entry. getPrinters builds the full manual-choice list and
 * detectPrinters turns a printer's capabilities into scored entries. createFilter accepts any
 * device identifier containing the driver name, which every identifier built here does because
 * each one starts with name.
 */
package app.printer.driver;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.PrintJob2;
import printer.driver.StandardPaperDriver;

import java.util.ArrayList;
import java.util.List;

/**
 * Driver definition for Brother inkjet printers (HBP).
 */
public class BrotherInkjetDriver extends PrinterDriver {
    /**
     * Models whose entries get the BH9 suffix. The order of this table is the order the models
     * appear in getPrinters and in detection results. A model placed in more than one table would
     * be listed and detected once per table.
     */
    private static final String[] BROTHER_INKJET_BH9_MODELS = {
            "DCP-365CN",
            "DCP-373CW",
            "DCP-375CW",
            "DCP-377CW",
            "DCP-390CN",
            "DCP-391CN",
            "DCP-395CN",
            "DCP-535CN",
            "DCP-585CW",
            "DCP-593CW",
            "DCP-595CN",
            "DCP-595CW",
            "DCP-597CW",
            "DCP-J140W",
            "DCP-J315W",
            "DCP-J515N",
            "DCP-J515W",
            "DCP-J715N",
            "DCP-J715W",
            "MFC-253CW",
            "MFC-255CW",
            "MFC-257CW",
            "MFC-295CN",
            "MFC-490CN",
            "MFC-490CW",
            "MFC-495CN",
            "MFC-495CW",
            "MFC-695CDN",
            "MFC-790CW",
            "MFC-795CW",
            "MFC-930CDN",
            "MFC-935CDN",
            "MFC-990CW",
            "MFC-J265W",
            "MFC-J270W",
            "MFC-J410W",
            "MFC-J415W",
            "MFC-J615N",
            "MFC-J615W",
            "MFC-J630W",
            "MFC-J850DN",
            "MFC-J885DW",
            "MFC-J950DN",
            "MFC-5490CN",
            "DCP-6690CW",
            "MFC-5890CN",
            "MFC-5895CW",
            "MFC-6490CN",
            "MFC-6490CW",
            "MFC-6890CN",
            "MFC-6890CDW",
            "DCP-135C",
            "DCP-195C",
            "DCP-J100",
            "DCP-J105",
            "DCP-J125",
            "DCP-J132W",
            "DCP-J152W",
            "DCP-J172W",
            "DCP-J552DW",
            "DCP-J752DW",
            "DCP-T300",
            "DCP-T500W",
            "DCP-T700W",
            "DCP-T710W",
            "MFC-T800W",
            "MFC-290C",
            "MFC-870CDN",
            "MFC-J200",
            "MFC-J220",
            "MFC-J285DW",
            "MFC-J450DW",
            "MFC-J470DW",
            "MFC-J475DW",
            "MFC-J650DW",
            "MFC-J680DW",
            "MFC-J745DW",
            "MFC-J870DW",
            "MFC-J875DW"
    };

    /**
     * Models whose entries get the BH11 suffix; the same listing and matching rules apply as for
     * the BH9 table.
     */
    private static final String[] BROTHER_INKJET_BH11_MODELS = {
            "DCP-J525N",
            "DCP-J525W",
            "DCP-J725N",
            "DCP-J725DW",
            "DCP-J925N",
            "DCP-J925DW",
            "MFC-J275W",
            "MFC-J280W",
            "MFC-J425W",
            "MFC-J430W",
            "MFC-J432W",
            "MFC-J435W",
            "MFC-J540N",
            "MFC-J625DW",
            "MFC-J635DW",
            "MFC-J705D",
            "MFC-J740N",
            "MFC-J810DN",
            "MFC-J825N",
            "MFC-J825DW",
            "MFC-J835DW",
            "MFC-J840N",
            "MFC-J860DN",
            "MFC-J940N",
            "MFC-J955DN",
            "MFC-J960DN",
            "MFC-J985DW",
            "MFC-J5910DW",
            "MFC-J5910CDW",
            "MFC-J6310W",
            "MFC-J6510DW",
            "MFC-J6710DW",
            "MFC-J6710CDW",
            "MFC-J6910DW",
            "MFC-J6910CDW"
    };

    /**
     * Models whose entries get the BHS13 suffix; the same listing and matching rules apply as for
     * the BH9 table.
     */
    private static final String[] BROTHER_INKJET_BHS13_MODELS = {
            "DCP-J4110DW",
            "DCP-J4120DW",
            "DCP-J4120N",
            "DCP-J4210N",
            "DCP-J4215N",
            "DCP-J4220N",
            "DCP-J4225N",
            "MFC-J2310",
            "MFC-J2320",
            "MFC-J2510",
            "MFC-J2720",
            "MFC-J3520",
            "MFC-J3720",
            "MFC-J4305DW",
            "MFC-J4310DW",
            "MFC-J4315DW",
            "MFC-J4320DW",
            "MFC-J4405DW",
            "MFC-J4410DW",
            "MFC-J4415DW",
            "MFC-J4420DW",
            "MFC-J4505DW",
            "MFC-J4510DW",
            "MFC-J4515DW",
            "MFC-J4510N",
            "MFC-J4605DW",
            "MFC-J4610DW",
            "MFC-J4615DW",
            "MFC-J4620DW",
            "MFC-J4625DW",
            "MFC-J4710DW",
            "MFC-J4720N",
            "MFC-J4725N",
            "MFC-J4810DN",
            "MFC-J4910CDW",
            "MFC-J497DW",
            "MFC-J5320DW",
            "MFC-J5520DW",
            "MFC-J5620DW",
            "MFC-J5620CDW",
            "MFC-J5625DW",
            "MFC-J5720DW",
            "MFC-J5720CDW",
            "MFC-J5820DN",
            "MFC-J5920DW",
            "MFC-J6520DW",
            "MFC-J6720DW",
            "MFC-J6920DW",
            "MFC-J6925DW",
            "MFC-J6930DW"
    };

    public BrotherInkjetDriver(PrinterSettings settings, PrintingPreferences options) {
        super("internal|||generic_hbp_jpeg", settings, options);
    }

    @Override
    public List<DriverEntry> getPrinters() {
        // Builds one entry per model, then one generic entry, for each table in turn. Listed
        // identifiers embed the model name before the suffix, for example name + "DCP-J140W" +
        // "BH9", while generic ones carry only name + suffix.
        List<DriverEntry> entries= new ArrayList<>();
        for (String modelName: BROTHER_INKJET_BH9_MODELS) {
            entries.add(new DriverEntry(name, name + modelName + "BH9", "Brother " + modelName));
        } entries.add(new DriverEntry(name, name + "BH9", "Generic Brother Inkjet (BH9)"));

        for (String modelName: BROTHER_INKJET_BH11_MODELS) {
            entries.add(new DriverEntry(name, name + modelName + "BH11", "Brother " + modelName));
        } entries.add(new DriverEntry(name, name + "BH11", "Generic Brother Inkjet (BH11)"));

        for (String modelName: BROTHER_INKJET_BHS13_MODELS) {
            entries.add(new DriverEntry(name, name + modelName + "BHS13", "Brother " + modelName));
        } entries.add(new DriverEntry(name, name + "BHS13", "Generic Brother Inkjet (BHS13)"));

        return entries;
    }

    @Override
    public PrintJob2 createFilter(String deviceName, String localPath, BluetoothTransportBase transport) {
        // A null result marks a device identifier that this driver does not own, meaning one that
        // lacks the driver name.
        return deviceName.contains(name) ?
                new StandardPaperDriver(this, deviceName, localPath, settings, options, transport)
                : null;
    }

    @Override
    public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
        // This is the same language string the laser driver in this package checks. Here it is
        // paired with getBrotherJSeries, and there with getBrotherNonJ.
        final String driverModel= "application/vnd.brother-hbp";

        List<DriverEntry> result= new ArrayList<>();

        // Model matching runs only when the capabilities start with the vendor term, so a keyword
        // hit without it yields nothing. Detected entries differ from listed ones: their
        // identifier is name plus suffix alone, without the model name. Each carries score 0, the
        // same score DriverListParser gives an exact name match.
        if (capabilities.startsWithTerm("brother")) {
            // Each table is scanned in full, so capabilities naming several models yield one
            // score-0 entry per hit.
            for (String model : BROTHER_INKJET_BH9_MODELS) {
                if (capabilities.containsKeyword(model)) {
                    result.add(new DriverEntry(name, name + "BH9", "Brother " + model, 0));
                }
            }
            for (String model : BROTHER_INKJET_BH11_MODELS) {
                if (capabilities.containsKeyword(model)) {
                    result.add(new DriverEntry(name, name + "BH11", "Brother " + model, 0));
                }
            }
            for (String model : BROTHER_INKJET_BHS13_MODELS) {
                if (capabilities.containsKeyword(model)) {
                    result.add(new DriverEntry(name, name + "BHS13", "Brother " + model, 0));
                }
            }
        }

        // The generic fallback needs both the language (or the command name) and the J-series
        // flag, and it does not depend on the vendor check above. It always uses the BH9 suffix
        // with score 2, even when a BH11 or BHS13 model matched.
        if (capabilities.supportsLanguageOrCommand(driverModel, "hbp")
               && capabilities.getBrotherJSeries()
          ) {
            result.add(new DriverEntry(name, name + "BH9",
                                              "Generic Brother Inkjet (BH9)", 2));
        }

        return result;
    }
}
