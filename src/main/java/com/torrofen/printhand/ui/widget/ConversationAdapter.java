package com.torrofen.printhand.ui.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.torrofen.printhand.gmail.Gmail;
import com.torrofen.printhand.ui.FragmentDetailsGmail;

/**
 * Gmail thread list. Each row is tagged with its thread summary, which tells it apart from the
 * list's untagged footer.
 */
public class ConversationAdapter extends ArrayAdapter<Gmail.ThreadSummary> {

	public ConversationAdapter(FragmentDetailsGmail fragment) {
		super(fragment.requireContext(), 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Gmail.ThreadSummary thread = getItem(position);
		// participants already ends with the message count, so the row adds none (count 1).
		long date = thread.date != null ? thread.date.getTime() : 0;
		MessageItemView view;
		if (convertView instanceof MessageItemView) {
			view = (MessageItemView) convertView;
			view.setFrom(thread.participants, 1);
			view.setSubject(thread.subject);
			view.setDate(date);
			view.setRead(!thread.unread);
		} else {
			view = new MessageItemView(getContext(), new MessageSummary(thread.participants, 1, thread.subject, date, !thread.unread));
		}
		view.setTag(thread);
		return view;
	}

}
