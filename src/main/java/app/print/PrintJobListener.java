/*
 * Callbacks a print job reports through: start and job phases, per-page prepare and send progress,
 * a cancel poll via needCancel, and a final status with the printed page count.
 */
package app.print;

public interface PrintJobListener {
    void finishingPrintJob();

    boolean needCancel();

    void onJobResult(OperationStatus status, int printedPagesCount);

    void preparePage(int pageNumber);

    void sendingPage(int pageNumber, int totalSize);

    void start();

    void startingPrintJob();
}
