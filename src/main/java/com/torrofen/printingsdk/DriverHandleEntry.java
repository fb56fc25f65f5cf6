/*
 * Node of a parcelable tree of printer drivers: either a folder or a driver leaf, each with a
 * child list in data. Writing sends the name and type, then the DriverHandle only for drivers,
 * then the children. The children are written and read back recursively through this same CREATOR,
 * so reading mirrors writing node by node.
 */
package com.torrofen.printingsdk;

import android.os.Parcel;

import java.util.Vector;

public class DriverHandleEntry implements android.os.Parcelable {
	
	public static int TYPE_DRIVER = 0;
	public static int TYPE_FOLDER = 1;
	
	public String name;
	public int type_rid;
	public Vector<DriverHandleEntry> data;
	public DriverHandle driverHandle;
	
	/**
	 * The type is TYPE_FOLDER when isFolder is set and TYPE_DRIVER otherwise. The child list
	 * always starts empty and is filled by callers or by createFromParcel.
	 */
	public DriverHandleEntry(String name, boolean isFolder, DriverHandle driverHandle) {
		this.driverHandle = driverHandle;
		this.name = name;
		this.type_rid = TYPE_DRIVER;
		this.data = new Vector<DriverHandleEntry>();
		if (isFolder) {
			this.type_rid = TYPE_FOLDER;	
		}
	}
	
	@Override
	public void writeToParcel(android.os.Parcel out, int flags) {
		out.writeString(name);
		out.writeInt(type_rid);
		// Folders carry no handle in the parcel. createFromParcel expects a handle for every type
		// other than TYPE_FOLDER.
		if (type_rid==TYPE_DRIVER){
			out.writeParcelable(driverHandle, 0);
		}
		out.writeTypedList(data);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final android.os.Parcelable.Creator<DriverHandleEntry> CREATOR = new android.os.Parcelable.Creator<DriverHandleEntry>() {
		
		@Override
		public DriverHandleEntry createFromParcel(Parcel p) {
			String name = p.readString();
			int type_rid = p.readInt();
			boolean isFolder = false;
			DriverHandle driverHandle = null;
			if (type_rid==TYPE_FOLDER) {
				isFolder = true;
			} else {
				driverHandle = p.readParcelable(DriverHandle.class.getClassLoader());
			}
			DriverHandleEntry driverHandleEntry = new DriverHandleEntry(name, isFolder, driverHandle);
			// Children are read into the new node's own list with this same CREATOR, recursing
			// down the tree.
			p.readTypedList(driverHandleEntry.data, DriverHandleEntry.CREATOR);
			return driverHandleEntry;
		}
		
		@Override
		public DriverHandleEntry[] newArray(int size) {
			return new DriverHandleEntry[size];
		}
	};
}
