package com.torrofen.printhand.ui.widget;

/**
 * What one MessageItemView row shows: sender, number of messages, subject, date in milliseconds
 * and whether it has been read.
 */
public class MessageSummary {

	public final String from;
	public final int count;
	public final String subject;
	public final long date;
	public final boolean read;

	public MessageSummary(String from, int count, String subject, long date, boolean read) {
		this.from = from;
		this.count = count;
		this.subject = subject;
		this.date = date;
		this.read = read;
	}

}
