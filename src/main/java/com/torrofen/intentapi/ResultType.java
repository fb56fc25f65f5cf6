/*
 * Detail codes for a Result, each holding a message that setMessage can replace. As enum constants
 * are single instances, one message is shared by every use of that constant.
 */
package com.torrofen.intentapi;

public enum ResultType {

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
    ERROR_WIFIDIRECT_DISABLED,
    ERROR_PRINTER_NOT_INSTALLED,
    ERROR_LICENSE_CHECK;

    private String message;

    ResultType() {
        message = "";
    }

    public String getMessage() {
        switch (this) {
            // OK always answers "OK", whatever message was set.
            case OK:
                return "OK";
        }
        return message;
    }

    public void setMessage(String message) {
        // Null is ignored and the message starts empty, so getMessage never returns null.
        if (message != null) this.message = message;
    }
}
