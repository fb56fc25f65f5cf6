/*
 * Holds one conversation's summary and carries it between components as a Parcelable. toString
 * supplies the list row text: names "a, b" with count 3 and a snippet give "a, b (3)", followed by
 * the snippet on a new line.
 */
package com.torrofen.printhand.ui.widget;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One SMS/MMS conversation of the messages source: its thread id, the companions' names and
 * numbers, and the date, size and snippet of its latest message.
 */
public class ConversationThread implements Parcelable {

    public long threadId;
    public String names;
    public String numbers;
    public long date;
    public int count;
    public String snippet;

    public ConversationThread(long threadId, String names, String numbers, long date, int count, String snippet) {
        this.threadId = threadId;
        this.names = names;
        this.numbers = numbers;
        this.date = date;
        this.count = count;
        this.snippet = snippet;
    }

    @Override
    public String toString() {
        // The count appears only when above one, and a null snippet adds no second line.
        return names + (count > 1 ? " (" + count + ")" : "") + (snippet != null ? "\n" + snippet : "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in CREATOR exactly, since Parcel fields
        // carry no names.
        dest.writeLong(threadId);
        dest.writeString(names);
        dest.writeString(numbers);
        dest.writeLong(date);
        dest.writeInt(count);
        dest.writeString(snippet);
    }

    public static final Creator<ConversationThread> CREATOR = new Creator<ConversationThread>() {
        @Override
        public ConversationThread createFromParcel(Parcel in) {
            // Arguments are read in the order writeToParcel wrote them: threadId, names, numbers,
            // date, count, snippet.
            return new ConversationThread(in.readLong(), in.readString(), in.readString(), in.readLong(), in.readInt(), in.readString());
        }

        @Override
        public ConversationThread[] newArray(int size) {
            return new ConversationThread[size];
        }
    };
}
