/*
 * Sends data to a Bluetooth device over an RFCOMM socket and hands the socket's streams to a
 * caller's StreamHandler. send checks the connect permission and resolves the device from its
 * stored address. It then tries up to four ways of opening a socket in turn, stopping at the first
 * that connects. Each failed attempt goes through closeAfterFailure, which logs, pauses and closes
 * the half-made socket. checkStatus reuses the whole path with a handler that writes nothing.
 */
package app.transfer;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.log.AnalyticsTracker;
import app.printer.details.BluetoothAdapters;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothTransport extends BluetoothTransportBase {
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final UUID OBEX_PUSH_UUID = UUID.fromString("00001105-0000-1000-8000-00805f9b34fb");
    /**
     * API level 31 and above check BLUETOOTH_CONNECT; lower levels check fine location instead.
     */
    private static final String PERMISSION = Build.VERSION.SDK_INT >= 31 ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.ACCESS_FINE_LOCATION;

    private final Context context;
    private final UUID serviceUuid;
    /**
     * Only decides whether send buffers the socket streams; which socket type is tried depends on
     * bond state, not on this flag.
     */
    private final boolean secure;

    public BluetoothTransport(String name, String address, UUID serviceUuid, boolean secure, Context context) {
        super(name, address);
        this.serviceUuid = serviceUuid;
        this.secure = secure;
        this.context = context;
    }

    @Override
    public void send(StreamHandler streamHandler) throws IOException {
        BluetoothSocket socket = null;
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, PERMISSION) != PackageManager.PERMISSION_GRANTED)
            throw new IOException("No permission");
        try {
            BluetoothAdapter adapter = BluetoothAdapters.getBluetoothAdapter(context);
            // A missing adapter or device ends in the IOException below, while a malformed address
            // makes getRemoteDevice throw IllegalArgumentException instead.
            BluetoothDevice device = adapter != null ? adapter.getRemoteDevice(getAddress()) : null;
            if (device == null)
                throw new IOException("Failed create device");

            // Unpaired devices try an insecure socket first and paired ones skip it. The secure
            // attempt below runs in both cases because a failure here leaves socket null.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                // not paired
                try {
                    socket = device.createInsecureRfcommSocketToServiceRecord(serviceUuid);
                    socket.connect();
                } catch (Exception e) {
                    closeAfterFailure(socket, e);
                    socket = null;
                }
            }

            if (socket == null) {
                try {
                    socket = device.createRfcommSocketToServiceRecord(serviceUuid);
                    socket.connect();
                } catch (Exception e) {
                    closeAfterFailure(socket, e);
                    socket = null;
                }
            }

            // If both lookups failed, sockets on a fixed channel are made by reflection: channel 3
            // for devices whose name starts with either listed prefix, and channel 1 for any other
            // or missing name. A platform lacking these methods throws inside the try, which
            // counts as one more failed attempt.
            if (socket == null) {
                // fall back to sockets on a fixed RFCOMM channel, created via reflection
                int channel = (device.getName() != null &&
                        (device.getName().startsWith("OJL411") || device.getName().startsWith("OJL511"))) ?
                        3 : 1;
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    try {
                        Method createRfcomm = BluetoothDevice.class.getMethod("createInsecureRfcommSocket", int.class);
                        socket = (BluetoothSocket) createRfcomm.invoke(device, channel);
                        if (socket != null)
                            socket.connect();
                    } catch (Exception e) {
                        closeAfterFailure(socket, e);
                        socket = null;
                    }
                }
                if (socket == null) {
                    try {
                        Method createRfcomm = BluetoothDevice.class.getMethod("createRfcommSocket", int.class);
                        socket = (BluetoothSocket) createRfcomm.invoke(device, channel);
                        if (socket != null)
                            socket.connect();
                    } catch (Exception e) {
                        closeAfterFailure(socket, e);
                        socket = null;
                    }
                }
            }
            if (socket == null)
                throw new IOException("Failed create and connect socket");

            // Both streams get 1024-byte buffers only when secure is set; the flush after the
            // handler pushes any buffered bytes out before the socket closes.
            OutputStream outputStream = secure ?
                    new BufferedOutputStream(socket.getOutputStream(), 1024)
                    : socket.getOutputStream();
            streamHandler.handle(outputStream,
                    secure ? new BufferedInputStream(socket.getInputStream(), 1024)
                    : socket.getInputStream());
            outputStream.flush();
        } finally {
            if (socket != null) {
                // wait before closing the socket
                try {
                    // The socket stays open 5 seconds after the handler ends, even when it threw,
                    // so a successful checkStatus takes at least that long. An interrupt restores
                    // the flag and the socket still closes.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    AnalyticsTracker.logError(e);
                    Thread.currentThread().interrupt();
                }

                socket.close();
            }
        }
    }

    /**
     * Logs the error, waits 250 ms, then closes the socket if one was created, logging and
     * swallowing close errors so the next attempt can proceed.
     */
    private void closeAfterFailure(BluetoothSocket socket, Exception e) {
        AnalyticsTracker.logError(e);
        try {
            Thread.sleep(250);
        } catch (InterruptedException ex) {
            AnalyticsTracker.logError(ex);
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                AnalyticsTracker.logError(ex);
            }
        }
    }

    @Override
    public void checkStatus() throws IOException {
        // Success only means a socket connected; nothing is written.
        send(NO_OP);
    }
}
