// Stand-in for the StarIO SDK's StarIOPort (the StarIO library is not served). Only "TCP:<host>"
// ports are served, over raw TCP port 9100; Bluetooth and USB ports cannot be opened here. The
// status comes from the connection and the firmware information from the printer's reply to
// ESC # * LF NUL.
package com.starmicronics.stario;

import android.content.Context;

import app.printer.status.PrinterStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class StarIOPort {
    private final Socket socket;
    private final OutputStream out;
    private final String portName;
    private int endTimeout = 10000;

    private StarIOPort(String portName, Socket socket) throws IOException {
        this.portName = portName;
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    /**
     * portSettings and context are ignored, whereas StarIO reads its port options from
     * portSettings.
     */
    public static StarIOPort getPort(String portName, String portSettings, int timeoutMillis, Context context) throws StarIOPortException {
        if (portName == null || !portName.toUpperCase().startsWith("TCP:")) {
            throw new StarIOPortException("Failed to open port: " + portName);
        }
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(portName.substring(4), 9100), timeoutMillis);
            s.setSoTimeout(timeoutMillis);
            return new StarIOPort(portName, s);
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
            throw new StarIOPortException("Failed to open port: " + e.getMessage());
        }
    }

    public static void releasePort(StarIOPort port) throws StarIOPortException {
        try {
            port.socket.close();
        } catch (IOException e) {
            throw new StarIOPortException(e.getMessage());
        }
    }

    public String getPortName() {
        return portName;
    }

    /** A network port has no Bluetooth address. */
    public String getMacAddress() {
        return "";
    }

    public Map<String, String> getFirmwareInformation() throws StarIOPortException {
        try {
            out.write(new byte[]{0x1b, 0x23, 0x2a, 0x0a, 0x00});
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) > 0 && b != 0x0a) {
                reply.write(b);
            }
            String text = reply.toString("US-ASCII").trim();
            Map<String, String> info = new HashMap<>();
            int space = text.lastIndexOf(' ');
            info.put("ModelName", space > 0 ? text.substring(0, space) : text);
            info.put("FirmwareVersion", space > 0 ? text.substring(space + 1) : "");
            return info;
        } catch (IOException e) {
            throw new StarIOPortException(e.getMessage());
        }
    }

    public PrinterStatus beginCheckedBlock() throws StarIOPortException {
        return status();
    }

    /**
     * Only flushes and sets the read timeout, then reports the connection state; StarIO's
     * endCheckedBlock instead waits up to that timeout for the printer to finish and reports its
     * real state.
     */
    public PrinterStatus endCheckedBlock() throws StarIOPortException {
        try {
            out.flush();
            socket.setSoTimeout(endTimeout);
        } catch (IOException e) {
            throw new StarIOPortException(e.getMessage());
        }
        return status();
    }

    public void setEndCheckedBlockTimeoutMillis(int timeoutMillis) {
        endTimeout = timeoutMillis;
    }

    public void writePort(byte[] data, int offset, int length) throws StarIOPortException {
        try {
            out.write(data, offset, length);
        } catch (IOException e) {
            throw new StarIOPortException(e.getMessage());
        }
    }

    /**
     * Only offline is set here; StarIO fills the status from the printer's own status bytes.
     */
    private PrinterStatus status() {
        PrinterStatus status = new PrinterStatus();
        status.offline = !socket.isConnected() || socket.isClosed();
        return status;
    }
}
