/*
 * Describes a remote file or folder by path, name and type, and implements Parcelable so it can be
 * passed between Android components. The parcel constructor reads the fields back in the same
 * order writeToParcel writes them, so the two must change together.
 */
package app.cloud;

import android.os.Parcel;
import android.os.Parcelable;

public class CloudItem implements Parcelable {

	public enum ItemType {
		FILE, FOLDER
	}

	private String path;
	private String name;
	private ItemType type;

	public CloudItem(String path, String name, ItemType type) {
		this.path = path;
		this.name = name;
		this.type = type;
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof CloudItem))
			return false;
		CloudItem item = (CloudItem) object;
		// Equal only when path, name and type all match; a null path or name on this item makes
		// the call throw NullPointerException.
		return path.equals(item.path) && name.equals(item.name) && type == item.type;
	}

	// Parcelling part

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(path);
		out.writeString(name);
		// A null type is written as -1 so the parcel constructor can restore null; otherwise the
		// enum ordinal is stored, so reordering ItemType changes how parceled items read back.
		out.writeInt(type == null ? -1 : type.ordinal());
	}

	public static final Creator<CloudItem> CREATOR = new Creator<CloudItem>() {

		@Override
		public CloudItem createFromParcel(Parcel source) {
			return new CloudItem(source);
		}

		@Override
		public CloudItem[] newArray(int size) {
			return new CloudItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	protected CloudItem(Parcel in) {
		path = in.readString();
		name = in.readString();
		int pos = in.readInt();
		type = pos == -1 ? null : ItemType.values()[pos];
	}

	/**
	 * Leaves every field null, so isFile and isFolder both return false for such an item.
	 */
	protected CloudItem() {
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public boolean isFile() {
		return type == ItemType.FILE;
	}

	public boolean isFolder() {
		return type == ItemType.FOLDER;
	}
}
