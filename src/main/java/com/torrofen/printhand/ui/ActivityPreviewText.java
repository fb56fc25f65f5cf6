/*
 * Prints plain text from the intent: a worker thread reads the data URI line by line, appends any
 * EXTRA_TEXT after it, and passes the combined string to TextPageSource on the UI thread.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.log.AnalyticsTracker;
import app.print2.TextPageSource;
import app.print.ContentType;

import com.torrofen.printhand.huawei.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ActivityPreviewText extends PrintPreviewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		printCallback = ContentType.DEFAULT;
		// The job type is fixed here, whichever source the text comes from.
		jobType = "clipboard";
		fileIconRes = R.drawable.icon_file_unknown;

		showProgress(getResources().getString(R.string.processing));

		new Thread() {
			
			@Override
			public void run() {
				final StringBuilder sb = new StringBuilder();
	
				// read from stream
				Uri uri = getIntent().getData();
				if (uri != null) {
					try {
						// InputStreamReader without a charset decodes with the platform default.
						BufferedReader reader = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(uri)));
						try {
							String mLine;
							while ((mLine = reader.readLine()) != null) {
							    // readLine drops line endings and each line gets a newline, so
							    // CRLF-separated "a" and "b" become "a\nb\n".
							    sb.append(mLine).append("\n");
							}
						} finally {
							reader.close();
						}
					} catch (IOException e) {
						// A read or permission error keeps whatever lines were read so far, and
						// the text extra is still used.
						AnalyticsTracker.logError(e);
					} catch (SecurityException e) {
						AnalyticsTracker.logError(e);
					}
				}
			    
				// read from intent extra text
				CharSequence text = getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT);
				if (text != null) {
					// Appended straight after the stream text with no separator; with neither
					// source present, the page source gets an empty string.
					sb.append(text);
				}
			    
			    runOnUiThread(() -> {
			    	hideProgress();
			    	
			        onPagesReadyDefault(new TextPageSource(sb.toString()));
			    });
			}
		}.start();
	}

}
