package app.printer.transport;

import app.transfer.BluetoothTransportBase;
import app.transfer.PlaceholderTransport;

/**
 * Print to file: the driver writes the file itself, so the transport carries nothing.
 */
public class FileConnection extends ConnectionHolder {

    public FileConnection() {
        super("printer_pdf", "File", "");
    }

    @Override
    protected BluetoothTransportBase createTransport() {
        return new PlaceholderTransport(id);
    }
}
