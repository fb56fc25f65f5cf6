/*
 * Builds a hand-made action bar inside the activity's actionbar_compat view and drives printer
 * selection from it. setActionBarTitle adds either a back button and title or a logo and filler,
 * and the add methods append inflated buttons, so views appear in call order. The printer button
 * keeps its view in printerGroup, which refreshPrinterButton fills from the print manager's
 * current printer. Choosing a printer calls selectPrinter with printHandler, whose Handler turns
 * listener message codes into progress, error and refresh calls on the activity; success refreshes
 * the button and reruns onResume. View-adding steps are skipped once the activity is finishing.
 */
package app.files;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.torrofen.printhand.App;
import com.torrofen.printhand.SettingsActivity;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.PrintPreviewActivity;
import com.torrofen.printhand.ui.dialog.DialogFragmentMenuPrinters;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;

import app.attrs.FeatureFlags;
import app.print.OperationStatus;
import app.print.PrintManager;
import app.print.PrinterDriver;

import java.util.List;

/**
 * Each instance is bound to the activity passed to its constructor and keeps the views it creates,
 * so later calls such as refreshPrinterButton and setDisplayHomeAsUpEnabled act on views made by
 * earlier ones.
 */
public class ActionBarController {

    // printer type -> action bar icon
    private static final SparseIntArray iconByType = new SparseIntArray();

    static {
        // Keys are printer types as returned by getType, and types 0 and 6 share one icon. A type
        // with no entry makes get return 0, which refreshPrinterButton passes to setImageResource,
        // leaving the icon empty.
        iconByType.put(0, R.drawable.ic_ab_wifi);
        iconByType.put(9, R.drawable.ic_ab_scan);
        iconByType.put(10, R.drawable.ic_ab_mfp);
        iconByType.put(6, R.drawable.ic_ab_wifi);
        iconByType.put(1, R.drawable.ic_ab_bluetooth);
        iconByType.put(12, R.drawable.ic_ab_wifi_direct);
        iconByType.put(3, R.drawable.ic_ab_smb);
        iconByType.put(4, R.drawable.ic_ab_usb);
        iconByType.put(5, R.drawable.ic_ab_ph);
        iconByType.put(8, R.drawable.ic_ab_business);
        iconByType.put(11, R.drawable.ic_print_to_file_24_white);
    }

    private final BaseActivity activity;
    private ViewGroup printerGroup;
    /**
     * Stays 0 until setActionBarTitle runs with a bar present, which sets it from the
     * actionbar_compat_height dimension.
     */
    private int actionBarHeight;


