/*
 * Parcelable value holding a driver id, a printer name and a generic flag. The flag crosses the
 * parcel as the string "true" or "false", so the field order id, name, flag must stay the same in
 * writeToParcel and createFromParcel.
 */
package com.torrofen.printingsdk;

import android.os.Parcel;

public class DriverHandle implements android.os.Parcelable {
	
	private String id;
	private String printerName;
	private boolean isGeneric;
	
	public DriverHandle(String id, String name, boolean isGeneric) {
        this.id = id;
        this.printerName = name;
        this.isGeneric = isGeneric;
	}
	
	@Override
	public void writeToParcel(android.os.Parcel out, int flags) {
		out.writeString(id);
		out.writeString(printerName);
		out.writeString(String.valueOf(isGeneric));
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final android.os.Parcelable.Creator<DriverHandle> CREATOR = new android.os.Parcelable.Creator<DriverHandle>() {
		
		@Override
		public DriverHandle createFromParcel(Parcel p) {
			String id = p.readString();
			String printerName = p.readString();
			// Boolean.parseBoolean returns false for anything except "true" in any case, including
			// null.
			boolean isGeneric = Boolean.parseBoolean(p.readString());
			return new DriverHandle(id, printerName, isGeneric);
		}
		
		@Override
		public DriverHandle[] newArray(int size) {
			return new DriverHandle[size];
		}
	};
	
	public String getPrinterName() {
		return this.printerName;
	}
}
