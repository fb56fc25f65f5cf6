/*
 * Holds the contacts provider URIs, column names, projections and selection strings used for
 * contact queries, choosing the selections once at class load by device and SDK level. hasContact
 * checks whether a column yields a non-null first value, and loadContactPhoto decodes a stored
 * photo blob into a Bitmap.
 */
package app.files;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import app.log.AnalyticsTracker;

public class ContactsHelper {

    public static String displayNameAltColumn = "display_name_alt";
    public static String sortKeyColumn = "sort_key";
    public static String sortKeyAltColumn = "sort_key_alt";
    public static Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
    static Uri contactsFilterUri = ContactsContract.Contacts.CONTENT_FILTER_URI;
    /**
     * Repeats DISPLAY_NAME so it has the same four positions as projectionWithAlt, with a display
     * name at index 2 in either case.
     */
    public static String[] basicProjection = {ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.PHOTO_ID};

    public static String[] projectionWithAlt = {ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            displayNameAltColumn,
            ContactsContract.Contacts.PHOTO_ID};

    public static String phoneNumberSelection;
    public static String visibleGroupSelection;

    static {
        // Kindle Fire gets no selections at all. From Android O the visible-group clause is
        // dropped, so phoneNumberSelection is has_phone_number=1. Earlier releases use
        // in_visible_group=1 AND has_phone_number=1 for phone numbers and in_visible_group=1 for
        // visible contacts.
        String visibleContacts = null, numberSelection = null;
        if (DisplayUtils.isKindleFire()) {
            visibleContacts = null;
            numberSelection = null;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            visibleContacts = "";
            numberSelection = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";
        } else {
            visibleContacts = ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1";
            numberSelection = visibleContacts + " AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";
        }
        visibleGroupSelection = visibleContacts;
        phoneNumberSelection = numberSelection;
    }

    /** Returns true if the contacts provider has a non-null value for the given column. */
    public static boolean hasContact(Context context, String id) {
        Cursor c = null;
        try {
            // The id argument is used as the projection column name, not as a row id, and only the
            // first row of the whole contacts table is checked.
            c = context.getContentResolver().query(contactsUri, new String[]{id}, null, null, null);
            if ((c != null) && c.moveToFirst() && (!c.isNull(0))) {
                return true;
            }
        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException from the query is logged and reported as false.
            AnalyticsTracker.logError(ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return false;
    }

    public static Bitmap loadContactPhoto(Context context, long id, BitmapFactory.Options options) {
        Cursor cursor = null;
        Bitmap bt = null;
        try {
            // The id is appended to the Data table URI, so it must be a data row id, and only the
            // photo blob column is read.
            cursor = context.getContentResolver().query(
                    ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id),
                    new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO},
                    null, null, null);
            // With no row or a null blob the method returns null; options go to decodeByteArray
            // unchanged, so the caller controls sampling.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                byte[] bytes = cursor.getBlob(0);
                bt = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bt;
    }
}
