/*
 * Runs one WS-Discovery search on its own thread: run() opens a sender on each address of each
 * active network, multicasts one Probe through every sender, then reads replies in batches from
 * nextPackets until it returns null. Each ProbeMatch yields a device endpoint and its transport
 * addresses; addPrinter posts a WS-Transfer Get to those addresses in turn, picks the printer
 * service from the returned metadata and calls report. The stopped array is both lock and flag: it
 * is held while senders start, checked before each reply, and set by run() when it ends.
 */
package discovery;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import app.log.AnalyticsTracker;
import app.print.PrintingPreferences;
import app.print.StatusCallback;
import app.printer.discovery.MulticastDnsResponder;
import app.printer.transport.WprtPrinter;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The WS-Discovery search for WSD printers: a Probe for wprt:PrintDeviceType goes to
 * 239.255.255.250:3702 from every IPv4 address; each device that answers is asked for its
 * metadata (WS-Transfer Get) and reported as a type-0 printer with a WprtPrinter connection to its
 * print service, id "wprt_" + name + "._wprt._tcp.local.".
 */
public class NetworkDiscovery extends MulticastDnsResponder {

    private static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
    private static final String ADDRESSING = "http://schemas.xmlsoap.org/ws/2004/08/addressing";

    private final PrintingPreferences preferences;
    /**
     * One client is reused for every metadata request of the search.
     */
    private final OkHttpClient httpClient = new OkHttpClient();

    public NetworkDiscovery(Context context, PrintingPreferences preferences, int timeout, StatusCallback callback, Set<String> ids) {
        super(context, timeout, callback, ids);
        this.preferences = preferences;
    }

