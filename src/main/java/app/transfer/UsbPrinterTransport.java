/*
 * Sends print data to a USB printer and gives a caller-supplied handler an output stream and an
 * input stream bound to the device's endpoints. send parses the address into a device name and
 * interface and endpoint indexes. It then finds the device, falling back to a vendor/product match
 * on the name, checks permission, and opens or reuses one static connection that a detach
 * broadcast tears down. Writes collect in a 16384-byte buffer and go out as queued UsbRequests,
 * while reads queue requests until the asked-for length is filled. For some product ids of one
 * vendor a driver file is streamed first, then the handler runs, followed by a final flush and a
 * pause.
 */
package app.transfer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import app.log.AnalyticsTracker;
import app.print.PrinterSettings;
import app.print.PrintingPreferences;
import app.printer.details.UsbPermissions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * getAddress and getName come from the base class: the address carries the encoded endpoint
 * indexes and the name is searched for a vendor/product pair.
 */
public class UsbPrinterTransport extends BluetoothTransportBase {

    /**
     * Static, so every instance shares it. The first send opens it, and the detach receiver or a
     * send to another device clears it.
     */
    private static UsbDeviceConnection connection = null;
    /**
     * Device name the static connection was opened for; a send whose device has a different name
     * closes the connection and opens a new one.
     */
    private static String connectionDeviceName = null;
    private final PrintingPreferences config;
    private final Context context;
    /**
     * Only isEnabled is read: when it is false the interface is never claimed before transfers.
     */
    private final PrinterSettings settings;

    /**
     * When true, flush counts every queued write as fully sent, and read caps each request at 64
     * bytes and counts the asked length instead of the received one.
     */
    private static final boolean emulated = false;

    public UsbPrinterTransport(String id, String device, Context context, PrinterSettings settings, PrintingPreferences config) {
        super(id, device);
        this.config = config;
        this.context = context;
        this.settings = settings;
    }

    /**
     * After the prefix, the address is split on "|"; for example "name|0|1|-1" selects interface
     * 0, out endpoint 1 and no read endpoint. A part that isn't a number throws
     * NumberFormatException, and fewer than three parts throw ArrayIndexOutOfBoundsException.
     */
    @Override
    public void send(StreamHandler handler) throws IOException {
        // After the 6-character prefix: device name|interface|out endpoint|in endpoint
        String[] data = getAddress().substring(6).split("\\|");
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        UsbDevice device = usbManager.getDeviceList().get(data[0]);

        // Fallback match: the name must contain the decimal vendor and product ids joined by "_",
        // such as "1234_5678". If several attached devices match, the last one in the map wins.
        if (device == null) {
            for (UsbDevice d : usbManager.getDeviceList().values()) {
                if (getName().contains(d.getVendorId() + "_" + d.getProductId())) {
                    device = d;
                }
            }
        }
        if (device == null) {
            throw new IOException("Error: USB device not found.");
        }
        if (!usbManager.hasPermission(device)) {
            UsbPermissions.requestUsbPermission(context, usbManager, device);
        }

        // Permission is checked again after the request call, so the send fails unless the
        // permission is already held at this point.
        if (!usbManager.hasPermission(device)) {
            throw new IOException("USB device not permitted");
        } else {
            UsbEndpoint readEndpoint;
            UsbInterface usbInterface = device.getInterface(Integer.parseInt(data[1]));
            UsbEndpoint writeEndpoint = usbInterface.getEndpoint(Integer.parseInt(data[2]));
            // The read endpoint is optional: a missing fourth part or "-1" leaves it null.
            if (data.length > 3 && !"-1".equals(data[3])) {
                readEndpoint = usbInterface.getEndpoint(Integer.parseInt(data[3]));
            } else {
                readEndpoint = null;
            }
            // Only the send that opens the connection claims the interface and selects the
            // alternate setting. Later sends to the same device reuse it as is, even with a
            // different interface in their address.
            if (connection != null && !device.getDeviceName().equals(connectionDeviceName)) {
                connection.close();
                connection = null;
            }
            // Opening order matters: open, record the name, claim, select the alternate setting,
            // then register the detach receiver. A failed claim closes and clears the connection
            // so the next send starts over from openDevice.
            if (connection == null) {
                connection = usbManager.openDevice(device);
                if (connection == null) {
                    throw new IOException("USB device not open connection");
                } else {
                    connectionDeviceName = device.getDeviceName();
                    if (settings.isEnabled() && !connection.claimInterface(usbInterface, true)) {
                        connection.close();
                        connection = null;
                        throw new IOException("USB device not claimed");
                    }
                    // UsbInterface.getAlternateSetting and setInterface exist only from API 21.
                    // Alternate setting 0 is the default after claiming, so setInterface is only
                    // called for a higher one.
                    if (Build.VERSION.SDK_INT >= 21 && usbInterface.getAlternateSetting() > 0) {
                        connection.setInterface(usbInterface);
                    }

                    // One receiver is registered per newly opened connection. It does not check
                    // which device detached, so any detach releases this send's interface, closes
                    // and clears the shared connection, and then unregisters itself.
                    context.registerReceiver(new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                                if (connection != null) {
                                    connection.releaseInterface(usbInterface);
                                    connection.close();
                                    connection = null;
                                }
                                context.unregisterReceiver(this);
                            }
                        }
                    }, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
                }
            }

