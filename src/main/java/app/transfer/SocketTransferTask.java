/*
 * Sends one job to a device over a TCP socket whose host, port and numeric fields all come from
 * the address URL. The steps run in a fixed order on one connection: a handshake that returns a
 * 16-byte session id encrypted with the PayloadCipher, a channel open, a download request, an
 * optional firmware push chosen from the device name, and then the caller's handler working
 * through framed streams. Every framed exchange checks the device's echoed header and throws
 * IOException on any mismatch or end of stream. The read timeout is lowered to drain stale input
 * before each exchange and is then raised again. checkStatus runs the same sequence with the NO_OP
 * handler.
 */
package app.transfer;

import android.content.Context;

import app.print.PrintingPreferences;
import app.printer.details.PayloadCipher;
import app.log.AnalyticsTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

public class SocketTransferTask extends BluetoothTransportBase {
    /**
     * Used only to find the external files directory that holds firmware images.
     */
    private final Context context;
    /**
     * Supplies tplTimeout, the millisecond value used for the connect timeout and as the normal
     * read timeout.
     */
    private final PrintingPreferences settings;
    /**
     * One cipher per task, set up in the constructor and used again by every send call for the
     * session-id reply.
     */
    private final PayloadCipher cipher;

    public SocketTransferTask(String name, String address, Context context, PrintingPreferences settings) {
        super(name, address);

        this.context = context;
        this.settings = settings;
        cipher = new PayloadCipher();
        cipher.init(new byte[]{});
    }

