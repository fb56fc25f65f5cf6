/*
 * Sends a print job to a Canon printer over BJNP. send opens the job with a UDP command and takes
 * the session id from the reply, then streams data over TCP through an OutputStream that packs
 * each flush into a print command and checks the printer's acknowledgement. The finally block
 * closes the socket and sends the UDP close. checkStatus is a single UDP round trip. The sequence
 * counter is the only state kept between calls.
 */
package app.transfer;

import app.print.PrintingPreferences;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Canon BJNP printing (bjnp://host:port, port 8611 by default). A job is opened with a UDP job
 * details command that returns the session id; the data goes over TCP in print commands, one per
 * flush, each acknowledged with the byte count received; a UDP close ends the job. Every message
 * starts with the 16-byte header "BJNP", device type, command, error, sequence, session, length.
 */
public class ActiveState extends BluetoothTransportBase {

    private static final int DEFAULT_PORT = 8611;
    private static final byte DEV_PRINTER = 0x01;
    private static final byte CMD_JOB_DETAILS = 0x10;
    private static final byte CMD_CLOSE = 0x11;
    private static final byte CMD_PRINT = 0x21;
    private static final byte CMD_GET_ID = 0x30;
    /**
     * Largest payload of one print command, 65536 bytes; the stream flushes as soon as its buffer
     * reaches it.
     */
    private static final int MAX_PAYLOAD = 64 * 1024;

    private final PrintingPreferences settings;
    /**
     * Incremented before every header, UDP or TCP, so the first message carries 1; as a short it
     * wraps from 32767 to -32768.
     */
    private short sequence = 0;

    public ActiveState(String name, String address, PrintingPreferences settings) {
        super(name, address);
        this.settings = settings;
    }

    private InetSocketAddress target() throws IOException {
        try {
            URI uri = new URI(getAddress());
            return new InetSocketAddress(uri.getHost(), uri.getPort() > 0 ? uri.getPort() : DEFAULT_PORT);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /**
     * The fields are a 4-byte magic, device type, command, a 2-byte error (zero in every request),
     * a 2-byte sequence, a 2-byte session and a 4-byte length, 16 bytes big-endian. The method is
     * synchronized so that two concurrent headers never get the same sequence number.
     */
    private synchronized byte[] header(byte command, short session, int payloadLength) {
        return ByteBuffer.allocate(16).put("BJNP".getBytes(StandardCharsets.US_ASCII)).put(DEV_PRINTER).put(command)
                .putShort((short) 0).putShort(++sequence).putShort(session).putInt(payloadLength).array();
    }

    /**
     * Sends one UDP command and returns the reply's header and payload. The reply must carry the
     * BJNP magic, the printer response type and no error code.
     */
    private ByteBuffer udpCommand(byte command, short session, byte[] payload, int timeout) throws IOException {
        // Each command gets a fresh socket, and the finally block closes it even when receive
        // times out.
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(timeout);
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            request.write(header(command, session, payload.length));
            request.write(payload);
            byte[] data = request.toByteArray();
            socket.send(new DatagramPacket(data, data.length, target()));
            byte[] buffer = new byte[2048];
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            socket.receive(reply);
            return checkReply(ByteBuffer.wrap(buffer, 0, reply.getLength()), command);
        } finally {
            socket.close();
        }
    }

    private static ByteBuffer checkReply(ByteBuffer reply, byte command) throws IOException {
        // The device byte must be the request type with its high bit set, 0x01 | 0x80 = 0x81, and
        // the command byte must echo the request's.
        if (reply.remaining() < 16 || reply.get(0) != 'B' || reply.get(1) != 'J' || reply.get(2) != 'N' || reply.get(3) != 'P'
                || reply.get(4) != (byte) (DEV_PRINTER | 0x80) || reply.get(5) != command) {
            throw new IOException("Error: not a BJNP reply");
        }
        // Read as unsigned, so the bytes FF FF report 65535 rather than -1.
        int error = reply.getShort(6) & 0xFFFF;
        if (error != 0) {
            throw new IOException("Error: BJNP error " + error);
        }
        return reply;
    }

    /**
     * Host, user and job name as UTF-16BE in fixed fields of 64, 64 and 256 bytes, after 8 unused
     * bytes.
     */
    private static byte[] jobDetails() {
        // Builds 392 zeroed bytes: 8 unused, then the host at offset 8, the user at 72 and the job
        // name at 136.
        ByteBuffer payload = ByteBuffer.allocate(8 + 64 + 64 + 256);
        putField(payload, 8, "android", 64);
        putField(payload, 72, "android", 64);
        putField(payload, 136, "Printed from Android Phone", 256);
        return payload.array();
    }

    private static void putField(ByteBuffer buffer, int offset, String value, int size) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_16BE);
        // Copies at most size - 2 bytes, so each field ends in two zero bytes; "android" takes 14
        // of its 64 bytes and the 26-character job name takes 52 of its 256.
        System.arraycopy(bytes, 0, buffer.array(), offset, Math.min(bytes.length, size - 2));
    }

    @Override
    public void send(StreamHandler callback) throws IOException {
        // The connect timeout also becomes the TCP read timeout for acknowledgements; UDP replies
        // use the check timeout.
        int timeout = settings.bjnpConnectTimeout.getValue();
        ByteBuffer reply = udpCommand(CMD_JOB_DETAILS, (short) 0, jobDetails(), settings.bjnpCheckTimeout.getValue());
        // The session id comes from bytes 10-11 of the job reply, and every print command and the
        // final close carry it.
        final short session = reply.getShort(10);
        Socket socket = new Socket();
        try {
            socket.connect(target(), timeout);
            socket.setSoTimeout(timeout);
            final OutputStream os = socket.getOutputStream();
            final DataInputStream is = new DataInputStream(socket.getInputStream());
            OutputStream packets = new OutputStream() {
                private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

                @Override
                public void write(int b) throws IOException {
                    pending.write(b);
                    if (pending.size() >= MAX_PAYLOAD) {
                        flush();
                    }
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    while (len > 0) {
                        // Takes only what fits, so pending never exceeds MAX_PAYLOAD: writing
                        // 100000 bytes into an empty buffer sends one 65536-byte command and
                        // leaves 34464 bytes pending.
                        int n = Math.min(len, MAX_PAYLOAD - pending.size());
                        pending.write(b, off, n);
                        off += n;
                        len -= n;
                        if (pending.size() >= MAX_PAYLOAD) {
                            flush();
                        }
                    }
                }

                /**
                 * Each flush is one print command, so data the caller flushes separately arrives in
                 * separate packets.
                 */
                @Override
                public void flush() throws IOException {
                    // An empty buffer sends nothing, so flushing twice or closing after a flush
                    // adds no empty command.
                    if (pending.size() == 0) {
                        return;
                    }
                    byte[] data = pending.toByteArray();
                    pending.reset();
                    os.write(header(CMD_PRINT, session, data.length));
                    os.write(data);
                    os.flush();
                    byte[] head = new byte[16];
                    is.readFully(head);
                    ByteBuffer ack = checkReply(ByteBuffer.wrap(head), CMD_PRINT);
                    // The ack's length field says how many payload bytes follow; all of them are
                    // read, and the first 4 must equal the count just sent.
                    int length = ack.getInt(12);
                    byte[] payload = new byte[length];
                    is.readFully(payload);
                    if (length < 4 || ByteBuffer.wrap(payload).getInt() != data.length) {
                        throw new IOException("Error: BJNP printer took a short write");
                    }
                }

                @Override
                public void close() throws IOException {
                    flush();
                }
            };
            callback.handle(packets, is);
            packets.flush();
        } finally {
            socket.close();
            // Runs even when the callback or a print command failed, so the job is still closed;
            // an exception thrown here replaces any earlier one.
            udpCommand(CMD_CLOSE, session, new byte[0], settings.bjnpCheckTimeout.getValue());
        }
    }

    /**
     * Asks for the printer's IEEE 1284 device id; any valid reply means the printer is there.
     */
    @Override
    public void checkStatus() throws IOException {
        // Uses session 0 and no payload; returning normally means checkReply accepted the reply,
        // and a timeout surfaces as an IOException.
        udpCommand(CMD_GET_ID, (short) 0, new byte[0], settings.bjnpCheckTimeout.getValue());
    }
}
