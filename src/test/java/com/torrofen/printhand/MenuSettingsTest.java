/*
 * Checks that switching a dashboard source off in the menu settings removes its launcher button,
 * and that switching it back on restores the original list. buttons reads the tag of each child of
 * R.id.btn_holder in order. toggle starts settings from a live launcher controller, opens the menu
 * fragment and clicks the source's row. It then brings the launcher back through restart and
 * resume so the test can see whether the buttons follow.
 */
package com.torrofen.printhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.FragmentSettingsDetailsMenu;
import com.torrofen.printhand.ui.widget.MenuItemAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The menu screen switches dashboard sources off and on; the dashboard follows when it comes back. */
@RunWith(RobolectricTestRunner.class)
public class MenuSettingsTest {

    /**
     * Returns the tags in view order, so comparing with an earlier list also checks the order.
     */
    private static List<String> buttons(Activity main) {
        ViewGroup holder = main.findViewById(R.id.btn_holder);
        List<String> types = new ArrayList<>();
        for (int i = 0; i < holder.getChildCount(); i++) {
            types.add((String) holder.getChildAt(i).getTag());
        }
        return types;
    }

    /** Opens the menu page in settings, taps the source's row, and returns to the dashboard. */
    private static void toggle(ActivityController<ActivityMain> dashboard, String source) {
        SettingsActivity.start(dashboard.get(), false);
        // Robolectric only records the intent. The launcher is paused and stopped by hand, as it
        // would be behind a new activity.
        Intent intent = shadowOf(dashboard.get()).getNextStartedActivity();
        dashboard.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        settings.get().showFragment(FragmentSettingsDetailsMenu.class, R.string.menu_customize);
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = (ListView) settings.get().getSupportFragmentManager().findFragmentById(R.id.container)
                .requireView();
        MenuItemAdapter adapter = (MenuItemAdapter) rows.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by item id, and the last matching row wins.
            if (adapter.getItem(i).getId().equals(source)) position = i;
        }
        // The click must flip the checked state, whatever it was, so the same helper both disables
        // and enables a source.
        boolean was = rows.isItemChecked(position);
        rows.performItemClick(null, position, adapter.getItemId(position));
        assertEquals(!was, rows.isItemChecked(position));
        // Settings is destroyed before the launcher runs restart, start, resume and postResume,
        // the order of going back on a device.
        settings.pause().stop().destroy();
        dashboard.restart().start().resume().postResume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void disablingASourceRemovesItsButtonAndEnablingRestoresIt() throws Exception {
        // The launcher under a controller, so that it pauses and resumes around settings as it
        // does on a device (the splash it starts for a result plays no part here).
        ActivityController<ActivityMain> dashboard = Robolectric.buildActivity(ActivityMain.class).setup();
        Activity main = dashboard.get();
        List<String> before = buttons(main);
        assertTrue(before.toString(), before.contains("gallery"));

        toggle(dashboard, "gallery");
        List<String> without = buttons(main);
        assertFalse(without.toString(), without.contains("gallery"));
        assertEquals(before.size() - 1, without.size());

        toggle(dashboard, "gallery");
        // After two toggles the buttons equal the first list, order included.
        assertEquals(before, buttons(main));
    }
}
