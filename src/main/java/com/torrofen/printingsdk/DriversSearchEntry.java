/*
 * Parcelable pairing a TransportType with the driver handles found for it. The handles are written
 * as a parcelable array followed by the transport type. createFromParcel reads them back in that
 * order, casting each array element to DriverHandle and collecting them in a new ArrayList.
 */
package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class DriversSearchEntry implements Parcelable {
	
	private List<DriverHandle> listDriverHandle;
	private TransportType transportType;

	public DriversSearchEntry(TransportType transportType, List<DriverHandle> listDrivers) {
		this.transportType = transportType;
		this.listDriverHandle = listDrivers;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The list is copied into an array because writeParcelableArray takes an array.
		int n = listDriverHandle.size();
		DriverHandle[] temp = new DriverHandle[n];
		for (int i=0; i<n; i++) {
			temp[i] = this.listDriverHandle.get(i);
		}
		out.writeParcelableArray(temp, 0);
		out.writeParcelable(transportType, 0);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<DriversSearchEntry> CREATOR = new Parcelable.Creator<DriversSearchEntry>() {
		
		@Override
		public DriversSearchEntry createFromParcel(Parcel p) {
			
			List<DriverHandle> temp = new ArrayList<DriverHandle>();
			Object[] list = p.readParcelableArray(DriverHandle.class.getClassLoader());
			for (Object anList : list) {
				temp.add((DriverHandle) anList);
			}
			// Read after the array to match the order in writeToParcel.
			TransportType transportType = p.readParcelable(TransportType.class.getClassLoader());
			return new DriversSearchEntry(transportType, temp);
		}
		
		@Override
		public DriversSearchEntry[] newArray(int size) {
			return new DriversSearchEntry[size];
		}
	};
}
