/*
 * Listener contract for an install run: a start hook, int status updates and a final
 * OperationStatus.
 */
package app.print;

public interface LibraryInstallListener {
    void libraryPackInstallationProcess(int status);

    void onResult(OperationStatus status);

    void start();
}
