/*
 * Declares the Gutenprint driver, whose printer list and detection come from the
 * "drv_gutenprint.dat" table read through a DriverListParser; jobs are IjsPrinter instances that
 * also get the stored Context. The anonymous parser subclass tailors three steps: expandAliases
 * maps certain table names to fixed arrays of other model names, fallbackNames derives alternative
 * Canon names, and matchScore adds scoring for generic PostScript, Canon and Epson entries.
 * Anything these overrides do not handle goes to the base parser.
 */
package app.printer.driver;

import android.content.Context;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.IjsPrinter;
import printer.driver.PrintJob2;

import java.util.List;

public class GutenprintDriver extends PrinterDriver {
    /**
     * Each array below is returned by expandAliases for one table name. The array is named after
     * the names it holds, not the table name that selects it; for example, "HP Color LaserJet
     * 5500" yields ricohMpC2003Models.
     */
    private static final String[] canonMp600rModels = new String[] { "Canon PIXMA MP600R" };
    private static final String[] canonIp5200rModels = new String[] { "Canon PIXMA iP5200R" };
    private static final String[] ricohMpC2003Models = new String[] { "RICOH MP C2003" };
    private static final String[] canonLbp6650Models = new String[] { "Canon LBP6650/3470" };
    private static final String[] canonI560Models = new String[] { "Canon i560" };
    private static final String[] brotherHl5380dwModels = new String[] { "Brother HL-5380DW" };
    private static final String[] canonE510Models = new String[] { "Canon PIXMA E510" };
    private static final String[] brotherMfc9340Models = new String[] { "Brother MFC-9340CDW", "Brother MFC-9140CDW" };
    private static final String[] canonTs8120Models = new String[] { "Canon PIXMA TS8120" };
    private static final String[] ricohMpC3503Models = new String[] { "Ricoh MP C3503" };
    private static final String[] okiB401Models = new String[] { "Oki B401" };
    private static final String[] genericCanonIp110Models = new String[] { "Generic Canon IP110" };
    private static final String[] genericCanonIp90Models = new String[] { "Generic Canon IP90" };
    /**
     * Several arrays hold "Generic Epson" names, which matchScore's Epson rule can later score by
     * model keyword.
     */
    private static final String[] epsonM100Models = new String[] {
        "Generic Epson M100", "Generic Epson M105", "Generic Epson M200", "Generic Epson M205" };
    private static final String[] epsonT11Models = new String[] {
        "Generic Epson T11", "Generic Epson T20e", "Generic Epson T25",
        "Generic Epson T22e", "Generic Epson NX125", "Generic Epson NX127",
        "Generic Epson SX125", "Generic Epson SX130", "Generic Epson S22" };
    /**
     * matchScore removes the "{x}" marker before keyword matching, so "Generic Epson TX11{x}"
     * matches on "TX11".
     */
    private static final String[] epsonTx11Models =
        new String[] { "Generic Epson TX11{x}", "Generic Epson TX12{x}", "Generic Epson TX13{x}" };
    private static final String[] epsonT23Models = new String[] { "Generic Epson T23" };
    private static final String[] epsonT24Models = new String[] { "Generic Epson T24" };
    private static final String[] canonIp2800Models = new String[]
        { "Canon PIXMA iP2800", "Canon PIXMA iP2820", "Canon PIXMA MP230 Series" };
    private static final String[] hpDesignjet510Models = new String[] { "HP DesignJet 510" };
    /**
     * matchScore also looks up these two arrays through containsModel, so renaming their
     * entries changes the score those printers get.
     */
    private static final String[] genericEpsonL1800Models = new String[] { "Generic Epson L1800" };
    private static final String[] genericEpsonL1300Models = new String[] { "Generic Epson L1300" };
    private static final String[] epsonL800Models = new String[] {
        "Generic Epson L800", "Generic Epson L830", "Generic Epson L850",
        "Generic Epson T50", "Generic Epson T60" };
    /**
     * Four entries here carry "{x}" and match on their stem, e.g. "Generic Epson L22{x}" on "L22".
     */
    private static final String[] epsonL100Models = new String[] {
        "Generic Epson L100", "Generic Epson L110", "Generic Epson L120",
        "Generic Epson L13{x}", "Generic Epson L200", "Generic Epson L210",
        "Generic Epson L22{x}", "Generic Epson L300", "Generic Epson L31{x}",
        "Generic Epson L350", "Generic Epson L360", "Generic Epson L365",
        "Generic Epson L38{x}", "Generic Epson CX4300" };
    private static final String[] brotherHl6050Models = new String[] { "Brother HL-6050" };
    private static final String[] canonMg3620Models = new String[] { "Canon MG3620" };
    private static final String[] dellColorMfpModels = new String[] { "Dell Color MFP E525W" };
    private static final String[] brotherHlL2350dwModels = new String[] { "Brother HL-L2350DW" };

    /**
     * Kept only to hand to each IjsPrinter in createFilter.
     */
    private final Context context;
    /**
     * Built once in the constructor; getPrinters and detectPrinters both delegate to it.
     */
    private final DriverListParser datTable;


    @Override
    public List<DriverEntry> getPrinters() {
        return datTable.readAllPrinters();
    }

