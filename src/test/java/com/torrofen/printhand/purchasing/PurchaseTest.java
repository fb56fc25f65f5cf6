package com.torrofen.printhand.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.huawei.hms.iap.Iap;
import com.torrofen.printhand.App;
import com.torrofen.printhand.AppHost;
import com.torrofen.printhand.huawei.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The dashboard's upgrade button and the payment dialogs it opens, as a user goes through them,
 * with the store's app on the device and the store stand-in answering unpaid unless a test sets
 * it paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private App app;
    private FragmentActivity main;

    @Before
    public void setUp() throws Exception {
        app = (App) RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.huawei.hwid";
        shadowOf(app.getPackageManager()).installPackage(store);
        main = (FragmentActivity) AppHost.launch();
    }

    @After
    public void tearDown() {
        Iap.setOwnedPurchases();
    }

    /** Idles the main looper until the fragment with the tag shows its dialog. */
    private Dialog dialogOf(String tag) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        DialogFragment f;
        while ((f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)) == null
                || f.getDialog() == null || !f.getDialog().isShowing()) {
            assertTrue(tag + " not shown", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return f.getDialog();
    }

    /** Checks the option and taps Continue. */
    private static void choose(Dialog dialog, int option) {
        ((RadioGroup) dialog.findViewById(option).getParent()).check(option);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The error dialog shown after the one given, once the main looper has run the result. */
    private AlertDialog errorAfter(AlertDialog before) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        AlertDialog d;
        while ((d = ShadowAlertDialog.getLatestAlertDialog()) == before || !d.isShowing()
                || !app.getString(R.string.error).equals(String.valueOf(shadowOf(d).getTitle()))) {
            assertTrue("no error shown", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return d;
    }

    private String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void unpaidUpgradeFailsAndRestoreIsRefused() throws Exception {
        View banner = main.findViewById(R.id.purchase_holder);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // Upgrade through the store: it has no product, so the upgrade fails and the gate stays.
        main.findViewById(R.id.button_purchase).performClick();
        choose(dialogOf("Payment"), R.id.new_upgrade);
        choose(dialogOf("PaymentUpgrade"), R.id.upgrade_store);
        AlertDialog error = errorAfter(null);
        assertTrue(message(error), message(error).startsWith(app.getString(R.string.upgrade_failed)));
        assertFalse(app.getPurchaseManager().isPremium());
        assertEquals(View.VISIBLE, banner.getVisibility());
        error.dismiss();

        // Restore with an activation code: an empty code is refused, and a code meets the
        // licence server's failure (no network here); both report a failed upgrade.
        for (String code : new String[] {"", "abcd-1234 "}) {
            main.findViewById(R.id.button_purchase).performClick();
            choose(dialogOf("Payment"), R.id.restore_upgrade);
            choose(dialogOf("PaymentRestore"), R.id.restore_web);
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.activation_code_required), String.valueOf(shadowOf(ask).getTitle()));
            ((EditText) shadowOf(ask).getView()).setText(code);
            ask.getButton(Dialog.BUTTON_POSITIVE).performClick();
            error = errorAfter(ask);
            assertTrue(message(error), message(error).startsWith(app.getString(R.string.upgrade_failed)));
            assertFalse(app.getPurchaseManager().isPremium());
            error.dismiss();
        }
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void paidStoreRestoresPremium() throws Exception {
        // The start checked the store unpaid; the purchase is made elsewhere, set by this test.
        assertFalse(app.getPurchaseManager().isPremium());
        Iap.setOwnedPurchases("{\"productId\":\"premium\",\"purchaseState\":0}");

        main.findViewById(R.id.button_purchase).performClick();
        choose(dialogOf("Payment"), R.id.restore_upgrade);
        Dialog restore = dialogOf("PaymentRestore");
        // With the store's app present, restoring from the store is preselected.
        assertEquals(R.id.restore_store, ((RadioGroup) restore.findViewById(R.id.restore_store).getParent())
                .getCheckedRadioButtonId());
        choose(restore, R.id.restore_store);

        assertTrue(app.getPurchaseManager().isPremium());
        assertEquals(app.getString(R.string.upgrade_successfully_text, app.getString(R.string.app_name)),
                ShadowToast.getTextOfLatestToast());
        // The dashboard hears the change and hides its upgrade banner.
        assertEquals(View.GONE, main.findViewById(R.id.purchase_holder).getVisibility());
    }

    @Test
    public void disabledStoreIsOfferedUncheckedInUpgradeAndRestore() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.huawei.hwid";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        store.applicationInfo.enabled = false;
        shadowOf(app.getPackageManager()).installPackage(store);
        // Upgrade, then restore: with nothing checked, Continue runs no store path.
        int[][] choices = {{R.id.new_upgrade, R.id.upgrade_store}, {R.id.restore_upgrade, R.id.restore_store}};
        for (int[] choice : choices) {
            main.findViewById(R.id.button_purchase).performClick();
            choose(dialogOf("Payment"), choice[0]);
            Dialog dialog = dialogOf(choice[0] == R.id.new_upgrade ? "PaymentUpgrade" : "PaymentRestore");
            View option = dialog.findViewById(choice[1]);
            assertFalse(option.isEnabled());
            assertEquals(-1, ((RadioGroup) option.getParent()).getCheckedRadioButtonId());
            dialog.dismiss();
        }
    }
}
