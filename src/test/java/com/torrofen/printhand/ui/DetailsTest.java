package com.torrofen.printhand.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.AppHost;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.phone.ActivityDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * Shared text and viewed links open ActivityDetails on the web pages pane with what was shared;
 * a refused permission shows why until it is granted; sources the emulated device has no
 * dashboard button for open their panes too.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    private Fragment open(Intent intent) {
        ActivityDetails details = Robolectric.buildActivity(ActivityDetails.class, intent).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return details.getSupportFragmentManager().findFragmentById(R.id.details_content);
    }

    @Test
    public void sharedLinksPermissionPaneAndPhoneSourcesOpen() throws Exception {
        AppHost.launch();
        Fragment sent = open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1/page.html"));
        assertEquals(FragmentDetailsWeb.class, sent.getClass());
        assertEquals("ACTION_SEND", sent.getArguments().getString("intentAction"));
        assertEquals("http://127.0.0.1/page.html", sent.getArguments().getString(Intent.EXTRA_TEXT));

        Fragment viewed = open(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/doc.html")));
        assertEquals(FragmentDetailsWeb.class, viewed.getClass());
        assertEquals("http://127.0.0.1/doc.html", viewed.getArguments().getString("intentData"));

        // Contacts ask for their permission; refused, the pane tells why, and once it is granted
        // (in the settings) returning to the screen opens the contacts again.
        ActivityController<ActivityDetails> contacts = Robolectric.buildActivity(ActivityDetails.class,
                new Intent().putExtra("type", "contacts")).setup();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(contacts.get()).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        contacts.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FragmentDetailsPermissionRequired.class, contacts.get().getSupportFragmentManager()
                .findFragmentById(R.id.details_content).getClass());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        contacts.pause().resume();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FragmentDetailsContacts.class, contacts.get().getSupportFragmentManager()
                .findFragmentById(R.id.details_content).getClass());

        // The sources the dashboard shows only on a phone with telephony open the same way.
        for (String type : new String[] {"messages", "call_log"}) {
            Fragment pane = open(new Intent().putExtra("type", type));
            assertEquals(FragmentDetails.newInstance(type, false).getClass(), pane.getClass());
            assertNotNull(type, pane.getView());
        }
    }
}
