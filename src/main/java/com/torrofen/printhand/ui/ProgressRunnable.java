/*
 * Carries one percent value computed on the download thread to the host activity's progress
 * display, which is updated on the UI thread. DownloadThread posts one only when the percent
 * rises, so the values arrive in increasing order.
 */
package com.torrofen.printhand.ui;

class ProgressRunnable implements Runnable
{
    // ***********************************************************************
    // Begin Fields
    // ***********************************************************************

    final DownloadThread thread;
    final int progress;

    // ***********************************************************************
    // Begin Constructors
    // ***********************************************************************

    ProgressRunnable (DownloadThread thread, int progress)
    {
        this.thread = thread;
        this.progress = progress;
    }

    // ***********************************************************************
    // Begin Overrides
    // ***********************************************************************

    @Override
    public void run ()
    {
        thread.owner.host.updateProgressPercent(progress);
    }
}
