package com.torrofen.printhand.ui;

import app.files.FileItem;
import app.log.AnalyticsTracker;

import com.torrofen.printhand.huawei.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import lc.a0_2;
import lc.c0_2;

/**
 * Downloads one Drive file into the external cache dir and posts the progress, open and finish
 * steps to the UI thread in that order.
 */
class DownloadThread extends FragmentExplorerGDrive.CancelableThread
{
        // ***********************************************************************
        // Begin Fields
        // ***********************************************************************

        final FileItem item;
        final FragmentExplorerGDrive owner;

        // ***********************************************************************
        // Begin Constructor
        // ***********************************************************************

        DownloadThread (FragmentExplorerGDrive owner, FileItem item)
        {
            // CancelableThread is an inner class of FragmentExplorerGDrive, so it needs the owning
            // fragment as its enclosing instance.
            owner.super();
            this.owner = owner;
            this.item = item;
        }

        // ***********************************************************************
        // Begin Logic
        // ***********************************************************************

        @Override
        public void run ()
        {
            c0_2 response = null;
            try
            {
                a0_2 request = new a0_2.a_2()
                    .i(item.path)
                    .d("Authorization", "Bearer " + owner.accessToken)
                    .c()
                    .a();
                response = owner.httpClient.a(request).d();

                if (response.q())
                {
                    String mimeType = response.b()
                        .e()
                        .toString();

                    long contentLength = response.b()
                        .d();

                    // only the last path segment of the title is used as file name
                    File file = new File(owner.D1()
                        .getExternalCacheDir(), new File(item.name).getName());
                    BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(file));

                    InputStream is = response.b()
                        .b();

                    int one;
                    int total = 0;

                    byte[] data = new byte[4096];

                    int percent = 0;

                    while ((one = is.read(data)) != -1)
                    {
                        // Cancellation comes from the host's cancelConfirmed flag. It is not
                        // cleared here because OpenFileRunnable checks it and resets it.
                        if (owner.host.cancelConfirmed)
                        {
                            break;
                        }

                        fos.write(data, 0, one);
                        total += one;
                        // A length of zero or less means the size is unknown, so no progress is
                        // sent.
                        if (contentLength > 0)
                        {
                            // The 100L keeps the product in long. For example, 1,500,000 of
                            // 3,000,000 bytes gives 50. Only increases are posted, so the number
                            // of updates stays small.
                            int percentNew = ((int) ((total * 100L) / contentLength));
                            if (percentNew > percent)
                            {
                                percent = percentNew;
                                owner.host.runOnUiThread(new ProgressRunnable(this, percent));
                            }
                        }
                    }

                    fos.close();

                    // Posted even after a cancel; OpenFileRunnable then skips opening.
                    owner.host.runOnUiThread(new OpenFileRunnable(this, file, mimeType));
                }
                else
                {
                    owner.hasError = true;
                    owner.errorResId = R.string.http_error;
                    owner.errorDetail = response.e() + ". " + response.s();
                }
            }
            catch (IOException e)
            {
                AnalyticsTracker.logError(e);
                owner.hasError = true;
                owner.errorResId = R.string.internal_error;
                owner.errorDetail = e.getMessage();
            }
            finally
            {
                if (response != null)
                {
                    response.close();
                }
            }

            // Cleared before the finish step, so the fragment holds no finished worker.
            owner.worker = null;

            // Always runs, after success or error, to hide the progress and show any stored error.
            owner.host.runOnUiThread(new FinishRunnable(this));
        }


}
