/*
 * Sends raw page-description data straight to a TCP host and port. The handler writes into a
 * buffered socket stream. Then the output side is shut and any reply is collected for a short time
 * to detect errors.
 */
package app.transfer;

import app.print.PrintingPreferences;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

public class PdlTransport extends BluetoothTransportBase {

    private final PrintingPreferences settings;

    public PdlTransport(String name, String address, PrintingPreferences settings) {
        super(name, address);
        this.settings = settings;
    }

    @Override
    public void send(StreamHandler callback) throws IOException {
        Socket socket = null;
        try {
            socket = new Socket();
            // A leading "pdl" scheme becomes "http" so URL can parse the address. The port must be explicit,
            // because getPort otherwise returns -1.
            URL url = new URL(getAddress().replaceFirst("^pdl", "http"));

            socket.connect(new InetSocketAddress(url.getHost(), url.getPort()),
                settings.rawTimeout.getValue());

            socket.setSoTimeout(settings.rawTimeout.getValue());

            OutputStream os = new BufferedOutputStream(socket.getOutputStream());

            callback.handle(os, null);


            // The flush must come before shutdownOutput, because bytes still in the
            // BufferedOutputStream could not reach the socket once its output is shut.
            os.flush();
            // Each reply read gets one second, and a timeout just ends collection.
            socket.setSoTimeout(1000);

            InputStream is = socket.getInputStream();

            socket.shutdownOutput();

            byte[] b = new byte[4096];
            int i = 0;
            StringBuilder stringBuilder = new StringBuilder();
            try {
                while ((i = is.read(b)) != -1) {
                    stringBuilder.append(new String(b, 0, i));
                }
            } catch (SocketTimeoutException ignored) {

            }

            String str = stringBuilder.toString();
            // Success means no reply, a leading zero byte, or either accepted prefix; a
            // one-character reply is reported as its numeric code.
            if (str.length() > 0 && str.getBytes()[0] != 0 &&
                !str.startsWith("0002, OK") && !str.startsWith("crc_check_code")) {
                throw new IOException("Error: " + ((str.length() == 1) ? "Result code " + ((int) str.getBytes()[0]) : str));
            }

        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    @Override
    public void checkStatus() throws IOException {
        // The status check runs the connect-and-send path with NO_OP as the handler.
        send(NO_OP);
    }
}
