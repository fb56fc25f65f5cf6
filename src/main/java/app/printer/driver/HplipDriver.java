/*
 * Supplies the drv_hplip driver. Its printer list and capability matching are handed to a
 * DriverListParser given the name drv_hplip.dat, and its print jobs are DynamixDriver instances.
 * The constructor builds that parser as an anonymous subclass with three hooks: one widens a
 * driver name into extra model names, one derives alternate spellings for names containing
 * "Professional ", and one scores a model against detected capabilities. getPrinters and
 * detectPrinters only forward to the parser, which the constructor assigns to a final field before
 * either can run. The Android Context is kept for both the parser and job creation.
 */
package app.printer.driver;

import android.content.Context;

import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.DynamixDriver;
import printer.driver.PrintJob2;

import java.util.List;

public class HplipDriver extends PrinterDriver
{
    /**
     * These arrays are returned as they are by expandAliases. Each call hands out the same static
     * array, so a caller that writes into a returned array changes what later calls return.
     */
    private static final String[] ricohMpModels = new String[]{"RICOH MP C2003"};
    private static final String[] hpLaserJetProModels = new String[]{
        "HP LaserJet Professional p1102w", "HP LaserJet Professional m12a", "HP LaserJet Professional m12w"
    };
    private static final String[] pantumModels = new String[]{"Generic Pantum Laser"};
    private static final String[] pantumDuplexModels = new String[]{"Generic Pantum Laser (duplex)"};
    private static final String[] hpColorLaserJetModels = new String[]{"HP Color LaserJet cp1525n"};
    private static final String[] hpLaserModels = new String[]{
        "HP Laser 103a", "HP Laser 107a", "HP Laser 107r", "HP Laser 107w", "HP Laser 108a", "HP Laser 108w"
    };
    private static final String[] hpEnvy6010Models = new String[]{"HP Envy 6010"};
    private static final String[] hpEnvy7855Models = new String[]{"HP Envy 7855"};
    /**
     * matchScore scores names starting with 'Generic Kyocera ' when the capabilities contain the
     * rest of the name, e.g. 'TASKalfa 3010i'. The brand-generic names at the end are matched by
     * the monochrome branches of the brand checks.
     */
    private static final String[] genericPcl5eModels = new String[]{
        "Xerox WC 6515", "Brother MFC-8810DW", "Generic Kyocera TASKalfa 180", "Generic Kyocera TASKalfa 255",
        "Generic Kyocera TASKalfa 300i", "Generic Kyocera TASKalfa 305", "Generic Kyocera TASKalfa 420i",
        "Generic Kyocera TASKalfa 520i", "Generic Kyocera TASKalfa 3010i", "Generic Kyocera TASKalfa 3500i",
        "Generic Kyocera TASKalfa 4500i", "Generic Kyocera TASKalfa 5500i", "Generic Kyocera TASKalfa 6500i",
        "Generic Kyocera FS-820", "Generic Kyocera FS-1028MFP", "Generic Kyocera FS-1030D", "Generic Kyocera FS-1100",
        "Generic Kyocera FS-1118MFP", "Generic Kyocera FS-1120D", "Generic Kyocera FS-1128MFP",
        "Generic Kyocera FS-1300D", "Generic Kyocera FS-1320D", "Generic Kyocera FS-1370DN",
        "Generic Kyocera FS-2000D", "Generic Kyocera FS-3040MFP", "Generic Kyocera FS-3900DN",
        "Generic Kyocera FS-4020DN", "Generic Kyocera FS-6025MFP", "Generic Kyocera FS-6525MFP",
        "Generic Kyocera CS 255", "Generic Kyocera CS 4500i", "Generic Kyocera CS 6500i",
        "Generic Kyocera KM-1635", "Generic Kyocera KM-2550", "Generic Kyocera KM-2560",
        "Generic Kyocera KM-2810", "Generic Kyocera KM-2820", "Generic Kyocera KM-3530",
        "Generic Kyocera KM-5050", "Generic Canon IR", "Generic Canon IR-ADV", "Generic Ricoh Aficio MP",
        "Generic Ricoh Aficio SP", "Generic Xerox", "Generic HP", "Generic Canon MF", "Generic Dell",
        "Generic Samsung", "Generic Lexmark", "Generic Brother"
    };
    /**
     * This is the colour counterpart of the list above: matchScore's 'Color' and ' C' brand
     * generics need getColor() true, or for Brother getBrotherC().
     */
    private static final String[] genericPcl5cModels = new String[]{
        "Brother MFC-L3770CDW", "Brother MFC-9140CDN", "Generic Kyocera TASKalfa 250ci",
        "Generic Kyocera TASKalfa 300ci", "Generic Kyocera TASKalfa 351ci", "Generic Kyocera TASKalfa 400ci",
        "Generic Kyocera TASKalfa 3050ci", "Generic Kyocera TASKalfa 3550ci", "Generic Kyocera TASKalfa 3551ci",
        "Generic Kyocera TASKalfa 4550ci", "Generic Kyocera TASKalfa 7550ci", "Generic Kyocera FS-1030MFP",
        "Generic Kyocera FS-1035MFP", "Generic Kyocera FS-1130MFP", "Generic Kyocera FS-1135MFP",
        "Generic Kyocera FS-1370DN", "Generic Kyocera FS-3140MFP", "Generic Kyocera FS-3640MFP",
        "Generic Kyocera FS-4200DN", "Generic Kyocera FS-C1020MFP", "Generic Kyocera FS-C2026MFP",
        "Generic Kyocera FS-C2126MFP", "Generic Kyocera FS-C2526MFP", "Generic Kyocera FS-C2626MFP",
        "Generic Kyocera FS-C5015N", "Generic Kyocera FS-C5100DN", "Generic Kyocera FS-C5150DN",
        "Generic Kyocera FS-C5250DN", "Generic Kyocera FS-C5300DN", "Generic Kyocera FS-C5350DN",
        "Generic Kyocera FS-C5400DN", "Generic Kyocera FS-C8020MFP", "Generic Kyocera FS-C8025MFP",
        "Generic Kyocera FS-C8525MFP", "Generic Kyocera CS 3050ci", "Generic Kyocera CS 3550ci",
        "Generic Kyocera CS 5550ci", "Generic Kyocera M6230cidn", "Generic Kyocera M6235cidn",
        "Generic Kyocera M6630cidn", "Generic Kyocera M6635cidn", "Generic Kyocera P6230cdn",
        "Generic Kyocera P6235cdn", "Generic Kyocera P7240cdn", "Generic Canon IR C", "Generic Canon IR-ADV C",
        "Generic Ricoh Aficio MP C", "Generic Ricoh Aficio SP C", "Generic Xerox Color", "Generic HP Color",
        "Generic Canon MF Color", "Generic Dell Color", "Generic Samsung Color", "Generic Lexmark Color",
        "Generic Brother Color"
    };

