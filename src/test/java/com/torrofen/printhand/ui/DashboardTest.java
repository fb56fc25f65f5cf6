/*
 * Walks every child of the launcher's button holder, clicking each one and identifying it by its
 * String tag, then checks the Intent it started. A button can lead to the document picker, the
 * gallery picker, the text preview carrying the clipboard text, Facebook, or ActivityDetails,
 * whose pane is then built and inspected. The test ends with the purchase button, polling the main
 * looper until one of two dialog fragments appears.
 */
package com.torrofen.printhand.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentManager;

import com.torrofen.printhand.App;
import com.torrofen.printhand.App;
import com.torrofen.printhand.AppHost;
import com.torrofen.printhand.GalleryPickerActivity;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.phone.ActivityDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every dashboard button of the launcher opens its picker, activity or details pane. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void eachSourceButtonOpensItsScreen() throws Exception {
        // The clipboard is filled before any click so the clipboard button has text to pass on as
        // EXTRA_TEXT, which is checked against "hello" below.
        Activity main = AppHost.launch();
        ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("note", "hello"));
        ViewGroup holder = main.findViewById(R.id.btn_holder);
        for (int i = 0; i < holder.getChildCount(); i++) {
            View button = holder.getChildAt(i);
            String type = (String) button.getTag();
            button.performClick();
            // A click may post its work; idling the main looper runs it before the started intent
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent from the shadow's queue, so each turn sees
            // only the intent its own click started.
            Intent next = shadowOf(main).getNextStartedActivity();
            // The tag is the failure message, naming the button that started nothing.
            assertNotNull(type, next);
            switch (type) {
                case "files":
                    assertEquals(Intent.ACTION_OPEN_DOCUMENT, next.getAction());
                    break;
                case "gallery":
                    assertEquals(GalleryPickerActivity.class.getName(), next.getComponent().getClassName());
                    break;
                case "clipboard":
                    assertEquals(ActivityPreviewText.class.getName(), next.getComponent().getClassName());
                    assertEquals("hello", next.getStringExtra(Intent.EXTRA_TEXT));
                    break;
                case "facebook":
                    assertEquals(ActivityFacebook.class.getName(), next.getComponent().getClassName());
                    // Building ActivityFacebook with the started intent through setup checks that
                    // it creates, starts and resumes with that intent.
                    Robolectric.buildActivity(ActivityFacebook.class, next).setup();
                    break;
                default:
                    // Single-pane layout: the source opens as ActivityDetails with its pane.
                    assertEquals(type, ActivityDetails.class.getName(), next.getComponent().getClassName());
                    FragmentActivity details = Robolectric.buildActivity(ActivityDetails.class, next).setup().get();
                    shadowOf(Looper.getMainLooper()).idle();
                    FragmentDetails pane = (FragmentDetails) details.getSupportFragmentManager()
                            .findFragmentById(R.id.details_content);
                    // newInstance(type, false) is called only for its class, the pane type
                    // expected for that source tag.
                    assertEquals(FragmentDetails.newInstance(type, false).getClass(), pane.getClass());
                    assertNotNull(type, pane.getView());
            }
        }

        // Unpaid: the purchase button opens the store's payment dialog, or without store billing
        // checks the activation and offers to try again.
        main.findViewById(R.id.button_purchase).performClick();
        // getSupportFragmentManager needs a FragmentActivity, so the launched activity is cast to
        // one.
        FragmentManager fm = ((FragmentActivity) main).getSupportFragmentManager();
        // Polls up to 250 turns of 20 ms, about 5 seconds, and idles the looper each turn so
        // posted work can commit the dialog; the loop stops as soon as either tag is found.
        for (int i = 0; i < 250 && fm.findFragmentByTag("Payment") == null
                && fm.findFragmentByTag("DialogFragmentTryAgain") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // needsPurchaseFlow decides which of the two tags must be present, since the loop above
        // ends on either one.
        assertNotNull(fm.findFragmentByTag(((App) main.getApplication()).getPurchaseManager().needsPurchaseFlow()
                ? "Payment" : "DialogFragmentTryAgain"));
    }
}
