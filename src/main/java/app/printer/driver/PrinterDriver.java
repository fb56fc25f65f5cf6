/*
 * Defines the common shape of a printer driver: a name, the settings and preferences it passes to
 * the filters it creates, and three operations. Those operations list models, detect them from
 * capabilities and build a PrintJob2 filter. Drivers backed by a list asset delegate to
 * DriverListParser. It reads the asset line by line and turns each printer name into a DriverEntry
 * whose identifier is the driver name, a '|' and the line number.
 */
package app.printer.driver;

import android.content.Context;

import app.log.AnalyticsTracker;
import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.printer.job.DriverEntry;
import app.printer.job.PrinterCapabilities;
import app.transfer.BluetoothTransportBase;
import printer.driver.PrintJob2;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

/**
 * A driver definition that instantiates and describes the behavior of a
 * print job filter.
 */
public abstract class PrinterDriver {

    /**
     * A flag driver that specifies that there is no driver.
     */
    public static final PrinterDriver NO_DRIVER = new PrinterDriver("fake", null, null) {
        // Every operation of this sentinel returns null, not an empty list, so code that may hold
        // it must check for null before iterating.
        @Override
        public List<DriverEntry> getPrinters() {
            return null;
        }

        @Override
        public PrintJob2 createFilter(String deviceName, String localPath, BluetoothTransportBase transport) {
            return null;
        }

        @Override
        public List<DriverEntry> detectPrinters(PrinterCapabilities capabilities) {
            return null;
        }
    };

    /**
     * Return the driver name.
     */
    public final String name;
    /**
     * Reference to the settings for this driver.
     */
    final PrinterSettings settings;
    /**
     * User supplied options (print preferences).
     */
    final PrintingPreferences options;


    /**
     * settings and options may be null, as NO_DRIVER shows; subclasses pass them as they are to
     * each filter they build.
     */
    public PrinterDriver(String name, PrinterSettings settings, PrintingPreferences options) {
        this.name= name;
        this.settings= settings;
        this.options= options;
    }

    /**
     * Return the list of supported printers by this driver.
     *
     * @return the list of supported printers.
     */
    public abstract List<DriverEntry> getPrinters();

    /**
     * Instantiate a filter for this driver.
     *
     * @param deviceName The name of the device to check.
     * @param localPath The path for the filter to operate.
     * @param transport The transport to write to.
     * @return The print job filter.
     */
    public abstract PrintJob2 createFilter(String deviceName, String localPath, BluetoothTransportBase transport);

    /**
     * Return a list of the printers supported by a driver
     * that match the capabilities.
     *
     * @param capabilities The printer capabilities.
     * @return the list of printer matches.
     */
    public abstract List<DriverEntry> detectPrinters(PrinterCapabilities capabilities);

    /**
     * Reference to an internal driver list.
     */
    abstract static class DriverListParser {
        private static final String[] NO_ALIASES= new String[0];
        private final PrinterDriver driver;
        private final Context context;
        private final String listPath;

        DriverListParser(PrinterDriver driver, Context context, String listPath) {
            this.driver= driver;
            this.context= context;
            this.listPath = listPath;
        }

        /**
         * Tries printerName itself first. Only if that fails are the fallback names tried, in
         * order, stopping at the first one that scores. An entry found through a fallback still
         * carries the original printerName.
         */
        private void addMatches(List<DriverEntry> matches, String printerName, PrinterCapabilities capabilities, int lineNo) {
            if (!addMatch(matches, printerName, printerName, capabilities, lineNo)) {
                for (String fallbackName: fallbackNames(printerName)) {
                    if (addMatch(matches, fallbackName, printerName, capabilities, lineNo)) {
                        break;
                    }
                }
            }
        }

