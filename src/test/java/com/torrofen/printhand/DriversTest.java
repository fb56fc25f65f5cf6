/*
 * Drives the drivers browser end to end under Robolectric. openDrivers reaches the browser from
 * the launcher through Settings and About. waitFor idles the main looper until the progress view
 * is gone, and list lays the fragment's RecyclerView out at a fixed tall size so that its rows get
 * view holders. The test takes the first driver in the view model's tree through firstDriver and
 * sends part of its name as an ACTION_SEARCH intent. It then checks every result row and the saved
 * recent query, and checks that clicking the driver's row starts DriverActivity with that name as
 * its title and some options loaded.
 */
package com.torrofen.printhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.mail.LocalPrinter;
import com.torrofen.printhand.ui.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import app.print.FileNode;
import app.printer.job.DriverEntry;

/** The drivers browser lists the driver tree, finds a driver by a part of its name and opens it. */
@RunWith(RobolectricTestRunner.class)
public class DriversTest {

    /**
     * Polls for up to 30 seconds. Each round first fails the test if the deadline has passed, then
     * idles the main looper so posted work runs, then sleeps 20 ms so background loading can
     * progress.
     */
    private static void waitFor(View progress) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (progress.getVisibility() != View.GONE) {
            assertTrue("nothing loaded", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs whatever was posted along with hiding the progress, before the caller
        // reads the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so pending fragment transactions are applied. findFragmentById must find a
     * fragment in R.id.container, and requireView throws if that fragment has no view yet.
     */
    private static RecyclerView list(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.getSupportFragmentManager().findFragmentById(R.id.container)
                .requireView().findViewById(R.id.list);
        // Robolectric runs no real layout pass here, so the list is measured and laid out by hand
        // at 1080 by 8000 pixels. RecyclerView only creates holders for rows that fit, so
        // findViewHolderForAdapterPosition gives null for rows below that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    /**
     * Depth first, with children before the node's own entries. The first child subtree that holds
     * any entry wins, and the node's first entry is used only when no child has one. Returns null
     * when the whole tree has no entry.
     */
    private static DriverEntry firstDriver(FileNode node) {
        for (FileNode child : node.children) {
            DriverEntry found = firstDriver(child);
            if (found != null) return found;
        }
        return node.entries.isEmpty() ? null : node.entries.get(0);
    }

    /**
     * Taps the launcher's more button and its Settings item, then the About page and its
     * supported drivers row, and opens the list it starts.
     */
    private static ActivityController<DriversActivity> openDrivers() throws Exception {
        ActivityMain main = (ActivityMain) AppHost.launch();
        ViewGroup bar = main.getUiHelper().getActionBarView();
        // The action bar view's last child is clicked as the more button. The popup it shows is
        // the one Robolectric records as the latest.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow's stored listener is invoked directly with menu item 0, as a tap on that item
        // would.
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().getItem(0));
        // Robolectric only records started activities, so SettingsActivity is built here from
        // LocalPrinter.started(main).
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, LocalPrinter.started(main)).setup().get();
        // Row 5 is clicked and the list is fetched again, because the click changes what the list
        // shows. Row 5 of the new list must then be the supported drivers row, which the assertion
        // checks.
        list(settings).findViewHolderForAdapterPosition(5).itemView.performClick();
        View row = list(settings).findViewHolderForAdapterPosition(5).itemView;
        assertEquals(settings.getString(R.string.supported_drivers), ((TextView) row.findViewById(R.id.primary_text)).getText().toString());
        row.performClick();
        // Returns the controller rather than the activity, so the test can later deliver a new
        // intent through it.
        return Robolectric.buildActivity(DriversActivity.class, LocalPrinter.started(settings)).setup();
    }

    @Test
    public void listsDriversSearchFindsOneByPartOfItsNameAndOpensIt() throws Exception {
        ActivityController<DriversActivity> controller = openDrivers();
        DriversActivity drivers = controller.get();
        waitFor(drivers.findViewById(R.id.progress));
        assertTrue(list(drivers).getAdapter().getItemCount() > 0);

        // ViewModelProvider with the activity as owner returns the instance already held for that
        // activity, so this is the branch it loaded and shows.
        FileNode tree = new ViewModelProvider(drivers).get(DriversActivity.DriversViewModel.class)
                .getBranchLiveData().getValue();
        DriverEntry driver = firstDriver(tree);
        assertNotNull(driver);
        // A part of one word of its name, in other case.
        String word = driver.printerName.split(" ")[driver.printerName.split(" ").length - 1];
        // Example: a name ending in the word "Laser" gives word "Laser" of length 5, so
        // substring(0, max(3, 4)) is "Lase", uppercased to "LASE".
        String part = word.substring(0, Math.max(3, word.length() - 1)).toUpperCase();

        // The search as the singleTop activity gets it from its search view (Robolectric's
        // SearchManager has no searchable info, so the system's part is done here).
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, part));
        // Re-read after newIntent, so the rows are laid out again for the results.
        RecyclerView results = list(drivers);
        assertTrue(results.getAdapter().getItemCount() > 0);
        int position = -1;
        // Every result row must contain the part, ignoring case. position is set to the row whose
        // text equals the driver's full name. The loop relies on the 8000 pixel layout giving each
        // row a holder.
        for (int i = 0; i < results.getAdapter().getItemCount(); i++) {
            String name = ((TextView) results.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text))
                    .getText().toString();
            assertTrue(name, name.toLowerCase().contains(part.toLowerCase()));
            if (name.equals(driver.printerName)) position = i;
        }
        assertTrue(driver.printerName, position >= 0);

        // The query is kept as a recent suggestion.
        try (Cursor recent = drivers.getContentResolver().query(Uri.parse("content://"
                + drivers.getString(R.string.drivers_search_suggestions_authority) + "/suggestions"),
                null, null, null, null)) {
            assertTrue(recent.moveToFirst());
            assertEquals(part, recent.getString(recent.getColumnIndexOrThrow("query")));
        }

        results.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The click only records the intent, so DriverActivity is built from it by hand below.
        Intent open = shadowOf(drivers).getNextStartedActivity();
        assertEquals(DriverActivity.class.getName(), open.getComponent().getClassName());
        DriverActivity screen = Robolectric.buildActivity(DriverActivity.class, open).setup().get();
        assertEquals(driver.printerName, screen.getTitle().toString());
        RecyclerView options = screen.findViewById(R.id.list);
        // The options load after the screen is set up. This is the same 30 second poll as waitFor,
        // but it waits on the adapter's item count.
        long end = System.currentTimeMillis() + 30000;
        while (options.getAdapter().getItemCount() == 0) {
            assertTrue("no options loaded", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
