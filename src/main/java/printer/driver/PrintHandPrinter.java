/*
 * Implements a print driver that sends banded JPEG pages over plain HTTP to a host taken from the
 * transport address. The constructor builds paper, tray, color and duplex option groups from the
 * transport's XML details, with built-in fallbacks. createRenderer reads the selected options and
 * has submitJob post an XML job to /newjob, which returns a job id. The renderer spools each page
 * into a temp file and hands it to postPage, which uploads it to /post and retries with growing
 * delays. Pages must be driven as startPage, then drawBand for each band, then beginSheet. finish
 * does nothing.
 */
package printer.driver;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import app.log.AnalyticsTracker;
import app.print.PrintingPreferences;
import app.print.PrinterSettings;
import app.print.model.FlagOption;
import app.print.model.OptionGroup;
import app.print.model.Option;
import app.print.model.PaperSize;
import app.print.model.Resolution;
import app.print.model.TrayOption;
import app.printer.details.XmlUtils;
import app.printer.driver.PrinterDriver;
import app.transfer.BluetoothTransportBase;
import app.transfer.XmlTransport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PrintHandPrinter extends PrintJob2 {

    /**
     * The transport address with its first three characters removed. Request URLs are the literal
     * "http" followed by this value and a path.
     */
    private String host;
    /**
     * The part of the transport name before the first "@". For example, "Laser@host1" gives
     * "Laser". A name without "@" makes substring throw StringIndexOutOfBoundsException.
     */
    private String printerName;
    private final File cacheDir;
    /**
     * One client serves both the job submission and all page uploads of this driver instance.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    public PrintHandPrinter(PrinterSettings settings, PrintingPreferences preferences, BluetoothTransportBase transport, Context context) {
        super(PrinterDriver.NO_DRIVER, "internal|||phClient", "PrintHand client driver", settings, preferences, transport);
        multiCopy = false;

        cacheDir = context.getExternalCacheDir();
        printerName = transport.getName().substring(0, transport.getName().indexOf("@"));
        host = transport.getAddress().substring(3);

        // Capability attributes keyed by name. It stays empty when the capabilities element is
        // missing, which leaves only the default color and duplex choices.
        Map<String, String> caps = new HashMap<>();
        Element doc = ((XmlTransport) transport).getElement();
        Element details = XmlUtils.findChild(doc, "details");
        Element capabilities = XmlUtils.findChild(details, "capabilities");
        if (capabilities != null) {
            NamedNodeMap attributes = capabilities.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Node attr = attributes.item(i);
                caps.put(attr.getNodeName(), attr.getNodeValue());
            }
        }

        OptionGroup paperOptions = new OptionGroup("paper", true);
        Element formats = XmlUtils.findChild(details, "paper-formats");
        if (formats != null) {
            String defaultPaper = formats.getAttribute("default");
            // Entries tagged paper are preferred, and paper-format entries are the fallback when
            // there are none.
            NodeList items = formats.getElementsByTagName("paper");
            int count = items.getLength();
            if (count == 0) {
                items = formats.getElementsByTagName("paper-format");
                count = items.getLength();
            }
            for (int i = 0; i < count; i++) {
                Element paper = (Element) items.item(i);
                Option format = PaperSize.fromXml(paper);
                if (format == null) continue;
                // Index 0 is always passed as default, even when the default attribute names a
                // different size; the matching size is passed too. If the entry at index 0 cannot
                // be parsed, it is skipped and nothing gets the index-0 flag.
                paperOptions.addValue(format, i == 0 || format.getId().equals(defaultPaper));
            }
        }
        // The built-in list is used when no paper entry parses. A4 is the one passed as default.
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

        OptionGroup trayOptions = new OptionGroup("tray", false);
        Element bins = XmlUtils.findChild(details, "bins");
        if (bins != null) {
            String defaultBin = bins.getAttribute("default");
            NodeList items = bins.getElementsByTagName("bin");
            int count = items.getLength();
            for (int i = 0; i < count; i++) {
                Element bin = (Element) items.item(i);
                Option binnn = TrayOption.fromXml(bin);
                // As with paper, the first bin is always passed as default alongside any bin whose
                // id equals the default attribute.
                trayOptions.addValue(binnn, i == 0 || binnn.getId().equals(defaultBin));
            }
        }
        // This placeholder's id "default" makes submitJob leave out the bin element.
        if (trayOptions.getValuesList().size() == 0) {
            trayOptions.addValue(new TrayOption("default", ""), true);
        }
        addOptionGroup(trayOptions);

        OptionGroup qualityOptions = new OptionGroup("printoutmode", false);
        // The fourth argument is the profile that submitJob writes as the color element: "0" for
        // default, "1" for gray, "2" for color. Gray and color exist only when color is "1".
        qualityOptions.addValue(new Resolution("default", 200, 200, "0"), true);
        if ("1".equals(caps.get("color"))) {
            qualityOptions.appendValue(new Resolution("gray", 200, 200, "1"));
            qualityOptions.appendValue(new Resolution("color", 200, 200, "2"));
        }
        addOptionGroup(qualityOptions);

        OptionGroup duplexOptions = new OptionGroup("duplexmode", false);
        // When duplex is "1", DuplexOn is appended first, and DuplexOff is then added as the
        // default. Each option's tag, "1" or "0", is sent as the duplex element.
        if ("1".equals(caps.get("duplex"))) {
            duplexOptions.appendValue(new FlagOption("DuplexOn", false, "1"));
        }
        duplexOptions.addValue(new FlagOption("DuplexOff", false, "0"), true);
        addOptionGroup(duplexOptions);

        // Stripes mode is on only for the exact string "true". It drives the stripes element,
        // per-band size tracking and the page trailer.
        retryOnLowMemory = "true".equals(caps.get("stripes"));
    }

    /**
     * Builds a data root holding one job element from the given options and posts it as UTF-8 XML
     * to /newjob. It returns the id attribute of the job element in the reply. A non-success
     * status or missing body throws an Exception, and the response is always closed.
     */
    private String submitJob(PaperSize paperSize, TrayOption trayOption, Resolution colorOption, FlagOption duplexOption, int copyCount, boolean shouldCollate, boolean transmitBands) throws Exception {
        Document doc = XmlUtils.newDocument();
        Element root = doc.createElement("data");
        doc.appendChild(root);
        root.setAttribute("xmlns", "");
        Element job = XmlUtils.addChild(root, "job");
        XmlUtils.setChildText(job, "document", "Printed from Android Device");
        XmlUtils.setChildText(job, "printer", printerName);
        String paper = paperSize.getId();
        // An empty paper id is sent as "0". Width and height follow only when custom parses as
        // true.
        XmlUtils.setChildText(job, "paper-format", "".equals(paper) ? "0" : paper);
        XmlUtils.setChildText(job, "paper-orientation", "1");
        if (Boolean.parseBoolean(paperSize.custom)) {
            XmlUtils.setChildText(job, "width", String.valueOf(paperSize.width));
            XmlUtils.setChildText(job, "height", String.valueOf(paperSize.height));
        }
        if (!"default".equals(trayOption.getId())) {
            XmlUtils.setChildText(job, "bin", trayOption.getId());
        }
        if (transmitBands) {
            XmlUtils.setChildText(job, "stripes", "1");
        }
        XmlUtils.setChildText(job, "transport", "jpg");
        XmlUtils.setChildText(job, "pack", "0");
        XmlUtils.setChildText(job, "encrypt", "0");
        XmlUtils.setChildText(job, "copies", String.valueOf(copyCount));
        XmlUtils.setChildText(job, "collate", shouldCollate ? "1" : "0");
        // Color and duplex values come straight from the options' profile and tag strings set in
        // the constructor.
        XmlUtils.setChildText(job, "color", colorOption.profile);
        XmlUtils.setChildText(job, "duplex", duplexOption.tag);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        XmlUtils.writeXml(doc, baos);
        Response response = null;
        try {
            Request request = new Request.Builder()
                    .url("http" + host + "/newjob")
                    .post(RequestBody.create(MediaType.parse("text/xml; charset=utf-8"), baos.toByteArray())).build();
            response = httpClient.newCall(request).execute();
            if (!response.isSuccessful() || response.body() == null) {
                throw new Exception("HTTP error " + response.code() + ": " + response.message());
            }
            Document result = XmlUtils.parseXml(response.body().byteStream());
            return XmlUtils.findChild(result.getDocumentElement(), "job").getAttribute("id");
        } finally {
            if (response != null) response.close();
        }
    }

    /**
     * Uploads one page file and then waits 800 ms. A failed attempt is logged and retried after 1,
     * 2 and then 3 seconds, so there are at most four attempts. The fourth failure rethrows the
     * IOException.
     */
    private void postPage(String jobId, int pageNumber, int pageCount, final File data) throws IOException {
        int count = 0;
        while (true) {
            try {
                // writeTo opens the file afresh on each call, so a retried request streams the
                // page from its first byte again.
                RequestBody fileBody = new RequestBody() {
                    // content type
                    @Override
                    public MediaType contentType() {
                        return MediaType.parse("application/octet-stream");
                    }

                    // content length
                    @Override
                    public long contentLength() {
                        return data.length();
                    }

                    // streams the file into the request
                    @Override
                    public void writeTo(BufferedSink sink) throws IOException {
                        byte[] b = new byte[4096];
                        FileInputStream inpf = new FileInputStream(data);
                        try {
                            while (true) {
                                int r = inpf.read(b);
                                if (r == -1) break;
                                sink.outputStream().write(b, 0, r);
                            }
                        } finally {
                            inpf.close();
                        }
                    }
                };
                Response response = null;
                try {
                    Request request = new Request.Builder()
                            .header("PA-Job", jobId)
                            .header("PA-Page", (pageNumber + 1) + "/" + pageCount)
                            .url("http" + host + "/post")
                            .post(fileBody).build();
                    response = httpClient.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP error " + response.code() + ": " + response.message());
                    }
                } finally {
                    if (response != null) response.close();
                }
                // Leaves the retry loop only after a successful response.
                break;
            } catch (IOException ex) {
                AnalyticsTracker.logError(ex);
                // count counts the retries already made. The check runs before it is incremented,
                // so the wait grows as 1000 ms times the new count.
                if (count >= 3) throw ex;
                try {
                    Thread.sleep(1000 * (++count));
                } catch (InterruptedException ex2) {
                    AnalyticsTracker.logError(ex2);
                }
            }
        }
        try {
            Thread.sleep(800);
        } catch (InterruptedException ex) {
            AnalyticsTracker.logError(ex);
        }
    }

    @Override
    public void setDocument(BluetoothTransportBase newDoc) {
        super.setDocument(newDoc);
        // Re-derives the printer name and host from the new transport, with the same "@"
        // requirement as the constructor.
        printerName = newDoc.getName().substring(0, newDoc.getName().indexOf("@"));
        host = newDoc.getAddress().substring(3);
    }

    @Override
    protected PageRenderer createRenderer(final PageGeometry pageGeometry, OutputStream printerStream, InputStream readStream) throws IOException {
        // Options are read once, when rendering starts. The casts require each group's selected
        // value to be the matching option type.
        PaperSize paperSize = getSettings().getPaper();
        Resolution colorOption = (Resolution) getSettings().getOptionGroup("printoutmode").getValue();
        TrayOption trayOption = (TrayOption) getSettings().getOptionGroup("tray").getValue();
        FlagOption duplexOption = (FlagOption) getSettings().getOptionGroup("duplexmode").getValue();

        final String jobId;
        try {
            // The job must exist before any page is uploaded. A submission failure surfaces as an
            // IOException, and no renderer is returned.
            jobId = submitJob(paperSize, trayOption, colorOption, duplexOption, pageGeometry.copyCount, pageGeometry.collated, retryOnLowMemory);
        } catch (Exception ex) {
            throw new IOException(ex);
        }

        return new PageRenderer() {
            final List<Integer> bandSizes = new ArrayList<>();
            private FileOutputStream tempStream;
            private File tempFile;

            @Override
            public void beginSheet(int pageNumber) throws IOException {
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
                tempStream.close();
                postPage(jobId, pageNumber, pageGeometry.pageCount, tempFile);
                tempFile.delete();
            }

            @Override
            public void startPage(int pageNumber, boolean endOfDriverJob) throws FileNotFoundException {
                // Must run before drawBand and beginSheet, because it alone assigns tempStream.
                // The one reused file name is truncated for each page, and the previous page's
                // band sizes are cleared.
                tempFile = new File(cacheDir, "printservice.tmp");
                tempStream = new FileOutputStream(tempFile);
                bandSizes.clear();
            }

            @Override
            public void drawBand(int yOffset, int index, Bitmap bitmap) throws IOException {
                // In stripes mode the band goes through a separate file so its exact JPEG length
                // can be recorded before it is copied in. Otherwise it is compressed straight into
                // the page file with no size kept.
                if (retryOnLowMemory) {
                    File file = new File(cacheDir, "printservice2.tmp");
                    OutputStream output = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output);
                    output.close();
                    int len = (int) file.length();
                    bandSizes.add(len);
                    InputStream input = new FileInputStream(file);
                    int nread;
                    byte[] buffer = new byte[4096];
                    while ((nread = input.read(buffer)) != -1) tempStream.write(buffer, 0, nread);
                    input.close();
                    file.delete();
                } else {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, tempStream);
                }
            }

            // No completion request is sent. The job is only created by submitJob and fed pages by
            // postPage.
            @Override
            public void finish() {
            }
        };
    }
}
