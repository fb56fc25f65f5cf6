/*
 * Holds DRM content bytes with a content URI; the constructor rejects a null contentId or null
 * data, and contentId itself is not kept.
 */
package app.mms;

import android.net.Uri;

public class DrmContent {

    private final Uri contentUri;
    private final byte[] data;

    public DrmContent(final String contentId, final Uri contentUri, final byte[] data) {
        if ((contentId == null) || (data == null)) {
            throw new IllegalArgumentException("Content-Type or data may not be null.");
        }
        this.contentUri = contentUri;
        this.data = data;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show through.
     */
    public byte[] getData() {
        return this.data;
    }
    
    public byte[] getTransferData() {
        return null;
    }

    public String getContentType() {
        return null;
    }

}
