/*
 * Stores DRM content through the MMS provider. saveDrmContent inserts an empty row at the drm URI,
 * writes the content's transfer data to that row's output stream when there is any, and returns
 * the row URI. A checked IOException leaves the method through rethrowUnchecked without being
 * wrapped.
 */
package app.mms;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.mms.util.SqliteWrapper;

import java.io.IOException;
import java.io.OutputStream;

public class DrmUtils {

    private final static Uri drmUri = Uri.parse("content://mms/drm");

    public static Uri saveDrmContent(final Context context, final DrmContent content) {
        try {
            Uri uri = null;
            final ContentResolver resolver = context.getContentResolver();
            // The row starts with no values; its data is written through the output stream
            // afterwards.
            final ContentValues values = new ContentValues(0);
            uri = SqliteWrapper.insert(context, resolver, drmUri, values);
            OutputStream o = null;
            try {
                o = resolver.openOutputStream(uri);
                final byte[] transferData = content.getTransferData();
                if (transferData != null) {
                    o.write(transferData);
                }
            } finally {
                if (null != o) {
                    // A failure on close is only logged, so the URI is still returned.
                    try {
                        o.close();
                    } catch (final IOException e) {
                        Log.e("DrmUtils", e.getMessage(), e);
                    }
                }
            }
            return uri;
        } catch (final IOException e) {
            // the method declares no checked exceptions; I/O failures pass through unchanged
            throw DrmUtils.<RuntimeException>rethrowUnchecked(e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site and erased at run time, so the cast
     * checks nothing and the original checked exception is thrown as it is. The RuntimeException
     * return type lets callers write throw, which makes the end of the method visible.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