    @Override
    public void send(StreamHandler handler) throws IOException {
        // The address is parsed as a URL: host and port give the socket endpoint, and the path
        // without its leading slash holds the numeric fields. A malformed URL, a missing field or
        // a non-numeric field throws before any socket is created.
        URL url = new URL(getAddress().replaceAll("", ""));
        String address = url.getPath().substring(1);
        String[] parts = address.split("");
        // parts[0] is the channel, parts[1] holds the two device ids and parts[2] holds one or two
        // resolution values.
        int channel = Integer.parseInt(parts[0]);
        String[] codes = parts[1].split("");
        int deviceId1 = Integer.parseInt(codes[0]);
        int deviceId2 = Integer.parseInt(codes[1]);
        String[] data = parts[2].split("");
        int horizontalDpi = Integer.parseInt(data[0]);
        // -1 marks an absent second value, and that disables the framed input stream further down.
        int verticalDpi = -1;
        if(data.length > 1) {
            verticalDpi = Integer.parseInt(data[1]);
        }

        Socket socket = new Socket();
        try {
            // With the standard Socket API a tplTimeout of 0 means wait without limit, for both
            // connect and reads.
            socket.connect(new InetSocketAddress(url.getHost(), url.getPort()), settings.tplTimeout.getValue());
            socket.setSoTimeout(settings.tplTimeout.getValue());
            OutputStream stream = socket.getOutputStream();
            InputStream inputStream = socket.getInputStream();

            int b = 0;
            int i;

            stream.write(new byte[]{});

            // Sixteen zero bytes, then a flush so they leave before the peer's reply is awaited.
            stream.write(new byte[16]);
            stream.flush();

            // Skip 16 response bytes
            for(i = 0; i < 16; ++i) {
                b = inputStream.read();
                if(b != -1) {
                    continue;
                }
                break;
            }
            if(i != 16) {
                throw new IOException();
            }

            // Read session ID
            byte[] sessionId = new byte[16];
            for(i = 0; i < 16; ++i) {
                b = inputStream.read();
                if(b != -1) {
                    sessionId[i] = (byte)b;
                    continue;
                }
                break;
            }
            if(i != 16) {
                throw new IOException();
            }

            // Answer with the encrypted session ID
            stream.write(cipher.encrypt(sessionId));
            stream.flush();

            stream.write(new byte[]{});

            String key = "";
            stream.write(key.getBytes());

            stream.write(new byte[]{});
            stream.flush();

            // Drain pending input until the stream ends or goes quiet
            boolean timeoutLowered = false;
            try {
                b = 0;
                while(true) {
                    b = inputStream.read();
                    if(b == -1) {
                        break;
                    }
                    if(!timeoutLowered) {
                        // Lower connection timeout once data arrives
                        socket.setSoTimeout(500);
                        timeoutLowered = true;
                    }
                }
            } catch(SocketTimeoutException e) {
                AnalyticsTracker.logError(e);
            }
            if(b == -1) {
                throw new IOException();
            }
            // Restore connection timeout
            socket.setSoTimeout(settings.tplTimeout.getValue());

            // Kept for the channel-close message sent at the end.
            byte connectId = (byte)channel;
            // Request connection
            stream.write(new byte[]{
                    0x06,
                    connectId,
                    0x06
            });
            stream.flush();

            // The open reply must start with 9 and then echo the channel number.
            if(inputStream.read() != 9) {
                throw new IOException();
            }
            if(inputStream.read() != channel) {
                throw new IOException();
            }

            // Two-byte little-endian length. For example, bytes 0x10 and 0x00 give 16, and the
            // loop below then discards 16 + 4 = 20 bytes.
            int packetSize = 0;

            // Read packet size
            b = inputStream.read();
            if(b != -1) {
                packetSize |= b & 255;
                b = inputStream.read();
                if(b != -1) {
                    packetSize |= (b & 255) << 8;
                }
            }
            if(b == -1) {
                throw new IOException();
            }

            // Skip packet data
            for(int c = 0; c < packetSize + 4; ++c) {
                b = inputStream.read();
                if(b == -1) {
                    throw new IOException();
                }
            }

            // After the skipped packet the device must send 8, the channel, then 1.
            if(inputStream.read() != 8) {
                throw new IOException();
            }
            if(inputStream.read() != channel) {
                throw new IOException();
            }
            if(inputStream.read() != 1) {
                throw new IOException();
            }

            // The first byte carries the low four bits of the channel, so channel 3 gives 0x83 and
            // channel 19 also gives 0x83. The casts keep only the low 8 bits of each device id.
            byte[] downloadRequest = new byte[]{
                    (byte)(0x80 | (channel & 0xF)),
                    (byte)0x60,
                    (byte)deviceId1,
                    (byte)deviceId2
            };
            stream.write(downloadRequest);
            stream.flush();

            // Validate response header
            if(inputStream.read() != (0x80 | (channel & 0xF))) {
                throw new IOException();
            }
            if(inputStream.read() != 16) {
                throw new IOException();
            }
            if(inputStream.read() != 0) {
                throw new IOException();
            }
            if(inputStream.read() != 0) {
                throw new IOException();
            }

            b = inputStream.read();
            if(b == -1) {
                throw new IOException();
            }
            b = inputStream.read();
            if(b == -1) {
                throw new IOException();
            }
            b = inputStream.read();
            if(b == -1) {
                throw new IOException();
            }
            b = inputStream.read();
            if(b == -1) {
                throw new IOException();
            }

            // Check for firmware updates
            try {
                // The two product ids are the last two fields of the name prefix. An absent
                // separator makes indexOf return -1, and substring then throws into the catch
                // below.
                int classNameIndexOf = getName().indexOf("");
                String className = getName().substring(0, classNameIndexOf);
                parts = className.split("");
                int productId1 = Integer.parseInt(parts[parts.length - 2]);
                int productId2 = Integer.parseInt(parts[parts.length - 1]);

                // A file is picked only for product id 1008 with one of the listed second ids. For
                // any other pair firmwareFile stays null and nothing more is sent.
                if(productId1 == 1008) {
                    String firmwareFile = null;
                    if(productId2 == 15639) {
                        firmwareFile = "";
                    }
                    if(productId2 == 15895) {
                        firmwareFile = "";
                    }
                    if(productId2 == 18455) {
                        firmwareFile = "";
                    }
                    if(productId2 == 18711) {
                        firmwareFile = "";
                    }
                    if(productId2 == 16151) {
                        firmwareFile = "";
                    }
                    if(productId2 == 1303) {
                        firmwareFile = "";
                    }
                    if(productId2 == 4887) {
                        firmwareFile = "";
                    }
                    if(productId2 == 16663) {
                        firmwareFile = "";
                    }
                    if(productId2 == 11031) {
                        firmwareFile = "";
                    }

                    if(firmwareFile != null) {
                        byte[] versionQuery = new byte[]{};
                        stream.write(versionQuery);
                        stream.flush();

                        // Validate version query response
                        if(inputStream.read() != (versionQuery[0] & 255)) {
                            throw new IOException();
                        }
                        if(inputStream.read() != 0x90) {
                            throw new IOException();
                        }
                        if(inputStream.read() != 0) {
                            throw new IOException();
                        }
                        if(inputStream.read() != 0) {
                            throw new IOException();
                        }

                        // The reply length uses the same two-byte little-endian layout as the
                        // earlier packet size.
                        packetSize = 0;

                        // Read data size
                        b = inputStream.read();
                        if(b != -1) {
                            packetSize |= b & 255;
                            b = inputStream.read();
                            if(b != -1) {
                                packetSize |= (b & 255) << 8;
                            }
                        }
                        if(b == -1) {
                            throw new IOException();
                        }

                        // Two bytes after the length are read and discarded.
                        if(inputStream.read() == -1) {
                            throw new IOException();
                        }
                        if(inputStream.read() == -1) {
                            throw new IOException();
                        }

                        // Read data
                        byte[] versionData = new byte[packetSize];
                        for(int c = 0; c < packetSize; ++c) {
                            b = inputStream.read();
                            if(b == -1) {
                                throw new IOException();
                            }
                            versionData[c] = (byte)b;
                        }

                        // The packetSize < 2 test short-circuits, so the String constructor never
                        // gets a negative length. The bytes after the first two are decoded with
                        // the platform default charset.
                        if(packetSize < 2 || !new String(versionData, 2, packetSize - 2).contains("")) {
                            File firmwarePath = context.getExternalFilesDir(null);
                            // The image is looked up under a subfolder of the app's external files
                            // directory. If the file does not exist, the update is skipped
                            // silently.
                            File responseFile = new File(firmwarePath, "" + File.separator + firmwareFile);
                            if(responseFile.exists()) {
                                FileInputStream firmwareStream = new FileInputStream(responseFile);
                                int dataSize = (int)responseFile.length();

                                stream.write(new byte[]{});
                                stream.flush();

                                // Send firmware file
                                byte[] buffer = new byte[1024];
                                int length;
                                while((length = firmwareStream.read(buffer)) != -1) {
                                    stream.write(buffer, 0, length);
                                    stream.flush();
                                }

                                // Validate firmware response
                                if(inputStream.read() != (downloadRequest[0] & 255)) {
                                    throw new IOException();
                                }
                                if(inputStream.read() != (downloadRequest[1] & 255)) {
                                    throw new IOException();
                                }
                                if(inputStream.read() != 0) {
                                    throw new IOException();
                                }
                                if(inputStream.read() != 0) {
                                    throw new IOException();
                                }

                                for(int c = 0; c < 4; ++c) {
                                    if(inputStream.read() != (downloadRequest[c + 2] & 255)) {
                                        throw new IOException();
                                    }
                                }

                                firmwareStream.close();

                                // After a firmware push, the task waits five seconds before it
                                // opens the data streams.
                                Thread.sleep(5000);
                            }
                        }
                    }
                }
            } catch(Exception e) {
                AnalyticsTracker.logError(e);
            }

            // Open Input/Output streams
            OutputStream outStream = new OutputStream() {
                private final byte[] buffer = new byte[4096];
                private int index = 0;

                @Override
                public void flush() throws IOException {
                    // An empty buffer sends nothing, so the flush from close followed by the
                    // explicit flush after the handler sends at most one frame.
                    if(index == 0) {
                        return;
                    }

                    // Lower connection timeout to fail poll quickly
                    socket.setSoTimeout(100);

                    // Drain input until it goes quiet
                    int b = 0;
                    do {
                        try {
                            b = inputStream.read();
                        } catch(SocketTimeoutException e) {
                            AnalyticsTracker.logError(e);
                            break;
                        }
                    } while(b != -1);
                    if(b == -1) {
                        throw new IOException();
                    }

                    // Restore connection timeout
                    socket.setSoTimeout(settings.tplTimeout.getValue());

                    // Create header
                    byte[] header = new byte[]{
                            (byte)(0x80 | (channel & 0xF)),
                            (byte)(0x20 | (horizontalDpi & 0xF)),
                            (byte)(index & 255),
                            (byte)((index >> 8) & 255),
                            (byte)((index >> 16) & 255),
                            (byte)((index >> 24) & 255)
                    };

                    // Write header
                    stream.write(header);

                    // Write data
                    stream.write(buffer, 0, index);
                    stream.flush();

                    // Validate response header
                    if(inputStream.read() != (0x80 | (channel & 0xF))) {
                        throw new IOException();
                    }
                    if(inputStream.read() != (0x20 | (horizontalDpi & 0xF))) {
                        throw new IOException();
                    }
                    if(inputStream.read() != 0) {
                        throw new IOException();
                    }
                    if(inputStream.read() != 0) {
                        throw new IOException();
                    }

                    // Verify echoed data size
                    for(int c = 0; c < 4; ++c) {
                        if(inputStream.read() != (header[c + 2] & 255)) {
                            throw new IOException();
                        }
                    }

                    // Reset buffer
                    index = 0;
                }

                @Override
                public void write(int b) throws IOException {
                    // A full buffer is flushed at once, so index is always below 4096 when a write
                    // returns.
                    buffer[index++] = (byte)b;
                    if(index >= buffer.length) {
                        flush();
                    }
                }

                @Override
                public void write(byte[] buffer) throws IOException {
                    write(buffer, 0, buffer.length);
                }

                @Override
                public void write(byte[] buffer, int offset, int count) throws IOException {
                    while(count > 0) {
                        // Copies only what fits. For example, with index 4000 and count 500, 96
                        // bytes fill the buffer and trigger a flush, and the other 404 bytes go
                        // into the emptied buffer.
                        int copyLength = Math.min(this.buffer.length - index, count);
                        System.arraycopy(buffer, offset, this.buffer, index, copyLength);
                        count -= copyLength;
                        offset += copyLength;
                        index += copyLength;
                        if(index >= this.buffer.length) {
                            flush();
                        }
                    }
                }

                @Override
                public void close() throws IOException {
                    flush();
                }
            };

            // Without a second resolution value the handler gets a null input stream.
            InputStream inStream = null;
            if(verticalDpi != -1) {
                inStream = new InputStream() {
                    @Override
                    public int read(byte[] b) throws IOException {
                        return read(b, 0, b.length);
                    }

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        int offset = off;
                        int c = 0;
                        while(c < len) {
                            int avail = len - c;

                            // Lower connection timeout to fail poll quickly
                            socket.setSoTimeout(100);

                            // Drain input until it goes quiet
                            int b2 = 0;
                            do {
                                try {
                                    b2 = inputStream.read();
                                } catch(SocketTimeoutException e) {
                                    AnalyticsTracker.logError(e);
                                    break;
                                }
                            } while(b2 != -1);
                            if(b2 == -1) {
                                throw new IOException();
                            }

                            // Waits up to 15 seconds for each chunk reply.
                            socket.setSoTimeout(15000);

                            byte[] query = new byte[]{};
                            stream.write(query);
                            stream.flush();
                            if(inputStream.read() != (query[0] & 255)) {
                                throw new IOException();
                            }
                            if(inputStream.read() != (query[1] & 255)) {
                                throw new IOException();
                            }
                            if(inputStream.read() != 0) {
                                throw new IOException();
                            }
                            if(inputStream.read() != 0) {
                                throw new IOException();
                            }

                            int size = 0;

                            // Read data size
                            int b1 = inputStream.read();
                            if(b1 != -1) {
                                size |= b1 & 255;
                                b1 = inputStream.read();
                                if(b1 != -1) {
                                    size |= (b1 & 255) << 8;
                                }
                            }
                            if(b1 == -1) {
                                throw new IOException();
                            }
                            // A chunk larger than the space left fails rather than being split.
                            // That keeps c at or below len, and the method returns c equal to len.
                            if(size > avail) {
                                throw new IOException();
                            }

                            if(inputStream.read() == -1) {
                                throw new IOException();
                            }
                            if(inputStream.read() == -1) {
                                throw new IOException();
                            }

                            for(int i = 0; i < size; ++i, ++offset, ++c) {
                                int value = inputStream.read();
                                if(value == -1) {
                                    throw new IOException();
                                }
                                b[offset] = (byte)value;
                            }
                        }
                        return c;
                    }

                    @Override
                    public int read() throws IOException {
                        byte[] buffer = new byte[1];
                        int c = read(buffer);
                        // The array read fills its single byte or throws, so the result is the
                        // byte as 0 to 255.
                        return c > 0 ? buffer[0] & 255 : c;
                    }
                };
            }

            // Transfer data
            handler.handle(outStream, inStream);
            outStream.flush();

            // Close device connection
            stream.write(new byte[]{
                    0x05,
                    connectId
            });
            stream.flush();
        } finally {
            // Runs after success or failure, pausing 500 ms before the socket closes. An interrupt
            // during the pause is only logged, and the socket is still closed.
            try {
                Thread.sleep(500);
            } catch(InterruptedException e) {
                AnalyticsTracker.logError(e);
            }
            socket.close();
        }
    }

    @Override
    public void checkStatus() throws IOException {
        // Runs the full connect, handshake and channel sequence with the NO_OP handler, so any
        // protocol failure reaches the caller as IOException.
        send(NO_OP);
    }
}
