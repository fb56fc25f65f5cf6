/*
 * Finds Wi-Fi Direct peers whose primary device type marks them as printers, turns each into a
 * Printer2 for a DiscoveryListener, and can connect to one such peer to learn its model through
 * Bonjour. run() registers a receiver for P2P state, discovery and peer broadcasts, starts peer
 * discovery, then polls until discovery stops, an error arrives, a peer named in ids appears, the
 * timeout passes or cancel() sets discoverLock, and reports the outcome through onResult.
 * connectToDevice() sets discoverLock so a running run() ends as cancelled, then drives discovery,
 * connect and a Bonjour lookup by polling flag arrays that ConnectionReceiver and the P2P
 * callbacks fill on the main looper.
 */
package app.printer.discovery;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import app.log.AnalyticsTracker;
import app.print.DiscoveryListener;
import app.print.LibraryPack;
import app.print.OperationStatus;
import app.print.PrintingPreferences;
import app.print.PrinterDriver;
import app.print.ResultCode;
import app.print.StatusCallback;
import app.printer.details.UserInfo;
import app.printer.job.Printer2;
import app.printer.transport.RawPrinter;
import app.printer.transport.StorageDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class WifiDirectPrinterDiscovery extends BaseDiscovery {

    /**
     * Package-private so ConnectionReceiver can reach it through its outer reference.
     */
    final WifiP2pManager p2pManager;
    /**
     * Not final because the channel-disconnected listener replaces it, and every later call reads
     * the current channel.
     */
    WifiP2pManager.Channel p2pChannel;
    /**
     * One-element array that is both the monitor and the stop flag; once true, run() reports
     * CANCEL. Set by cancel(), connectToDevice(), and by run() itself after an error.
     */
    private final boolean[] discoverLock = new boolean[1];
    /**
     * Only a stop reported after a start ends the wait, so a stopped state seen before discovery
     * begins is ignored.
     */
    private boolean discoveryStarted = false;
    /**
     * Volatile because the receiver on the main looper clears it while run() polls it on its own
     * thread.
     */
    private volatile boolean discovering = true;
    /**
     * Set when a listed peer's Bonjour name is in ids, ending run()'s wait early.
     */
    private volatile boolean peerFound = false;
    /**
     * Holds the error text; "wifi p2p disabled" is later mapped to its own result code.
     */
    private volatile String errorMessage = null;
    /**
     * True while connectToDevice() runs, so run()'s cleanup does not stop the peer discovery that
     * connectToDevice() needs.
     */
    private boolean connecting = false;
    private final DiscoveryListener printerListener;
    private final PrintingPreferences settings;

    public WifiDirectPrinterDiscovery(Context context, PrintingPreferences settings,
                                      int timeout, DiscoveryListener printerListener,
                                      Set<String> ids) {
        super(context, timeout, ids);
        this.settings = settings;
        this.printerListener = printerListener;
        p2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // Callbacks for this channel are delivered on the main looper; on disconnect the listener
        // re-initializes with itself, so the replacement channel also recovers.
        p2pChannel = p2pManager.initialize(context, Looper.getMainLooper(), new WifiP2pManager.ChannelListener() {
            @Override
            public void onChannelDisconnected() {
                p2pChannel = p2pManager.initialize(context, Looper.getMainLooper(), this);
            }
        });
    }

    // primary device type category 3 with sub-category 1 or 5
    private static boolean isPrinterDevice(WifiP2pDevice device) {
        // Accepts two encodings; in the dashed form field 0 is the category and field 2 the
        // sub-category, so "3-…-5" splits into "3", "…", "5" and matches.
        String commaDelimitedCodes = device.primaryDeviceType;
        if (commaDelimitedCodes.contains("-")) {
            String[] splitCodes = commaDelimitedCodes.split("-");
            return "3".equals(splitCodes[0]) && ("1".equals(splitCodes[2]) || "5".equals(splitCodes[2]));
        }

        // Undashed 16-character form: only index 3 (category digit) and index 15 (sub-category
        // digit) are checked, so a string with '3' at index 3 and '1' at index 15 matches.
        if (commaDelimitedCodes.length() == 16) {
            return commaDelimitedCodes.charAt(3) == '3'
                    && (commaDelimitedCodes.charAt(15) == '1' || commaDelimitedCodes.charAt(15) == '5');
        }

        return false;
    }

    /**
     * Writes the message into the given ResultCode, attaches it to the given status and returns
     * that same status object.
     */
    private static OperationStatus buildResult(OperationStatus operationStatus, ResultCode resultCode, String message) {
        resultCode.setMessage(message);
        operationStatus.setResultCode(resultCode);
        return operationStatus;
    }

    @Override
    public void cancel() {
        // Setting the flag under the lock is what ends run(), whose loop checks it on each pass
        // and reports CANCEL.
        synchronized (discoverLock) {
            discoverLock[0] = true;
            interrupt();
        }
    }

    /**
     * Blocks the calling thread; it must not run on the main thread, because the callbacks it
     * polls for arrive on the main looper. Errors are only logged, and success shows up only as
     * updated model and title on the given printer.
     */
    public void connectToDevice(final Printer2 printer) {
        connecting = true;
        try {
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                throw new IOException("permission denied");
            }
            synchronized (discoverLock) {
                // Stops a concurrent run() at its next check, and makes any later run() report
                // CANCEL at once.
                discoverLock[0] = true;
            }
            // One-element arrays let the anonymous listeners and ConnectionReceiver write results
            // that this thread polls.
            final String[] failure = {null};
            // Shadows the field of the same name; this one tracks only the target device's
            // address.
            final boolean[] peerFound = {false};
            final boolean[] peerConnected = {false};
            final boolean[] groupConnected = {false};
            final boolean[] done = {false};
            final String[] groupOwnerAddress = {null};
            ConnectionReceiver receiver = new ConnectionReceiver(this, printer, peerFound,
                    peerConnected, groupConnected, groupOwnerAddress);
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            context.registerReceiver(receiver, filter);
            // One start time serves both the discovery and connect phases, so a single timeout
            // budget covers both.
            long start = System.currentTimeMillis();
            try {
                p2pManager.discoverPeers(p2pChannel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        // nop
                    }

                    @Override
                    public void onFailure(int err) {
                        failure[0] = "discover peers failure " + err;
                    }
                });
                boolean timeout = false;
                // Spins with yield until ConnectionReceiver sees the target address in the peer
                // list, discoverPeers fails, or the timeout elapses.
                while (!peerFound[0] && failure[0] == null) {
                    timeout = System.currentTimeMillis() - start > this.timeout;
                    if (timeout) {
                        break;
                    }
                    Thread.yield();
                }
                if (timeout) {
                    throw new IOException("discover timeout");
                } else if (failure[0] != null) {
                    throw new IOException(failure[0]);
                }
                WifiP2pConfig config = new WifiP2pConfig();
                // The target's device address is taken as the path of the printer's first package,
                // which therefore must exist and be a LibraryPack.
                config.deviceAddress = ((LibraryPack) printer.getPackages().get(0)).getPath();
                p2pManager.connect(p2pChannel, config, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        // nop
                    }

                    @Override
                    public void onFailure(int err) {
                        failure[0] = "connect error " + err;
                    }
                });
                // The timeout is checked only while peerConnected is false, so once the peer shows
                // as INVITED the wait lasts until a connection or a failure.
                while (!groupConnected[0] && failure[0] == null) {
                    if (!peerConnected[0]) {
                        timeout = System.currentTimeMillis() - start > this.timeout;
                        if (timeout) {
                            break;
                        }
                    }
                    Thread.yield();
                }
                // timeout is true only when the loop above broke on time, so this branch follows a
                // group connection or a connect failure, which is thrown next.
                if (peerConnected[0] || !timeout) {
                    if (failure[0] != null) {
                        throw new IOException(failure[0]);
                    }
                    // Runs a Bonjour search with the same timeout to find the printer served at
                    // the group owner's IP address.
                    BonjourPrinterDiscovery discovery = new BonjourPrinterDiscovery(context, settings,
                            this.timeout, new StatusCallback() {
                        @Override
                        public void onStatus(String status) {
                            // nop
                        }

                        @Override
                        public void onPrinter(PrinterDriver driver) {
                            Printer2 printer2 = (Printer2) driver;
                            // A match needs the group owner address and a RawPrinter as the first
                            // package; if no address was recorded, equals(null) is false and
                            // nothing matches. Only model and title are copied onto the caller's
                            // printer.
                            if (printer2.getTransportAddress().equals(groupOwnerAddress[0])
                                    && printer2.getPackages().size() > 0
                                    && printer2.getPackages().get(0) instanceof RawPrinter) {
                                Printer2 target = printer;
                                target.model = printer2.model;
                                target.title = printer2.title;
                                done[0] = true;
                            }
                        }

                        @Override
                        public void onWarning(String warning) {
                            // Any warning also ends the wait, leaving the printer unchanged.
                            done[0] = true;
                        }
                    }, null);
                    discovery.start();
                    // Waits for a match, a warning, or the Bonjour thread to finish.
                    while (!done[0] && discovery.isAlive()) {
                        Thread.yield();
                    }
                } else {
                    throw new IOException("connect timeout");
                }
            } finally {
                // Runs on every path: the receiver is unregistered, a pending connect is cancelled
                // if no group formed, and the group and peer discovery are always torn down.
                context.unregisterReceiver(receiver);
                if (!groupConnected[0]) {
                    p2pManager.cancelConnect(p2pChannel, null);
                }
                p2pManager.removeGroup(p2pChannel, null);
                p2pManager.stopPeerDiscovery(p2pChannel, null);
            }
        } catch (Exception e) {
            // Permission, timeout and failure exceptions all end here, so the caller gets no
            // signal beyond the log.
            AnalyticsTracker.logError(e);
        } finally {
            // Cleared on every path so a later run() may stop peer discovery again.
            connecting = false;
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void run() {
        super.run();
        // Reports the permission error and marks the discovery as finished before any receiver is
        // registered.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            printerListener.onResult(buildResult(OperationStatus.DISCOVER_ERROR, ResultCode.ERROR_INTERNAL, "permission denied"));
            synchronized (discoverLock) {
                discoverLock[0] = true;
            }
            return;
        }
        synchronized (discoverLock) {
            // A cancel that came before the start is reported at once without touching Wi-Fi P2P.
            if (discoverLock[0]) {
                printerListener.onResult(buildResult(OperationStatus.CANCEL, ResultCode.EMPTY, ""));
                return;
            }
        }
        final IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        BroadcastReceiver mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();
                if (action == null) {
                    return;
                }
                switch (action) {
                    case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
                        // A missing extra defaults to disabled and is therefore treated as an
                        // error.
                        int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
                        if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                            errorMessage = "wifi p2p disabled";
                        }
                        break;
                    case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
                        // peer list changed
                        if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            // Each callback rebuilds the whole list of printer-type peers, so the
                            // listener receives repeated full snapshots, possibly empty.
                            p2pManager.requestPeers(p2pChannel, new WifiP2pManager.PeerListListener() {
                                @Override
                                public void onPeersAvailable(WifiP2pDeviceList peers) {
                                    List<PrinterDriver> printers = new ArrayList<>();
                                    for (WifiP2pDevice device : peers.getDeviceList()) {
                                        if (isPrinterDevice(device)) {
                                            // The device name plus this suffix is the printer's id
                                            // and is what gets matched against ids.
                                            String bonjourName = device.deviceName + "._pdl-datastream._wifidirect.local.";
                                            if (ids != null && ids.contains(bonjourName)) {
                                                peerFound = true;
                                            }
                                            Printer2 printer = new Printer2(12);
                                            // The device address stored with this transport is
                                            // what connectToDevice() later expects as the first
                                            // package's path.
                                            printer.addTransport(new StorageDevice(WifiDirectPrinterDiscovery.this.context,
                                                    settings, bonjourName, device.deviceAddress));
                                            printer.ids.add(bonjourName);
                                            printer.online = true;
                                            printer.owner = new UserInfo();
                                            printer.owner.name = device.deviceName;
                                            printer.model = device.deviceName;
                                            printer.title = device.deviceName;
                                            printer.description = device.deviceAddress;
                                            printers.add(printer);
                                        }
                                    }
                                    printerListener.printerFound(printers);
                                }
                            });
                        }
                        break;
                    case WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION:
                        // Defaults to stopped when the extra is missing; with discoveryStarted
                        // still false, that case leaves discovering unchanged.
                        state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
                        if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
                            discoveryStarted = true;
                        } else if (discoveryStarted) {
                            discovering = false;
                        }
                        break;
                }
            }
        };
        context.registerReceiver(mReceiver, filter);

        p2pManager.discoverPeers(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // nop
            }

            @Override
            public void onFailure(int err) {
                // Stored rather than reported, so the polling loop ends and the error is reported
                // once after cleanup.
                errorMessage = "discover peers failure " + err;
            }
        });
        try {
            long start = System.currentTimeMillis();
            // Exits on stopped discovery, an error, a matching peer or elapsed time; with a
            // timeout of 10000 it leaves on the first pass at least 10000 ms after start.
            while (discovering && errorMessage == null && !peerFound) {
                if (System.currentTimeMillis() - start >= timeout) {
                    break;
                }
                synchronized (discoverLock) {
                    if (discoverLock[0]) {
                        // Returning here still runs the finally block below, so the receiver is
                        // always unregistered.
                        printerListener.onResult(buildResult(OperationStatus.CANCEL, ResultCode.EMPTY, ""));
                        return;
                    }
                }
                Thread.yield();
            }
        } finally {
            // Discovery is stopped only if it is still active and connectToDevice() is not using
            // it.
            if (discovering && !connecting) {
                p2pManager.stopPeerDiscovery(p2pChannel, null);
            }
            context.unregisterReceiver(mReceiver);
            discovering = false;
        }

        // "wifi p2p disabled" maps to ERROR_WIFIDIRECT_DISABLED; any other text, such as a
        // discoverPeers failure code, maps to ERROR_WIFIDIRECT. A timeout or a found peer reports
        // OK.
        if (errorMessage != null) {
            printerListener.onResult(buildResult(OperationStatus.DISCOVER_ERROR,
                    errorMessage.equals("wifi p2p disabled")
                            ? ResultCode.ERROR_WIFIDIRECT_DISABLED : ResultCode.ERROR_WIFIDIRECT, errorMessage));
            synchronized (discoverLock) {
                discoverLock[0] = true;
            }
        } else {
            printerListener.onResult(buildResult(OperationStatus.OK, ResultCode.EMPTY, ""));
        }
    }

    /**
     * Broadcast receiver for connectToDevice(); it writes into the caller's arrays and reaches the
     * manager and channel through the outer reference.
     */
    class ConnectionReceiver extends BroadcastReceiver {
        final WifiDirectPrinterDiscovery outer;
        final Printer2 printer;
        final boolean[] peerFound;
        final boolean[] peerConnected;
        final boolean[] groupConnected;
        final String[] groupOwnerAddress;

        ConnectionReceiver(WifiDirectPrinterDiscovery outer, Printer2 printer,
                           boolean[] peerFound, boolean[] peerConnected, boolean[] groupConnected,
                           String[] groupOwnerAddress) {
            this.outer = outer;
            this.printer = printer;
            this.peerFound = peerFound;
            this.peerConnected = peerConnected;
            this.groupConnected = groupConnected;
            this.groupOwnerAddress = groupOwnerAddress;
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
                    // peer list changed
                    if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        outer.p2pManager.requestPeers(outer.p2pChannel, new PeerListListener(this));
                    }
                    break;
                case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                    // A connected network ends the connect wait and records the group owner's IP
                    // address for the Bonjour match.
                    if (networkInfo != null && networkInfo.isConnected()) {
                        groupConnected[0] = true;
                        // we are connected with the other device, read the group owner IP
                        // from the connection info
                        WifiP2pInfo p2pInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                        if (p2pInfo != null) {
                            groupOwnerAddress[0] = p2pInfo.groupOwnerAddress.getHostAddress();
                        }
                    } else {
                        // Any other connection state clears peerConnected, so the connect loop's
                        // timeout applies again.
                        peerConnected[0] = false;
                    }
                    break;
            }
        }

        class PeerListListener implements WifiP2pManager.PeerListListener {
            final BroadcastReceiver receiver;

            PeerListListener(BroadcastReceiver receiver) {
                this.receiver = receiver;
            }

            @Override
            public void onPeersAvailable(WifiP2pDeviceList peers) {
                // Matches peers by device address against the printer's first package path; a
                // match ends the discovery phase, and INVITED status sets peerConnected, which
                // suspends the connect timeout.
                for (WifiP2pDevice device : peers.getDeviceList()) {
                    if (device.deviceAddress.equals(((LibraryPack) printer.getPackages().get(0)).getPath())) {
                        peerFound[0] = true;
                        if (device.status == WifiP2pDevice.INVITED) {
                            peerConnected[0] = true;
                        }
                    }
                }
            }
        }
    }
}
