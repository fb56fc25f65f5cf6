/*
 * Finds network printers by SSDP: run starts one sender per address of each active network,
 * multicasts a printer search through them, then reads reply batches until nextPackets returns
 * null. Each new LOCATION URL goes to addPrinter, which fetches the XML device description for
 * name, manufacturer and model. It then probes IPP on port 631 and, failing that, a TCP connect to
 * port 9100, and reports the printer over whichever answered. Errors for single senders and
 * devices are logged and skipped. At the end stopped is set and the callback gets onWarning with
 * the class name.
 */
package discovery;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import app.log.AnalyticsTracker;
import app.print.PrintingPreferences;
import app.print.StatusCallback;
import app.printer.discovery.MulticastDnsResponder;
import app.printer.transport.ConnectionHolder;
import app.printer.transport.IppPrinter;
import app.printer.transport.RawPrinter;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The UPnP (SSDP) search: an M-SEARCH for urn:schemas-upnp-org:device:Printer:1 goes to
 * 239.255.255.250:1900 from every IPv4 address; each answering device's description gives its
 * name and model, and it is reported as a type-0 printer over IPP (port 631, path /ipp) when that
 * answers, else over raw port 9100 when that accepts a connection.
 */
public class UpnpDiscovery extends MulticastDnsResponder {

    /**
     * Printer settings handed to every IppPrinter or RawPrinter this search creates.
     */
    private final PrintingPreferences preferences;
    /**
     * One HTTP client reused for every description fetch of this search.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    public UpnpDiscovery(Context context, PrintingPreferences preferences, int timeout, StatusCallback callback, Set<String> ids) {
        super(context, timeout, callback, ids);
        this.preferences = preferences;
    }

    @Override
    public void run() {
        callback.onStatus(getClass().getName());
        try {
            // Senders are created and registered while holding the stopped lock that the reply
            // loop also checks.
            synchronized (stopped) {
                Vector<NetworkEntry> networks = getNetworks();
                if (networks != null) {
                    for (NetworkEntry entry : networks) {
                        // Inactive networks get no sender, so they are neither searched nor
                        // listened on.
                        if (!entry.active) continue;
                        for (InetAddress address : entry.addresses) {
                            // An address whose sender cannot be created is logged and skipped; the
                            // other addresses still get senders.
                            try {
                                SenderThread sender = new SenderThread(address, entry.networkInterface);
                                sender.start();
                                senders.add(sender);
                            } catch (Exception e) {
                                AnalyticsTracker.logError(e);
                            }
                        }
                    }
                }
            }
            // MX: 2 lets devices delay their answer up to 2 seconds, and the ST header limits
            // answers to UPnP printer devices.
            byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\n"
                    + "ST: urn:schemas-upnp-org:device:Printer:1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            for (SenderThread sender : senders) {
                try {
                    // The same search packet goes to the SSDP multicast group through every
                    // started sender.
                    sender.send(new DatagramPacket(search, search.length, InetAddress.getByName("239.255.255.250"), 1900));
                } catch (Exception e) {
                    AnalyticsTracker.logError(e);
                }
            }
            // A device answering on several interfaces, or more than once, has its description
            // fetched only once.
            Set<String> locations = new HashSet<>();
            for (Object[] packets; (packets = nextPackets()) != null; ) {
                for (Object packet : packets) {
                    // A stop request ends the current batch of replies.
                    synchronized (stopped) {
                        if (stopped[0]) break;
                    }
                    DatagramPacket datagram = (DatagramPacket) packet;
                    String location = null;
                    // ISO-8859-1 maps each byte to one char, so any reply bytes decode without
                    // error; lines may end in CRLF or LF.
                    for (String line : new String(datagram.getData(), datagram.getOffset(), datagram.getLength(), StandardCharsets.ISO_8859_1).split("\r?\n")) {
                        // The header name matches in any case; 9 is the length of "LOCATION:", and
                        // a later LOCATION line overrides an earlier one.
                        if (line.toUpperCase(Locale.ROOT).startsWith("LOCATION:")) location = line.substring(9).trim();
                    }
                    // add returns false for a URL already seen, so no device is probed twice.
                    if (location != null && locations.add(location)) addPrinter(location);
                }
            }
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
        }
        // Marks the search finished even when it ended through an exception.
        synchronized (stopped) {
            stopped[0] = true;
        }
        callback.onWarning(getClass().getName());
    }

    /**
     * Builds and reports one printer from a description URL; any failure is logged and the device
     * is dropped.
     */
    private void addPrinter(String location) {
        try (Response response = httpClient.newCall(new Request.Builder().url(location).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) return;
            byte[] data = response.body().bytes();
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for the "*" namespace lookups in text to find the UPnP
            // elements.
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // External entities read as empty, so a description's document type cannot make the
            // parser load other files or addresses.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document description = builder.parse(new ByteArrayInputStream(data));
            String host = new URL(location).getHost();
            String name = text(description, "friendlyName");
            String manufacturer = text(description, "manufacturer");
            String model = text(description, "modelName");
            // Model falls back to the friendly name, then to the host, so it is never null below.
            if (model == null) model = name != null ? name : host;
            String ip = host.indexOf(':') >= 0 ? "[" + host + "]" : host;
            ConnectionHolder connection = null;
            // With friendlyName "Office" the id is "upnp_Office._ipp._tcp.local.".
            String id = "upnp_" + (name != null ? name : host) + "._ipp._tcp.local.";
            IppPrinter ipp = new IppPrinter(id, "ipp://" + ip + ":631/ipp", preferences);
            try {
                // A status reply from the IPP endpoint settles on IPP; any exception falls through
                // to the raw port probe.
                ipp.getTransport().checkStatus();
                connection = ipp;
            } catch (Exception e) {
                AnalyticsTracker.logError(e);
                // The id changes to the pdl-datastream form, so the bookmark check below matches
                // raw printers separately from IPP ones.
                id = "upnp_" + (name != null ? name : host) + "._pdl-datastream._tcp.local.";
                try (Socket probe = new Socket()) {
                    // The socket only tests that port 9100 accepts within 5000 ms; it is closed
                    // right away.
                    probe.connect(new InetSocketAddress(host, 9100), 5000);
                    connection = new RawPrinter(id, "pdl://" + ip + ":9100", preferences);
                } catch (Exception e1) {
                    AnalyticsTracker.logError(e1);
                }
            }
            // When bookmarkedPrinters is set, only devices whose final id is in it are reported.
            if (connection == null || (bookmarkedPrinters != null && !bookmarkedPrinters.contains(id))) return;
            // Manufacturer "Acme" with model "Laser 200" gives "Acme Laser 200"; a model already
            // starting with "Acme" is kept as is.
            report(connection, id, name != null ? name : host,
                    manufacturer != null && !model.startsWith(manufacturer) ? manufacturer + " " + model : model,
                    toModelName(manufacturer, model), ip);
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
        }
    }

    /**
     * Returns the trimmed text of the first element with this local name in any namespace, or null
     * when there is none.
     */
    private static String text(Document document, String localName) {
        NodeList nodes = document.getElementsByTagNameNS("*", localName);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }
}
