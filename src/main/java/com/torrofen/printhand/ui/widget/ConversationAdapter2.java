package com.torrofen.printhand.ui.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.torrofen.printhand.ui.FragmentDetailsEmails;

import java.util.Date;

import http.EventLogger;
import http.Flag;
import http.MailMessage;

/**
 * POP3/IMAP message list, newest first. Each row is tagged with {subject, from, date} for opening
 * the conversation; the list's footer has no tag.
 */
public class ConversationAdapter2 extends ArrayAdapter<MailMessage> {

	public ConversationAdapter2(FragmentDetailsEmails fragment) {
		super(fragment.requireContext(), 0);
	}

	public void clearMessages() {
		clear();
	}

	/**
	 * Keeps the first knownCount messages and appends the batch after them.
	 */
	public void addMessages(MailMessage[] messages, int knownCount) {
		setNotifyOnChange(false);
		while (getCount() > knownCount) {
			remove(getItem(getCount() - 1));
		}
		for (MailMessage message : messages) {
			add(message);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MailMessage message = getItem(position);
		String from = EventLogger.toFriendlyString(message.getFrom());
		String subject = message.getSubject();
		Date sent = message.getSentDate();
		long date = sent != null ? sent.getTime() : 0;
		boolean read = message.isSet(Flag.SEEN);
		MessageItemView view;
		if (convertView instanceof MessageItemView) {
			view = (MessageItemView) convertView;
			view.setFrom(from, 1);
			view.setSubject(subject);
			view.setDate(date);
			view.setRead(read);
		} else {
			view = new MessageItemView(getContext(), new MessageSummary(from, 1, subject, date, read));
		}
		view.setTag(new String[] {subject, from, sent != null ? sent.toString() : ""});
		return view;
	}

}