    /**
     * Kept for the parser and for each DynamixDriver that createFilter builds.
     */
    private final Context context;
    /**
     * Owns reading and scoring of the driver list; every public lookup below goes through it.
     */
    private final DriverListParser matcher;

    public HplipDriver(PrinterSettings settings, PrintingPreferences pref, Context context)
    {
        // Registers the name drv_hplip. createFilter later accepts only URIs containing it, and
        // matchScore's default-value check compares against it through HplipDriver.this.name.
        super("drv_hplip", settings, pref);
        this.context = context;
        // The anonymous subclass reads the enclosing driver's settings and name. Each override
        // adds a few cases and passes everything else to the parser's own behaviour via super.
        this.matcher = new DriverListParser(this, context, "drv_hplip.dat")
        {
            @Override
            String[] expandAliases( String driverName )
            {
                // Names are compared with equals, so an entry triggers an alias list only when it
                // is spelled exactly as written here, including case and spacing.
                if( driverName.equals("HP Color LaserJet 5500")) {
                    return ricohMpModels;
                }
                if( driverName.equals("HP LaserJet Professional p 1102w")) {
                    return hpLaserJetProModels;
                }
                if( driverName.equals("HP LaserJet Professional p1102")) {
                    return pantumModels;
                }
                if( driverName.equals("HP LaserJet Professional p1606dn")) {
                    return pantumDuplexModels;
                }
                if( driverName.equals("HP Color LaserJet cp1515n")) {
                    return hpColorLaserJetModels;
                }
                if( driverName.equals("HP Laser Ns 1020")) {
                    return hpLaserModels;
                }
                if( driverName.equals("HP Envy 5660 Series")) {
                    return hpEnvy6010Models;
                }
                if( driverName.equals("HP Envy Photo 7800 Series")) {
                    return hpEnvy7855Models;
                }
                if( driverName.equals("Generic PCL 5e/PCL XL Printer")) {
                    return genericPcl5eModels;
                }
                if( driverName.equals("Generic PCL 5c/PCL XL Printer")) {
                    return genericPcl5cModels;
                }
                // Any other name keeps the parser's default expansion.
                return super.expandAliases(driverName);
            }

            @Override
            String[] fallbackNames( String driverName )
            {
                // The trailing space is part of the test, so 'Professional' at the very end of a
                // name does not trigger it. Example: 'HP LaserJet Professional m12a' yields 'HP
                // LaserJet Pro m12a' and 'HP LaserJet m12a'. replace changes every occurrence, not
                // only the first.
                if (driverName.contains("Professional ")) {
                    String[] aliases = new String[2];
                    aliases[0] = driverName.replace("Professional ", "Pro ");
                    aliases[1] = driverName.replace("Professional ", "");
                    return aliases;
                }

                // Names without 'Professional ' get the parser's default fallbacks.
                return super.fallbackNames(driverName);
            }

            /**
             * @param model       The model of the printer
             * @param printerCaps Printer caps
             * @return a score of how this model matches the capabilities
             */
            @Override
            int matchScore( String model, PrinterCapabilities printerCaps )
            {
                // Checks run top to bottom and the first one that holds decides the score, so
                // their order matters wherever conditions overlap. The two Pantum cases are exact
                // opposites on containsAll("-", "d"). For caps that start with 'pantum', exactly
                // one of the two Pantum names scores 1.
                if (model.equals("Generic Pantum Laser") && printerCaps.startsWithTerm("pantum") && !printerCaps.containsAll("-", "d")) {
                    return 1;
                }

                if (model.equals("Generic Pantum Laser (duplex)") && printerCaps.startsWithTerm("pantum") && printerCaps.containsAll("-", "d")) {
                    return 1;
                }

                // Removes the prefix and looks for the remainder. For example, 'Generic Kyocera
                // FS-1030D' needs the keyword 'FS-1030D' in caps that start with 'kyocera'.
                if (model.startsWith("Generic Kyocera ") && printerCaps.startsWithTerm("kyocera") && printerCaps.containsKeyword(model.replace("Generic Kyocera ", ""))) {
                    return 1;
                }

                // The plain Canon IR and IR-ADV names require getColor() false, while the ' C'
                // variants below do not test colour at all. All four Canon IR cases score 2.
                if (model.equals("Generic Canon IR") && printerCaps.startsWithTerm("canon ir") && !printerCaps.getColor()) {
                    return 2;
                }

                if (model.equals("Generic Canon IR-ADV") && printerCaps.startsWithTerm("canon ir-adv") && !printerCaps.getColor()) {
                    return 2;
                }

                if (model.equals("Generic Canon IR C") && printerCaps.startsWithTerm("canon ir c")) {
                    return 2;
                }

                if (model.equals("Generic Canon IR-ADV C") && printerCaps.startsWithTerm("canon ir-adv c")) {
                    return 2;
                }

                // From here on, the brand generics score through scoreFor: 1 when the caps report
                // PCL, otherwise 2. For example, a monochrome Ricoh Aficio MP without PCL scores
                // 2.
                if (model.equals("Generic Ricoh Aficio MP") && printerCaps.startsWithTerm("ricoh aficio mp") && !printerCaps.getColor()) {
                    return scoreFor(printerCaps);
                }

                if (model.equals("Generic Ricoh Aficio SP") && printerCaps.startsWithTerm("ricoh aficio sp") && !printerCaps.getColor()) {
                    return scoreFor(printerCaps);
                }

                if (model.equals("Generic Ricoh Aficio MP C") && printerCaps.startsWithTerm("ricoh aficio mp c")) {
                    return scoreFor(printerCaps);
                }

                if (model.equals("Generic Ricoh Aficio SP C") && printerCaps.startsWithTerm("ricoh aficio sp c")) {
                    return scoreFor(printerCaps);
                }

                // Xerox, HP, Canon MF and Lexmark need getPclCompatible(). Each brand is split on
                // getColor(), so only one name of each mono/colour pair can match a given device.
                if (model.equals("Generic Xerox") && printerCaps.startsWithTerm("xerox") && printerCaps.getPclCompatible() && !printerCaps.getColor()) {
                    return scoreFor(printerCaps);
                }

                if (model.equals("Generic Xerox Color") && printerCaps.startsWithTerm("xerox") && printerCaps.getPclCompatible() && printerCaps.getColor()) {
                    return scoreFor(printerCaps);
                }

                if (model.equals("Generic HP") && printerCaps.startsWithTerm("hp") && printerCaps.getPclCompatible() && !printerCaps.getColor()) {
                    return scoreFor(printerCaps);
                }

                if (model.equals("Generic HP Color") && printerCaps.startsWithTerm("hp") && printerCaps.getPclCompatible() && printerCaps.getColor()) {
                    return scoreFor(printerCaps);
                }

                if (model.equals("Generic Canon MF") && printerCaps.startsWithTerm("canon mf") && printerCaps.getPclCompatible() && !printerCaps.getColor()) {
                    return scoreFor(printerCaps);
                }

                if (model.equals("Generic Canon MF Color") && printerCaps.startsWithTerm("canon mf") && printerCaps.getPclCompatible() && printerCaps.getColor()) {
                    return scoreFor(printerCaps);
                }

                // Dell and Samsung also require hasPdlOrCommand() on top of PCL compatibility.
                if (model.equals("Generic Dell") && printerCaps.startsWithTerm("dell") && printerCaps.hasPdlOrCommand() && printerCaps.getPclCompatible() && !printerCaps.getColor()) {
                    return scoreFor(printerCaps);
                }

                if (model.equals("Generic Dell Color") && printerCaps.startsWithTerm("dell") && printerCaps.hasPdlOrCommand() && printerCaps.getPclCompatible() && printerCaps.getColor()) {
                    return scoreFor(printerCaps);
                }

                if (model.equals("Generic Samsung") && printerCaps.startsWithTerm("samsung") && printerCaps.hasPdlOrCommand() && printerCaps.getPclCompatible() && !printerCaps.getColor()) {
                    return scoreFor(printerCaps);
                }

                if (model.equals("Generic Samsung Color") && printerCaps.startsWithTerm("samsung") && printerCaps.hasPdlOrCommand() && printerCaps.getPclCompatible() && printerCaps.getColor()) {
                    return scoreFor(printerCaps);
                }

                if (model.equals("Generic Lexmark") && printerCaps.startsWithTerm("lexmark") && printerCaps.getPclCompatible() && !printerCaps.getColor()) {
                    return scoreFor(printerCaps);
                }

                if (model.equals("Generic Lexmark Color") && printerCaps.startsWithTerm("lexmark") && printerCaps.getPclCompatible() && printerCaps.getColor()) {
                    return scoreFor(printerCaps);
                }

                // Brother uses its own flags instead of getColor(). Both generics need
                // getBrotherNonJ(); getBrotherNonC() then selects the mono name and getBrotherC()
                // the colour one.
                if (model.equals("Generic Brother") && printerCaps.startsWithTerm("brother") && printerCaps.getPclCompatible() && printerCaps.getBrotherNonJ() && printerCaps.getBrotherNonC()) {
                    return scoreFor(printerCaps);
                }

                if (model.equals("Generic Brother Color") && printerCaps.startsWithTerm("brother") && printerCaps.getPclCompatible() && printerCaps.getBrotherNonJ() && printerCaps.getBrotherC()) {
                    return scoreFor(printerCaps);
                }

                // These fully generic names test getPcl() with no brand condition, so they can
                // match a device of any brand not caught above. scoreFor always returns 1 here,
                // because getPcl() has just been required to be true.
                if (model.equals("Generic PCL 5e/PCL XL Printer") && printerCaps.getPcl() && !printerCaps.getColor()) {
                    return scoreFor(printerCaps);
                }

                if (model.equals("Generic PCL 5c/PCL XL Printer") && printerCaps.getPcl() && printerCaps.getColor()) {
                    return scoreFor(printerCaps);
                }

                // This is the last case handled here. If the saved default value mentions both
                // this driver's name and the model, that model scores 1 even without a capability
                // match. The null test comes first because contains is called on the value.
                if (settings.getDefaultValue() != null && settings.getDefaultValue().contains(HplipDriver.this.name) && settings.getDefaultValue().contains(model)) {
                    return 1;
                }

                // Models that match none of the cases above get the parser's default score.
                return super.matchScore(model, printerCaps);
            }

            // Maps getPcl() to a score: true gives 1, false gives 2.
            private int scoreFor(PrinterCapabilities printerCaps) {
                return printerCaps.getPcl() ? 1 : 2;
            }
        };
    }

    @Override
    public List<DriverEntry> getPrinters()
    {
        // Delegates fully to the parser; this method adds no entries of its own.
        return matcher.readAllPrinters();
    }

    /**
     * @return an appropriate printjob for the URI, or null if the URI is not compatible
     */
    @Override
    public PrintJob2 createFilter( String uri, String deviceClass, BluetoothTransportBase transport)
    {
        // The URI must contain drv_hplip anywhere in it (a substring test, not a prefix test);
        // otherwise no job is built and null is returned.
        if (!uri.contains(name)) {
            return null; // unknown URI
        }
        // Unlike the internal drivers, this job also receives the Context.
        return new DynamixDriver(this, uri, deviceClass, settings, options, transport, context);
    }

    /**
     * @return a list of printers that match the detected capabilities
     */
    @Override
    public List<DriverEntry> detectPrinters( PrinterCapabilities printerCaps )
    {
        // Delegates to the parser instance that carries the overrides above.
        return matcher.readMatchingPrinters(printerCaps);
    }
}