        /**
         * Adds an entry whenever matchScore gives anything but -1; the returned flag lets
         * addMatches stop its fallback search.
         */
        private boolean addMatch(List<DriverEntry> matches, String matchName, String printerName, PrinterCapabilities capabilities, int lineNo) {
            int score= matchScore(matchName, capabilities);
            if (score != -1) {
                matches.add(new DriverEntry(driver.name, driver.name + "|" + lineNo, printerName, score));
            }
            return score != -1;
        }
        /**
         * Default scoring gives 0 for an exact name match via equalsName and -1 for no match;
         * subclasses may override it.
         */
        int matchScore(String printerName, PrinterCapabilities capabilities) {
            return capabilities.equalsName(printerName) ? 0 : -1;
        }

        String[] expandAliases(String printerName) {
            return NO_ALIASES;
        }

        String[] fallbackNames(String printerName) {
            return NO_ALIASES;
        }

        /**
         * The first two asset lines are headers and are consumed here. Because getLineNumber
         * counts lines already read, the first data line yields an identifier ending in "|3".
         */
        private LineNumberReader openReader() throws IOException {
            LineNumberReader reader= new LineNumberReader(new InputStreamReader(context.getAssets().open(listPath)), 8 * 1024);
            reader.readLine(); // skip lines
            reader.readLine();
            return reader;
        }

        /**
         * Lists every concrete name in the asset without matching. Reading stops at end of file or
         * at the first empty line, so anything after a blank line is ignored. Names containing '*'
         * are templates and are skipped, and aliases are added before the name itself. An
         * IOException is logged, and whatever was collected so far is returned.
         */
        final List<DriverEntry> readAllPrinters() {
            List<DriverEntry> matches= new ArrayList<>();
            try (LineNumberReader reader = openReader()) {
                String inLine;
                String[] printerNames;
                while ((inLine = reader.readLine()) != null && inLine.length() > 0) {
                    // Keeps only the text before the first '|', which is the ';'-separated name
                    // list. A data line with no '|' makes indexOf return -1, and substring then
                    // throws.
                    inLine= inLine.substring(0, inLine.indexOf("|"));
                    boolean isMobile = inLine.toLowerCase().contains("mobile");
                    printerNames= inLine.split(";");
                    for (String printerName: printerNames) {
                        if (!printerName.contains("*")) {
                            for (String alias: expandAliases(printerName)) {
                                matches.add(new DriverEntry(driver.name, driver.name + "|" + reader.getLineNumber(), alias));
                            }
                            matches.add(new DriverEntry(driver.name, driver.name + "|" + reader.getLineNumber(), printerName));
                        }
                    }
                }
                reader.close();
            } catch (IOException e) {
                AnalyticsTracker.logError(e);
            }
            return matches;
        }

        final List<DriverEntry> readMatchingPrinters(PrinterCapabilities capabilities) {
            ArrayList<DriverEntry> matches= new ArrayList<>();
            try (LineNumberReader reader = openReader()) {
                String inLine;
                String[] printerNames;
                String[] families;
                while ((inLine= reader.readLine()) != null && inLine.length() > 0) {
                    inLine= inLine.substring(0, inLine.indexOf("|"));
                    printerNames= inLine.split(";");

                    if (printerNames.length > 0) {
                        // The first name's space-separated words fill '*' placeholders, with each
                        // '*' replaced by the next word in order. For example, in the line "Acme
                        // P10;* P20", families is [Acme, P10] and "* P20" becomes "Acme P20".
                        // Stars beyond the word count stay as they are.
                        families= printerNames[0].split(" ");

                        for (String printerName: printerNames) {
                            for (int i = 0; printerName.contains("*") && i < families.length; i++) {
                                printerName = printerName.replaceFirst("\\*", families[i]);
                            }

                            for (String alias: expandAliases(printerName)) {
                                addMatches(matches, alias, capabilities, reader.getLineNumber());
                            }

                            addMatches(matches, printerName, capabilities, reader.getLineNumber());
                        }
                    }
                }
                reader.close();
            } catch (IOException e) {
                AnalyticsTracker.logError(e);
            }
            return matches;
        }
    }
}
