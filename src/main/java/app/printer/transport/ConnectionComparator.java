package app.printer.transport;

import java.util.Comparator;

/**
 * Orders connections by kind, then by connection string; the id is not compared.
 */
public class ConnectionComparator implements Comparator<ConnectionHolder> {
    @Override
    public int compare(ConnectionHolder c1, ConnectionHolder c2) {
        int result = String.valueOf(c1.name).compareTo(String.valueOf(c2.name));
        if (result == 0) {
            result = String.valueOf(c1.connectionString).compareTo(String.valueOf(c2.connectionString));
        }
        return result;
    }
}
