/*
 * Carries one allowed value of a printer option, its id and display name, between processes as a
 * Parcelable; only the id has a getter.
 */
package com.torrofen.intentapi;

import android.os.Parcel;
import android.os.Parcelable;

public class PrinterOptionValue  implements Parcelable {
	private String id;
	private String name;

	public static final Creator<PrinterOptionValue> CREATOR = new Creator<PrinterOptionValue>() {
		@Override
		public PrinterOptionValue[] newArray(int size) {
			return new PrinterOptionValue[size];
		}

		@Override
		public PrinterOptionValue createFromParcel(Parcel in) {
			// Arguments are evaluated left to right, so the id is read first, matching
			// writeToParcel's order.
			return new PrinterOptionValue(in.readString(), in.readString());
		}
	};

	public PrinterOptionValue(String id, String name) {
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
