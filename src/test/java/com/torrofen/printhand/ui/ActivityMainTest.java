/*
 * Launches the app through AppHost and checks that the launcher lands on ActivityMain with the
 * splash flag already cleared, and that the button holder contains DashboardButton views.
 */
package com.torrofen.printhand.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;

import com.torrofen.printhand.AppHost;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.widget.DashboardButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

    @Test
    public void launcherShowsDashboardSourcesAfterSplash() throws Exception {
        Activity activity = AppHost.launch();
        assertEquals(ActivityMain.class, activity.getClass());
        assertFalse(BaseActivity.showSplash);
        ViewGroup buttons = activity.findViewById(R.id.btn_holder);
        // A non-empty holder shows that the sources were added; only the first child's type is
        // checked.
        assertTrue(buttons.getChildCount() > 0);
        assertTrue(buttons.getChildAt(0) instanceof DashboardButton);
    }
}
