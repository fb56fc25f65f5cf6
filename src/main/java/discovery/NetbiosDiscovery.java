package discovery;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import app.log.AnalyticsTracker;
import app.print.PrintingPreferences;
import app.print.StatusCallback;
import app.printer.discovery.MulticastDnsResponder;
import app.printer.transport.RawPrinter;
import jcifs.netbios.NbtAddress;

/**
 * The NetBIOS search: a node-status request for "*" goes to UDP 137 at the broadcast address of
 * every active interface, as the SNMP search sends its broadcasts, and answers are read until the
 * timeout. Each host that answers is asked for its name table through jcifs (one broadcast brings
 * many answers, which jcifs' client does not collect), and its raw port 9100 is probed as
 * SnmpPrinterScanner probes a host's ports; a host that accepts is reported as a type-0 printer
 * named by its first unique NetBIOS name, id "netbios_" + name + "._pdl-datastream._tcp.local.".
 */
public class NetbiosDiscovery extends MulticastDnsResponder {

    /** jcifs' node-status request (name "*", NBSTAT, class IN) with the broadcast flag set. */
    private static final byte[] NODE_STATUS = ("\0\1\0\20\0\1\0\0\0\0\0\0 CK" + "AA".repeat(15) + "\0\0\41\0\1")
            .getBytes(StandardCharsets.ISO_8859_1);

    private final PrintingPreferences preferences;

    public NetbiosDiscovery(Context context, PrintingPreferences preferences, int timeout, StatusCallback callback, Set<String> ids) {
        super(context, timeout, callback, ids);
        this.preferences = preferences;
    }

    @Override
    public void run() {
        callback.onStatus(getClass().getName());
        try {
            SenderThread sender = new SenderThread(null, null);
            synchronized (stopped) {
                sender.start();
                senders.add(sender);
            }
            for (InetAddress broadcast : getQueryAddresses()) {
                sender.send(new DatagramPacket(NODE_STATUS, NODE_STATUS.length, broadcast, 137));
            }
            Set<InetAddress> hosts = new HashSet<>();
            for (Object[] packets; (packets = nextPackets()) != null; ) {
                for (Object packet : packets) {
                    synchronized (stopped) {
                        if (stopped[0]) break;
                    }
                    InetAddress host = ((DatagramPacket) packet).getAddress();
                    if (hosts.add(host)) addPrinter(host.getHostAddress());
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

    /** Names the host by its node status and reports its port 9100 if it accepts a connection. */
    private void addPrinter(String ip) {
        try (Socket probe = new Socket()) {
            String name = null;
            for (NbtAddress address : NbtAddress.getAllByAddress(ip)) {
                if (name == null && !address.isGroupAddress()) name = address.getHostName();
            }
            if (name == null) return;
            String id = "netbios_" + name + "._pdl-datastream._tcp.local.";
            if (bookmarkedPrinters != null && !bookmarkedPrinters.contains(id)) return;
            probe.connect(new InetSocketAddress(ip, 9100), 5000);
            // The name is all the search knows of the host, so it stands in for the model too.
            report(new RawPrinter(id, "pdl://" + ip + ":9100", preferences), id, name, name, name, ip);
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
        }
    }
}
