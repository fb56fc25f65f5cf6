package app.transfer;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

import app.log.AnalyticsTracker;
import app.print.PrintingPreferences;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class WifiDirectPrinterTransport extends BluetoothTransportBase {

    private static class WifiDirectState {
        volatile boolean found = false;
        volatile InetAddress groupOwnerAddress = null;
        volatile String error = null;
    }

    private final Context context;
    private final PrintingPreferences config;

    public WifiDirectPrinterTransport(String id, String device, Context context, PrintingPreferences config) {
        super(id, device);
        this.context = context;
        this.config = config;
    }

    @Override
    public void send(final StreamHandler handler) {
        try {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) != 0) {
                throw new IOException("permission denied");
            }
            final WifiP2pManager manager = (WifiP2pManager) this.context.getSystemService(Context.WIFI_P2P_SERVICE);
            final WifiDirectState state = new WifiDirectState();
            final WifiP2pManager.Channel channel = manager.initialize(this.context, this.context.getMainLooper(), null);
            BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction() == null) {
                        return;
                    }
                    String action = intent.getAction();
                    if (action.equals("android.net.wifi.p2p.PEERS_CHANGED")) {
                        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == 0) {
                            manager.requestPeers(channel, new WifiP2pManager.PeerListListener() {
                                @Override
                                public void onPeersAvailable(WifiP2pDeviceList deviceList) {
                                    for (WifiP2pDevice device : deviceList.getDeviceList()) {
                                        if (device.deviceAddress.equals(WifiDirectPrinterTransport.this.getAddress())) {
                                            state.found = true;
                                            break;
                                        }
                                    }
                                }
                            });
                        }
                    } else if (action.equals("android.net.wifi.p2p.CONNECTION_STATE_CHANGE")) {
                        NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                        if (networkInfo == null || !networkInfo.isConnected()) {
                            return;
                        }
                        WifiP2pInfo info = (WifiP2pInfo) intent.getParcelableExtra("wifiP2pInfo");
                        if (info != null) {
                            state.groupOwnerAddress = info.groupOwnerAddress;
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.wifi.p2p.PEERS_CHANGED");
            intentFilter.addAction("android.net.wifi.p2p.CONNECTION_STATE_CHANGE");
            this.context.registerReceiver(broadcastReceiver, intentFilter);
            boolean timeout = false;
            long startTime = System.currentTimeMillis();

            try {
                manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(int i) {
                        state.error = "discover peers failure " + i;
                    }
                });
                while (!state.found && state.error == null) {
                    timeout = System.currentTimeMillis() - startTime > config.wifiDirectInitTimeout.getValue();
                    if (timeout) {
                        break;
                    }
                    Thread.yield();
                }
                if (timeout) {
                    throw new IOException("discover timeout");
                } else if (state.error != null) {
                    throw new IOException(state.error);
                } else {
                    WifiP2pConfig p2pconfig = new WifiP2pConfig();
                    p2pconfig.deviceAddress = getAddress();
                    manager.connect(channel, p2pconfig, new WifiP2pManager.ActionListener() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailure(int i) {
                            state.error = "connect error " + i;
                        }
                    });
                    while (state.groupOwnerAddress == null && state.error == null) {
                        timeout = System.currentTimeMillis() - startTime > config.wifiDirectInitTimeout.getValue();
                        if (timeout) {
                            break;
                        }
                        Thread.yield();
                    }
                    if (state.groupOwnerAddress == null) {
                        manager.cancelConnect(channel, null);
                    }
                    if (timeout) {
                        throw new IOException("connect timeout");
                    } else if (state.error != null) {
                        throw new IOException(state.error);
                    }
                }
            } catch (Throwable t) {
                closeChannel(channel);
                throw t;
            } finally {
                this.context.unregisterReceiver(broadcastReceiver);
            }
            try {
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(state.groupOwnerAddress.getHostName(), 9100), config.wifiDirectInitTimeout.getValue());
                    socket.setSoTimeout(config.wifiDirectInitTimeout.getValue());
                    OutputStream os = new BufferedOutputStream(socket.getOutputStream());
                    handler.handle(os, null);
                    os.flush();
                    socket.setSoTimeout(1000);

                    InputStream stream = socket.getInputStream();
                    socket.shutdownOutput();
                    byte[] data = new byte[4096];
                    StringBuilder sb = new StringBuilder();
                    // Collects the printer's reply until it closes the stream or stays silent
                    try {
                        while (true) {
                            int count = stream.read(data);
                            if (count == -1) {
                                break;
                            }
                            sb.append(new String(data, 0, count));
                        }
                    } catch (SocketTimeoutException ignored) {
                    }
                    if (sb.length() > 0 && sb.toString().getBytes()[0] != '\u0000') {
                        throw new IOException("Error: " + (sb.length() == 1 ? "Result code " + ((int) sb.toString().getBytes()[0]) : sb.toString()));
                    }
                } finally {
                    socket.close();
                }
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    AnalyticsTracker.logError(e);
                    Thread.currentThread().interrupt();
                }
            } finally {
                manager.removeGroup(channel, null);
                closeChannel(channel);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void checkStatus() {
        send(NO_OP);
    }

    private static void closeChannel(WifiP2pManager.Channel channel) {
        if (Build.VERSION.SDK_INT >= 27) {
            channel.close();
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
