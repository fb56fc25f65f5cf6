package app.printer.status;

/**
 * Printer state reported by a Star port around a checked block.
 */
public class PrinterStatus {
    public boolean coverOpen;
    public boolean receiptPaperEmpty;
    public boolean offline;
}
