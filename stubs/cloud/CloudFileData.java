// Stand-in for the Box OneCloud SDK's CloudFileData (the SDK is not served): a file handed over
// by the cloud app, as its name, MIME type and a URL that its content is read from.
package cloud;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class CloudFileData implements Parcelable {

    private final String fileName;
    private final String mimeType;
    private final String url;

    public CloudFileData(String fileName, String mimeType, String url) {
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public InputStream openStream() throws IOException {
        return new URL(url).openStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(mimeType);
        dest.writeString(url);
    }

    public static final Creator<CloudFileData> CREATOR = new Creator<CloudFileData>() {
        @Override
        public CloudFileData createFromParcel(Parcel in) {
            return new CloudFileData(in.readString(), in.readString(), in.readString());
        }

        @Override
        public CloudFileData[] newArray(int size) {
            return new CloudFileData[size];
        }
    };
}
