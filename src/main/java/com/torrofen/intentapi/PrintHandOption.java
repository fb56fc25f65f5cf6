package com.torrofen.intentapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image or file option of the intent API: id, name, the allowed values and the index of the
 * selected one (-1 for none).
 */
public class PrintHandOption implements Parcelable {
	private final String id;
	private final String name;
	private final String[] values;
	private final int selectedIdx;

	public static final Creator<PrintHandOption> CREATOR = new Creator<PrintHandOption>() {
		@Override
		public PrintHandOption[] newArray(int size) {
			return new PrintHandOption[size];
		}

		@Override
		public PrintHandOption createFromParcel(Parcel in) {
			// Read in the order writeToParcel writes: id, name, values, selected index.
			return new PrintHandOption(in.readString(), in.readString(), in.createStringArray(), in.readInt());
		}
	};

	public PrintHandOption(String id, String name, String[] values, int selectedIdx) {
		this.id = id;
		this.name = name;
		this.values = values;
		this.selectedIdx = selectedIdx;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeStringArray(values);
		dest.writeInt(selectedIdx);
	}

	public String getId() {
		return id;
	}

	/** The selected value, or null when none is selected. */
	public String getValue() {
		return values != null && selectedIdx >= 0 && selectedIdx < values.length ? values[selectedIdx] : null;
	}
}
