/*
 * Runs the printer screen's Wi-Fi search inside Robolectric against real sockets that the test
 * opens on the host: a raw 9100 listener, an mDNS responder, an SNMP agent and a NetBIOS
 * name-service responder. Each of these is served by a background thread until tearDown closes it.
 * Every socket and server goes into open, so tearDown closes all of them, and that close is what
 * ends each thread's blocking loop. search() fakes a joined Wi-Fi network, waits for the scanning
 * view to show and then hide, and returns the list for each test to read, pick from and check
 * against the current printer. The raw listener files each connection into received as a local
 * address and bytes, which the first test polls for its test page.
 */
package com.torrofen.printhand.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.printhand.mail.LocalPrinter;
import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.print.PrintManager;
import app.print.PrinterDriver;

/**
 * The Wi-Fi search as the printer screen starts it, against an mDNS responder and an SNMP agent
 * this test runs: both printers are listed with their model names, the picked one is set up and
 * saved as current, and its test page reaches the raw listener at 127.0.0.1; against a NetBIOS
 * name-service responder, the raw printer of the host that answers is listed by its NetBIOS name
 * and set up. The search sends on every interface, so the class runs only in its own network
 * namespace (src/test/netns/bin/java, pom.xml's surefire execution "netns").
 */
@RunWith(RobolectricTestRunner.class)
@Category(WifiSearchTest.NetworkNamespace.class)
public class WifiSearchTest {

    /** The tests that run inside the network namespace. */
    public interface NetworkNamespace {
    }

    /**
     * Service instance the responder answers for; it ends with a dot because readName returns
     * names that way, so equals() can match them.
     */
    private static final String INSTANCE = "ZT410._pdl-datastream._tcp.local.";
    /**
     * Target host named in the SRV answer; its A record gives 127.0.0.1.
     */
    private static final String HOST = "zebra.local.";

    /**
     * Every socket and server the helpers open; closing them makes each blocked accept or receive
     * throw, which ends its thread.
     */
    private final List<AutoCloseable> open = new ArrayList<>();
    /**
     * Filled by the raw listener's thread with one {InetAddress local address, byte[] payload} per
     * connection, and drained on the test thread.
     */
    private final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
    /**
     * Captured at construction so tearDown can restore the static listener that search() sets to
     * null; a static value would otherwise carry over to later tests in the same class loader.
     */
    private final ActivityPrinter.PrinterSearchListener listener = ActivityPrinter.defaultListener;
    private ActivityPrinterDetails screen;

    @After
    public void tearDown() throws Exception {
        // Runs after every test even when it fails, so no port stays bound for the next test.
        for (AutoCloseable c : open) c.close();
        ActivityPrinter.defaultListener = listener;
    }

