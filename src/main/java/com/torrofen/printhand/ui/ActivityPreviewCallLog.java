/*
 * Reads the call-log rows inside the extras' time window on a worker thread, turns each into a
 * CallEntry and passes the list to the print preview on the UI thread. Both bounds are exclusive.
 * A missing end extra defaults to 0 and so matches no call. A query failure is logged, and the
 * preview is still built with the calls read up to that point.
 */
package com.torrofen.printhand.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.torrofen.printhand.huawei.R;

import java.util.ArrayList;
import java.util.List;

import app.log.AnalyticsTracker;
import app.print.ContentType;
import app.print2.CallLogSection;

/**
 * Print preview of the calls logged between the "start" and "end" extras (in milliseconds),
 * newest first.
 */
public class ActivityPreviewCallLog extends PrintPreviewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		printCallback = ContentType.DEFAULT;
		fileIconRes = R.drawable.icon_call_log;
		showProgress(getResources().getString(R.string.processing));
		new Thread() {
			public void run() {
				final List<CallLogSection.CallEntry> calls = new ArrayList<>();
				long start = getIntent().getLongExtra("start", 0);
				long end = getIntent().getLongExtra("end", 0);
				String[] projection = new String[] { CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE,
						CallLog.Calls.DURATION, CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_NUMBER_TYPE,
						CallLog.Calls.CACHED_NUMBER_LABEL };
				try (Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, projection,
						CallLog.Calls.DATE + " > ? AND " + CallLog.Calls.DATE + " < ?",
						new String[] { String.valueOf(start), String.valueOf(end) }, CallLog.Calls.DATE + " DESC")) {
					while (cursor != null && cursor.moveToNext()) {
						// A null number or cached name becomes an empty string, so CallEntry never
						// receives null for them. An empty name also suppresses the type label
						// below.
						String number = cursor.getString(0) != null ? cursor.getString(0) : "";
						String name = cursor.getString(4) != null ? cursor.getString(4) : "";
						// The number type is known only for numbers cached from a contact.
						String numberType = cursor.isNull(5) || name.isEmpty() ? ""
								: ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), cursor.getInt(5), cursor.getString(6)).toString();
						// Columns by projection order: 1 date in milliseconds, 2 call type, 3
						// duration in seconds.
						calls.add(new CallLogSection.CallEntry(number, cursor.getLong(1), cursor.getInt(2), cursor.getInt(3), name, numberType));
					}
				} catch (Exception e) {
					AnalyticsTracker.logError(e);
				}
				runOnUiThread(() -> {
					hideProgress();
					documentName = getString(R.string.call_log);
					onPagesReadyDefault(new CallLogSection(ActivityPreviewCallLog.this, calls));
				});
			}
		}.start();
	}

}
