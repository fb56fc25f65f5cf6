/*
 * Submits a print job to an LPD queue over TCP. It sends the receive-job command for the queue
 * named by the URL path, then a fixed control file and a data-file header, and expects a zero
 * acknowledgement byte after each step. The handler writes the job data into a buffered stream.
 * Afterwards the output side is shut and any reply is read for a short time to detect errors.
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

public class LpdTransport extends BluetoothTransportBase {

    private final PrintingPreferences settings;

    public LpdTransport(String name, String address, PrintingPreferences settings) {
        super(name, address);
        this.settings = settings;
    }

    @Override
    public void send(StreamHandler callback) throws IOException {
        Socket socket = null;
        try {
            socket = new Socket();
            // replaceFirst turns the leading "lpd" scheme of the address into "http" so URL can
            // parse it. The address needs an explicit port: getPort returns -1 otherwise, which
            // InetSocketAddress rejects.
            URL url = new URL(getAddress().replaceFirst("^lpd:", "http:"));

            socket.connect(new InetSocketAddress(url.getHost(), url.getPort()),
                settings.lpdTimeout.getValue());

            // One preference bounds both the connect and every blocking read during the handshake.
            socket.setSoTimeout(settings.lpdTimeout.getValue());

            OutputStream os = socket.getOutputStream();

            // LPD "receive job" command for the queue
            os.write(2);
            os.write((url.getPath().substring(1) + "\n").getBytes());
            os.flush();

            InputStream is = socket.getInputStream();
            // A closed connection reads as -1, so it also fails this check.
            int result = is.read();
            if (result != 0) {
                throw new IOException("Error: LPD error " + result);
            }
            String cf = "HANDROID\n" +
                "PANDROID\n" +
                "JFROMANDROID\n" +
                "ldfA001ANDROID\n" +
                "UdfA001ANDROID\n" +
                "NFROMANDROID\n";

            // Control file
            os.write(2);
            // The character count equals the byte count because the control file text is ASCII.
            os.write((cf.length() + " cfA001ANDROID\n").getBytes());
            os.flush();

            result = is.read();
            if (result != 0) {
                throw new IOException("Error: LPD error " + result);
            }
            os.write(cf.getBytes());
            os.write(0);
            os.flush();
            result = is.read();
            if (result != 0) {
                throw new IOException("Error: LPD error " + result);
            }

            // Data file of unspecified length
            os.write(3);
            // The job size is not known before the handler runs, so the length field is
            // Integer.MAX_VALUE.
            os.write((Integer.MAX_VALUE + " dfA" + "001" + "ANDROID\n").getBytes());
            os.flush();
            result = is.read();
            if (result != 0) {
                throw new IOException("Error: LPD error " + result);
            }

            os = new BufferedOutputStream(os);

            callback.handle(os, null);


            os.flush();
            // After the job each reply read gets one second, and a timeout just ends the reply
            // collection.
            socket.setSoTimeout(1000);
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
            // An empty reply, a leading zero byte, or either accepted prefix is success. Otherwise
            // it fails: a single byte 5 is reported as Result code 5.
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
        // Runs the full connect and handshake of send with NO_OP as the handler.
        send(NO_OP);
    }
}