            OutputStream os = new OutputStream() {
                // Data waits here until the buffer fills, or until flush or close is called;
                // nothing reaches the printer on a plain write below 16384 bytes.
                private final byte[] buffer = new byte[16384];
                private int count = 0;
                // Tags each request with a running number as client data; nothing in this code
                // reads the tag back.
                private int requestCounter = 0;
                private final Object lock = new Object();

                @Override
                public void flush() throws IOException {
                    synchronized (lock) {
                        int position;
                        for (int length = count; length > 0; length -= position) {
                            ByteBuffer byteBufferData = ByteBuffer.wrap(buffer);
                            UsbRequest usbRequest = new UsbRequest();
                            usbRequest.setClientData("" + (requestCounter++));
                            try {
                                if (connection == null) {
                                    throw new IOException("Connection closed");
                                }

                                if (!usbRequest.initialize(connection, writeEndpoint)) {
                                    throw new IOException("Data transfer error");
                                } else if (!usbRequest.queue(byteBufferData, length)) {
                                    throw new IOException("Data transfer error");
                                } else {
                                    while (true) {
                                        UsbRequest usbRequest2 = connection.requestWait();
                                        if (usbRequest2 == usbRequest) {
                                            break;
                                        } else if (usbRequest2 == null) {
                                            throw new IOException("Data transfer error");
                                        }
                                    }
                                }
                            } finally {
                                usbRequest.close();
                            }
                            position = byteBufferData.position();
                            if (emulated) {
                                position = length;
                            }
                            // Move the bytes not yet sent to the start of the buffer
                            if (position < length) {
                                System.arraycopy(buffer, position, buffer, 0, length - position);
                            }
                        }
                        // Every flush sleeps for usbDelay milliseconds, even one with nothing
                        // pending, so close and the final flush in send also pause.
                        count = 0;
                        try {
                            Thread.sleep(config.usbDelay.getValue());
                        } catch (InterruptedException e) {
                            AnalyticsTracker.logError(e);
                        }
                    }
                }

                @Override
                public void write(int oneByte) throws IOException {
                    synchronized (lock) {
                        byte[] bArr = buffer;
                        int i = count;
                        count = i + 1;
                        bArr[i] = (byte) oneByte;
                        if (count >= buffer.length) {
                            flush();
                        }
                    }
                }

                @Override
                public void write(byte[] b) throws IOException {
                    write(b, 0, b.length);
                }

                @Override
                public void write(byte[] bytes, int off, int len) throws IOException {
                    // Copies as much as fits, flushing each time the buffer fills; with 16000
                    // bytes pending and len 1000, 384 bytes are copied, a flush runs, and then the
                    // other 616 bytes are copied.
                    synchronized (lock) {
                        int availableLength;
                        for (int bytesWritten = 0; bytesWritten < len; bytesWritten += availableLength) {
                            availableLength = buffer.length - count;
                            int remainingBytes = len - bytesWritten;
                            if (remainingBytes <= availableLength) {
                                availableLength = remainingBytes;
                            }
                            System.arraycopy(bytes, off + bytesWritten, buffer, count, availableLength);
                            count += availableLength;
                            if (count >= buffer.length) {
                                flush();
                            }
                        }
                    }
                }

                @Override
                public void close() throws IOException {
                    // Close only flushes; the shared connection stays open for the next send.
                    flush();
                }
            };

