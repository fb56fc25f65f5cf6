package util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import java.util.HashMap;
import java.util.Map;

import app.log.AnalyticsTracker;

/**
 * Looks up contact display names for phone numbers and addresses, caching each answer. An address
 * with no contact is returned as it is.
 */
public class ContactNameResolver {

    private final Context context;
    private final Map<String, String> cache = new HashMap<>();

    public ContactNameResolver(Context context) {
        this.context = context;
    }

    public String resolveName(String address) {
        if (address == null || address.isEmpty()) {
            return address;
        }
        String name = cache.get(address);
        if (name != null) {
            return name;
        }
        name = address;
        try (Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address)),
                new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
        }
        cache.put(address, name);
        return name;
    }
}
