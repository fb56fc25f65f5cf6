/*
 * Runs on the UI thread as the last step of each download: hides the progress indicator and, if
 * the download thread or OpenFileRunnable flagged an error on the fragment, shows it once.
 */
package com.torrofen.printhand.ui;

class FinishRunnable implements Runnable
{
    // ***********************************************************************
    // Begin Fields
    // ***********************************************************************

    final DownloadThread thread;

    // ***********************************************************************
    // Begin Constructors
    // ***********************************************************************

    FinishRunnable(DownloadThread thread)
    {
        this.thread = thread;
    }

    // ***********************************************************************
    // Begin Overrides
    // ***********************************************************************

    @Override
    public void run ()
    {
        thread.owner.host.hideProgress();
        if (thread.owner.hasError)
        {
            // errorDetail is null in the zero-length case, which sets only the resource id, so
            // only the message is shown.
            if (thread.owner.errorDetail == null)
            {
                thread.owner.host.showErrorText(thread.owner.getString(thread.owner.errorResId));
            }
            else
            {
                thread.owner.host.showErrorText(thread.owner.getString(thread.owner.errorResId) + "\n\n" + thread.owner.errorDetail);
                thread.owner.errorDetail = null;
            }
            // Both fields are reset here so the next download starts with no stale error.
            thread.owner.hasError = false;
        }
    }
}
