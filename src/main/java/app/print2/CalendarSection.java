/*
 * Prints a list of days and their events as text on a page. For each day, in list order, fillPage
 * leaves a gap and prints the localized date with weekday and year as an underlined header. It
 * then prints, for each event, its title in a box tagged with the event id, its location, its time
 * zone string and its formatted start to end range. Title, location and time zone are each left
 * out, along with the gap that follows them, when null or empty. Day and Event only carry the
 * values given to their constructors, and the lists are kept as passed, not copied.
 */
package app.print2;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.List;

/**
 * A printed calendar section.
 */
public final class CalendarSection extends PrintLayout {

    public static final class Day {

        private final int julianDay;
        private final List<Event> events;

        public Day(int julianDay, List<Event> events) {
            this.julianDay = julianDay;
            this.events = events;
        }

        public final int getJulianDay() {
            return julianDay;
        }

        public final List<Event> getEvents() {
            return events;
        }

    }

    public static final class Event {

        private final int id;
        private final String title;
        private final String location;
        private final long startMillis;
        private final long endMillis;
        private final boolean allDay;
        private final String timeZone;

        public Event(int id, String title, String location, long startMillis, long endMillis, boolean allDay, String timeZone) {
            this.id = id;
            this.title = title;
            this.location = location;
            this.startMillis = startMillis;
            this.endMillis = endMillis;
            this.allDay = allDay;
            this.timeZone = timeZone;
        }

        public final int getId() {
            return id;
        }

        public final String getLocation() {
            return location;
        }

        public final long getEndMillis() {
            return endMillis;
        }

        public final String getTimeZone() {
            return timeZone;
        }

        public final long getStartMillis() {
            return startMillis;
        }

        public final String getTitle() {
            return title;
        }

        public final boolean isAllDay() {
            return allDay;
        }

    }

    private final Context context;
    private final List<Day> days;

    public CalendarSection(Context context, List<Day> days) {
        this.days = days;
        // Only the application context is kept, so this object holds no reference to the context
        // it was given, which may be an Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected void fillPage(PageBuilder picturesDrawer) {
        // For each day
        for (Day day : days) {
            // Skip space
            picturesDrawer.skipSpace(18);

            // Print day title
            Time dayTime = new Time();
            // Time.setJulianDay moves the Time to the start of that Julian day in its default time
            // zone and returns that instant in milliseconds, which is the value formatDateTime
            // takes.
            String dayHeader = DateUtils.formatDateTime(context, dayTime.setJulianDay(day.getJulianDay()),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
            picturesDrawer.addUnderlinedText(dayHeader, 18, 1);

            // For each event
            for (Event event : day.getEvents()) {
                // Skip space
                picturesDrawer.skipSpace(8);

                // Print event title
                if (event.getTitle() != null && event.getTitle().length() > 0) {
                    // The event id goes with the boxed title; a missing title drops both the box
                    // and the small gap after it.
                    picturesDrawer.addBoxedText(event.getId(), 16, 16, event.getTitle(), 16, 1);
                    picturesDrawer.skipSpace(1);
                }

                // Sub title (location)
                if (event.getLocation() != null && event.getLocation().length() > 0) {
                    picturesDrawer.addText(event.getLocation(), 14, 0);
                    picturesDrawer.skipSpace(5);
                }
                // The time zone id is printed as stored, not turned into a display name.
                if (event.getTimeZone() != null && event.getTimeZone().length() > 0) {
                    picturesDrawer.addText(event.getTimeZone(), 11, 0);
                    picturesDrawer.skipSpace(3);
                }

                // Event time
                String timeString = DateUtils.formatDateRange(context, event.getStartMillis(), event.getEndMillis(), event.isAllDay() ?
                        DateUtils.FORMAT_SHOW_DATE :
                        DateUtils.FORMAT_SHOW_TIME);
                // The range text comes from formatDateRange: all-day events show only dates, and
                // timed events show only clock times.
                picturesDrawer.addText(timeString, 11, 2);
            }
        }
    }

    @Override
    public String getName() {
        // Fixed identifier for this section, the same whatever days it holds.
        return "calendar";
    }

}
