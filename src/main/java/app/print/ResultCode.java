/*
 * Result codes, each carrying a message string that starts empty and can be replaced at runtime.
 */
package app.print;

public enum ResultCode {
    OK,
    CANCEL,
    EMPTY,
    ERROR_EXCEPTION,
    ERROR_ETHERNET,
    ERROR_BLUETOOTH,
    ERROR_SMB,
    ERROR_BUSINESS_PRINTERS,
    ERROR_TRANSPORT,
    ERROR_DRIVER,
    ERROR_LIBRARY_PACK_NOT_INSTALLED,
    ERROR_LIBRARY_PACK_INSTALLATION,
    ERROR_INTERNAL,
    ERROR_UNAUTHORIZED,
    ERROR_PRINTER_UNSUPPORTED,
    ERROR_PRINTER_OFF_NETWORK_UNREACHABLE,
    ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE,
    ERROR_FREE_VERSION,
    ERROR_NO_CONNECTION,
    ERROR_SCANNING,
    ERROR_WIFIDIRECT,
    ERROR_WIFIDIRECT_DISABLED;

    /**
     * Per-constant state shared across the process: a message set on ERROR_DRIVER is what every
     * later reader of ERROR_DRIVER gets.
     */
    private String message = "";

    ResultCode() {
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        // A null argument is ignored and keeps the previous text, so getMessage never returns
        // null.
        if (message != null) {
            this.message = message;
        }
    }
}