    /**
     * Comes from the App's driver installer; it supplies the current and recent printers and
     * performs selection.
     */
    private final PrintManager printerManager;
    /**
     * Created only when setActionBarTitle gets a non-null title; setDisplayHomeAsUpEnabled does
     * nothing while it is null.
     */
    private ImageView backButton;
    /**
     * Created only when setActionBarTitle gets a null title.
     */
    private ImageView logoButton;
    /**
     * ORed with removePrinter when the more menu starts SettingsActivity.
     */
    private boolean printServiceMode;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this controller,
     * so the activity calls below run there; HandlerOperationListener sends codes 11 to 15.
     */
    private HandlerOperationListener printHandler = new HandlerOperationListener(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages queued before the activity finished would otherwise touch a UI that is
            // going away, so they are dropped.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 0:
                    activity.onResume();
                    break;
                case 10:
                    activity.hideProgress();
                    break;
                case 11:
                    activity.hideProgress();
                    activity.showErrorText(activity.getString(R.string.library_not_found));
                    break;
                case 12:
                    // The percent is read back from the same bundle key that
                    // libraryPackInstallationProcess writes.
                    activity.updateProgressPercent(msg.getData().getInt("percent"));
                    break;
                case 13:
                    activity.showProgress(activity.getResources().getString(R.string.processing));
                    break;
                case 14:
                    // The button is refreshed first so it shows the newly selected printer, then
                    // progress is hidden and onResume reruns so the activity reloads with that
                    // printer.
                    refreshPrinterButton();
                    activity.hideProgress();
                    activity.onResume();
                    break;
                case 15:
                    activity.hideProgress();
                    // HandlerOperationListener puts the failing OperationStatus in obj so the
                    // activity can report that status; a message without one falls back to the
                    // generic setup error followed by a blank line and the bundle's message
                    // string.
                    if (msg.obj instanceof OperationStatus) {
                        activity.handleResultError((OperationStatus) msg.obj);
                    } else {
                        activity.showErrorText(activity.getString(R.string.driver_setup_error_text) + "\n\n" + msg.getData().getString("message"));
                    }
                    break;
                default:
                    break;
            }

        }
    });

    public ActionBarController(BaseActivity activity) {
        this.activity = activity;
        // The cast requires the activity's Application to be App; any other Application class
        // throws ClassCastException here.
        printerManager = ((App) activity.getApplication()).getDriverInstaller();
    }

    /**
     * Adds a wide button whose label shows the string resource textId next to the drawable.
     */
    public void addTextButton(int drawableId, int textId, View.OnClickListener listener) {
        TextView onlineStoreText = (TextView) addActionButton(
                drawableId, listener, true).findViewById(
                R.id.item_text);
        onlineStoreText.setText(textId);
    }

    /**
     * Inflates one button, appends it to the bar and returns it, or returns null when the bar is
     * missing or the activity is finishing. Passing bar to inflate with attachToRoot false only
     * lets the layout resolve its params; addView attaches it below. The item_text label is
     * visible only on wide buttons, and drawableId 0 keeps whatever icon the layout supplies.
     */
    private ViewGroup addActionButton(int drawableId,
                                      View.OnClickListener listener,
                                      boolean isWide) {
        ViewGroup bar = getActionBarView();
        if (bar != null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.actionbar_compat_button, bar, false);
            View text = viewGroup.findViewById(R.id.item_text);
            text.setVisibility(isWide ? View.VISIBLE : View.GONE);

            if (drawableId != 0) {
                ImageView icon = (ImageView) viewGroup.findViewById(R.id.item_icon);
                icon.setImageResource(drawableId);
            }

            LinearLayout.LayoutParams params;
            // Wide buttons wrap their content and take weight 0.1 of any leftover width; narrow
            // ones get the fixed actionbar_compat_button_width and weight 0, so they never grow.
            if (isWide) {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.weight = 0.1f;
            } else {
                int buttonWidth = (int) (activity.getResources()
                        .getDimension(R.dimen.actionbar_compat_button_width));
                params = new LinearLayout.LayoutParams(buttonWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                params.weight = 0.0f;
            }

            viewGroup.setLayoutParams(params);

            bar.addView(viewGroup);
            viewGroup.setOnClickListener(listener);
            return viewGroup;
        }
        return null;
    }

    public void addMoreButton() {
        addMoreButtonIfAllowed(false);
    }

    /**
     * The button is added only when at least one of the two flags is set; the same flags decide
     * showPopupMenu's settings and exit items, so the menu it opens is never empty. removePrinter
     * is carried through to SettingsActivity.
     */
    public void addMoreButtonIfAllowed(final boolean removePrinter) {
        FeatureFlags flags = ((App) activity.getApplicationContext()).getAppComponent();
        if (!flags.getIsSourceCamera() && !flags.getIsLegacyPrinterSupported()) return;
        addActionButton(
                R.drawable.ic_ab_more,
                new View.OnClickListener() {

                    public void onClick(View v) {
                        onMoreClicked(removePrinter, v);
                    }
                }, false);

    }

    /**
     * Creates the wide printer button with no icon and keeps it in printerGroup, then
     * refreshPrinterButton sets its label and icon. printerGroup stays null if the bar is absent,
     * and later refreshes then skip the button.
     */
    public void addPrinterButton() {
        final ActionBarController self = this;
        printerGroup = addActionButton(
                0,
                new View.OnClickListener() {

                    public void onClick(View v) {
                        self.onPrinterClicked(v);
                    }
                }, true);
        refreshPrinterButton();
    }

    /**
     * Shows the current printer's label and type icon, or the add_printer text with no icon when
     * there is no current printer or it has no name.
     */
    public void refreshPrinterButton() {
        if (!(activity == null || activity.isFinishing())) {
            if (printerGroup != null) {
                TextView txt = (TextView) printerGroup.findViewById(R.id.item_text);
                ImageView icon = (ImageView) printerGroup.findViewById(R.id.item_icon);

                PrinterDriver currentPrinter = printerManager.getCurrentPrinter();

                if (currentPrinter != null && currentPrinter.getName() != null) {
                    txt.setText(PrintLabels.printerName(activity, currentPrinter));
                    icon.setImageResource(iconByType.get(currentPrinter.getType()));
                } else {
                    txt.setText(activity.getResources().getString(R.string.add_printer));
                    icon.setImageResource(0);
                }
                // Caps the label at 40% of the screen width; for example, a width of 1080 gives a
                // maximum of 432.
                txt.setMaxWidth((int) (0.4 * DisplayUtils.screenWidth(activity)));
            }
        }
        // Runs even when the activity is finishing or there is no printer button, so the preview
        // and options screens reload their stored options after every refresh, including the one
        // after a successful selection.
        if (activity instanceof PrintPreviewActivity) {
            ((PrintPreviewActivity) activity).applyStoredOptions();
        } else if (activity instanceof ActivityOptions) {
            ((ActivityOptions) activity).onOptionsReload();
        }
    }

    /**
     * The back and logo buttons both call this; the main activity is never finished by them.
     */
    public void closeActivity() {
        if (!(activity instanceof ActivityMain)) {
            activity.finish();
        }
    }

    /**
     * Returns null while the activity is finishing, and also when the layout has no
     * actionbar_compat view; every method that adds views checks for null.
     */
    public ViewGroup getActionBarView() {
        return (activity == null || activity.isFinishing()) ? null : (ViewGroup) activity.findViewById(R.id.actionbar_compat);
    }

    public int getActionBarHeight() {
        return actionBarHeight;
    }

    private void onMoreClicked(boolean removePrinter, View v) {
        showPopupMenu(v, removePrinter);
    }

    /**
     * A non-null title adds a back button, a one-pixel separator and a title view with weight 1; a
     * null title adds the logo button and an empty view with weight 1 instead. Both buttons call
     * closeActivity. Each call appends a new set of views.
     */
    public void setActionBarTitle(String title) {
        ViewGroup bar = getActionBarView();
        if (bar != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            params.weight = 1;
            View.OnClickListener backButtonListener = new View.OnClickListener() {

                public void onClick(View v) {
                    closeActivity();
                }
            };
            if (title != null) {
                ViewGroup bar1 = getActionBarView();
                if (bar1 != null) {
                    View v = new View(activity, null, R.attr.actionbarCompatSeparatorStyle);
                    v.setLayoutParams(new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));

                    // Its height is fixed to actionbar_compat_height, the same value stored in
                    // actionBarHeight below.
                    backButton = new ImageButton(activity, null, R.attr.actionbarCompatButtonStyle);
                    backButton.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            (int) activity.getResources().getDimension(R.dimen.actionbar_compat_height)
                    ));
                    backButton.setScaleType(ImageView.ScaleType.CENTER);
                    backButton.setContentDescription(activity.getResources().getString(R.string.app_name));
                    backButton.setOnClickListener(backButtonListener);

                    backButton.setImageResource(R.drawable.ic_logo_back);

                    bar1.addView(backButton);

                    bar1.addView(v);
                }

                TextView text = new TextView(activity, null, R.attr.actionbarCompatTextStyle);
                text.setLayoutParams(params);

                bar.addView(text);

                text.setText(title);
            } else {
                logoButton = new ImageButton(activity, null, R.attr.actionbarCompatLogoStyle);
                logoButton.setImageResource(R.drawable.ic_logo);
                logoButton.setOnClickListener(backButtonListener);
                bar.addView(logoButton);

                View v = new View(activity);
                v.setLayoutParams(params);
                bar.addView(v);
            }
            // Recorded only when the bar exists, so getActionBarHeight reports 0 otherwise.
            actionBarHeight = (int) activity.getResources().getDimension(R.dimen.actionbar_compat_height);
        }
    }

    /** Shows or hides the back button that setActionBarTitle adds. */
    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        // Before setActionBarTitle adds a back button, or after a call with a null title, this has
        // no effect.
        if (backButton != null) {
            backButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /** Opened from the system print service: Settings opened from the more menu keeps that mode. */
    public void setPrintServiceMode(boolean printServiceMode) {
        this.printServiceMode = printServiceMode;
    }

    /**
     * Menu items carry no ids, so clicks are matched by comparing each item's title with the same
     * localized strings used to add them.
     */
    public void showPopupMenu(View v, final boolean removePrinter) {
        final PopupMenu popupMenu = new PopupMenu(activity, v);
        final CharSequence settings = activity.getString(R.string.settings);
        final CharSequence exit = activity.getString(R.string.exit);

        FeatureFlags flags = ((App) activity.getApplicationContext()).getAppComponent();

        if (flags.getIsSourceCamera()) {
            popupMenu.getMenu().add(settings);
        }

        if (flags.getIsLegacyPrinterSupported()) {
            popupMenu.getMenu().add(exit);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                if (item.getTitle().equals(settings)) {
                    // Settings opens in remove-printer mode when the button asked for it or when
                    // the activity runs under the print service.
                    SettingsActivity.start(activity, removePrinter || printServiceMode);
                } else if (item.getTitle().equals(exit)) {
                    // Exit launches the home screen as a new task; the activity itself is not
                    // finished.
                    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(
                            Intent.CATEGORY_HOME).setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
                // Returning true marks every click as handled.
                return true;
            }

        });
        popupMenu.show();
    }

    /**
     * Handles a click in the AlertDialog list. The dialog is dismissed first; then the null entry
     * opens the add-printer screen, and any other entry is selected behind a progress indicator
     * that printHandler hides when a result arrives.
     */
    private void selectPrinterFromDialog(final List<PrinterDriver> printers, DialogInterface dialog, int which) {
        dialog.dismiss();
        PrinterDriver printer = printers.get(which);
        if (printer == null) {
            ActivityPrinter.startForAddPrinter(activity);
        } else {
            activity.showProgress(activity.getResources().getString(R.string.processing));
            printerManager.selectPrinter(printer, printHandler);
        }
    }

    /**
     * Same selection for the DialogFragmentMenuPrinters callback, which receives only a position
     * and no dialog to dismiss.
     */
    private void selectPrinter(final List<PrinterDriver> printers, int which) {
        PrinterDriver printer = printers.get(which);
        if (printer == null) {
            ActivityPrinter.startForAddPrinter(activity);
        } else {
            activity.showProgress(activity.getResources().getString(R.string.processing));
            printerManager.selectPrinter(printer, printHandler);
        }
    }


    /** Lists recent printers; the trailing null entry stands for "add printer". */
    public void showPrinterDialog(ViewGroup v) {
        final List<PrinterDriver> printers = printerManager.getRecentPrinters();

        // Example: recent printers [A, B] become [A, B, null], so position 2 opens the add-printer
        // screen. With no recent printers, no list is shown and the add-printer screen opens
        // directly.
        if (printers.size() > 0) {
            printers.add(null);
            final ActionBarController self = this;
            // A view anchors a dropdown fragment at its left and bottom edges, sized from the
            // bar's width. onPrinterClicked always passes the button, so only callers that pass
            // null reach the AlertDialog path.
            if (v != null) {
                DialogFragmentMenuPrinters.newInstance(
                        printers,
                        position -> self.selectPrinter(printers, position),
                        v.getLeft(),
                        v.getBottom(),
                        getActionBarView().getWidth()
                ).show(activity.getSupportFragmentManager(), "dialog");
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(activity.getResources().getString(R.string.choose_printer));
                // -1 leaves no item checked.
                builder.setSingleChoiceItems(new PrinterListAdapter(activity, printers), -1, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        self.selectPrinterFromDialog(printers, dialog, which);
                    }

                });
                builder.show();
            }
        } else {
            ActivityPrinter.startForAddPrinter(activity);
        }
    }

    private void onPrinterClicked(View v) {
        // The click target is the printer button's inflated group, hence the cast.
        showPrinterDialog((ViewGroup) v);
    }

    /**
     * Selects without a dialog or a progress indicator of its own; results still reach
     * printHandler.
     */
    public void usePrinter(PrinterDriver printer) {
        printerManager.selectPrinter(printer, printHandler);
    }
}
