package model;

import android.net.Uri;

/**
 * An image, audio or video part, read through the content URI it is stored under.
 */
public class MediaPart {

    private final Uri uri;

    public MediaPart(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isEmpty() {
        return uri == null;
    }
}