    /** A 9100 listener on every address: each connection's local address and bytes. */
    private void rawListener() throws IOException {
        ServerSocket server = new ServerSocket(9100, 50, InetAddress.getByName("0.0.0.0"));
        open.add(server);
        new Thread(() -> {
            while (!server.isClosed()) {
                // Each connection is read to end of stream before it is queued, so a job appears
                // only after the sender closes its side; once tearDown closes the server, accept
                // throws and the thread returns.
                try (Socket s = server.accept()) {
                    received.add(new Object[] {s.getLocalAddress(), s.getInputStream().readAllBytes()});
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    /** mDNS on lo: the PTR, SRV, TXT and A records of one raw printer at 127.0.0.1:9100. */
    private void mdnsResponder() throws IOException {
        // Bound to the mDNS port on the wildcard address and joined to the IPv4 mDNS group on the
        // loopback interface.
        MulticastSocket socket = new MulticastSocket(new InetSocketAddress(InetAddress.getByName("0.0.0.0"), 5353));
        socket.joinGroup(new InetSocketAddress(InetAddress.getByName("224.0.0.251"), 0), NetworkInterface.getByName("lo"));
        open.add(socket);
        serve(socket, (query, length) -> {
            ByteArrayOutputStream answers = new ByteArrayOutputStream();
            int count = 0;
            // The question section starts after the 12-byte DNS header; at is a one-element array
            // so that readName can advance the shared offset.
            int[] at = {12};
            // query[5] is the low byte of the question count, so at most 255 questions are read;
            // each one is a name, a 2-byte type and a 2-byte class.
            for (int q = 0; q < (query[5] & 0xff); q++) {
                String name = readName(query, at);
                int type = (query[at[0]] & 0xff) << 8 | (query[at[0] + 1] & 0xff);
                // Skips the type and class bytes to reach the next question.
                at[0] += 4;
                byte[] data = null;
                // Types 12, 33, 16 and 1 are PTR, SRV, TXT and A; only these four name/type pairs
                // get an answer, and other questions are passed over.
                if (type == 12 && name.equals("_pdl-datastream._tcp.local.")) {
                    data = name(INSTANCE);
                } else if (type == 33 && name.equals(INSTANCE)) {
                    // SRV data: priority 0, weight 0, port 0x238c = 35*256+140 = 9100, then the
                    // target host name.
                    data = concat(new byte[] {0, 0, 0, 0, 0x23, (byte) 0x8c}, name(HOST));
                } else if (type == 16 && name.equals(INSTANCE)) {
                    // TXT data is a single length-prefixed string, and 14 is the length of the
                    // string that follows.
                    data = concat(new byte[] {14}, "ty=Zebra ZT410".getBytes(StandardCharsets.US_ASCII));
                } else if (type == 1 && name.equals(HOST)) {
                    data = new byte[] {127, 0, 0, 1};
                }
                if (data != null) {
                    count++;
                    answers.write(name(name), 0, name(name).length);
                    // Fixed 10-byte answer head: the type (only its low byte is set, which covers
                    // these four), class 1, TTL 120 seconds and the data length, so data.length +
                    // 10 bytes are written.
                    answers.write(concat(new byte[] {0, (byte) type, 0, 1, 0, 0, 0, 120, 0, (byte) data.length}, data), 0, data.length + 10);
                }
            }
            // Header: ID 0, flags 0x84 00 (a response and authoritative), no questions, count
            // answers and no other records; a query that matches none of the four yields null, and
            // serve then sends nothing.
            return count == 0 ? null : concat(new byte[] {0, 0, (byte) 0x84, 0, 0, 0, 0, (byte) count, 0, 0, 0, 0}, answers.toByteArray());
        });
    }

    /** An SNMPv1 agent on every IPv4 address: GetResponse with the printer's values, NULL for other OIDs. */
    private void snmpAgent() throws IOException {
        // Port 161 on every IPv4 address, so SNMP requests sent to any local address reach this
        // agent.
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("0.0.0.0"), 161));
        open.add(socket);
        serve(socket, (request, length) -> {
            // The request is walked TLV by TLV: [1] of a tlv() result steps into an item and [2]
            // steps past it.
            int[] message = tlv(request, 0);             // SEQUENCE {version, community, GetRequest}
            // message[1] is the version; past it comes the community, and past that the PDU.
            int[] pdu = tlv(request, tlv(request, tlv(request, message[1])[2])[2]);
            // The request ID is the PDU's first item, and it is copied byte for byte into the
            // reply.
            int[] requestId = tlv(request, pdu[1]);
            // From the request ID, skips error-status and error-index to reach the varbind list,
            // then steps into its first binding; only that first binding gets an answer.
            int[] bind = tlv(request, tlv(request, tlv(request, tlv(request, requestId[2])[2])[2])[1]);
            // The binding's first item is the OID, which oid() turns into dotted text for the
            // switch.
            int[] oid = tlv(request, bind[1]);
            String value;
            switch (oid(request, oid)) {
                case "1.3.6.1.2.1.1.5.0": value = "BRN3C2AF4"; break;                          // sysName
                case "1.3.6.1.2.1.1.1.0": value = "Brother NC-8300w, Firmware Ver.1.10"; break; // sysDescr
                case "1.3.6.1.4.1.11.2.3.9.1.1.7.0": value = "MFG:Brother;CMD:PJL,PCL,PCLXL;MDL:HL-L2350DW;CLS:PRINTER;"; break;
                case "1.3.6.1.2.1.25.3.2.1.3.1": value = "Brother HL-L2350DW"; break;          // hrDeviceDescr
                // An unknown OID gets a NULL value (05 00) rather than an error status.
                default: value = null;
            }
            // The reply binding reuses the request's OID bytes, tag and length included, followed
            // by the value as an OCTET STRING (tag 4).
            byte[] binding = ber(0x30, slice(request, oid[0], oid[2]),
                    value == null ? new byte[] {5, 0} : ber(4, value.getBytes(StandardCharsets.ISO_8859_1)));
            // GetResponse: version 0 (SNMPv1), community public, then tag 0xa2 holding the copied
            // request ID, error-status 0, error-index 0 and a list with the one binding.
            return ber(0x30, new byte[] {2, 1, 0}, ber(4, "public".getBytes(StandardCharsets.US_ASCII)),
                    ber(0xa2, slice(request, requestId[0], requestId[2]), new byte[] {2, 1, 0}, new byte[] {2, 1, 0},
                            ber(0x30, binding)));
        });
    }

    /** NetBIOS name service on every IPv4 address: node-status requests get a table of the one unique name. */
    private void netbiosResponder(String name) throws IOException {
        // Port 137 on every IPv4 address.
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("0.0.0.0"), 137));
        open.add(socket);
        // One name entry: the name space-padded to 15 bytes, suffix byte 0x20 and two flag bytes,
        // 18 bytes in all.
        byte[] entry = concat(String.format("%-15s", name).getBytes(StandardCharsets.US_ASCII), new byte[] {0x20, 4, 0});
        // Byte 47 is the low byte of the question type, which follows the 12-byte header and the
        // 34-byte encoded name at 12..46; 0x21 is a node-status query, and anything else gets no
        // reply. The answer copies the transaction ID and the encoded name, sets flags 0x84 and
        // one answer, then type 0x21, class 1, TTL 0 and data length 65 = 1 name-count byte +
        // 18-byte entry + 46 zero statistics bytes.
        serve(socket, (request, length) -> request[47] != 0x21 ? null : concat(slice(request, 0, 2),
                new byte[] {(byte) 0x84, 0, 0, 0, 0, 1, 0, 0, 0, 0}, slice(request, 12, 46),
                new byte[] {0, 0x21, 0, 1, 0, 0, 0, 0, 0, 65, 1}, entry, new byte[46]));
    }

    /**
     * Builds the reply to one datagram from its bytes and length, or returns null so that nothing
     * is sent.
     */
    private interface Responder {
        byte[] answer(byte[] request, int length) throws Exception;
    }

    /** Answers each datagram to its sender until the socket closes. */
    private static void serve(DatagramSocket socket, Responder responder) {
        new Thread(() -> {
            // One 9000-byte buffer is reused for every datagram, so bytes past length may be left
            // over from earlier ones and a responder must read only up to length.
            byte[] buffer = new byte[9000];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    byte[] reply = responder.answer(packet.getData(), packet.getLength());
                    if (reply != null) {
                        // The reply goes back to the datagram's source address and port.
                        socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                    }
                } catch (Exception e) {
                    // A failing responder or send drops only that datagram and the loop goes on;
                    // the thread ends only once the socket is closed.
                    if (socket.isClosed()) return;
                }
            }
        }).start();
    }

    /** A BER item at offset: {offset, content start, end}. */
    private static int[] tlv(byte[] b, int offset) {
        // Short form uses one length byte; in long form (above 0x80) the low 7 bits count the
        // length bytes that follow. For example 82 01 2c gives count 2 and length 300, with
        // content starting at offset+4.
        int length = b[offset + 1] & 0xff;
        int start = offset + 2;
        if (length > 0x80) {
            int count = length & 0x7f;
            length = 0;
            for (int i = 0; i < count; i++) length = length << 8 | (b[start++] & 0xff);
        }
        return new int[] {offset, start, start + length};
    }

    private static String oid(byte[] b, int[] item) {
        // The first content byte packs the first two arcs as 40*X+Y, so 0x2b = 43 gives 1.3.
        StringBuilder s = new StringBuilder((b[item[1]] & 0xff) / 40 + "." + (b[item[1]] & 0xff) % 40);
        long part = 0;
        for (int i = item[1] + 1; i < item[2]; i++) {
            // Later arcs are base-128, with the high bit marking that more bytes follow; 0x82 0x37
            // gives 2*128+55 = 311, emitted on the byte whose high bit is clear.
            part = part << 7 | (b[i] & 0x7f);
            if ((b[i] & 0x80) == 0) {
                s.append('.').append(part);
                part = 0;
            }
        }
        return s.toString();
    }

    private static byte[] ber(int tag, byte[]... parts) {
        byte[] content = concat(parts);
        // Short length form below 0x80, otherwise 0x81 and a single length byte, which covers
        // contents up to 255 bytes; for example 200 content bytes get the head tag, 81, c8.
        byte[] head = content.length < 0x80 ? new byte[] {(byte) tag, (byte) content.length}
                : new byte[] {(byte) tag, (byte) 0x81, (byte) content.length};
        return concat(head, content);
    }

    private static byte[] slice(byte[] b, int from, int to) {
        return Arrays.copyOfRange(b, from, to);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static byte[] name(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // DNS wire form, where each label is prefixed by its length and a zero byte ends the name.
        // "zebra.local." gives 5 zebra 5 local 0, because split drops the trailing empty label.
        // Lengths are counted in chars, so the labels are expected to be ASCII.
        for (String label : name.split("\\.")) {
            out.write(label.length());
            out.write(label.getBytes(StandardCharsets.UTF_8), 0, label.length());
        }
        out.write(0);
        return out.toByteArray();
    }

    private static String readName(byte[] b, int[] at) {
        StringBuilder s = new StringBuilder();
        // Reads length-prefixed labels up to the zero byte, appending a dot after each, and leaves
        // at one past that byte so the type can be read next.
        while (b[at[0]] != 0) {
            int length = b[at[0]];
            s.append(new String(b, at[0] + 1, length, StandardCharsets.UTF_8)).append('.');
            at[0] += 1 + length;
        }
        at[0]++;
        return s.toString();
    }

    private static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        // Passes 60000 as the limit to LocalPrinter.waitFor and prefixes the failure message with
        // what was awaited.
        LocalPrinter.waitFor("timed out: " + what, 60000, done);
    }

    private static View find(View view, String text) {
        // Depth-first and in child order, returning the first view whose whole text equals text; a
        // partial match does not count.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The printer screen's Wi-Fi search with the device on Wi-Fi: its list once the search has ended. */
    private ListView search() throws Exception {
        // disc0 exists only inside the namespace, so outside it the run stops here with this
        // message before anything is sent.
        assertNotNull("runs only in the namespace of src/test/netns/bin/java", NetworkInterface.getByName("disc0"));
        // The device is on Wi-Fi; the search ends after the timeout set in the settings.
        App app = (App) RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // A COMPLETED supplicant state on the WifiManager shadow and a connected TYPE_WIFI
        // NetworkInfo on the ConnectivityManager shadow present the app with a joined Wi-Fi
        // network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        // The search timeout is set through the settings registry to 6000, against the 60000 limit
        // of each wait below.
        app.getDriverInstaller().getPortRegistry().wifiTimeout.setValue(6000);
        ActivityPrinter.defaultListener = null;

        // Opened with type wifi, the details screen starts the search itself; screen is kept so
        // that the tests can wait for it to finish.
        screen = Robolectric.buildActivity(ActivityPrinterDetails.class,
                new Intent().putExtra("type", "wifi")).setup().get();
        View pane = screen.getSupportFragmentManager().findFragmentById(R.id.details_content).getView();
        View scanning = pane.findViewById(R.id.scanning);
        // Waiting for VISIBLE first keeps the GONE check from passing before the search has begun.
        idleUntil("search started", () -> scanning.getVisibility() == View.VISIBLE);
        idleUntil("search finished", () -> scanning.getVisibility() == View.GONE);
        return pane.findViewById(android.R.id.list);
    }

    @Test
    public void wifiSearchListsMdnsAndSnmpPrintersAndThePickedOnePrintsItsTestPage() throws Exception {
        // All three servers must be listening before search() opens the screen.
        rawListener();
        mdnsResponder();
        snmpAgent();
        ListView list = search();
        PrintManager manager = ((App) RuntimeEnvironment.getApplication()).getDriverInstaller();
        List<String> names = new ArrayList<>();
        int zebra = -1;
        // Collects every listed name so that a failing assertion prints the whole list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            PrinterDriver printer = (PrinterDriver) list.getAdapter().getItem(i);
            names.add(printer.getName());
            if ("Zebra ZT410".equals(printer.getName())) zebra = i;
        }
        assertTrue(names.toString(), names.contains("Zebra ZT410") && names.contains("Brother HL-L2350DW"));
        // Exactly two entries, one for the mDNS answer and one for the SNMP agent, so a printer
        // listed twice fails here.
        assertEquals(names.toString(), 2, names.size());

        // Picking the mDNS printer sets it up with its detected driver and closes the screen.
        PrinterDriver picked = (PrinterDriver) list.getAdapter().getItem(zebra);
        // The item is taken before the click so it can be compared with the current printer
        // afterwards; the click goes through the adapter's own view for that position.
        list.performItemClick(list.getAdapter().getView(zebra, null, list), zebra, zebra);
        // The screen finishing marks the end of setup.
        idleUntil("setup finished", screen::isFinishing);
        assertEquals(picked, manager.getCurrentPrinter());
        assertEquals("Zebra ZT410", manager.getRecentPrinters().get(0).getName());

        // Its options' test page reaches the listener through 127.0.0.1, the address mDNS gave.
        received.clear();
        // received was cleared just before this, so only connections made from here on count; the
        // main looper is idled so the options rows exist before find() looks for the print-test
        // text.
        ActivityOptions options = Robolectric.buildActivity(ActivityOptions.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View row = find(options.findViewById(android.R.id.content), options.getString(R.string.print_test));
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        Object[] job;
        do {
            // Each poll waits up to 60 seconds and the main looper is idled between polls; a
            // connection that closes without bytes is skipped, and the wait repeats.
            job = received.poll(60, TimeUnit.SECONDS);
            assertNotNull("no test page arrived", job);
            shadowOf(Looper.getMainLooper()).idle();
        } while (((byte[]) job[1]).length == 0);
        // The accepted connection's local address shows which address the page was sent to.
        assertEquals(InetAddress.getByName("127.0.0.1"), job[0]);
        // The Zebra's detected driver sends the page as a ZPL graphic.
        String page = new String((byte[]) job[1], StandardCharsets.ISO_8859_1);
        // ~DG stores a graphic and ^XA opens a label format, the two commands the page is expected
        // to carry.
        assertTrue(page, page.contains("~DG000.GRF,") && page.contains("^XA"));
    }

    /** Only the NetBIOS search finds this host; its name is a model the Zebra driver knows, so picking it sets it up. */
    @Test
    public void wifiSearchListsTheRawPrinterOfANetbiosHostByItsNameAndSetsItUp() throws Exception {
        rawListener();
        // Only the raw listener and the NetBIOS responder run, so the NetBIOS answer is the only
        // way this host can appear in the list.
        netbiosResponder("ZEBRA-ZT410");
        ListView list = search();
        assertEquals(1, list.getAdapter().getCount());
        PrinterDriver printer = (PrinterDriver) list.getAdapter().getItem(0);
        assertEquals("ZEBRA-ZT410", printer.getName());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idleUntil("setup finished", screen::isFinishing);
        // The item read before the click becomes the current printer.
        assertEquals(printer, ((App) RuntimeEnvironment.getApplication()).getDriverInstaller().getCurrentPrinter());
    }
}
