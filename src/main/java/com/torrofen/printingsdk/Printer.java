/*
 * Carries a printer's ids, type, name, owner, description, options, transport types and page
 * context across Binder as a Parcelable. writeToParcel and CREATOR.createFromParcel must keep the
 * same field order: option array, transport array, id list, type, the three strings, then the
 * context.
 */
package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Printer implements Parcelable {
	private List<String> id;
	private int type;
	private String name;
	private String owner;
	private String descr;
	private List<PrinterOption> printerOptions;
	private List<TransportType> transportTypes;
	private PrinterContext context;

	public static final Creator<Printer> CREATOR = new Creator<Printer>() {
		@Override
		public Printer[] newArray(int size) {
			return new Printer[size];
		}

		@Override
		public Printer createFromParcel(Parcel in) {
            List<PrinterOption> list1 = new ArrayList<>();
            // readParcelableArray yields Parcelable[], so each element is cast. An element of any
            // other class would fail here with ClassCastException.
            for (Parcelable parcelable : in.readParcelableArray(PrinterOption.class.getClassLoader())) {
                list1.add((PrinterOption) parcelable);
            }

            List<TransportType> list2 = new ArrayList<>();
            for (Parcelable parcelable: in.readParcelableArray(TransportType.class.getClassLoader())) {
                list2.add((TransportType) parcelable);
            }

            List<String> idList = new ArrayList<>();
			// readList fills the given list in place instead of returning a new one.
			in.readList(idList, String.class.getClassLoader());
			// Java evaluates constructor arguments left to right, so readInt and the three
			// readString calls consume type, name, owner and descr in that order. Reordering the
			// arguments would break the match with the write side.
			return new Printer(idList, in.readInt(), in.readString(), in.readString(),
					in.readString(), list1, list2, (PrinterContext) in.readParcelable(PrinterContext.class.getClassLoader()));
		}
	};

	public Printer(List<String> id, int type, String name, String owner, String descr,
				   List<PrinterOption> printerOptions, List<TransportType> transportTypes, PrinterContext context) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.owner = owner;
		this.descr = descr;
		this.printerOptions = printerOptions;
		this.transportTypes = transportTypes;
		this.context = context;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Options and transport types are copied into typed arrays because writeParcelableArray
		// takes an array. Both lists must be non-null, or size() throws NullPointerException.
		PrinterOption[] pos = new PrinterOption[printerOptions.size()];
		int sz = pos.length;
		for (int i = 0; i < sz; i++) {
			pos[i] = printerOptions.get(i);
		}
		dest.writeParcelableArray(pos, 0);

		TransportType[] tts = new TransportType[transportTypes.size()];
		sz = tts.length;
		for (int i = 0; i < sz; i++) {
			tts[i] = transportTypes.get(i);
		}
		dest.writeParcelableArray(tts, 0);

		dest.writeList(id);
		dest.writeInt(type);
		dest.writeString(name);
		dest.writeString(owner);
		dest.writeString(descr);
		// writeParcelable records the class name along with the object, so a null context reads
		// back as null.
		dest.writeParcelable(context, 0);
	}

	public List<String> getId() {
		return id;
	}
}
