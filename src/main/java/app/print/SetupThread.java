/*
 * Runs the pre-install checks of a driver setup on its own thread, following the same setupBusy
 * handshake as connectPrinter. It checks the transport except for type 12, then installs the
 * driver directly or first obtains the entry's library. Any exception clears the current printer
 * and becomes a transport setup error, and a null listener is tolerated throughout.
 */
package app.print;

import app.log.AnalyticsTracker;
import app.printer.transport.ConnectionHolder;
import app.printer.job.DriverEntry;

class SetupThread extends Thread {
    final PrintManager manager;
    final LibraryInstallListener listener;
    final PrinterDriver driver;
    final LibraryPack pack;
    final DriverEntry entry;
    final boolean andPrint;

    @Override
    public void run() {
        if (manager.setupBusy) {
            if (listener != null) {
                listener.start();
            }
        } else {
            manager.setupBusy = true;
        }
        try {
            if (driver.getType() != 12) {
                ((ConnectionHolder) pack).getTransport().checkStatus();
            }
            // With no entry, or with the library already supported, the driver installs now.
            // Otherwise the library is fetched when it is installed or andPrint is set, and
            // installDriver runs after that completes; if neither holds, a missing library pack is
            // reported.
            if (entry != null && !manager.jobFactory.isLibrarySupported(entry.libraryId)) {
                if (manager.jobFactory.isLibraryInstalled(entry.libraryId) || andPrint) {
                    manager.jobFactory.installLibrary(entry.libraryId, new SetupInstallListener(this));
                } else {
                    manager.reportLibraryMissing(listener);
                }
            } else {
                manager.installDriver(driver, entry, pack, andPrint, listener);
            }
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
            manager.setCurrentPrinter(null);
            OperationStatus error = OperationStatus.SETUP_ERROR;
            ResultCode code = ResultCode.ERROR_TRANSPORT;
            code.setMessage(e.getMessage());
            error.setResultCode(code);
            if (listener != null) {
                listener.onResult(error);
            }
        }
    }

    SetupThread(PrintManager manager, LibraryInstallListener libraryInstallListener, PrinterDriver printerDriver, LibraryPack libraryPack, DriverEntry entry, boolean andPrint) {
        this.manager = manager;
        this.listener = libraryInstallListener;
        this.driver = printerDriver;
        this.pack = libraryPack;
        this.entry = entry;
        this.andPrint = andPrint;
    }
}
