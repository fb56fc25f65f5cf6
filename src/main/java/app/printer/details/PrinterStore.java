/*
 * Extracts the host from a connection string, which PrinterMatcher relies on, and persists the
 * current and recent printers as XML documents through XmlUtils. Loading turns each element child
 * of the root into a Printer2, and saving writes each Printer2 under a fresh root element. Every
 * load or save catches and logs its exceptions. Failures therefore show up as null, an empty or
 * partial list, or an unwritten file.
 */
package app.printer.details;

import android.content.Context;

import com.torrofen.printservice.core.scan.SaneNative;

import app.print.PrinterDriver;
import app.print.PrintingPreferences;
import app.printer.job.Printer2;
import app.log.AnalyticsTracker;

import java.io.FileNotFoundException;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PrinterStore {
    public static String extractHost(String connStr) {
        if (connStr.startsWith("sane://")) {
            return SaneNative.extractIPfromSaneString(connStr);
        }
        int prefixLength = 4;
        int startPos = connStr.indexOf("://[");
        if (startPos < 0) {
            startPos = connStr.indexOf("://");
            prefixLength = 3;
        }
        startPos += prefixLength;
        int endPos = connStr.indexOf("]", startPos);
        if (endPos < 0) {
            endPos = connStr.indexOf(":", startPos);
        }
        if (endPos < 0) {
            endPos = connStr.indexOf("/", startPos);
        }
        if (endPos < 0) {
            endPos = connStr.length();
        }
        return connStr.substring(startPos, endPos);
    }

    /**
     * Requests collection and finalization, pausing 100 ms twice between requests. The JVM may
     * treat these calls as hints only. An interrupted sleep is logged, not rethrown.
     */
    public static void forceGarbageCollection() {
        Runtime.getRuntime().gc();
        Runtime.getRuntime().runFinalization();
        try {
            Thread.sleep(100);
        } catch (Throwable e) {
            AnalyticsTracker.logError(e);
        }
        System.gc();
        try {
            Thread.sleep(100);
        } catch (Throwable e) {
            AnalyticsTracker.logError(e);
        }
        System.gc();
    }

    /**
     * Expects exactly one currentPrinter root. Each element child builds a Printer2 and overwrites
     * the previous one, so the last element wins. Returns null when the file is absent, the root
     * count is not one, the root has no element child, or parsing throws.
     */
    public static PrinterDriver loadCurrentPrinter(Context context, PrintingPreferences preferences) {
        PrinterDriver currentPrinter = null;
        try {
            Document doc = XmlUtils.loadDocument(context, "currentPrinter");
            if (doc != null) {
                NodeList rootList = doc.getElementsByTagName("currentPrinter");
                if (rootList.getLength() == 1) {
                    NodeList printerList = rootList.item(0).getChildNodes();
                    int length = printerList.getLength();
                    for (int i = 0; i < length; i++) {

                        Node node = printerList.item(i);

                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            currentPrinter = new Printer2((Element) node, preferences, context);
                        }

                    }
                }
            }
        } catch (FileNotFoundException e) {
            AnalyticsTracker.logError(e);
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
        }
        return currentPrinter;
    }

    /**
     * Keeps document order. An exception part way through still returns the printers built before
     * it.
     */
    public static LinkedList<PrinterDriver> loadRecentPrinters(Context context, PrintingPreferences preferences) {
        LinkedList<PrinterDriver> list = new LinkedList<PrinterDriver>();
        try {
            Document doc = XmlUtils.loadDocument(context, "recentPrinters");
            if (doc != null) {
                NodeList rootList = doc.getElementsByTagName("recentPrinters");
                if (rootList.getLength() == 1) {
                    NodeList printerList = rootList.item(0).getChildNodes();
                    int length = printerList.getLength();
                    for (int i = 0; i < length; i++) {

                        Node node = printerList.item(i);

                        if (node.getNodeType() == Node.ELEMENT_NODE) {
                            list.add(new Printer2((Element) node, preferences, context));
                        }
                    }
                }
            }
        } catch (FileNotFoundException e) {
            AnalyticsTracker.logError(e);
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
        }
        return list;
    }

    public static void saveCurrentPrinter(Context context, PrinterDriver currentPrinter) {
        Document doc;
        try {
            doc = XmlUtils.newDocument();
            Element rootElement = doc.createElement("currentPrinter");
            doc.appendChild(rootElement);
            // A null printer still writes an empty root, so the next loadCurrentPrinter returns
            // null.
            if (currentPrinter != null) {
                ((Printer2) currentPrinter).writeXml(rootElement);
            }
            XmlUtils.saveDocument(context, doc, "currentPrinter");
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
        }
    }

    public static void saveRecentPrinters(Context context, LinkedList<PrinterDriver> recentPrinters) {
        Document doc;
        try {
            doc = XmlUtils.newDocument();
            Element rootElement = doc.createElement("recentPrinters");
            doc.appendChild(rootElement);
            // Null entries are skipped. A driver that is not a Printer2 makes the cast throw,
            // which is logged and leaves the file unwritten.
            for (PrinterDriver printer2 : recentPrinters) {
                if (printer2 != null) {
                    ((Printer2) printer2).writeXml(rootElement);
                }
            }
            XmlUtils.saveDocument(context, doc, "recentPrinters");
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
        }
    }
}
