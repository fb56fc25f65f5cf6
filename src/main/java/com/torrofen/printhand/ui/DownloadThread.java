/*
 * Downloads one Drive file on a background thread into the app's external cache directory, then
 * hands the result to the UI thread through three runnables. ProgressRunnable carries percent
 * updates, OpenFileRunnable opens the saved file, and FinishRunnable runs last whatever the
 * outcome, to hide progress and show any error. Errors are not passed as exceptions: the thread
 * writes hasError, errorResId and errorDetail on the owning fragment before it posts
 * FinishRunnable.
 */
package com.torrofen.printhand.ui;

import app.files.FileItem;
import app.log.AnalyticsTracker;

import com.torrofen.printhand.huawei.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;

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
            // CancelableThread is an inner class of the fragment, so its enclosing instance must
            // be supplied with this qualified super call.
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
            Response response = null;
            try
            {
                Request request = new Request.Builder()
                    .url(item.path)
                    .header("Authorization", "Bearer " + owner.accessToken)
                    .get()
                    .build();
                // execute() blocks until the server answers, which is why this runs off the UI
                // thread; the response is closed in the finally block on every path.
                response = owner.httpClient.newCall(request).execute();

                if (response.isSuccessful())
                {
                    okhttp3.MediaType contentType = response.body()
                        .contentType();
                    // With no Content-Type from the server, the generic binary type matches none
                    // of OpenFileRunnable's checks and the file goes to the general file preview.
                    String mimeType = contentType != null ? contentType.toString() : "application/octet-stream";

                    // contentLength is -1 when the size is unknown; the progress block below is
                    // then skipped and no percent is ever posted.
                    long contentLength = response.body()
                        .contentLength();

                    // only the last path segment of the title is used as file name
                    File file = new File(owner.requireContext()
                        .getExternalCacheDir(), new File(item.name).getName());
                    BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(file));

                    try
                    {
                        InputStream is = response.body()
                            .byteStream();

                        int one;
                        int total = 0;

                        byte[] data = new byte[4096];

                        int percent = 0;

                        while ((one = is.read(data)) != -1)
                        {
                            // A confirmed cancel stops reading but keeps the partial file and
                            // still posts OpenFileRunnable, which sees the same flag, clears it
                            // and skips opening.
                            if (owner.host.cancelConfirmed)
                            {
                                break;
                            }

                            fos.write(data, 0, one);
                            total += one;
                            if (contentLength > 0)
                            {
                                // The percent is computed in long so total * 100 cannot overflow
                                // int, and only rises are posted: with 10000 bytes expected, reads
                                // of 4096, 4096 and 1808 bytes post 40, 81 and 100.
                                int percentNew = ((int) ((total * 100L) / contentLength));
                                if (percentNew > percent)
                                {
                                    percent = percentNew;
                                    owner.host.runOnUiThread(new ProgressRunnable(this, percent));
                                }
                            }
                        }

                        fos.close();
                    }
                    catch (IOException e)
                    {
                        try
                        {
                            fos.close();
                        }
                        catch (IOException ignored)
                        {
                        }
                        // A failed write deletes the partial file, then rethrows so the outer
                        // handler records the internal error.
                        file.delete();
                        throw e;
                    }

                    // Posted before FinishRunnable, so on the UI thread it runs first, and a
                    // zero-length error it sets is then shown by FinishRunnable.
                    owner.host.runOnUiThread(new OpenFileRunnable(this, file, mimeType));
                }
                else
                {
                    // A non-2xx response leaves no file; the status code and message become the
                    // detail text.
                    owner.hasError = true;
                    owner.errorResId = R.string.http_error;
                    owner.errorDetail = response.code() + ". " + response.message();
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

            // The worker reference is cleared and the finish runnable posted on every path:
            // success, HTTP error or I/O error.
            owner.worker = null;

            owner.host.runOnUiThread(new FinishRunnable(this));
        }


}
