/*
 * Base details pane for one printer category: it holds a list of printer drivers and drives driver
 * setup through dialogs and two message handlers. newInstance2 picks a subclass by type tag and
 * stores the type and wizard flag as arguments. A long press puts the printer into
 * ActivityPrinter's static selectedPrinter and pendingSelection and opens a menu to pick a driver
 * by hand or edit the description. Setup runs in the background through the app's driver installer
 * with this fragment's driverInstaller listener; handler receives codes 0 and 1 and messageHandler
 * codes 10 to 15, and each turns them into dialogs, progress updates or the host finishing.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import app.files.HandlerOperationListener;
import app.files.NetworkUtils;
import app.files.PrintLabels;
import app.print.DriverUtils;
import app.print.LibraryPack;
import app.print.OperationStatus;
import app.print.PrinterDriver;
import app.printer.details.PrinterStore;
import app.printer.job.DriverEntry;
import app.printer.job.Printer2;
import androidx.appcompat.content.res.AppCompatResources;

import com.torrofen.printhand.App;
import com.torrofen.printhand.DriversActivity;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.wizard.ActivityWizard;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FragmentPrinterDetails extends FragmentDetails {

    /**
     * Receives driver setup progress and outcome by message code. Messages are dropped once the
     * host is missing or finishing, or when the isAdded() check fails.
     */
    protected class DriverMessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (hostActivity == null || hostActivity.isFinishing() || !isAdded())
                return;

            switch (msg.what) {
                // Progress ends and the list is redrawn so it reflects the new driver state.
                case 10:
                    hostActivity.hideProgress();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                // No driver was chosen: the wizard jumps to its driver step; otherwise the user is
                // asked whether to install, and confirming runs installDriver.
                case 11:
                    hostActivity.hideProgress();
                    if (wizardMode) {
                        ((ActivityWizard)hostActivity).showWizard("driver", "NO_DRIVER_SELECTION");
                    } else {
                        new AlertDialog.Builder(hostActivity)
                                .setCancelable(false)
                                .setMessage(R.string.ask_install_driver_text)
                                .setPositiveButton(R.string.install, (di, i) -> installDriver(di, i))
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }
                    break;
                case 12:
                    // The percentage travels in the message Bundle under "percent".
                    hostActivity.updateProgressPercent(msg.getData().getInt("percent"));
                    break;
                case 13:
                    hostActivity.showProgress(getResources().getString(R.string.processing));
                    break;
                // Setup completed. Outside the wizard the host finishes with result 1, which
                // FragmentPrinterDashboard.onActivityResult answers by finishing its own activity.
                case 14:
                    if (wizardMode) {
                        hostActivity.hideProgress();
                        ((ActivityWizard)hostActivity).showWizard("test_print", "NO_DRIVER_SELECTION");
                    } else {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        hostActivity.hideProgress();
                        hostActivity.setResult(1);
                        hostActivity.finish();
                    }
                    break;
                case 15:
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    hostActivity.hideProgress();
                    // An OperationStatus object is handed to the host's error handling; any other
                    // payload shows the generic setup error followed by two newlines and the
                    // Bundle's "message" string.
                    if (msg.obj instanceof OperationStatus) {
                        hostActivity.handleResultError((OperationStatus) msg.obj);
                    } else {
                        hostActivity.showErrorText(getString(R.string.driver_setup_error_text) + "\n\n" + msg.getData().getString("message"));
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Same setup call as useGenericDriver and setSelectedDriver, except that the fourth
         * argument is true.
         */
        private void installDriver(DialogInterface dialogInterface, int i) {
            hostActivity.showProgress(getString(R.string.processing));
            ((App) requireContext().getApplicationContext()).getDriverInstaller().setupInBackground(ActivityPrinter.selectedPrinter, ActivityPrinter.pendingRequest, ActivityPrinter.pendingSelection, true, FragmentPrinterDetails.this.driverInstaller);
        }
    }

    /**
     * Created in a field initializer, i.e. while the fragment is constructed; the driver the
     * picker returns goes to setSelectedDriver.
     */
    private final ActivityResultLauncher<Printer2> driverLauncher = DriversActivity.createPickLauncher(this, driver1 -> setSelectedDriver(driver1));

    protected HandlerOperationListener driverInstaller;

    protected ListView listView;

    /**
     * Must line up with the adapter's positions, because onPrinterLongClick reads the adapter item
     * and printers.get at the same index.
     */
    protected List<PrinterDriver> printers;
    protected BaseAdapter adapter;
    /**
     * Checked for null by both handlers before any UI work, so messages arriving without a host
     * are dropped.
     */
    protected BaseActivity hostActivity;
    protected View rootView;
    protected DriverMessageHandler messageHandler;
    protected Handler handler;

    /**
     * Switches handler outcomes to wizard steps, which cast the host to ActivityWizard.
     */
    protected boolean wizardMode;

    /**
     * Both handlers use the no-argument Handler constructor, which binds them to the looper of the
     * thread that constructs the fragment.
     */
    public FragmentPrinterDetails() {
        messageHandler = new DriverMessageHandler();

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (hostActivity == null || hostActivity.isFinishing() || !isAdded())
                    return;

                switch (msg.what) {
                    // A generic driver was found: the wizard moves to its choose_driver step;
                    // otherwise a dialog offers the generic driver, manual selection or cancel.
                    case 0:
                        if (wizardMode) {
                            ((ActivityWizard)hostActivity).showStep("choose_driver");
                            hostActivity.hideProgress();
                        } else {
                            hostActivity.hideProgress();
                            new AlertDialog.Builder(hostActivity)
                                    .setCancelable(false)
                                    .setMessage(R.string.generic_driver_found_text)
                                    .setPositiveButton(R.string.use_generic, (dialogInterface, i) -> useGenericDriver(dialogInterface, i))
                                    .setNeutralButton(R.string.select_manually, (dialogInterface, i) -> selectManually(dialogInterface, i))
                                    .setNegativeButton(R.string.cancel, null)
                                    .show();
                        }
                        break;
                    // No driver was found, so the only way forward offered is manual selection.
                    case 1:
                        hostActivity.hideProgress();
                        new AlertDialog.Builder(hostActivity)
                                .setCancelable(false)
                                .setMessage(R.string.driver_not_found_text)
                                .setPositiveButton(R.string.select_manually,
                                        (dialogInterface, i) -> selectManuallyNotFound(dialogInterface, i))
                                .setNegativeButton(R.string.cancel, null).show();
                        break;
                }
            }

            // Starts background setup for the selected printer with the pending request and
            // selection; the outcome is reported through the driverInstaller listener.
            private void useGenericDriver(DialogInterface dialogInterface, int i) {
                ((App) requireContext().getApplicationContext()).getDriverInstaller().setupInBackground(ActivityPrinter.selectedPrinter, ActivityPrinter.pendingRequest, ActivityPrinter.pendingSelection, false, FragmentPrinterDetails.this.driverInstaller);
            }

            private void selectManually(DialogInterface dialogInterface, int i) {
                launchDriverSetup();
            }

            private void selectManuallyNotFound(DialogInterface dialogInterface, int i) {
                launchDriverSetup();
            }
        };
    }

    /**
     * A null entry means the picker closed without a choice and nothing happens; otherwise the
     * entry becomes the pending request before setup starts.
     */
    private void setSelectedDriver(DriverEntry driver) {
        if (driver != null) {
            // we come back from DriversActivity with a DriverEntry
            ActivityPrinter.pendingRequest = driver;
            ((App) requireContext().getApplicationContext()).getDriverInstaller().setupInBackground(ActivityPrinter.selectedPrinter, ActivityPrinter.pendingRequest, ActivityPrinter.pendingSelection, false, this.driverInstaller);
        }
    }

    /**
     * Maps a tag to a subclass, e.g. "usb" gives FragmentPrinterDetailsNearby and "smb" gives
     * FragmentPrinterDetailsSMB, while "to_file", "splash" or null fall through to this base
     * class. getType2 and isWizard read the arguments stored here.
     */
    public static FragmentPrinterDetails newInstance2(String type, boolean isWizard) {
        FragmentPrinterDetails fragment;
        if ("smb".equals(type)) {
            fragment = new FragmentPrinterDetailsSMB();
        } else if ("wifi".equals(type) || "bluetooth".equals(type) || "wifidirect".equals(type) || "usb".equals(type)
                || "scanwifi".equals(type)) {
            fragment = new FragmentPrinterDetailsNearby();
        } else if ("business".equals(type)) {
            fragment = new FragmentPrinterDetailsBusiness();
        } else {
            fragment = new FragmentPrinterDetails();
        }

        Bundle args = new Bundle();
        args.putString("type", type);
        args.putBoolean("is_wizard", isWizard);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * OK stays disabled while the field is empty, so an empty description is never saved from this
     * dialog.
     */
    private void showDescriptionDialog() {
        final EditText edittext = new EditText(getActivity());
        final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        alert.setTitle(R.string.new_description);
        alert.setView(edittext);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String value = edittext.getText().toString();
                saveDescription(value);
            }
        });

        alert.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = alert.create();
        dialog.show();

        edittext.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s == null || s.length() == 0) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Done after show() because AlertDialog buttons only exist once the dialog is shown; this
        // disables OK before any text is typed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Renames the selected printer in place. If it is the installer's current printer (same
     * object) it is saved as current; otherwise a copy of the whole printers list is saved as the
     * recent list.
     */
    private void saveDescription(String text) {
        PrinterDriver driver = ActivityPrinter.selectedPrinter;
        driver.setPathName(text);

        if (((App) requireContext().getApplicationContext()).getDriverInstaller().getCurrentPrinter() == driver) {
            PrinterStore.saveCurrentPrinter(getContext(), driver);
        } else {
            PrinterStore.saveRecentPrinters(getContext(), new LinkedList<>(printers));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container, for example when the fragment is not placed in a layout, no view is
        // built.
        if (container == null)
            return null;

        rootView = inflater.inflate(R.layout.fragment_printer_details, container, false);
        listView = rootView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        TextView sloganView = rootView.findViewById(R.id.text_slogan);
        // The slogan appears only when the downloads source flag is on; it is formatted with the
        // app name, then passed with the "[b]" marker and a bold span to highlightBetween and set
        // as spannable text.
        if(((App) requireActivity().getApplication()).getAppComponent().isSourceDownloads()) {
            sloganView.setText(getString(R.string.app_slogan, getString(R.string.app_name)));
            sloganView.setText(NetworkUtils.highlightBetween(sloganView.getText(), "[b]", new StyleSpan(android.graphics.Typeface.BOLD)), TextView.BufferType.SPANNABLE);
        }else{
            sloganView.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the list on return, e.g. after driver setup in another screen.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
            onPrinterClick((ListView)listView, view, position, id);
        }
    };

    /**
     * Empty here; subclasses override it to react to a tap on a list row.
     */
    public void onPrinterClick(ListView listView, View view, int position, long id) {
    }

    protected final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            onPrinterLongClick(position);
            // Returning true consumes the long press, so no ordinary click is delivered for it.
            return true;
        }
    };

    /**
     * Rows that are not PrinterDriver items are ignored. installed is passed as false, so the
     * description entry of the menu is shown disabled from this path.
     */
    protected void onPrinterLongClick(int position) {
        Object item = adapter.getItem(position);
        if (!(item instanceof PrinterDriver))
            return;

        ActivityPrinter.selectedPrinter = (PrinterDriver)item;
        String printerName = PrintLabels.printerName(requireContext(), printers.get(position));

        boolean isSupportedDriver = DriverUtils.isSupportedDriver(ActivityPrinter.selectedPrinter);
        showContextMenu(printerName, isSupportedDriver, false);

        // The first package is preselected for a later install. pendingSelection is cleared
        // when there are none.
        List<LibraryPack> packages = ActivityPrinter.selectedPrinter.getPackages();
        if (packages != null && packages.size() > 0) {
            // The dialog above is not blocking, so this selection is already set before the user
            // picks a menu entry.
            ActivityPrinter.pendingSelection = ActivityPrinter.selectedPrinter.getPackages().get(0);
        } else {
            ActivityPrinter.pendingSelection = null;
        }
    }

    /**
     * Reuses the existing list instance when there is one, so an adapter that holds it sees the
     * change after notifyDataSetChanged.
     */
    protected void clearPrinters() {
        if (printers != null) {
            printers.clear();
        } else {
            printers = new ArrayList<PrinterDriver>();
        }
    }

    public void launchDriverSetup() {
        // Casts the selected printer to Printer2 and opens the driver picker; its answer comes
        // back to setSelectedDriver.
        driverLauncher.launch((Printer2) ActivityPrinter.selectedPrinter);
    }

    @Override
    public String getType2() {
        // FragmentPrinterDashboard compares this value to decide whether the current pane can
        // stay.
        return getArguments().getString("type");
    }

    public boolean isWizard() {
        return getArguments().getBoolean("is_wizard");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Builds a two-entry menu: entry 0 is disabled when allowSelect is false, entry 1 when
     * installed is false, and a disabled entry 1 also shows a hint line. Disabled rows get the
     * secondary text color.
     */
    protected void showContextMenu(String name, final boolean allowSelect, final boolean installed) {
        final String labels[] = new String[] {
                getResources().getString(R.string.select_manually),
                getResources().getString(R.string.edit_description)
        };
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_context_menu, null);
        alert.setView(view);
        alert.setTitle(name);
        ListView listView = view.findViewById(R.id.list_context_menu);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public boolean isEnabled(int position) {
                if ((!allowSelect && position == 0)
                        || (!installed && position == 1)) {
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.context_menu_item, parent, false);
                }
                TextView label = convertView.findViewById(R.id.item_text);
                TextView hint = convertView.findViewById(R.id.item_description);
                label.setText(labels[position]);
                hint.setText(R.string.edit_description_after_install_text);
                if (!installed && position == 1) {
                    hint.setVisibility(View.VISIBLE);
                } else {
                    hint.setVisibility(View.GONE);
                }

                convertView.setBackgroundResource(R.drawable.list_bg);
                ColorStateList colors = AppCompatResources.getColorStateList(requireContext(), R.color.button_color);

                if ((!allowSelect && position == 0)
                        || (!installed && position == 1)) {
                    label.setTextColor(getResources().getColor(R.color.button_color_secondary));
                } else {
                    label.setTextColor(colors);
                }
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public Object getItem(int position) {
                return labels[position];
            }

            @Override
            public int getCount() {
                return labels.length;
            }

            @Override
            public boolean areAllItemsEnabled() {
                // Returning false makes ListView ask isEnabled for each row, so disabled entries
                // cannot be tapped.
                return false;
            }
        });

        final AlertDialog dialog = alert.create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Entry 0 starts manual driver selection and entry 1 opens the description dialog;
                // the menu is dismissed either way.
                if (position == 0) {
                    launchDriverSetup();
                } else if (position == 1) {
                    showDescriptionDialog();
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

}
