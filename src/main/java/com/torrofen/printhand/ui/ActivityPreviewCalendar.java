/*
 * Reads calendar instances on a worker thread, groups them into day sections and hands them to the
 * print preview on the UI thread. onCreate sets the print callback and icon and shows a progress
 * message before starting the thread. The thread builds the list of days, and its UI-thread
 * callback hides the progress, names the document and calls onPagesReadyDefault. A failed query is
 * logged, and the preview is still built from the days read so far, possibly none.
 */
package com.torrofen.printhand.ui;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Instances;

import com.torrofen.printhand.huawei.R;

import java.util.ArrayList;
import java.util.List;

import app.log.AnalyticsTracker;
import app.print.ContentType;
import app.print2.CalendarSection;

/**
 * Print preview of the calendar event instances between the "start" and "end" extras (in
 * milliseconds), grouped by their start day.
 */
public class ActivityPreviewCalendar extends PrintPreviewActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		printCallback = ContentType.DEFAULT;
		fileIconRes = R.drawable.icon_calendar;
		showProgress(getResources().getString(R.string.processing));
		new Thread() {
			public void run() {
				final List<CalendarSection.Day> days = new ArrayList<>();
				long start = getIntent().getLongExtra("start", 0);
				long end = getIntent().getLongExtra("end", 0);
				Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
				// Instances URIs take the range as two appended path segments, begin then end, in
				// milliseconds. A missing extra gives 0.
				ContentUris.appendId(builder, start);
				ContentUris.appendId(builder, end);
				String[] projection = new String[] { Instances.EVENT_ID, Instances.TITLE, Instances.EVENT_LOCATION,
						Instances.BEGIN, Instances.END, Instances.ALL_DAY, Instances.EVENT_TIMEZONE, Instances.START_DAY };
				try (Cursor cursor = getContentResolver().query(builder.build(), projection, null, null,
						Instances.BEGIN + " ASC")) {
					List<CalendarSection.Event> events = null;
					int julianDay = -1;
					while (cursor != null && cursor.moveToNext()) {
						// Column 7 is START_DAY, a Julian day number. The first row always opens a
						// day because events is still null. For example, start days 10, 10, 11
						// give two sections, holding two events and one event.
						if (events == null || cursor.getInt(7) != julianDay) {
							julianDay = cursor.getInt(7);
							events = new ArrayList<>();
							days.add(new CalendarSection.Day(julianDay, events));
						}
						// Columns follow the projection order: 0 id, 1 title, 2 location, 3 begin,
						// 4 end, 5 all-day stored as an int (non-zero means true), 6 timezone.
						events.add(new CalendarSection.Event(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
								cursor.getLong(3), cursor.getLong(4), cursor.getInt(5) != 0, cursor.getString(6)));
					}
				} catch (Exception e) {
					AnalyticsTracker.logError(e);
				}
				runOnUiThread(() -> {
					hideProgress();
					documentName = getString(R.string.calendar);
					onPagesReadyDefault(new CalendarSection(ActivityPreviewCalendar.this, days));
				});
			}
		}.start();
	}

}
