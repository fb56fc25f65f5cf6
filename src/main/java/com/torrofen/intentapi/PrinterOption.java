/*
 * Carries one printer option's id and display name between processes as a Parcelable.
 * writeToParcel and the CREATOR must keep the same order, id then name, or the two strings come
 * back swapped.
 */
package com.torrofen.intentapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An id and name pair for one printer option; its values are asked for separately.
 */
public class PrinterOption implements Parcelable {
	private String id;
	private String name;

	public static final Creator<PrinterOption> CREATOR = new Creator<PrinterOption>() {
		@Override
		public PrinterOption[] newArray(int size) {
			return new PrinterOption[size];
		}

		@Override
		public PrinterOption createFromParcel(Parcel in) {
			// Arguments are evaluated left to right, so the first string read becomes the id.
			return new PrinterOption(in.readString(), in.readString());
		}
	};

	public PrinterOption(String id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
	}

	public String getId() {
		return id;
	}
}
