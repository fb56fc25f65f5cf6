/*
 * Callbacks for a found PrinterDriver and for status and warning message strings.
 */
package app.print;

public interface StatusCallback {
    void onPrinter(PrinterDriver printer);

    void onStatus(String message);

    void onWarning(String warningMessage);
}
