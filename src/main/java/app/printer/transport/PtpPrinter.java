package app.printer.transport;

import org.w3c.dom.Element;

import app.transfer.BluetoothTransportBase;
import app.transfer.XmlTransport;

/**
 * A printer shared by a desktop client, ptp://host:port; element is its description.
 */
public class PtpPrinter extends ConnectionHolder {
    private final Element element;

    public PtpPrinter(String id, String uri, Element element) {
        super(id, "PTP", uri);
        this.element = element;
    }

    @Override
    protected BluetoothTransportBase createTransport() {
        return new XmlTransport(id, connectionString, element);
    }
}
