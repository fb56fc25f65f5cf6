/*
 * Carries a library download started by SetupThread back into setup: progress goes to the thread's
 * listener when it has one, success queues installDriver on the manager's worker thread, and
 * failure reports a missing library pack.
 */
package app.print;

import app.printer.job.DriverEntry;

class SetupInstallListener implements DiscoverCallback.DiscoverListener {

    final SetupThread setupThread;

    @Override
    public void onProgress(int progress) {
        // A null listener is allowed, and progress is then dropped.
        if (setupThread.listener != null) {
            setupThread.listener.libraryPackInstallationProcess(progress);
        }
    }

    @Override
    public void onComplete(boolean success) {
        if (success) {
            setupThread.manager.worker.execute(() -> installAndPrint(setupThread.driver, setupThread.entry, setupThread.pack, setupThread.andPrint, setupThread.listener));
        } else {
            setupThread.manager.reportLibraryMissing(setupThread.listener);
        }
    }

    SetupInstallListener(SetupThread setupThread) {
        this.setupThread = setupThread;
    }

    private void installAndPrint(PrinterDriver printerDriver, DriverEntry entry, LibraryPack pack, boolean andPrint, LibraryInstallListener listener) {
        setupThread.manager.installDriver(printerDriver, entry, pack, andPrint, listener);
    }
}
