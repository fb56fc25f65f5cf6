/*
 * Prints a list of call entries through the PageBuilder passed to fillPage. Each entry is a block
 * with a call-type icon beside the contact name or number, an optional number line, a
 * date-and-time line and, for calls that are not missed, a duration line. The constructor reads
 * resources, locale-aware date and time formats and the minute and second labels from the Context
 * once, so fillPage needs no Context. The three icons are decoded lazily, each at most once and
 * only when a call of that type is printed. Loading goes through the static getResources accessor.
 * CallEntry is the immutable value for one row.
 */
package app.print2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torrofen.printhand.huawei.R;

import java.text.DateFormat;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class CallLogSection extends PrintLayout {

    private final List<CallEntry> calls;
    private final Resources resources;
    /**
     * Lazy holders whose initializers decode a bitmap on the first getValue, so a log with no
     * incoming calls never decodes this icon.
     */
    private final Lazy incomingIcon;
    private final Lazy outgoingIcon;
    private final Lazy missedIcon;
    /**
     * Date and time formats from android.text.format.DateFormat follow the device locale and the
     * user's 12/24-hour setting as they were when the section was built.
     */
    private final DateFormat dateFormat;
    private final DateFormat timeFormat;
    private final String minsLabel;
    private final String secsLabel;

    @Override
    public String getName() {
        return "calllog";
    }

    public CallLogSection(Context context, List<CallEntry> calls) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(calls, "calls");
        this.calls = calls;
        this.resources = context.getResources();

        class IncomingIconLoader extends Lambda<Bitmap> implements Function0<Bitmap> {
            IncomingIconLoader() {
                super(0);
            }

            @Override
            public final Bitmap invoke() {
                return BitmapFactory.decodeResource(CallLogSection.getResources(CallLogSection.this), R.drawable.call_log_incoming_call);
            }
        }
        this.incomingIcon = LazyKt.lazy(new IncomingIconLoader());

        class OutgoingIconLoader extends Lambda<Bitmap> implements Function0<Bitmap> {
            OutgoingIconLoader() {
                super(0);
            }

            @Override
            public final Bitmap invoke() {
                return BitmapFactory.decodeResource(CallLogSection.getResources(CallLogSection.this), R.drawable.call_log_outgoing_call);
            }
        }
        this.outgoingIcon = LazyKt.lazy(new OutgoingIconLoader());

        class MissedIconLoader extends Lambda<Bitmap> implements Function0<Bitmap> {
            MissedIconLoader() {
                super(0);
            }

            @Override
            public final Bitmap invoke() {
                return BitmapFactory.decodeResource(CallLogSection.getResources(CallLogSection.this), R.drawable.call_log_missed_call);
            }
        }
        this.missedIcon = LazyKt.lazy(new MissedIconLoader());

        this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        this.minsLabel = context.getString(R.string.mins);
        this.secsLabel = context.getString(R.string.secs);
    }

    @Override
    protected void fillPage(PageBuilder picturesDrawer) {
        Intrinsics.checkNotNullParameter(picturesDrawer, "picturesDrawer");

        // Sample trace for a named contact with number type "Mobile" and a missed call: skip 18,
        // icon and name at size 18, skip 3 plus 3, "Mobile: number" at size 14, skip 3, date and
        // time at size 11, and no duration line.
        for (CallEntry call : this.calls) {
            picturesDrawer.skipSpace(18);

            // Stays null for any call type other than 1, 2 or 3, and that null is passed to
            // addImageText as the image.
            Bitmap image = null;
            int callType = call.getCallType();
            switch (callType) {
                case 1 /* Incoming Call */:
                    image = getIncomingIcon();
                    break;
                case 2 /* Outgoing Call */:
                    image = getOutgoingIcon();
                    break;
                case 3 /* Missed Call */:
                    image = getMissedIcon();
                    break;
            }
            String label = call.getContactName();
            // An empty contact name falls back to the number, so unknown callers are still
            // labelled in the header.
            if (label.length() == 0) {
                label = call.getNumber();
            }
            picturesDrawer.addImageText(image, 16, 16, label, 18, 0);

            picturesDrawer.skipSpace(3);
            if (call.getContactName().length() > 0) {
                picturesDrawer.skipSpace(3);
                String numberString = (call.getNumberType().length() > 0 ? call.getNumberType() + ":\u00a0" : "") + call.getNumber();
                picturesDrawer.addText(numberString, 14, 0);
            }

            picturesDrawer.skipSpace(3);
            // The same timestamp is formatted twice, once as a date and once as a time, joined by
            // a non-breaking space. java.text.DateFormat reads the boxed long as milliseconds
            // since the epoch.
            picturesDrawer.addText(dateFormat.format(call.getTimestamp()) + "\u00a0" + timeFormat.format(call.getTimestamp()), 11, 0);

            // Missed calls (type 3) print no duration.
            if (call.getCallType() != 3) {
                picturesDrawer.skipSpace(3);
                int duration = call.getDuration();
                // Duration is in seconds. Integer division and remainder split it, so 125 prints
                // as "2 mins 5 secs", using the labels loaded from resources.
                picturesDrawer.addText("" + (duration / 60) + " " + minsLabel + " " + duration % 60 + " " + secsLabel, 11, 0);
            }
        }
    }

    /**
     * Static accessor that lets the local icon-loader classes reach the private resources field.
     */
    public static final Resources getResources(CallLogSection section) {
        return section.resources;
    }

    /**
     * Immutable call record. number, contactName and numberType are null-checked, and an empty
     * string means the value is absent. callType selects the icon and whether a duration is shown.
     */
    public static final class CallEntry {
        public static final Companion Companion = new Companion(null);

        private final String number;
        private final long timestamp;
        /** 1 incoming, 2 outgoing, 3 missed */
        private final int callType;
        private final int duration;

        private final String contactName;
        private final String numberType;

        public CallEntry(String number, long timestamp, int callType, int duration, String contactName, String numberType) {
            Intrinsics.checkNotNullParameter(number, "number");
            Intrinsics.checkNotNullParameter(contactName, "contactName");
            Intrinsics.checkNotNullParameter(numberType, "numberType");

            this.number = number;
            this.timestamp = timestamp;
            this.callType = callType;
            this.duration = duration;

            this.contactName = contactName;
            this.numberType = numberType;
        }

        public final String getContactName() {
            return this.contactName;
        }

        public final long getTimestamp() {
            return this.timestamp;
        }

        public final int getDuration() {
            return this.duration;
        }

        public final String getNumber() {
            return this.number;
        }

        public final String getNumberType() {
            return this.numberType;
        }

        public final int getCallType() {
            return callType;
        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }
        }
    }

    /**
     * The first call runs the loader and decodes the bitmap; later calls return the same Bitmap.
     * The cast is needed because the Lazy field is raw.
     */
    private Bitmap getIncomingIcon() {
        return (Bitmap) this.incomingIcon.getValue();
    }

    private Bitmap getMissedIcon() {
        return (Bitmap) this.missedIcon.getValue();
    }

    private Bitmap getOutgoingIcon() {
        return (Bitmap) this.outgoingIcon.getValue();
    }
}