    @Override
    public void run() {
        callback.onStatus(getClass().getName());
        try {
            synchronized (stopped) {
                Vector<NetworkEntry> networks = getNetworks();
                if (networks != null) {
                    for (NetworkEntry entry : networks) {
                        if (!entry.active) continue;
                        for (InetAddress address : entry.addresses) {
                            // A sender that fails to open is logged and skipped; the other
                            // addresses still get one.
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
            // Only devices of the print device type are asked for, and each search gets a fresh
            // MessageID.
            byte[] probe = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP + "\" xmlns:wsa=\"" + ADDRESSING
                    + "\" xmlns:wsd=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" xmlns:wprt=\"http://schemas.microsoft.com/windows/2006/08/wdp/print\">"
                    + "<soap:Header><wsa:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</wsa:To>"
                    + "<wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</wsa:Action>"
                    + "<wsa:MessageID>urn:uuid:" + UUID.randomUUID() + "</wsa:MessageID></soap:Header>"
                    + "<soap:Body><wsd:Probe><wsd:Types>wprt:PrintDeviceType</wsd:Types></wsd:Probe></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            for (SenderThread sender : senders) {
                try {
                    sender.send(new DatagramPacket(probe, probe.length, InetAddress.getByName("239.255.255.250"), 3702));
                } catch (Exception e) {
                    AnalyticsTracker.logError(e);
                }
            }
            Set<String> endpoints = new HashSet<>();
            for (Object[] packets; (packets = nextPackets()) != null; ) {
                for (Object packet : packets) {
                    synchronized (stopped) {
                        if (stopped[0]) break;
                    }
                    try {
                        DatagramPacket datagram = (DatagramPacket) packet;
                        // The packet's offset and length bound the reply, because the datagram
                        // buffer can be longer than the data received.
                        NodeList matches = parse(datagram.getData(), datagram.getOffset(), datagram.getLength()).getElementsByTagNameNS("*", "ProbeMatch");
                        for (int i = 0; i < matches.getLength(); i++) {
                            Element match = (Element) matches.item(i);
                            String endpoint = text(match, "Address");
                            String xAddrs = text(match, "XAddrs");
                            // Devices are keyed by endpoint address, so one that answers on
                            // several interfaces or more than once is queried once; matches
                            // lacking an endpoint or XAddrs are skipped.
                            if (endpoint == null || xAddrs == null || !endpoints.add(endpoint)) continue;
                            // XAddrs holds space-separated URLs; non-http ones are skipped, and
                            // trying stops at the first for which addPrinter returns true.
                            for (String xAddr : xAddrs.trim().split("\\s+")) {
                                if (xAddr.startsWith("http://") && addPrinter(endpoint, xAddr)) break;
                            }
                        }
                    } catch (Exception e) {
                        AnalyticsTracker.logError(e);
                    }
                }
            }
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
        }
        synchronized (stopped) {
            stopped[0] = true;
        }
        callback.onWarning(getClass().getName());
    }

    /** Reads the device's metadata at xAddr and reports its print service; false if it cannot. */
    private boolean addPrinter(String endpoint, String xAddr) {
        // The Get goes to the device's endpoint and, through the anonymous reply address, asks for
        // the answer on the same HTTP connection.
        String get = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP + "\" xmlns:wsa=\"" + ADDRESSING + "\">"
                + "<soap:Header><wsa:To>" + endpoint + "</wsa:To>"
                + "<wsa:Action>http://schemas.xmlsoap.org/ws/2004/09/transfer/Get</wsa:Action>"
                + "<wsa:MessageID>urn:uuid:" + UUID.randomUUID() + "</wsa:MessageID>"
                + "<wsa:ReplyTo><wsa:Address>" + ADDRESSING + "/role/anonymous</wsa:Address></wsa:ReplyTo></soap:Header><soap:Body/></soap:Envelope>";
        try (Response response = httpClient.newCall(new Request.Builder().url(xAddr)
                .post(RequestBody.create(MediaType.parse("application/soap+xml; charset=utf-8"), get)).build()).execute()) {
            // A non-2xx answer or no body makes this address fail, so run() tries the device's
            // next one.
            if (!response.isSuccessful() || response.body() == null) return false;
            byte[] data = response.body().bytes();
            Document metadata = parse(data, 0, data.length);
            String service = null;
            NodeList hosted = metadata.getElementsByTagNameNS("*", "Hosted");
            // The first Hosted entry whose Types mention PrinterServiceType gives the address;
            // with none, or a non-http one, the address that answered the Get is used.
            for (int i = 0; i < hosted.getLength() && service == null; i++) {
                String types = text((Element) hosted.item(i), "Types");
                if (types != null && types.contains("PrinterServiceType")) {
                    service = text((Element) hosted.item(i), "Address");
                }
            }
            if (service == null || !service.startsWith("http://")) service = xAddr;
            String manufacturer = text(metadata.getDocumentElement(), "Manufacturer");
            String model = text(metadata.getDocumentElement(), "ModelName");
            String name = text(metadata.getDocumentElement(), "FriendlyName");
            String host = new java.net.URL(service).getHost();
            // Fallbacks: with FriendlyName missing and ModelName "L5", name and model are both
            // "L5"; with both missing, both are the service host.
            if (model == null) model = name != null ? name : host;
            if (name == null) name = model;
            String id = "wprt_" + name + "._wprt._tcp.local.";
            // A device outside the requested ids still counts as handled, so its other addresses
            // are not tried.
            if (bookmarkedPrinters != null && !bookmarkedPrinters.contains(id)) return true;
            report(new WprtPrinter(id, "wprt://" + service.substring("http://".length()), preferences), id, host,
                    manufacturer != null && !model.startsWith(manufacturer) ? manufacturer + " " + model : model,
                    toModelName(manufacturer, model), host);
            return true;
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
            // Any failure, from the request to parsing the metadata, makes this address fail.
            return false;
        }
    }

    private static Document parse(byte[] data, int offset, int length) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed for the getElementsByTagNameNS lookups here and in text(); a parser without
        // namespace awareness gives elements no local name, so they would match nothing.
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // External entities read as empty, so a reply's document type cannot make the parser load
        // other files or addresses.
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return builder.parse(new ByteArrayInputStream(data, offset, length));
    }

    /** The trimmed text of the first element below parent with the given local name, or null. */
    private static String text(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        // The search covers all descendants in any namespace, so this is the first match at any
        // depth in document order; called on the document element, it searches the whole reply.
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
    }
}