    @Override
    public PrintJob2 createFilter(String name, String uuid, BluetoothTransportBase transport) {
        // Any name containing "drv_gutenprint" is accepted; other names return null.
        return name.contains(this.name) ?
            new IjsPrinter(this, name, uuid, settings, options, transport, context) : null;
    }

    @Override
    public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
        return datTable.readMatchingPrinters(capabilities);
    }

    public GutenprintDriver(PrinterSettings s, PrintingPreferences o, Context context) {
        super("drv_gutenprint", s, o);
        this.context = context;
        // The anonymous subclass reads the enclosing class's static arrays, so editing those
        // arrays changes listing and scoring without touching the parser code.
        this.datTable = new PrinterDriver.DriverListParser(this, context, "drv_gutenprint.dat") {

            // A linear scan with String.equals, so matching is exact and case-sensitive; an empty
            // array returns false.
            private boolean containsModel(String model, String[] models) {
                for (String other : models)
                    if (other.equals(model)) return true;
                return false;
            }

            @Override
            String[] expandAliases(String model) {
                if (model.equals("Canon PIXMA MP600"))
                    return canonMp600rModels;
                if (model.equals("Canon PIXMA iP5200"))
                    return canonIp5200rModels;
                if (model.equals("HP Color LaserJet 5500"))
                    return ricohMpC2003Models;
                if (model.equals("Canon LBP-3360"))
                    return canonLbp6650Models;
                if (model.equals("Canon BJC-8500"))
                    return canonI560Models;
                if (model.equals("Brother HL-5170DN"))
                    return brotherHl5380dwModels;
                if (model.equals("Canon PIXMA MG3100"))
                    return canonE510Models;
                if (model.equals("Brother MFC-9500"))
                    return brotherMfc9340Models;
                if (model.equals("Canon PIXMA iP8100"))
                    return canonTs8120Models;
                if (model.equals("Ricoh Aficio 3045"))
                    return ricohMpC3503Models;
                if (model.equals("Oki B4350"))
                    return okiB401Models;
                if (model.equals("Canon PIXMA iP100"))
                    return genericCanonIp110Models;
                if (model.equals("Canon PIXMA MP140"))
                    return genericCanonIp90Models;
                if (model.equals("Epson Stylus C80"))
                    return epsonM100Models;
                if (model.equals("Epson Stylus T13"))
                    return epsonT11Models;
                if (model.equals("Epson Stylus TX100"))
                    return epsonTx11Models;
                if (model.equals("Epson Stylus T20"))
                    return epsonT23Models;
                if (model.equals("Epson Stylus T21"))
                    return epsonT24Models;
                if (model.equals("Canon PIXUS iP2700"))
                    return canonIp2800Models;
                if (model.equals("HP DesignJet 700"))
                    return hpDesignjet510Models;
                if (model.equals("Epson Stylus Photo 1400"))
                    return genericEpsonL1800Models;
                if (model.equals("Epson WorkForce 1100"))
                    return genericEpsonL1300Models;
                if (model.equals("Epson Artisan 50"))
                    return epsonL800Models;
                if (model.equals("Epson Stylus CX5400"))
                    return epsonL100Models;
                if (model.equals("Brother HL-7050"))
                    return brotherHl6050Models;
                if (model.equals("Canon S300"))
                    return canonMg3620Models;
                if (model.equals("Generic PCL 6 PCL XL Printer"))
                    return dellColorMfpModels;
                if (model.equals("Brother HL-1870N"))
                    return brotherHlL2350dwModels;
                return super.expandAliases(model);
            }

            @Override
            String[] fallbackNames(String printer) {
                if (printer.startsWith("Canon PIXMA ")) {
                    String suffix = printer.substring(12);
                    return new String[] {
                        "Canon InkJet " + suffix,
                        "Canon " + suffix,
                        "Canon PIXUS " + suffix
                    };
                }
                if (printer.startsWith("Canon PIXUS ")) {
                    String suffix = printer.substring(12);
                    return new String[] {
                        "Canon InkJet " + suffix,
                        "Canon " + suffix,
                        "Canon PIXMA " + suffix
                    };
                }
                return super.fallbackNames(printer);
            }
            @Override
            int matchScore(String printer, PrinterCapabilities c) {
                if (printer.equals("Generic PostScript Level 2") &&
                        c.supportsLanguageOrCommand("application/postscript", "postscript"))
                    return 2;
                if (printer.startsWith("Generic Canon ") && c.startsWithTerm("canon") &&
                        c.containsKeyword(printer.replace("Generic Canon ", "")))
                    return 2;
                // Generic Epson names lose the prefix and any "{x}" before the keyword test, so
                // "Generic Epson L13{x}" looks for "L13". L1800 and L1300 score 1; every other
                // matched Epson entry scores 2.
                if (printer.startsWith("Generic Epson ") && c.startsWithTerm("epson") &&
                        c.containsKeyword(printer.replace("Generic Epson ", "").replace("{x}", "")))
                    return containsModel(printer, genericEpsonL1800Models) ||
                        containsModel(printer, genericEpsonL1300Models) ? 1 : 2;
                return super.matchScore(printer, c);
            }
        };
    }
}
