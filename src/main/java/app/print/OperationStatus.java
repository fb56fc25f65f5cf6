/*
 * Status constants that convert to ResultCode. OK and SCAN_ERROR map to fixed codes, and the other
 * four return a code that callers set on each constant.
 */
package app.print;

public enum OperationStatus {
    OK,
    CANCEL,
    DISCOVER_ERROR,
    PRINTING_ERROR,
    SETUP_ERROR,
    SCAN_ERROR;

    /**
     * Enum constants are singletons, so a code set here is shared by every holder of that constant
     * until it is replaced; it starts as EMPTY.
     */
    private ResultCode resultCode = ResultCode.EMPTY;

    OperationStatus() {
    }

    public void setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public ResultCode toResultCode() {
        switch (this) {
            case OK:
                return ResultCode.OK;
            case SCAN_ERROR:
                return ResultCode.ERROR_SCANNING;
            default:
                // Covers CANCEL, DISCOVER_ERROR, PRINTING_ERROR and SETUP_ERROR; e.g.
                // PRINTING_ERROR after setResultCode(ERROR_TRANSPORT) returns ERROR_TRANSPORT, and
                // CANCEL returns EMPTY unless it was set.
                return this.resultCode;
        }
    }
}
