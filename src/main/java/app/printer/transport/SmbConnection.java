/*
 * Holds an SMB printer URI for an id; its SmbTransport is built from those two values only, with
 * no preferences.
 */
package app.printer.transport;

import app.transfer.BluetoothTransportBase;
import app.transfer.SmbTransport;

/**
 * A Windows shared printer, smb://user@host/share.
 */
public class SmbConnection extends ConnectionHolder {

    public SmbConnection(String id, String uri) {
        super(id, "SMB", uri);
    }

    @Override
    protected BluetoothTransportBase createTransport() {
        return new SmbTransport(id, connectionString);
    }
}
