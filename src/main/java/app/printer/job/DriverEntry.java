package app.printer.job;

/**
 * One driver offered for a printer: the driver family (libraryId), the path handed to the
 * family's createFilter (saved as drv_name), the printer model name shown to the user, and the
 * detection score (0 exact, 1 compatible, 2 generic).
 */
public class DriverEntry {
    public final String libraryId;
    public final String driverPath;
    public final String printerName;
    public final int type;

    public DriverEntry(String libraryId, String driverPath, String printerName) {
        this(libraryId, driverPath, printerName, 0);
    }

    public DriverEntry(String libraryId, String driverPath, String printerName, int type) {
        this.libraryId = libraryId;
        this.driverPath = driverPath;
        this.printerName = printerName;
        this.type = type;
    }
}
