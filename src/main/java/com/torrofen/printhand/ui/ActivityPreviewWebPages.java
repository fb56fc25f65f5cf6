/*
 * Renders a WebView's full content into horizontal strips saved as JPEG files in the cache
 * directory, then launches this preview activity with the strip count and page metadata as extras.
 * On creation the activity picks an icon from the job type, builds a prefix line from the "from"
 * and "date" extras, and on a background thread rebuilds the strip file paths by index before
 * handing them to the UI thread as a WebPageSource. The "web_rend_" file names and the
 * "content_parts_count" extra tie the renderer and the activity together.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.torrofen.printhand.huawei.R;
import app.log.AnalyticsTracker;
import app.print.ContentType;
import app.print2.WebPageSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivityPreviewWebPages extends PrintPreviewActivity {

    public static void renderWebPagesPreview(Context context,
                                             WebView webView,
                                             String jobTypeStr,
                                             String useTitle,
                                             String from,
                                             String ts) {
        // Measuring with UNSPECIFIED in both directions lets the view report its full content size
        // rather than a size bounded by the screen.
        webView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = webView.getMeasuredWidth();
        int h = webView.getMeasuredHeight();
        // The page is rendered in horizontal strips, each saved as a separate JPEG in the cache dir
        int pagesCount = (width / 1024 + 1) * h / 1024 + 1;
        // The strip count grows with both width and height, and integer division applies left to
        // right: width 1080 and h 5000 give (1 + 1) * 5000 / 1024 + 1 = 10 strips, each 500 pixels
        // tall. The count is always at least 1, so this division cannot be by zero.
        int pagesHeight = h / pagesCount;
        // A zero width or strip height, such as for a view with no content, writes no files and
        // launches nothing.
        if (width > 0 && pagesHeight > 0) {
            Bitmap.Config config = Bitmap.Config.ARGB_8888;
            // One bitmap and canvas are reused for every strip, so each strip must be compressed
            // to its file before the canvas moves on.
            Bitmap bmp = Bitmap.createBitmap(width, pagesHeight, config);
            Canvas canvas = new Canvas(bmp);
            for (int i = 0; i < pagesCount; i++) {
                webView.draw(canvas);
                File fW = new File(context.getCacheDir(), "web_rend_" + i);
                try (FileOutputStream outputStream = new FileOutputStream(fW)) {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
                } catch (IOException e) {
                    // A failed write is only logged; the loop continues and the activity still
                    // receives the full strip count.
                    AnalyticsTracker.logError(e);
                }
                // Moving the canvas up by one strip height makes the next draw land the following
                // band of the page in the bitmap.
                canvas.translate(0, -pagesHeight);
            }
            Intent intent = new Intent();
            intent.setClass(context, ActivityPreviewWebPages.class);
            intent.putExtra("type", jobTypeStr);
            // Without a given title, the page URL is used as the document name.
            intent.putExtra("title", useTitle != null ? useTitle : webView.getUrl());
            intent.putExtra("from", from);
            intent.putExtra("date", ts);
            // The activity rebuilds the strip file names from this count alone.
            intent.putExtra("content_parts_count", pagesCount);
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        printCallback = ContentType.DEFAULT;

        // jobType is read after super.onCreate; a type matching no case leaves fileIconRes as it
        // was.
        switch (jobType) {
            case "web_pages":
                fileIconRes = R.drawable.icon_web;
                 break;
            case "evernote":
                fileIconRes = R.drawable.icon_evernote;
                break;
            case "emails":
                fileIconRes = R.drawable.icon_all_emails;
                break;
            case "gmail":
                fileIconRes = R.drawable.icon_gmail;
                break;
        }

        documentName = getIntent().getStringExtra("title");

        String from = getIntent().getStringExtra("from");
        String date = getIntent().getStringExtra("date");
        // Both values give "from, date", one gives just that value, and neither leaves prefixText
        // unchanged.
        if (from != null && date != null) {
            prefixText = from + ", " + date;
        } else if (from != null) {
            prefixText = from;
        } else if (date != null) {
            prefixText = date;
        }

        // The progress indicator stays up until publishPages hides it on the UI thread.
        showProgress(getResources().getString(R.string.processing));

        Thread preparePagesThred = new Thread() {
            private void publishPages(String[] fileNames) {
                hideProgress();
                onPagesReadyDefault(new WebPageSource(fileNames));
            }

            @Override
            public void run() {
                // A missing count defaults to 0, giving an empty list of pages.
                int pagesCount = getIntent().getIntExtra("content_parts_count", 0);
                final String[] fileNames = new String[pagesCount];
                for (int i = 0; i < pagesCount; i++) {
                    // Paths are built from the same cache directory and "web_rend_" prefix the
                    // renderer used; the files are not checked for existence here.
                    File file = new File(getCacheDir(), "web_rend_" + i);
                    fileNames[i] = file.getAbsolutePath();
                }
                // publishPages touches views, so it is posted back to the UI thread.
                runOnUiThread(() -> publishPages(fileNames));
            }
        };
        preparePagesThred.start();
    }

}
