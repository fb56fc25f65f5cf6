/*
 * Runs on the UI thread once a download has finished writing and opens the saved file in a preview
 * screen chosen by its MIME type. A confirmed cancel skips the open, and an empty file becomes an
 * error that FinishRunnable, posted after this one, then shows.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.net.Uri;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.phone.ActivityDetails;

import java.io.File;

class OpenFileRunnable implements Runnable
{
    // ***********************************************************************
    // Begin Fields
    // ***********************************************************************
    final DownloadThread thread;
    final File file;
    final String mimeType;

    // ***********************************************************************
    // Begin Constructor
    // ***********************************************************************
    OpenFileRunnable(DownloadThread thread, File file, String mimeType)
    {
        this.thread = thread;
        this.file = file;
        this.mimeType = mimeType;
    }

    // ***********************************************************************
    // Begin Overrides
    // ***********************************************************************

    @Override
    public void run()
    {
        if (thread.owner.host.cancelConfirmed)
        {
            // The flag is cleared here so it does not stop the next download.
            thread.owner.host.cancelConfirmed = false;
            return;
        }

        if (file.length() > 0)
        {
            Intent i = new Intent();
            i.putExtra("type", "google_docs");
            // The MIME type is the raw Content-Type and may carry parameters, which is why the
            // checks below use contains.
            i.setDataAndType(Uri.fromFile(file), mimeType);
            String realMime = mimeType;

            // The checks run in order: text/plain; charset=utf-8 matches neither image/ nor
            // text/html and opens the text preview, while anything unmatched, such as
            // application/octet-stream, goes to the general file preview.
            if (realMime.contains("image/"))
            {
                i.setClass(thread.owner.host, ActivityPreviewImages.class);
            }
            else if (realMime.contains("text/html"))
            {
                i.setClass(thread.owner.host, ActivityDetails.class);
            }
            else if (realMime.contains("text/plain"))
            {
                i.setClass(thread.owner.host, ActivityPreviewText.class);
            }
            else
            {
                i.setClass(thread.owner.host, ActivityPreviewFiles.class);
            }
            thread.owner.startActivity(i);
        }
        else
        {
            // No errorDetail is set, so FinishRunnable shows only the resource message.
            thread.owner.hasError = true;
            thread.owner.errorResId = R.string.cant_load_document__content_length_0;
        }
    }
}
