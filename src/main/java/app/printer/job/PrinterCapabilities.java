/*
 * Derives a printer's capability flags from its model, title, transport flag and string property
 * map, computing them all once in the constructor and keeping them in final fields. The
 * constructor copies the properties and builds a list of lowercase search terms from the model,
 * title and USB identifiers. It then reads the PDL and USB command-set strings and tests them by
 * substring match to set the color, PCL, PCL-compatibility and Brother series flags. The
 * name-matching methods scan the same search terms, so later queries see the list the flags were
 * derived from.
 */
package app.printer.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrinterCapabilities {
    /**
     * Copy of the caller's properties; getProperty turns a missing key or null value into an empty
     * string, so the lookups below never get null.
     */
    private final Map<String, String> properties = new HashMap<>();
    /**
     * Holds the lowercased model, its normalized form, the title and the USB model, in that order,
     * each added only when its source is present.
     */
    private final List<String> searchTerms = new ArrayList<>();
    /**
     * pdl and commandSet are lowercased once so supportsLanguage and supportsCommand can do
     * case-insensitive substring checks.
     */
    private final String pdl;
    private final String commandSet;
    private final boolean color;
    private final boolean pcl;
    private final boolean pclCompatible;
    private final boolean enabled;
    private final boolean brotherJSeries;
    private final boolean brotherNonJ;
    private final boolean brotherC;
    private final boolean brotherNonC;

    /**
     * Passes the printer's title as the second argument, the same mapping Params uses.
     */
    public PrinterCapabilities(Printer2 printer) {
        this(printer.model, printer.title, printer.hasIppTransport(),
                printer.capabilities);
    }

    // Returns true if ALL names are found.
    public boolean containsAll(String... names) {
        for (String name : names) {
            if (!containsKeyword(name)) {
                return false;
            }
        }
        return true;
    }

    public boolean containsAny(String... names) {
        for (String name : names) {
            if (containsKeyword(name)) {
                return true;
            }
        }
        return false;
    }

    // Returns true if this name is part of the printer name.
    public boolean containsKeyword(String keyword) {
        // Keyword and terms are compared lowercased by substring, so "laser" matches "hp laserjet
        // 1020"; a keyword that normalizes to empty matches whenever there is at least one term.
        keyword = normalizeName(keyword);
        String keywordLower = keyword.toLowerCase();
        for (String term : searchTerms) {
            if (term.contains(keywordLower)) {
                return true;
            }
        }
        return false;
    }

    // Returns true if this name EQUALS the printer name.
    public boolean equalsName(String name) {
        String fullName = normalizeName(name);
        for (String term : searchTerms) {
            // Unlike containsKeyword, the term must equal the whole normalized name, ignoring
            // case.
            if (term.equalsIgnoreCase(fullName)) {
                return true;
            }
        }
        return false;
    }

    public boolean startsWithTerm(String name) {
        String fullName = normalizeName(name).toLowerCase();
        for (String term : searchTerms) {
            // Prefix test on each term; the constructor calls it with "brother" to decide whether
            // to run series detection.
            if (term.startsWith(fullName)) {
                return true;
            }
        }
        return false;
    }

    public PrinterCapabilities(Params params) {
        this(params.model, params.manufacturer, params.compatible, params.properties);
    }

    private PrinterCapabilities(String model, String title, boolean compatible, Map<String, String> properties) {
        // Properties are copied first because every getProperty call below, including those
        // feeding the final flags, reads this map.
        if (null != properties) {
            this.properties.putAll(properties);
        }
        if (model != null) {
            searchTerms.add(model.toLowerCase().trim());
        }
        if (searchTerms.size() > 0) { // add normalized version.
            // Adds the model with generic words removed, e.g. "hp laserjet printer" becomes "hp
            // laserjet".
            searchTerms.add(normalizeName(searchTerms.get(0)));
        }
        if (title != null) {
            searchTerms.add(title.toLowerCase().trim());
        }
        String usbModel = getProperty("usb_MDL").toLowerCase();
        // Shortens the long HP maker name, so "Hewlett-Packard" plus "LaserJet 1020" yields the
        // term "hp laserjet 1020"; a model that already starts with the maker is kept as is.
        String usbManufacturer = getProperty("usb_MFG").replaceAll(
                "Hewlett-Packard|Hewlett Packard", "HP").toLowerCase();
        if (!usbModel.isEmpty()) {
            if (!usbManufacturer.isEmpty() && !usbModel.startsWith(usbManufacturer)) {
                usbModel = usbManufacturer + " " + usbModel;
            }
            searchTerms.add(usbModel);
        }
        // Must be set before the pcl and pclCompatible checks, which read it through
        // supportsLanguage.
        pdl = getProperty("pdl").toLowerCase();
        commandSet = getProperty("usb_CMD").toLowerCase();

        boolean colorTerm = false;
        for (String term : searchTerms) {
            // Any term with a space followed by 'c' counts, which also catches any word starting
            // with 'c' after a space.
            if (term.contains(" c")) {
                colorTerm = true;
            }
        }
        color = containsKeyword("color") || colorTerm ||
                getProperty("Color").equalsIgnoreCase("t");

        // && binds tighter than ||, so the middle test reads "pcl command without pclm"; the
        // exclusion matters because the substring test for "pcl" also matches "pclm".
        pcl = supportsLanguage("application/vnd.hp-pcl") || supportsCommand("pcl") && !supportsCommand("pclm") ||
                containsKeyword("pcl");
        final String[] UNCONVERTIBLE_PDLS = {"application/vnd.lxk",
                "application/vnd.zeno-zjs",
                "application/vnd.hp-pcl3gui",
                "application/x-qpdl",
                "application/gdi",
                "application/pclm"};

        // This local shadows the final field so either loop can clear it before the field is
        // assigned once below.
        boolean pclCompatible = true;
        // The loop variable shadows the pdl field; supportsLanguage still searches the field.
        for (String pdl : UNCONVERTIBLE_PDLS) {
            if (supportsLanguage(pdl)) {
                pclCompatible = false;
                break;
            }
        }

        if (pclCompatible) {
            // Also reject printers whose command set lists one of these languages.
            final String[] UNCONVERTIBLE_COMMANDS = {"xl2hb", "spl", "gdi", "pclm"};
            for (String cmd : UNCONVERTIBLE_COMMANDS) {
                if (supportsCommand(cmd)) {
                    pclCompatible = false;
                    break;
                }
            }
        }
        this.pclCompatible = pclCompatible;

        this.enabled = compatible;
        if (startsWithTerm("brother")) {

            boolean jSeries = false;
            boolean cSeries = false;

            // Inspect the digit run after the first '-' of each name.
            for (String name : searchTerms) {
                int end;
                if (name.contains("-")) {
                    // Scans every character after the first '-': start becomes the first digit and
                    // end the last digit, even if letters lie between them.
                    int pos = name.indexOf("-") + 1;
                    int start = 0;
                    end = 0;
                    while (pos < name.length()) {
                        if (name.charAt(pos) >= '0' && name.charAt(pos) <= '9') {
                            if (start == 0) {
                                start = pos;
                            }
                            end = pos;
                        }
                        ++pos;
                    }
                    // With contiguous digits numLength is one less than the digit count. For
                    // "brother hl-l2350dw" it is 3 and the char before the digits is 'l', so not
                    // J; for "brother mfc-j491dw" it is 2 and the else branch sets jSeries; with
                    // no digits it is 0, which also sets jSeries.
                    int numLength = end - start;
                    if (numLength >= 3) {
                        if (numLength == 3) {
                            char alpha = name.charAt(start - 1);
                            if (alpha == 'j') {
                                jSeries = true;
                            }
                        }
                    } else {
                        jSeries = true;
                    }
                    // Searches for 'c' from the last digit onward, so "brother hl-l3270cdw" sets
                    // cSeries.
                    int c = name.indexOf('c', end);
                    if (c > 0) {
                        cSeries = true;
                    }
                }
            }

            // A flag set by any one term stays set for the whole printer.
            this.brotherJSeries = jSeries;
            this.brotherNonJ = !jSeries;
            this.brotherC = cSeries;
            this.brotherNonC = !brotherC;
        } else {
            // For non-Brother printers all four flags are false, so brotherNonJ and brotherNonC
            // are not the negations of the other two in that case.
            this.brotherNonJ = false;
            this.brotherJSeries = false;
            this.brotherC = false;
            this.brotherNonC = false;
        }
    }

    // Strips generic words from a printer name.
    private static String normalizeName(String name) {
        // Only the listed capitalizations are removed, so "SERIES" stays; removal inside a name
        // can leave a double space, e.g. "hl series 2" becomes "hl  2".
        return name.replaceAll("series|Series|printer|Printer|class|Class|driver|Driver", "").trim();
    }

    public boolean supportsCommand(String command) {
        return commandSet.contains(command.toLowerCase());
    }

    public String getProperty(String property) {
        String value = properties.get(property);
        return value == null? "" : value;
    }

    public boolean getBrotherC() {
        return brotherC;
    }

    public boolean getBrotherJSeries() {
        return brotherJSeries;
    }

    public boolean getBrotherNonJ() {
        return brotherNonJ;
    }

    public boolean getBrotherNonC() {
        return brotherNonC;
    }

    /**
     * True when either the PDL or the USB command-set property was non-empty.
     */
    public boolean hasPdlOrCommand() {
        return !pdl.isEmpty() || !commandSet.isEmpty();
    }

    public boolean getColor() { return color; }

    public boolean getEnabled() { return enabled; }

    public boolean getPclCompatible() { return pclCompatible; }

    public boolean getPcl() { return pcl; }

    public boolean supportsLanguage(String name) {
        return pdl.contains(name.toLowerCase());
    }

    public boolean supportsLanguageOrCommand(String lang, String cmd) {
        return supportsLanguage(lang) || supportsCommand(cmd);
    }

    /**
     * Value holder for the four constructor inputs; properties is stored as given and copied only
     * when a PrinterCapabilities is built from it.
     */
    public static class Params {
        public final String model;
        public final String manufacturer;
        public final boolean compatible;
        public final Map<String, String> properties;

        public Params(Printer2 printer) {
            // Maps the printer's title into manufacturer, matching the Printer2 constructor above.
            this(printer.model, printer.title, printer.hasIppTransport(), printer.capabilities);
        }

        public Params(String model, String manufacturer, boolean compatible, Map<String, String> properties) {
            this.model = model;
            this.manufacturer = manufacturer;
            this.compatible = compatible;
            this.properties = properties;
        }
    }
}
