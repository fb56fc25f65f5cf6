/*
 * Listener contract with a start hook, batches of found PrinterDriver lists and a final
 * OperationStatus.
 */
package app.print;

import java.util.List;

public interface DiscoveryListener {
    void onResult(OperationStatus status);

    void printerFound(List<PrinterDriver> printerList);

    void start();
}
