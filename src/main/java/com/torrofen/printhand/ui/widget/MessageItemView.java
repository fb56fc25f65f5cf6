/*
 * A list row for a message summary, showing the sender with a count, the subject, a
 * locale-formatted date and time, an unread marker and a check icon. The checked state lives in
 * its own field and is mirrored by swapping the check icon. The constructor fills the text and
 * marker from the MessageSummary; the setters let a reused row be refilled.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.huawei.R;

import androidx.appcompat.content.res.AppCompatResources;

public class MessageItemView extends LinearLayout implements Checkable {

    TextView fromView;
    TextView subjectView;
    TextView dateView;
    View unreadView;
    ImageView checkedView;
    /**
     * Starts false. The check icon has no image until setChecked is first called, because the
     * constructor never calls it.
     */
    boolean checked;

    public MessageItemView(Context context, MessageSummary message) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.row_message, this);
        setBackgroundResource(R.drawable.list_bg);
        setMinimumHeight((int) getResources().getDimension(R.dimen.simple_list_item_height));
        this.fromView = (TextView) findViewById(R.id.item_from);
        // A count above 1 is appended with a trailing space; for example, count 3 gives "name (3)
        // ". Count 1 or less shows the name alone. setFrom builds the same text without the
        // trailing space.
        this.fromView.setText(message.from + (message.count > 1 ? " (" + message.count + ")" + " " : ""));
        this.subjectView = (TextView) findViewById(R.id.item_subject);
        this.subjectView.setText(message.subject);
        this.dateView = (TextView) findViewById(R.id.item_date);
        // dateView and unreadView must be found before setDate and setRead run, because both write
        // through those fields.
        setDate(message.date);
        this.unreadView = findViewById(R.id.unread_indicator);
        setRead(message.read);
        this.checkedView = (ImageView) findViewById(R.id.item_checked);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        // Swaps between the two check icons on every call, even when the state is unchanged.
        this.checkedView.setImageDrawable(AppCompatResources.getDrawable(getContext(), checked ? R.drawable.icon_ok3 : R.drawable.icon_not_ok3));
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    public void setFrom (String fromName, int messageNumber) {
        this.fromView.setText(fromName + (messageNumber > 1 ? " (" + messageNumber + ")" : ""));
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    public void setDate(long time) {
        // Formats the same millisecond time twice, with the device's date format and then its time
        // format, joined by one space.
        dateView.setText(String.format("%s %s", DateFormat.getDateFormat(getContext()).format(time),
                DateFormat.getTimeFormat(getContext()).format(time)));
    }

    public void setRead(boolean read) {
        // An unread message shows the marker. A read one hides it with INVISIBLE, which keeps its
        // space so the row layout doesn't shift.
        unreadView.setVisibility(read ? View.INVISIBLE : View.VISIBLE);
    }

    public void setSubject(String text) {
        this.subjectView.setText(text);
    }

}
