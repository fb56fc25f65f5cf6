/*
 * Creates details-pane fragments by source type and holds the arguments they share. newInstance
 * packs the type, the tablet flag and, for cloud sources, a service name into a Bundle, and
 * create2 picks the subclass. getType2 reads the type back, and the dashboards compare it to
 * decide whether to replace the pane. The dashboards call clear before they remove or replace a
 * fragment.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;

public class FragmentDetails extends Fragment {

    /**
     * Maps the type to a subclass; "calendar" and "call_log" share one class, as do the three
     * cloud types. Any unlisted type, such as "splash", gets FragmentDetailsBase. str must not be
     * null, since a switch on a null String throws NullPointerException.
     */
    public static FragmentDetails create2(Bundle bundle, String str) {
        FragmentDetails details;
        switch (str) {
            case "emails":
                details = new FragmentDetailsEmails();
                break;
            case "contacts":
                details = new FragmentDetailsContacts();
                break;
            case "fb_albums":
                details = new FragmentDetailsFBAlbums(); 
                break;
            case "calendar":
            case "call_log":
                details = new FragmentDetailsCalendar();
                break;
            case "web_pages":
                details = new FragmentDetailsWeb();
                break;
            case "google_docs":
                details = new FragmentDetailsGDrive();
                break;
            case "gmail":
                details = new FragmentDetailsGmail();
                break;
            case "messages":
                details = new FragmentDetailsMessages();
                break;
            case "evernote":
                details = new FragmentDetailsEvernote();
                break;
            case "files":
                details = new FragmentDetailsFiles();
                break;
            case "box":
            case "dropbox":
            case "skydrive":
                details = new FragmentDetailsCloudService();
                break;
            default:
                details = new FragmentDetailsBase();
                break;
        }
        details.setArguments(bundle);
        return details;
    }

    public static FragmentDetails newInstance(String type, boolean isTablet) {
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putBoolean("is_tablet", isTablet);
        // Example: "skydrive" stores service "onedrive", and create2 then returns a
        // FragmentDetailsCloudService.
        if ("box".equals(type)) {
            bundle.putString("service", "box");
        }
        if ("dropbox".equals(type)) {
            bundle.putString("service", "dropbox");
        }
        if ("skydrive".equals(type)) {
            bundle.putString("service", "onedrive");
        }
        return create2(bundle, type);
    }

    /**
     * Empty in this class. The dashboards call it just before removing or replacing a details
     * fragment.
     */
    public void clear() {
    }

    public String getType2() {
        // Returns "" when no arguments were set, so such a fragment never matches a requested
        // type.
        return getArguments() != null ? getArguments().getString("type") : "";
    }

    public boolean isTablet() {
        // Arguments must be set, as newInstance does; otherwise this throws.
        return getArguments().getBoolean("is_tablet");
    }

    /**
     * Shows the permission required screen.
     * Its parent container id depends on the hosting activity.
     */
    void showPermissionRequired(String[] permissions, int requestCode) {
        // ActivityDetails and ActivityPrinterDetails host the pane in details_content; two-pane
        // dashboards use R.id.details.
        int parentId = requireActivity() instanceof ActivityDetails ||
                requireActivity() instanceof ActivityPrinterDetails

                ? R.id.details_content
                : R.id.details;
        FragmentDetailsPermissionRequired.showPermissionDenied(getParentFragmentManager(),
                parentId, permissions, requestCode, getType2(), getArguments(), null);
    }

}
