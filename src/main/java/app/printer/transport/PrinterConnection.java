package app.printer.transport;

import org.w3c.dom.Element;

import app.transfer.BluetoothTransportBase;
import app.transfer.XmlNamedTransport;

/**
 * A business cloud printer: the service URL, the session token and the printer's description.
 */
public class PrinterConnection extends ConnectionHolder {
    private final String token;
    private final Element element;

    public PrinterConnection(String id, String url, String token, Element element) {
        super(id, "Cloud", url);
        this.token = token;
        this.element = element;
    }

    @Override
    protected BluetoothTransportBase createTransport() {
        return new XmlNamedTransport(id, connectionString, token, element);
    }
}
