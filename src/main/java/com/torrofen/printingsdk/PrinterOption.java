/*
 * Describes one printer option by id and name, together with its current value and a list of
 * values. It writes them to a Parcel in the order id, name, current value, list, and CREATOR reads
 * them back in the same order.
 */
package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PrinterOption implements Parcelable {
	private String id;
	private String name;
	private PrinterOptionValue printerOptionValue;
	private List<PrinterOptionValue> printerOptionValues;

	public static final Creator<PrinterOption> CREATOR = new Creator<PrinterOption>() {
		@Override
		public PrinterOption[] newArray(int size) {
			return new PrinterOption[size];
		}

		@Override
		public PrinterOption createFromParcel(Parcel in) {
			String id = in.readString();
			String name = in.readString();
			PrinterOptionValue pov = (PrinterOptionValue)in.readParcelable(PrinterOptionValue.class.getClassLoader());
            ArrayList<PrinterOptionValue> list = new ArrayList<>();
			// readList appends into the fresh list and uses PrinterOptionValue's class loader to
			// recreate each nested Parcelable.
			in.readList(list, PrinterOptionValue.class.getClassLoader());
			return new PrinterOption(id, name, pov, list);
		}
	};

	public PrinterOption(String id, String name, PrinterOptionValue pov, List<PrinterOptionValue> povList) {
		this.id = id;
		this.name = name;
		printerOptionValue = pov;
		printerOptionValues = povList;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeParcelable(printerOptionValue, 0);
		// writeList stores each PrinterOptionValue with its class name, which is why the reader
		// passes that class's loader.
		dest.writeList(printerOptionValues);
	}

	public String getId() {
		return id;
	}
}
