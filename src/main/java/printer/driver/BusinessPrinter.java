/*
 * Implements a print driver that sends banded JPEG pages to a remote print service over SOAP. The
 * constructor reads the transport's XML details into paper, tray, quality and duplex option
 * groups, falling back to built-in choices when the XML gives none. createRenderer posts a
 * PrePostJob2 request built from the current settings and keeps the returned job id and post
 * address. The renderer it returns spools each page's bands into a temp file, uploads that file
 * per page, and sends UpdateJob from finish. The calls must run in order: startPage, then drawBand
 * for each band, then beginSheet, and finally finish.
 */
package printer.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;

import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.print.model.FlagOption;
import app.print.model.OptionGroup;
import app.print.model.Option;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.print.model.TrayOption;
import app.log.AnalyticsTracker;
import app.printer.details.SoapClient;
import app.printer.details.XmlUtils;
import app.printer.discovery.PrintHandDiscovery;
import app.printer.driver.PrinterDriver;
import app.transfer.BluetoothTransportBase;
import app.transfer.XmlNamedTransport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BusinessPrinter extends PrintJob2 {

    /**
     * Read from the transport's getName2. It is sent in the PrePostJob2 and UpdateJob requests and
     * in every page upload. setDocument refreshes it.
     */
    private String token;
    private String printerName;
    /**
     * Holds the two scratch files, printservice.tmp and printservice.tmp2. Each is reused for
     * every page and band.
     */
    private final File cacheDir;

    public BusinessPrinter(PrinterSettings settings, PrintingPreferences preferences, BluetoothTransportBase transport, Context context) {
        super(PrinterDriver.NO_DRIVER, "internal|||business", "Business printers driver", settings, preferences, transport);
        multiCopy = false;

        cacheDir = context.getExternalCacheDir();
        printerName = transport.getName();
        // The cast requires an XmlNamedTransport. Its element supplies the details tree and its
        // getName2 supplies the token.
        XmlNamedTransport xmlTransport = (XmlNamedTransport) transport;
        token = xmlTransport.getName2();

        OptionGroup paperOptions = new OptionGroup("paper", true);
        OptionGroup qualityOptions = new OptionGroup("printoutmode", false);
        OptionGroup trayOptions = new OptionGroup("tray", false);
        OptionGroup duplexOptions = new OptionGroup("duplexmode", false);

        Element doc = xmlTransport.getElement();
        Element details = XmlUtils.findChild(doc, "details");
        // Maps each attribute name on the capabilities element to its value. When that element is
        // absent the map stays empty, so the color, duplex and stripes checks below all fail and
        // only the default choices are offered.
        Hashtable<String, String> caps = new Hashtable<>();
        Element capabilities = XmlUtils.findChild(details, "capabilities");
        if (capabilities != null) {
            NamedNodeMap attributes = capabilities.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attr = attributes.item(i);
                caps.put(attr.getNodeName(), attr.getNodeValue());
            }
        }
        Element formats = XmlUtils.findChild(details, "paper-formats");
        if (formats != null) {
            String defaultPaper = formats.getAttribute("default");
            // getElementsByTagName searches all descendants. Entries tagged paper are used when
            // any exist, and paper-format entries are the fallback.
            NodeList items = formats.getElementsByTagName("paper");
            int count = items.getLength();
            if (count == 0) {
                items = formats.getElementsByTagName("paper-format");
                count = items.getLength();
            }
            for (int i = 0; i < count; i++) {
                Element paper = (Element) items.item(i);
                Option format = PaperSize.fromXml(paper);
                // Entries PaperSize cannot parse are skipped.
                if (format == null) continue;
                // A missing default attribute reads as an empty string, so the first parsed size
                // becomes the default. Otherwise only the size whose id matches the attribute is
                // marked.
                paperOptions.addValue(format,
                    (TextUtils.isEmpty(defaultPaper) && paperOptions.getValuesList().size() == 0) || format.getId().equals(defaultPaper));
            }
        }
        // The built-in list is used when the details give no paper entry that PaperSize can parse.
        // A4 is the only entry passed as default.
        if (paperOptions.getValuesList().size() == 0) {
            paperOptions.appendValue(new PaperSize("photo", 288, 432, new Rect(0, 0, 288, 432), ""));
            paperOptions.appendValue(new PaperSize("l", 252, 360, new Rect(0, 0, 252, 360), ""));
            paperOptions.appendValue(new PaperSize("letter", 612, 792, new Rect(0, 0, 612, 792), ""));
            paperOptions.addValue(new PaperSize("a4", 595, 842, new Rect(0, 0, 595, 842), ""), true);
            paperOptions.appendValue(new PaperSize("legal", 612, 1008, new Rect(0, 0, 612, 1008), ""));
            paperOptions.appendValue(new PaperSize("a3", 842, 1190, new Rect(0, 0, 842, 1190), ""));
            paperOptions.appendValue(new PaperSize("ledger", 792, 1224, new Rect(0, 0, 792, 1224), ""));
            paperOptions.appendValue(new PaperSize("b4", 729, 1033, new Rect(0, 0, 729, 1033), ""));
        }
        addOptionGroup(paperOptions);

        // A missing default attribute reads as an empty string, so the first bin becomes the
        // default. Otherwise the bin whose id matches is marked.
        Element bins = XmlUtils.findChild(details, "bins");
        if (bins != null) {
            String defaultBin = bins.getAttribute("default");
            NodeList items = bins.getElementsByTagName("bin");
            int count = items.getLength();
            for (int i = 0; i < count; i++) {
                Element bin = (Element) items.item(i);
                Option binnn = TrayOption.fromXml(bin);
                trayOptions.addValue(binnn,
                    (TextUtils.isEmpty(defaultBin) && i == 0) || binnn.getId().equals(defaultBin));
            }
        }
        // This placeholder's id "default" is the value createRenderer checks to leave the bin
        // element out of the job.
        if (trayOptions.getValuesList().size() == 0) {
            trayOptions.addValue(new TrayOption("default", ""), true);
        }
        addOptionGroup(trayOptions);

        // Gray and color are offered only when the capabilities report color as the string "1".
        // createRenderer turns these ids into color codes 0, 1 and 2.
        qualityOptions.addValue(new Resolution("default", 200, 200), true);
        if ("1".equals(caps.get("color"))) {
            qualityOptions.appendValue(new Resolution("gray", 200, 200));
            qualityOptions.appendValue(new Resolution("color", 200, 200));
        }
        addOptionGroup(qualityOptions);

        // DuplexOff is always present and is the default. DuplexOn is added only when the
        // capabilities report duplex as "1".
        duplexOptions.addValue(new FlagOption("DuplexOff", false, ""), true);
        if ("1".equals(caps.get("duplex"))) {
            duplexOptions.appendValue(new FlagOption("DuplexOn", false, ""));
        }
        addOptionGroup(duplexOptions);

        // The inherited flag is set only when stripes is exactly "true", unlike the "1" checks
        // above. It turns on the stripes request element and the per-band size trailer.
        retryOnLowMemory = "true".equals(caps.get("stripes"));
    }

    @Override
    public void setDocument(BluetoothTransportBase newDoc) {
        // Re-reads the printer name and token so the next job targets the new transport. This also
        // needs an XmlNamedTransport.
        super.setDocument(newDoc);
        printerName = newDoc.getName();
        XmlNamedTransport xmlTransport = (XmlNamedTransport) newDoc;
        token = xmlTransport.getName2();
    }

    @Override
    protected PageRenderer createRenderer(final PageGeometry pageGeometry, OutputStream printerStream, InputStream readStream) throws IOException {
        // post the job
        final String jobId;
        final String postAddress;
        try {
            Document doc = SoapClient.createRequestDocument("PrePostJob2");
            Element body = SoapClient.getBodyElement(doc);
            XmlUtils.setChildText(body, "token", token);
            XmlUtils.setChildText(body, "premium-key", "---");
            Element job = XmlUtils.addChild(body, "job");
            XmlUtils.setChildText(job, "printer", printerName);
            PaperSize paperSize = getSettings().getPaper();
            String paper = paperSize.getId();
            // An empty paper id is sent as "0".
            XmlUtils.setChildText(job, "paper-format", "".equals(paper) ? "0" : paper);
            XmlUtils.setChildText(job, "paper-orientation", "1");
            // Boolean.parseBoolean gives true only for "true", ignoring case. Only then are width
            // and height sent.
            if (Boolean.parseBoolean(paperSize.custom)) {
                XmlUtils.setChildText(job, "width", String.valueOf(paperSize.width));
                XmlUtils.setChildText(job, "height", String.valueOf(paperSize.height));
            }
            Option trayOption = (TrayOption) getSettings().getOptionGroup("tray").getValue();
            // The placeholder tray is never sent; only a real bin id is.
            if (!"default".equals(trayOption.getId())) {
                XmlUtils.setChildText(job, "bin", trayOption.getId());
            }
            if (retryOnLowMemory) {
                XmlUtils.setChildText(job, "stripes", "1");
            }
            XmlUtils.setChildText(job, "transport", "jpg");
            XmlUtils.setChildText(job, "pack", "0");
            XmlUtils.setChildText(job, "encrypt-method", "0");
            XmlUtils.setChildText(job, "copies", String.valueOf(pageGeometry.copyCount));
            XmlUtils.setChildText(job, "collate", pageGeometry.collated ? "1" : "0");
            Option printoutOption = (Resolution) getSettings().getOptionGroup("printoutmode").getValue();
            // The printout mode id maps to a color code: default gives 0, gray gives 1, color
            // gives 2. An id matching none of these writes no color element.
            if ("default".equals(printoutOption.getId())) XmlUtils.setChildText(job, "color", "0");
            if ("gray".equals(printoutOption.getId())) XmlUtils.setChildText(job, "color", "1");
            if ("color".equals(printoutOption.getId())) XmlUtils.setChildText(job, "color", "2");
            Option duplexOption = (FlagOption) getSettings().getOptionGroup("duplexmode").getValue();
            // Likewise, duplex is sent as 1 or 0, and an unrecognised id sends nothing.
            if ("DuplexOn".equals(duplexOption.getId())) XmlUtils.setChildText(job, "duplex", "1");
            if ("DuplexOff".equals(duplexOption.getId())) XmlUtils.setChildText(job, "duplex", "0");
            XmlUtils.setChildText(job, "document", "Printed from Android Device");
            Element response = SoapClient.invokeSoapCall(PrintHandDiscovery.serviceUrl, doc);
            if (!"true".equals(response.getAttribute("success"))) {
                throw new Exception("Soap Error: " + XmlUtils.getChildText(response, "message"));
            }
            // jobId and postAddress are final locals captured by the renderer. Every upload and
            // the final UpdateJob use them.
            jobId = XmlUtils.findChild(response, "job").getAttribute("id");
            postAddress = XmlUtils.getChildText(response, "post-address");
        } catch (Exception ex) {
            throw new IOException(ex);
        }

        return new PageRenderer() {
            // Byte length of each band's JPEG on the current page, in draw order. It is cleared by
            // startPage and read by beginSheet.
            private final List<Integer> bandSizes = new ArrayList<>();
            private FileOutputStream tempStream;
            private File tempFile;

            @Override
            public void beginSheet(int pageNumber) throws IOException {
                // Ends the current page's spool file. With stripes on, it appends each band length
                // and then the band count as 4-byte little-endian integers. For example, a
                // 70000-byte band (0x11170) becomes 0x70 0x11 0x01 0x00. A reader can take the
                // count from the last four bytes and walk back to split the bands.
                if (retryOnLowMemory) {
                    // trailer: each band size, then the band count, little-endian
                    int count = bandSizes.size();
                    for (int i = 0; i < count; i++) {
                        int len = bandSizes.get(i);
                        tempStream.write(len & 0xff);
                        tempStream.write(len >> 8 & 0xff);
                        tempStream.write(len >> 16 & 0xff);
                        tempStream.write(len >> 24 & 0xff);
                    }
                    tempStream.write(count & 0xff);
                    tempStream.write(count >> 8 & 0xff);
                    tempStream.write(count >> 16 & 0xff);
                    tempStream.write(count >> 24 & 0xff);
                }
                // The stream must be closed before uploading so all bytes are flushed to tempFile.
                tempStream.close();
                try {
                    // The page number is passed through unchanged, together with the total page
                    // count from the geometry.
                    SoapClient.uploadPageFile(postAddress, token, jobId, pageNumber, pageGeometry.pageCount, tempFile);
                } catch (Exception e) {
                    throw new IOException(e);
                }
                try {
                    // Waits 800 ms after each upload. An interrupt is only logged, and the temp
                    // file is still deleted afterwards.
                    Thread.sleep(800);
                } catch (InterruptedException ex) {
                    AnalyticsTracker.logError(ex);
                }
                tempFile.delete();
            }

            @Override
            public void finish() throws IOException {
                // mark the job as complete
                try {
                    // Marks the job finished once all pages are sent. Echo is set to none,
                    // new-status to "1", and pages to the geometry's page count.
                    Document updateDoc = SoapClient.createRequestDocument("UpdateJob");
                    Element updateBody = SoapClient.getBodyElement(updateDoc);
                    updateBody.setAttribute("echo", "none");
                    XmlUtils.setChildText(updateBody, "token", token);
                    Element updateJob = XmlUtils.addChild(updateBody, "job");
                    updateJob.setAttribute("id", jobId);
                    updateJob.setAttribute("new-status", "1");
                    updateJob.setAttribute("pages", String.valueOf(pageGeometry.pageCount));
                    Element updateResponse = SoapClient.invokeSoapCall(PrintHandDiscovery.serviceUrl, updateDoc);
                    // A reply without success="true" becomes an IOException carrying the server's
                    // message.
                    if (!"true".equals(updateResponse.getAttribute("success"))) {
                        throw new Exception("Soap Error: " + XmlUtils.getChildText(updateResponse, "message"));
                    }
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }

            @Override
            public void startPage(int pageNumber, boolean endOfDriverJob) throws FileNotFoundException {
                // Must run before drawBand and beginSheet, because tempStream is only assigned
                // here. The same file name is reused, and FileOutputStream truncates it for each
                // page.
                tempFile = new File(cacheDir, "printservice.tmp");
                tempStream = new FileOutputStream(tempFile);
                bandSizes.clear();
            }

            @Override
            public void drawBand(int yOffset, int index, Bitmap bitmap) throws IOException {
                // Each band is compressed to a second file first. Copying it back in 16 KiB chunks
                // yields the exact JPEG byte count for the trailer.
                File tmpFile2 = new File(cacheDir, "printservice.tmp2");
                OutputStream tmpFile2Output = new FileOutputStream(tmpFile2);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, tmpFile2Output);
                tmpFile2Output.close();
                FileInputStream tmpFile2Input = new FileInputStream(tmpFile2);
                int chunkSize = 16 * 1024;
                int dataLength = 0;
                byte[] buffer = new byte[chunkSize];
                int read;
                while ((read = tmpFile2Input.read(buffer)) != -1) {
                    tempStream.write(buffer, 0, read);
                    dataLength += read;
                }
                // Sizes are kept only in stripes mode, matching the trailer that beginSheet
                // writes. Otherwise the bands are simply concatenated JPEGs.
                if (retryOnLowMemory) bandSizes.add(dataLength);
                tmpFile2Input.close();
                tmpFile2.delete();
            }
        };
    }

    private static final byte[] keyBytes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
}
