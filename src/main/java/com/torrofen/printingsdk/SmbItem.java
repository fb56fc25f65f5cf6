/*
 * SmbItem carries a type, a name and a URI as three strings across a Parcel. The private Parcel
 * constructor reads them back in the same order that writeToParcel writes them.
 */
package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

public class SmbItem implements Parcelable {

    public static final Creator<SmbItem> CREATOR = new Creator<SmbItem>() {
        @Override
        public SmbItem createFromParcel(Parcel source) {
            return new SmbItem(source);
        }

        @Override
        public SmbItem[] newArray(int size) {
            return new SmbItem[size];
        }
    };

    private String type;

    private String name;

    private String uri;

    public SmbItem(String type, String name, String uri) {
        this.type = type;
        this.name = name;
        this.uri = uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the reads in SmbItem(Parcel); swapping either side would mix
        // up the fields.
        dest.writeString(type);
        dest.writeString(name);
        dest.writeString(uri);
    }

    protected SmbItem(Parcel in) {
        this.type = in.readString();
        this.name = in.readString();
        this.uri = in.readString();
    }

    public String getUri() {
        return uri;
    }

}
