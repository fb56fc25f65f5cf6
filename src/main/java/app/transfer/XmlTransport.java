/*
 * Keeps a DOM element beside the name and address for callers to read via getElement; send passes
 * null streams to the handler and checkStatus is empty.
 */
package app.transfer;

import java.io.IOException;

import org.w3c.dom.Element;

public class XmlTransport extends BluetoothTransportBase {

    private final Element element;

    public XmlTransport(String name, String address, Element element) {
        super(name, address);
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
}
