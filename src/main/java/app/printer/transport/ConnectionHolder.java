package app.printer.transport;

import app.print.LibraryPack;
import app.printer.details.PrinterStore;
import app.transfer.BluetoothTransportBase;

/**
 * One way to reach a printer: the printer id it belongs to, the connection kind (RAW, LPD, IPP,
 * BJNP, WPRT, StarMicronics, Bluetooth...) and the connection string. Each kind builds its own
 * transport, once, on first use.
 */
public abstract class ConnectionHolder implements LibraryPack {
    public final String id;
    public final String name;
    public final String connectionString;
    private BluetoothTransportBase transport;

    protected ConnectionHolder(String id, String name, String connectionString) {
        this.id = id;
        this.name = name;
        this.connectionString = connectionString;
    }

    protected abstract BluetoothTransportBase createTransport();

    public synchronized BluetoothTransportBase getTransport() {
        if (transport == null) {
            transport = createTransport();
        }
        return transport;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPath() {
        return connectionString;
    }

    /**
     * True for a link-local host (fe80::/10 or 169.254/16), which names the same printer as its
     * routable addresses without sharing them.
     */
    public boolean isLocal() {
        if (connectionString == null || !connectionString.contains("://")) {
            return false;
        }
        String host = PrinterStore.extractHost(connectionString).toLowerCase();
        return (host.contains(":") && (host.startsWith("fe8") || host.startsWith("fe9") || host.startsWith("fea")
                || host.startsWith("feb")))
                || host.startsWith("169.254.");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConnectionHolder)) {
            return false;
        }
        ConnectionHolder c = (ConnectionHolder) o;
        return String.valueOf(id).equals(String.valueOf(c.id)) && String.valueOf(name).equals(String.valueOf(c.name))
                && String.valueOf(connectionString).equals(String.valueOf(c.connectionString));
    }

    @Override
    public int hashCode() {
        return (String.valueOf(id) + "|" + name + "|" + connectionString).hashCode();
    }
}