            InputStream is = new InputStream() {
                @Override
                public int read(byte[] b) throws IOException {
                    return read(b, 0, b.length);
                }

                @Override
                public int read(byte[] bytes, int off, int len) throws IOException {
                    byte[] byteBufferData;
                    int length = 0;
                    if (off == 0) {
                        byteBufferData = bytes;
                    } else {
                        byteBufferData = new byte[len];
                    }
                    while (length < len) {
                        int inputLength = len - length;
                        if (emulated && inputLength > 64) {
                            inputLength = 64;
                        }
                        ByteBuffer byteBufferData2 = ByteBuffer.wrap(byteBufferData);
                        UsbRequest usbRequest = new UsbRequest();
                        try {
                            if (connection == null) {
                                throw new IOException("Connection closed");
                            } else if (!usbRequest.initialize(connection, readEndpoint)) {
                                throw new IOException("Data transfer error");
                            } else if (!usbRequest.queue(byteBufferData2, inputLength)) {
                                throw new IOException("Data transfer error");
                            } else {
                                while (true) {
                                    UsbRequest usbRequest2 = connection.requestWait();
                                    if (usbRequest2 == usbRequest) {
                                        break;
                                    } else if (usbRequest2 == null) {
                                        throw new IOException("Data transfer error");
                                    }
                                }
                            }
                        } finally {
                            usbRequest.close();
                        }
                        int position = byteBufferData2.position();
                        if (!emulated) {
                            inputLength = position;
                        }
                        if (byteBufferData == bytes) {
                            // Later reads go to a separate buffer and are copied after the data already read
                            if (inputLength < len) {
                                byteBufferData = new byte[len - inputLength];
                            }
                        } else {
                            System.arraycopy(byteBufferData, 0, bytes, off + length, inputLength);
                        }
                        length += inputLength;
                    }
                    return length;
                }

                @Override
                public int read() throws IOException {
                    byte[] b = new byte[1];
                    int l = read(b);
                    return l > 0 ? b[0] & 255 : l;
                }
            };

            // For vendor id 1008, the product ids below each select a driver file name; any other
            // product id leaves the name null and nothing extra is sent.
            if (device.getVendorId() == 1008) {
                String driverName = null;
                int productId = device.getProductId();
                if (productId == 15639) {
                    driverName = "sihpP1005.dl";
                }
                if (productId == 15895) {
                    driverName = "sihpP1006.dl";
                }
                if (productId == 18455) {
                    driverName = "sihpP1007.dl";
                }
                if (productId == 18711) {
                    driverName = "sihpP1008.dl";
                }
                if (productId == 16151) {
                    driverName = "sihpP1505.dl";
                }
                if (productId == 1303) {
                    driverName = "sihp1000.dl";
                }
                if (productId == 4887) {
                    driverName = "sihp1005.dl";
                }
                if (productId == 16663) {
                    driverName = "sihp1018.dl";
                }
                if (productId == 11031) {
                    driverName = "sihp1020.dl";
                }
                if (driverName != null) {
                    // The file is looked up under drv_hplip in the app's external files directory
                    // and is sent only if it exists.
                    File file = new File(context.getExternalFilesDir(null), "drv_" + "hplip" + File.separator + driverName);
                    if (file.exists()) {
                        FileInputStream fileInputStream = null;
                        try {
                            fileInputStream = new FileInputStream(file);
                            byte[] buffer = new byte[1024];
                            // The driver file is sent when the string descriptor request returns fewer than 2 bytes
                            int readResult = connection.controlTransfer(0x80, 6, 0x0304, 1033, buffer, buffer.length, 3000);
                            if (readResult < 2) {

                                int count;
                                // Each 1024-byte chunk is flushed on its own, so every chunk also
                                // incurs the usbDelay sleep inside flush.
                                while ((count = fileInputStream.read(buffer)) != -1) {
                                    os.write(buffer, 0, count);
                                    os.flush();
                                }

                                fileInputStream.close();
                                fileInputStream = null;
                                Thread.sleep(5000);
                            }

                        } catch (Exception e) {
                            // Errors while sending the driver are logged and swallowed, so the
                            // handler still runs afterwards.
                            AnalyticsTracker.logError(e);
                        } finally {
                            // Closes the file only if an exception left it open; an IOException
                            // from this close still propagates out of send.
                            if (fileInputStream != null) {
                                fileInputStream.close();
                            }
                        }
                    }
                }
            }
            // The handler receives both streams; the flush that follows pushes out anything still
            // buffered, and the 500 ms sleep pauses before send returns.
            handler.handle(os, is);
            os.flush();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                AnalyticsTracker.logError(e);
            }
        }
    }

    /**
     * Runs the full lookup, permission and open path with the NO_OP handler, so a status check
     * fails with the same IOExceptions a send would.
     */
    @Override
    public void checkStatus() throws IOException {
        send(NO_OP);
    }

}
