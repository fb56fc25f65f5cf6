/*
 * TransportType parcels an id and a name as two strings.
 */
package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

public class TransportType implements Parcelable {

	public static final Creator<TransportType> CREATOR = new Creator<TransportType>() {

		@Override
		public TransportType createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the id is read first and the name second,
			// matching the order in writeToParcel.
			return new TransportType(source.readString(), source.readString());
		}

		@Override
		public TransportType[] newArray(int size) {
			return new TransportType[size];
		}
		
	};

	private String id;
	private String name;

	public TransportType(String id, String name) {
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
