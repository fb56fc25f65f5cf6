/*
 * Shows a dashboard of printer-source buttons, one for each category whose feature flag is on, and
 * routes a tap to an embedded details pane or to a separate details activity. onActivityCreated
 * checks for a visible details container, builds the buttons, restores the last chosen type and,
 * in two-pane layouts, picks a default type before calling showDetails. currentType is shared by
 * showDetails, onSaveInstanceState and onConfigurationChanged, which rebuilds the buttons and
 * re-applies the highlight. When a started activity returns result code 1, the host activity
 * finishes too.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.attrs.FeatureFlags;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.ui.wizard.ActivityWizard;

import java.util.ArrayList;

public class FragmentPrinterDashboard extends Fragment {

    /**
     * Inflated in onCreateView; setupButtons and showDetails search it for holders and tagged
     * buttons, so they only work after onCreateView has run.
     */
    ViewGroup rootView;

    Button wizardButton;

    /**
     * Set in onActivityCreated; true only when the activity holds an R.id.details view that is
     * visible, which selects between the two-pane and single-pane paths.
     */
    boolean hasDetailsPane;
    /**
     * Tag of the category last shown, "splash", or null; kept across recreation under the
     * "curType" key.
     */
    String currentType;

    /**
     * Filled in the order the flags are checked, so index 0 is the first enabled category, e.g.
     * "wifi" when network printers are on.
     */
    ArrayList<DashboardButton> printerButtons;

    /**
     * Empties the holder first, so a second setupButtons call replaces the button instead of
     * stacking a duplicate. The tag is the key that the click listener, findViewWithTag and
     * FragmentPrinterDetails.newInstance2 use to identify the category.
     */
    private void addPrinterButton(String tag, int holderId, int layoutId, int textId) {
        ViewGroup holder = (ViewGroup)rootView.findViewById(holderId);
        holder.removeAllViews();
        DashboardButton button = new DashboardButton(getActivity(), layoutId, getResources().getString(textId), "printer_dashboard");
        button.setTag(tag);
        holder.addView(button);
        printerButtons.add(button);
    }

    private void setupButtons() {
        // A new list each call, so buttons from an earlier call drop out of the highlight loops.
        printerButtons = new ArrayList<DashboardButton>();
        FeatureFlags appComponent = ((App) requireContext().getApplicationContext()).getAppComponent();

        if (appComponent.isPrintersNetwork()) {
            addPrinterButton("wifi",
                    R.id.print_btn_wifi_holder, R.drawable.icon_wifi, R.string.nearby_wifi_printers);
        }
        // The scanner entry is left out in wizard mode, meaning when the host runs as the system
        // print service.
        if (!isWizardMode() && appComponent.isScan()) {
            addPrinterButton("scanwifi",
                    R.id.print_btn_scanwifi_holder, R.drawable.icon_printer2_scan, R.string.nearby_wifi_scanners);
        }
        if (appComponent.isBluetoothPrintingEnabled()) {
            addPrinterButton("bluetooth",
                    R.id.print_btn_bluetooth_holder, R.drawable.icon_bluetooth, R.string.nearby_bluetooth_printers);
        }
        if (appComponent.isWifiDirectPrintingEnabled()) {
            addPrinterButton("wifidirect",
                    R.id.print_btn_wifidirect_holder, R.drawable.icon_wifi_direct, R.string.nearby_wifi_direct_printers);
        }
        if(appComponent.isUsbPrintingEnabled()){
            addPrinterButton("usb",
                    R.id.print_btn_usb_holder, R.drawable.icon_usb, R.string.usb_printers);

        }
        if (appComponent.getIsWindowsSharedPrintingEnabled()) {
            addPrinterButton("smb",
                    R.id.print_btn_smb_holder, R.drawable.icon_smb, R.string.windows_shared_printers);
        }
        if (appComponent.isPrintersPrintToFile()) {
            addPrinterButton("to_file",
                    R.id.print_btn_print_to_file_holder, R.drawable.ic_print_to_file_24_color, R.string.print_to_file);
        }
        if (appComponent.isPrintersRemote()) {
            addPrinterButton("business",
                    R.id.print_btn_business_holder, R.drawable.icon_business, R.string.remote_printers);
        }

        // Mirrors the button conditions except print-to-file and remote, e.g. with only
        // print-to-file enabled the nearby caption is hidden even though one button is shown.
        boolean hasLocalPrinters = appComponent.isPrintersNetwork() || (appComponent.isScan() && !isWizardMode())
                || appComponent.isBluetoothPrintingEnabled() || appComponent.isWifiDirectPrintingEnabled()
                || appComponent.isUsbPrintingEnabled() || appComponent.getIsWindowsSharedPrintingEnabled();
        if (!hasLocalPrinters) {
            rootView.findViewById(R.id.prnt_nearby_caption).setVisibility(View.GONE);
        }
        if (!appComponent.isPrintersRemote()) {
            rootView.findViewById(R.id.prnt_remote_caption).setVisibility(View.GONE);
        }
        // The wizard block stays visible only outside wizard mode and when the calendar-events
        // source flag is on.
        if (isWizardMode() || !appComponent.getIsSourceCalendarEvents()) {
            rootView.findViewById(R.id.wizard_layout).setVisibility(View.GONE);
        }

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String type = (String)view.getTag();
                // Print-to-file opens no details: it is registered through the driver installer
                // and the activity closes at once.
                if (type.equals("to_file")) {
                    ((App) requireContext().getApplicationContext()).getDriverInstaller().addPrintToFile();
                    getActivity().finish();
                } else {
                    showDetails(type);
                }
            }
        };
        for (View button : printerButtons) {
            button.setOnClickListener(clickListener);
        }

        // Only two-pane layouts adapt the wizard icon: placed left of the text in landscape, above
        // it in portrait.
        if (hasDetailsPane) {
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (isLandscape) {
                wizardButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wizard, 0, 0, 0);
                wizardButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            } else {
                wizardButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_wizard, 0, 0);
                wizardButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup)inflater.inflate(R.layout.fragment_printer_dashboard, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        wizardButton = (Button)rootView.findViewById(R.id.button_wizard);
        wizardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), ActivityWizard.class);
                // Request code 0; onActivityResult ignores the code and reacts to the result code
                // only.
                startActivityForResult(intent, 0);
            }
        });

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("curType", currentType);
    }

    /**
     * In two-pane mode, checks the matching button, unchecks the others and swaps in a new details
     * fragment unless the current one can stay. Otherwise it opens ActivityPrinterDetails with the
     * type passed as the "type" extra.
     */
    void showDetails(String type) {
        currentType = type;
        if (hasDetailsPane) {
            // Highlight appropriate button
            if (type != null && !"splash".equals(type)) {
                // Returns null when no button carries this tag, e.g. a restored type whose flag is
                // now off; then no highlight is changed.
                DashboardButton curButton = (DashboardButton) rootView.findViewWithTag(currentType);
                if (curButton != null) {
                    curButton.setChecked(true);
                    for (DashboardButton button : printerButtons) {
                        if (curButton != button) {
                            button.setChecked(false);
                        }
                    }
                }
            }

            // Check for details pane; keep it if it already shows this type
            Fragment details = getParentFragmentManager().findFragmentById(R.id.details);
            if (details != null && details instanceof FragmentPrinterDetails) {
                if (currentType != null) {
                    String existingType = ((FragmentPrinterDetails) details).getType2();
                    // A details fragment with no type, or with the same type, is kept as it is, so
                    // tapping "wifi" twice replaces the pane only once.
                    if (existingType == null || existingType.equals(currentType))
                        return;
                } else {
                    return;
                }
            }
            details = FragmentPrinterDetails.newInstance2(currentType, false);
            // Make new fragment show in the same place
            FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.details, details);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Allows the swap even after the state was saved, accepting that it may not survive a
            // restore.
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            // Activity needs to be launched
            Intent intent = new Intent();
            intent.setClass(getActivity(), ActivityPrinterDetails.class);
            intent.putExtra("type", currentType);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (hasDetailsPane) {
            // Rebuilt buttons start unchecked, so the highlight below must be applied again.
            setupButtons();

            // Re-apply highlight appropriate button
            if (currentType != null && !"splash".equals(currentType)) {
                DashboardButton curButton = (DashboardButton)rootView.findViewWithTag(currentType);
                if (curButton != null) {
                    curButton.setChecked(true);
                    for (DashboardButton button : printerButtons) {
                        if (curButton != button) {
                            button.setChecked(false);
                        }
                    }
                }
            }

            // A splash pane is replaced by a fresh splash instance with no transition animation.
            if ("splash".equals(currentType)) {
                FragmentTransaction fragmentTransaction = getParentFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.details, FragmentPrinterDetails.newInstance2("splash", false));
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View detailsContainer = getActivity().findViewById(R.id.details);
        // A details container that exists but is not VISIBLE counts as single-pane.
        hasDetailsPane = detailsContainer != null && detailsContainer.getVisibility() == View.VISIBLE;

        setupButtons();

        // The type saved in onSaveInstanceState wins over the default choice below.
        if (savedInstanceState != null) {
            currentType = savedInstanceState.getString("curType");
        }

        if (hasDetailsPane) {
            if (currentType == null) {
                // With recent printers, the default is the first button's tag; with none, the
                // splash pane is shown.
                if (((App) requireContext().getApplicationContext()).getDriverInstaller().getRecentPrinters().size() > 0) {
                    currentType = (String)printerButtons.get(0).getTag();
                } else {
                    currentType = "splash";
                }
            }
            showDetails(currentType);
        }
    }

    private boolean isWizardMode() {
        // Casts the host, so this fragment expects to live inside ActivityPrinter.
        return ((ActivityPrinter)requireActivity()).isSystemPrintService();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 1 is what FragmentPrinterDetails sets after a completed driver setup, so the
        // dashboard's activity closes as well.
        if (resultCode == 1) {
            getActivity().finish();
        }
    }

}
