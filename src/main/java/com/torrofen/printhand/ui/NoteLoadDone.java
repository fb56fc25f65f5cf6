/*
 * Runs on the UI thread after a NoteLoader ends. It hides the progress indicator, shows any stored
 * error text, then clears the error flag.
 */
package com.torrofen.printhand.ui;

final class NoteLoadDone implements Runnable {

    final NoteLoader loader;

    @Override
    public void run() {
        loader.explorer.host.hideProgress();
        if (loader.explorer.hasError) {
            loader.explorer.host.showErrorText(loader.explorer.getString(loader.explorer.errorMessageId));
        }
        loader.explorer.hasError = false;
    }

    NoteLoadDone(NoteLoader loader) {
        this.loader = loader;
    }
}
