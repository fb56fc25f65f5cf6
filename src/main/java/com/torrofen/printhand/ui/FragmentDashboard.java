/*
 * Builds the dashboard of print-source buttons and routes a tapped source to a separate activity,
 * a system picker or a details pane. reloadButtons checks the feature flags in a fixed order and
 * calls addMenuButton for each enabled source. addMenuButton keeps the "printhand_menu" table in
 * step and makes a DashboardButton only for enabled rows; the buttons are then sorted into the
 * btn_holder container. Each tap goes through itemClickListener to openItem, which records
 * currentType and either swaps the FragmentDetails in R.id.details, when onActivityCreated found
 * that frame visible, or starts an activity. Documents picked with request code 1015 come back
 * through onActivityResult.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.attrs.FeatureFlags;
import app.files.DisplayUtils;
import app.files.MenuDatabaseHelper;
import app.files.NetworkUtils;
import app.listener.OptionsReloadListener;
import app.log.AnalyticsTracker;
import app.print.PrintManager;
import app.printer.job.Printer2;

import com.torrofen.printhand.App;
import com.torrofen.printhand.GalleryPickerActivity;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.dialog.DialogFragmentPayment;
import com.torrofen.printhand.ui.dialog.DialogFragmentTryAgain;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;

import java.util.ArrayList;
import java.util.Collections;

public class FragmentDashboard extends Fragment implements OptionsReloadListener {

    /**
     * Shared by every instance. When it is true, onResume rebuilds the buttons and then sets it
     * back to false.
     */
    public static boolean refreshNeeded = false;

    /**
     * The view from this instance's most recent onCreateView.
     */
    ViewGroup rootView;
    /**
     * Replaced with a new list on each reloadButtons. openItem and onConfigurationChanged walk it
     * to uncheck every button except the selected one.
     */
    ArrayList<DashboardButton> buttons;
    BaseActivity activity;
    /**
     * Running slot counter for addMenuButton. reloadButtons resets it to -1, and each enabled flag
     * advances it by one, whether or not its button ends up shown.
     */
    int position;
    /**
     * Id of the source last opened, or "splash" for the empty details screen. onSaveInstanceState
     * saves it as "curType" unless it is "facebook".
     */
    String currentType;
    /**
     * True when the host activity has a visible R.id.details frame, so openItem fills that pane
     * instead of starting ActivityDetails.
     */
    boolean detailsVisible;
    
    /**
     * From DisplayUtils.isLargeScreen. When it is false, each button gets weight 1 to share the
     * column, and the value is also passed to details fragments and activities.
     */
    boolean isTablet;
    
    /**
     * Made in onCreateView. database is opened at the start of each reloadButtons and closed at
     * its end, so it is usable only during that call.
     */
    private MenuDatabaseHelper dbHelper;
	private SQLiteDatabase database;

	Button purchaseButton;

    /**
     * Created while the fragment is being constructed. openItem launches it for "gallery", and the
     * picked result comes back in onGalleryPicked.
     */
    private final ActivityResultLauncher<Void> galleryLauncher = GalleryPickerActivity.createPickerLauncher(this, this::onGalleryPicked);

    /**
     * Gives one source id its menu slot and, if the row is enabled, a button. An unseen id gets a
     * new enabled row at the counter position, and the rows at or after that slot move down by
     * one. For an existing row, the code reads column 2 as the enabled flag and column 1 as the
     * stored position. Example: with the counter at 3 and no row for "box", rows at 3 and 4 become
     * 4 and 5, "box" is inserted at 3, and its button is shown.
     */
    private void addMenuButton(String id) {
        // The counter is advanced before use, so after the reset to -1 the first source gets slot
        // 0.
        position = position + 1;
        // The stored position of an existing entry is used only for this button, not for the running counter
        int buttonPosition = position;
        Cursor cursor = database.query("printhand_menu",
               null, "id=?", new String[] { id }, null, null, null, null);

        boolean visible = false;
        if (!cursor.moveToFirst()) {
            // Shifts the later rows first, so the inserted row does not share its position with an
            // existing one.
            database.execSQL("UPDATE printhand_menu SET position = position + 1 WHERE position >= " + buttonPosition + ";");
            ContentValues cv = new ContentValues();
            cv.put("id", id);
            cv.put("position", buttonPosition);
            cv.put("enabled", true);
            database.insert("printhand_menu", null, cv);
            visible = true;
        } else {
            // Only a stored 1 counts as enabled. Any other value leaves visible false, so no
            // button is made.
            visible = cursor.getInt(2) == 1 ? true : false;
            // The stored position matters only for a shown button; a hidden row never reaches the
            // sort.
            buttonPosition = visible ? cursor.getInt(1) : buttonPosition;
        }
        cursor.close();
        if (visible) {
            // Icon and label are looked up by id in the NetworkUtils maps. The tag set on the next
            // line is what openItem later receives as the type.
            DashboardButton button = new DashboardButton(getActivity(), NetworkUtils.iconResIds.get(id), getString(NetworkUtils.labelResIds.get(id)), null, buttonPosition);
            button.setTag(id);
            if (!isTablet) {
                // Phone layouts give each button an equal share of the container.
                button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
            buttons.add(button);
        }
    }

    /**
     * Rebuilds the whole button set from the feature flags and the menu table, then replaces the
     * container's views. rootView must already be inflated, which is why onCreateView calls this
     * only after inflating.
     */
    private void reloadButtons() {
        buttons = new ArrayList<>();
        position = -1;

        // Opened writable because addMenuButton may both shift rows and insert them.
        database = dbHelper.getWritableDatabase();

        FeatureFlags featureFlags = ((App) requireContext().getApplicationContext()).getAppComponent();
        if (featureFlags.isScan()) {
            PrintManager instance = ((App) requireContext().getApplicationContext()).getDriverInstaller();
            // Scan is offered only when there is a current printer with a SANE device and a
            // scanner. The cast requires that printer to be a Printer2.
            if (instance.getCurrentPrinter() != null && ((Printer2) instance.getCurrentPrinter()).hasSaneDevice() && !((Printer2) instance.getCurrentPrinter()).isScannerNull()) {
                addMenuButton("scan");
            }
        }
        if (featureFlags.getIsSourceFiles()) {
            addMenuButton("files");
        }
        if (featureFlags.isSourceImages()) {
            addMenuButton("gallery");
        }
        if (featureFlags.getIsSourceWeb()) {
            addMenuButton("web_pages");
        }
        if (featureFlags.isSourceDrive()) {
            addMenuButton("google_docs");
        }
        if (featureFlags.getHasMessagingSupport()) {
            addMenuButton("messages");
        }
        if (featureFlags.isSourceGmail()) {
            addMenuButton("gmail");
        }
        if (featureFlags.getIsSourceMail()) {
            addMenuButton("emails");
        }
        if (featureFlags.isSourceContacts()) {
            addMenuButton("contacts");
        }
        if (featureFlags.getIsSourceCalendar()) {
            addMenuButton("calendar");
        }
        if (featureFlags.getHasCallLogSourceEnabled()) {
            addMenuButton("call_log");
        }
        if (featureFlags.isSourceFacebook()) {
            addMenuButton("facebook");
        }
        if (featureFlags.getIsSourceBox()) {
            addMenuButton("box");
        }
        if (featureFlags.getIsSourceDropbox()) {
            addMenuButton("dropbox");
        }
        if (featureFlags.isSourceOnedrive()) {
            addMenuButton("skydrive");
        }
        if (featureFlags.getIsSourceEvernote()) {
            addMenuButton("evernote");
        }
        if (featureFlags.isSourceClipboard()) {
            addMenuButton("clipboard");
        }

        // Closed after every addMenuButton call. Calling addMenuButton after this point would use
        // a closed database.
        if (database != null) {
            database.close();
        }

        // Ordered by DashboardButton's own comparison, so the screen order can differ from the
        // flag order above.
        Collections.sort(buttons);
        ViewGroup container = rootView.findViewById(R.id.btn_holder);
        // Clears the old views so a rebuild does not add a second set of buttons.
        container.removeAllViews();
        for (View button : buttons) {
            // Every button shares one listener, and the view tag tells openItem which source was
            // tapped.
            button.setOnClickListener(itemClickListener);
            container.addView(button);
        }
    }

    /**
     * Reuses the picker's returned intent so its data and clip data reach ActivityPreviewImages
     * unchanged. A null result, or one with neither a URI nor clip data, opens nothing.
     */
    private void onGalleryPicked(Intent intent) {
        if (intent != null && (intent.getData() != null || intent.getClipData() != null)) {
            intent.setClass(requireContext(), ActivityPreviewImages.class);
            intent.putExtra("type", "gallery");
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Not attached here; the fragment manager adds the returned view to the container.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_dashboard, container, false);

        // Requires the host to be a BaseActivity.
        activity = (BaseActivity) getActivity();
        isTablet = DisplayUtils.isLargeScreen(activity);

        // Must exist before reloadButtons, which opens the database through it.
        dbHelper = new MenuDatabaseHelper(activity);
        reloadButtons();
                
        purchaseButton = (Button) rootView.findViewById(R.id.button_purchase);
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Users who need the purchase flow get the payment dialog; everyone else goes to
                // the activation check.
                if (((App) requireContext().getApplicationContext()).getPurchaseManager().needsPurchaseFlow()) {
                    new DialogFragmentPayment().show(getParentFragmentManager(), "Payment");
                } else {
                    DialogFragmentTryAgain.checkActivation(activity);
                }
            }
        });
        
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        ((App) requireContext().getApplicationContext()).getPurchaseManager().removeListener(this);
    }
       
    @Override
    public void onResume() {
        super.onResume();

        // Brings the purchase banner up to date before the buttons are reloaded.
        onOptionsReload();

        ((App) requireContext().getApplicationContext()).getPurchaseManager().addListener(this);

        // Also rebuilds whenever a current printer exists, because the scan button depends on that
        // printer's scanner.
        if (refreshNeeded || ((App) requireContext().getApplicationContext()).getDriverInstaller().getCurrentPrinter() != null) {
            reloadButtons();
            refreshNeeded = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // "facebook" is left out so a restore does not reopen the separate Facebook screen;
        // onActivityCreated drops "scan" for the same reason.
        if (!"facebook".equals(currentType)) {
            outState.putString("curType", currentType);
        }
    }

    /**
     * Hides the purchase holder for premium users and shows it otherwise. When rootView is still
     * null or the fragment is detached, the exception is logged instead of thrown.
     */
    @Override
    public void onOptionsReload() {
        try {
            rootView.findViewById(R.id.purchase_holder).setVisibility(((App) requireContext().getApplicationContext()).getPurchaseManager().isPremium() ? View.GONE : View.VISIBLE);
        } catch (Exception e) {
            AnalyticsTracker.logError(e);
        }
    }

    /**
     * Opens one source by type. "facebook" and "scan" start their own activities, "gallery" and
     * "files" launch pickers, and "clipboard" previews text. Any other type fills the details pane
     * in two-pane layouts or starts ActivityDetails otherwise. currentType is set first, so
     * onSaveInstanceState stores the last type even when it opens a separate screen.
     */
    void openItem(String type) {
        currentType = type;
        if (type != null && type.equals("facebook")) {
            // Clears and removes any details fragment, so the pane does not keep stale content
            // while the separate screen is open.
            FragmentDetails details = (FragmentDetails)getParentFragmentManager().findFragmentById(R.id.details);        
            
            if (details != null) {
                details.clear();                        
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                ft.remove(details);
                ft.commit();                        
            }
            
            Intent intent = new Intent();
            intent.setClass(getActivity(), ActivityFacebook.class);
            intent.putExtra("type", currentType);
            intent.putExtra("isTablet", isTablet);
            startActivity(intent);
        } else if (currentType != null && currentType.equals("scan")) {
            FragmentDetails details = (FragmentDetails)getParentFragmentManager().findFragmentById(R.id.details);        

            if (details != null) {
                details.clear();                        
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                ft.remove(details);
                ft.commit();                        
            }

            Intent intent = new Intent();
            intent.setClass(getActivity(), ActivityScan.class);
            intent.putExtra("type", currentType);
            intent.putExtra("isTablet", isTablet);
            startActivity(intent);
        } else if (currentType != null && currentType.equals("gallery")) {
            galleryLauncher.launch(null);
        } else if (currentType != null && currentType.equals("clipboard")) {

            ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // Only clips that declare a text MIME type are printed; an empty or non-text clipboard
            // shows a toast instead.
            if (clipboard == null || !clipboard.hasPrimaryClip() || clipboard.getPrimaryClipDescription() == null
                    || !clipboard.getPrimaryClipDescription().hasMimeType("text/*")) {
                Toast.makeText(requireContext().getApplicationContext(), R.string.nothing_to_print__clipboard_is_empty, Toast.LENGTH_LONG).show();
            } else {
                // Only the first clip item is used, and both its text and its URI are passed on to
                // ActivityPreviewText.
                ClipData.Item clipboardItem = clipboard.getPrimaryClip() != null ? clipboard.getPrimaryClip().getItemAt(0) : null;
                CharSequence clipText = null;
                Uri uri = null;
                if (clipboardItem != null ) {
                    clipText = clipboardItem.getText();
                    uri = clipboardItem.getUri();
                }
                Activity activity = requireActivity();
                activity.startActivity(new Intent(activity, ActivityPreviewText.class).putExtra(Intent.EXTRA_TEXT, clipText).setData(uri));
            }
        } else if (currentType != null && currentType.equals("files")) {
            FragmentDetails details = (FragmentDetails)getParentFragmentManager().findFragmentById(R.id.details);

            if (details != null) {
                details.clear();
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                ft.remove(details);
                ft.commit();
            }

            Intent intent = new Intent();

            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // Limits the picker to the formats listed here. setType below still has to be set for
            // the intent to resolve.
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
                    "application/pdf",
                    "application/msword",
                    "application/vnd.ms-word.document.macroenabled.12",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "application/vnd.ms-excel",
                    "application/vnd.ms-excel.sheet.macroenabled.12",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    "application/vnd.ms-powerpoint",
                    "application/vnd.ms-powerpoint.presentation.macroenabled.12",
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                    "application/haansofthwp","text/plain",
                    "image/bmp", "image/gif", "image/png", "image/jpeg", "image/webp"});

            intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
            intent.setType("*/*");

            // Show the file picker dialog
            try {
                // Request code 1015 is the one onActivityResult checks for.
                startActivityForResult(intent, 1015);
            } catch (ActivityNotFoundException e) {
                AnalyticsTracker.logError(e);
                // Falls back to ACTION_GET_CONTENT in a chooser when nothing handles
                // ACTION_OPEN_DOCUMENT, and keeps the same MIME filter.
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, null), 1015);
            }
        } else if (detailsVisible) {
            // Checks the tapped button and unchecks the rest. When no button has this tag, for
            // example a source no longer enabled, it falls back to "splash".
            if (currentType != null && !"splash".equals(currentType)) {
                DashboardButton selected = (DashboardButton) rootView.findViewWithTag(currentType);
                if (selected != null) {
                    selected.setChecked(true);
                    for (DashboardButton button : buttons) {
                        if (selected != button) {
                            button.setChecked(false);
                        }
                    }
                } else {
                    currentType = "splash";
                }
            }
            
            FragmentDetails details = (FragmentDetails)getParentFragmentManager().findFragmentById(R.id.details);        
            // The pane is replaced only when it shows a different type, so tapping the current
            // source again keeps its fragment and state. getType2 returns "" for a fragment
            // without arguments, so that fragment is always replaced.
            if (details == null || !currentType.equals(details.getType2())) {
                if (details != null) {
                    details.clear();                                        
                }
                details = FragmentDetails.newInstance(currentType, isTablet);
            
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                ft.replace(R.id.details, details);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // A commit after the state has been saved throws; the error is logged and the pane
                // stays unchanged.
                try {
                        ft.commit();
                } catch (Exception e) {
                    AnalyticsTracker.logError(e);
                }
            }
        } else {
            // Single-pane layout: the details open as their own activity.
            Intent intent = new Intent();
            intent.setClass(getActivity(), ActivityDetails.class);
            intent.putExtra("type", currentType);
            startActivity(intent);
        }
    }

    /**
     * New views are built here, so their checked state is restored from currentType. On tablets a
     * "splash" selection, including a fallback from a vanished button, re-creates the splash pane.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        reloadButtons();
        
        if (isTablet) {
            if (currentType != null && !"splash".equals(currentType)) {
                DashboardButton selected = (DashboardButton) rootView.findViewWithTag(currentType);
                if (selected != null) {
                    selected.setChecked(true);
                    for (DashboardButton button : buttons) {
                        if (selected != button) {
                            button.setChecked(false);
                        }
                    }
                } else {
                    currentType = "splash";
                }
            }
            if ("splash".equals(currentType)) {
                FragmentDetails details = FragmentDetails.newInstance("splash", isTablet);
                FragmentTransaction ft = getParentFragmentManager().beginTransaction();
                ft.replace(R.id.details, details);
                ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                // Allows the commit even if the state is already saved, because a configuration
                // change can arrive at that point.
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Assigned when the fragment is constructed, so it exists before onCreateView first calls
     * reloadButtons.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openItem((String) v.getTag());
        }
    };

    /**
     * Decides the layout mode, restores the saved type and opens it in the pane. Scan and Facebook
     * are cleared because they run as separate activities. Example: a restored "calendar" on a
     * two-pane layout calls openItem("calendar") and replaces the details fragment. A null type
     * there becomes "splash".
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View detailsFrame = getActivity().findViewById(R.id.details);
        detailsVisible = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

        if (savedInstanceState != null) {
            currentType = savedInstanceState.getString("curType");
        }

        if ("scan".equals(currentType)) {
            currentType = null;
        }

        if ("facebook".equals(currentType)) {
            currentType = null;
        }

        if (detailsVisible) {
            if (currentType == null) {
                currentType = "splash";
            }
            openItem(currentType);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful 1015 result with a data URI is handled. The content resolver's MIME
        // type picks the screen: "image/png" goes to ActivityPreviewImages, "text/html" to
        // ActivityDetails and "text/plain" to ActivityPreviewText. A null or other type goes to
        // ActivityPreviewFiles.
        if ((requestCode == 1015) && resultCode == Activity.RESULT_OK
                && data != null
                && data.getData() != null ) {
            // Tags the forwarded intent so the preview screen knows the document came from the
            // file picker.
            data.putExtra("type", "files");
            String type = requireContext().getContentResolver().getType(data.getData());
            if (type != null && type.contains("image")) {
                data.setClass(requireContext(), ActivityPreviewImages.class);
            } else if (type != null && type.contains("text/html")) {
                data.setClass(requireContext(), ActivityDetails.class);
            } else if (type != null && type.contains("text/plain")) {
                data.setClass(requireContext(), ActivityPreviewText.class);
            } else {
                data.setClass(requireContext(), ActivityPreviewFiles.class);
            }
            startActivity(data);
        } else {
            // Other request codes and failed results go to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


}
