/*
 * Box cloud item: a CloudItem that also carries the Box id that BoxCloudService puts in its API
 * URLs, for files as well as folders. The id takes part in equality and is written to a Parcel
 * after the superclass fields, then read back in that same order.
 */
package box;

import android.os.Parcel;
import android.os.Parcelable;

import app.cloud.CloudItem;

public class BoxFileItem extends CloudItem {
    /**
     * Parcelable creator that rebuilds items through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<BoxFileItem> CREATOR = new Parcelable.Creator<BoxFileItem>() {
        @Override
        public BoxFileItem createFromParcel(Parcel parcel) {
            return new BoxFileItem(parcel);
        }

        @Override
        public BoxFileItem[] newArray(int size) {
            return new BoxFileItem[size];
        }
    };
    private final String folderId;

    public BoxFileItem(String name, String path, CloudItem.ItemType type, String folderId) {
        super(name, path, type);
        this.folderId = folderId;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BoxFileItem)) {
            return false;
        } else {
            BoxFileItem item = (BoxFileItem) other;
            // Two items are equal only when the superclass comparison holds and their ids match.
            return super.equals(other) && item.folderId.equals(this.folderId);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // Written last, so the Parcel constructor must read it after super(parcel) has consumed
        // the superclass fields.
        parcel.writeString(this.folderId);
    }

    protected BoxFileItem(Parcel parcel) {
        super(parcel);
        this.folderId = parcel.readString();
    }

    public String getId() {
        return this.folderId;
    }
}
