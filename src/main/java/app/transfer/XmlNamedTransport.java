/*
 * Carries a DOM element and a second printer name beside the base name and address for callers to
 * read through the getters. send only calls the handler with null streams, and checkStatus does
 * nothing.
 */
package app.transfer;

import java.io.IOException;

import org.w3c.dom.Element;

public class XmlNamedTransport extends BluetoothTransportBase {

    private final Element element;
    private final String name2;

    public XmlNamedTransport(String name, String address, String printerName, Element element) {
        super(name, address);
        this.name2 = printerName;
        this.element = element;
    }

    @Override
    public void send(StreamHandler callback) throws IOException {
        callback.handle(null, null);
    }

    @Override
    public void checkStatus() {

    }

    public Element getElement() {
        return element;
    }

    public String getName2() {
        return name2;
    }
}
