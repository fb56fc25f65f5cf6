package com.torrofen.printingsdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An SMB entry for first-version clients: a type code (2 workgroup, 4 server, 0 other), the name
 * with a trailing slash, the path (URI) and a label.
 */
public class SmbFile implements Parcelable {

    public static final Creator<SmbFile> CREATOR = new Creator<SmbFile>() {
        @Override
        public SmbFile createFromParcel(Parcel source) {
            return new SmbFile(source.readInt(), source.readString(), source.readString(), source.readString());
        }

        @Override
        public SmbFile[] newArray(int size) {
            return new SmbFile[size];
        }
    };

    private final int type;
    private final String name;
    private final String path;
    private final String label;

    public SmbFile(int type, String name, String path, String label) {
        this.type = type;
        this.name = name;
        this.path = path;
        this.label = label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match CREATOR, which reads type, name, path, label in turn.
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(label);
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
