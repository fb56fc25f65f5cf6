/*
 * Shows SMB network discovery results as one list: an optional "go up" header row, then the
 * discovered hosts, then the printers. Discovery runs in a session and a browser held in static
 * fields, so results outlive this view and are copied back in when the view is rebuilt. The scan
 * session reports progress through messageHandler2, which keeps hostList, printers and
 * displayItems in step and refreshes the empty state and status text. Clicking a host browses into
 * it, clicking the header goes up a level, and clicking a printer refreshes its status and
 * installs its first driver. Both scanning and connecting first check Wi-Fi and Ethernet rules,
 * and may ask the user before going on.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.files.DisplayUtils;
import app.files.HandlerOperationListener;
import app.files.NetworkUtils;

import app.log.AnalyticsTracker;

import app.print.FinishListener;
import app.print.LibraryPack;
import app.print.OperationStatus;
import app.print.PrinterDriver;

import app.printer.discovery.SmbDiscovery;
import app.printer.job.DriverEntry;

import app.smb.model.SmbItem;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.dialog.DialogFragmentPrinterManualSetupSMB;
import com.torrofen.printhand.ui.widget.ServerListAdapter;
import com.torrofen.printhand.ui.widget.ServerRowView;

import dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentPrinterDetailsSMB extends FragmentPrinterDetails {

    /**
     * Static, so one discovery session is shared by every instance of this fragment; startScan
     * creates it only when it is null and otherwise rebinds it to this fragment's handler.
     */
    public static ActivityPrinter.SmbPrinterListener scanSession;
    /**
     * Static browser returned by startRemotePrintDefaultAsync; its path names decide whether the
     * header row is shown, and it serves goUp and browseTo for clicks.
     */
    public static SmbDiscovery smbManager;
    /**
     * Backing list of the adapter, always rebuilt in the order header (if any), hosts, printers;
     * the index arithmetic in connectToItem depends on that order.
     */
    private ArrayList<Object> displayItems;
    private EditText searchEdit;
    private TextView scanningText;
    private Button scanButton, manualSetupButton;
    private View scanningProgress, rootView3, emptyText;
    private TextView smbParentText;
    /**
     * Hosts at the current browse level, replaced as a whole on each server list message (what 4).
     */
    private ArrayList<SmbItem> hostList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is built and the other
        // fields stay unset.
        if (container == null) {
            return null;
        }
        hostActivity = (BaseActivity) getActivity();
        wizardMode = isWizard();
        rootView3 = inflater.inflate(R.layout.fragment_printer_details_smb, container, false);
        listView = rootView3.findViewById(android.R.id.list);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        manualSetupButton = rootView3.findViewById(R.id.button_manual_setup);
        // The wizard layout uses the reload button in the bottom panel as its scan button and
        // hides the top panel; otherwise the top panel's scan button is used.
        if (wizardMode) {
            scanButton = rootView3.findViewById(R.id.button_reload);
            rootView3.findViewById(R.id.top_panel).setVisibility(View.GONE);
            rootView3.findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
        } else {
            scanButton = rootView3.findViewById(R.id.button_scan);
        }
        scanSession = ActivityPrinter.smbListener;
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click forces a new discovery run even when a session already exists.
                rescan(true);
            }
        });
        manualSetupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragmentPrinterManualSetupSMB dialog = new DialogFragmentPrinterManualSetupSMB();
                dialog.show(getParentFragmentManager(), "DialogFragmentPrinterManualSetupSMB");
            }
        });
        scanningProgress = rootView3.findViewById(R.id.scanning);
        scanningText = rootView3.findViewById(R.id.scanning_text);
        smbParentText = rootView3.findViewById(R.id.smb_parent_text);
        driverInstaller = new HandlerOperationListener(messageHandler);
        emptyText = rootView3.findViewById(R.id.text_empty);
        searchEdit = rootView3.findViewById(R.id.edit_search);
        rootView3.findViewById(R.id.button_search).setOnClickListener((View v) -> applySearch(v));
        // Focus is moved to the tmp_focus view instead of being left on the search field.
        searchEdit.clearFocus();
        rootView3.findViewById(R.id.tmp_focus).requestFocus();
        // Results of an earlier session are copied in here, so a rebuilt view shows them before
        // any new message arrives.
        printers = new ArrayList<PrinterDriver>();
        if (scanSession != null) {
            printers.addAll(scanSession.getPrinters());
        }
        hostList = new ArrayList<SmbItem>();
        if (scanSession != null) {
            hostList.addAll(scanSession.getSmbItems());
        }
        displayItems = new ArrayList<Object>();
        adapter = new ServerListAdapter(hostActivity, displayItems);
        listView.setAdapter(adapter);
        // With an existing session and no forced scan, this only rebinds the session to
        // messageHandler2; discovery starts only when no session exists yet.
        rescan(false);
        // Handler messages are delivered later on the handler's thread, so this first list build
        // follows the same header, hosts, printers order as the handler cases.
        addWorkgroupHeader();
        displayItems.addAll(hostList);
        displayItems.addAll(printers);
        return rootView3;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateEmptyState(false);
    }

    @Override
    public void onDestroyView() {
        // The shared session outlives this view, so it gets a handler that does not hold this
        // fragment. onCreateView binds it to the new fragment's handler again.
        if (scanSession != null && scanSession.handler == messageHandler2) {
            scanSession.setHandler(new Handler(Looper.getMainLooper()));
        }
        super.onDestroyView();
    }

    @Override
    public void onPrinterClick(ListView listView, View view, int position, long timestamp) {
        // Connecting goes ahead at once if Wi-Fi or a hotspot is on, Wi-Fi is not required for
        // SMB, or an Ethernet network exists and Wi-Fi is not required on Ethernet. The same test
        // is made in checkNetworkReady.
        if (NetworkUtils.isWifiEnabled2(requireActivity()) || NetworkUtils.isWifiApEnabled(requireActivity()) || !((App) requireActivity().getApplication()).getAppComponent().isSmbWifiRequired() ||
                (NetworkUtils.hasEthernetNetwork(requireActivity()) && !((App) requireActivity().getApplication()).getAppComponent().isSmbWifiRequiredOnEthernet())) {
            connectToItem(position);
        } else {
            // With a live Ethernet connection the user may connect anyway; once the warning is
            // turned off, the connection is made without asking.
            if (NetworkUtils.hasEthernetNetwork(requireActivity()) && NetworkUtils.hasEthernetConnection(requireActivity())) {
                if (((App) requireActivity().getApplicationContext()).getPreferences().showEthernetCheckPref.getValue()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                            .setMessage(R.string.ethernet_enabled_smb_wifi_required_text)
                            .setPositiveButton(R.string.connect_anyway, (dialog, which) -> connectAnyway(position, dialog, which))
                            .setNegativeButton(R.string.cancel, null);
                    // Ticking the box stores the inverse in showEthernetCheckPref, so the warning
                    // is not shown next time.
                    DialogUtils.addDontShowAgainCheckBox(builder, dsabled -> saveWifiWarningOffOnConnect(dsabled));
                    builder.show();
                } else {
                    connectToItem(position);
                }
            } else {
                // Without Wi-Fi or Ethernet, only a notice is shown and nothing is connected.
                new AlertDialog.Builder(requireActivity())
                        .setMessage(R.string.smb_wifi_required_text)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    }

    @Override
    protected void onPrinterLongClick(int position) {
        // Long clicks act only on printer rows; host and header rows are ignored.
        Object item = adapter.getItem(position);
        if (item instanceof PrinterDriver) {
            ActivityPrinter.selectedPrinter = (PrinterDriver) item;
            showContextMenu(((PrinterDriver) item).getName(), true, false);
            List<LibraryPack> drivers = ActivityPrinter.selectedPrinter.getPackages();
            // The first package of the printer becomes the pending selection, if it has any.
            if (drivers != null && drivers.size() > 0)
                ActivityPrinter.pendingSelection = (LibraryPack) ActivityPrinter.selectedPrinter.getPackages().get(0);
        }
    }

    /**
     * Maps a list position back to the item it stands for and acts on it. It leans on displayItems
     * being ordered header, hosts, printers.
     */
    private void connectToItem(int position) {
        hostActivity.showProcessing();
        if (displayItems == null) {
            displayItems = new ArrayList<Object>();
        }
        // The header row exists only at index 0, and clicking it moves the browser one level up.
        if (position == 0 && displayItems.get(position) instanceof ServerRowView.EmptyPlaceholder) {
            smbManager.goUp();
        } else if (displayItems.get(position) instanceof PrinterDriver) {
            if (hostList == null) {
                hostList = new ArrayList<SmbItem>();
            }
            // The printer index drops the host rows and, when present, the header. Example:
            // header, 3 hosts, position 5 gives 5 - 3 - 1 = 1, so printers.get(1).
            int modyfied_position = position - hostList.size();
            if (displayItems.get(0) instanceof ServerRowView.EmptyPlaceholder) {
                modyfied_position = modyfied_position - 1;
            }
            ActivityPrinter.selectedPrinter = printers.get(modyfied_position);
            ((App) requireContext().getApplicationContext()).getDriverInstaller().refreshPrinterStatus(ActivityPrinter.selectedPrinter, new FinishListener() {

                @Override
                public void finish(List<DriverEntry> driversList) {

                    // This runs once refreshPrinterStatus has finished; with no local packages
                    // nothing is installed and no message is sent.
                    List<LibraryPack> localDrivers = ActivityPrinter.selectedPrinter.getPackages();

                    if (localDrivers != null && localDrivers.size() > 0) {
                        ActivityPrinter.pendingSelection = (LibraryPack) ActivityPrinter.selectedPrinter.getPackages().get(0);

                        // install the first found driver
                        if (driversList.size() > 0) {
                            ActivityPrinter.pendingRequest = driversList.get(0);
                            // A type 2 driver on a restricted version is not installed, and
                            // message 0 goes to handler instead.
                            if (ActivityPrinter.pendingRequest.type == 2 &&
                                    ((App) requireContext().getApplicationContext()).getAppComponent().isRestrictedVersion()) {
                                handler.sendEmptyMessage(0);
                            } else {
                                ((App) requireContext().getApplicationContext()).getDriverInstaller().setupInBackground(
                                        ActivityPrinter.selectedPrinter,
                                        ActivityPrinter.pendingRequest,
                                        ActivityPrinter.pendingSelection,
                                        false,
                                        driverInstaller);
                            }
                        } else {
                            // When the refresh found no drivers, message 1 goes to handler instead
                            // of an install.
                            handler.sendEmptyMessage(1);
                        }
                    }

                }
            });
        } else {
            // The search filter is cleared before moving into a host, so the new level's list
            // starts unfiltered.
            searchEdit.setText("");
            ((ServerListAdapter) adapter).setFilter("");
            int position2 = position;
            // Host rows follow the header, so one is taken off when it is present. Example: with a
            // header, position 2 selects hostList.get(1).
            if (displayItems.get(0) instanceof ServerRowView.EmptyPlaceholder) {
                position2 = position2 - 1;
            }
            SmbItem item = hostList.get(position2);
            smbManager.browseTo(item);
        }
    }

    /**
     * Switches between the list and the empty text. While scanning, or while the browser is below
     * its top level, the list is never treated as empty.
     */
    private void updateEmptyState(boolean scanning) {
        // Messages can arrive after the activity has started to finish, and then nothing is
        // touched.
        if (hostActivity == null || hostActivity.isFinishing()) {
            return;
        }
        if (printers == null) {
            return;
        }
        if (hostList == null) {
            hostList = new ArrayList<SmbItem>();
        }
        boolean isEmpty = !scanning && printers.size() == 0 && hostList.size() == 0;
        if (isEmpty) {
            if (smbManager == null) {
                isEmpty = true;
            } else {
                // Inside a browse path the list stays visible even with no results, because the
                // header row is still needed to go up.
                isEmpty = smbManager.getPathNames().size() == 0;
            }
        }
        // The empty text needs the scanning indicator hidden as well, so it never shows together
        // with the progress view.
        emptyText.setVisibility(isEmpty
                && (scanningProgress.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
        rootView3.findViewById(android.R.id.list).setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * Adds the "go up" placeholder only when the browser has a current path. It must be called
     * right after displayItems.clear() so the placeholder lands at index 0.
     */
    private void addWorkgroupHeader() {
        if (smbManager != null && smbManager.getPathNames().size() > 0) {
            displayItems.add(new ServerRowView.EmptyPlaceholder());
        }
    }

    /**
     * Joins the browse path with " | ". Example: ["A", "B"] gives "A | B", and an empty path hides
     * the text view. Nothing changes while smbManager is null.
     */
    private void updateParentText() {
        if (smbManager != null) {
            List<String> list = smbManager.getPathNames();
            int size = list.size();
            String s = "";
            for (int i = 0; i < size; i++) {
                if (i != 0) {
                    s += " | ";
                }
                s += list.get(i);
            }
            smbParentText.setVisibility("".equals(s) ? View.GONE : View.VISIBLE);
            smbParentText.setText(s);
        }
    }

    /**
     * Returns true only when scanning may start at once. Every other branch returns false: either
     * it shows a notice, or it starts the scan itself through startScan with reScanDps true, which
     * skips this check so the check does not run twice.
     */
    private boolean checkNetworkReady(boolean forceScan) {
        if (NetworkUtils.isWifiEnabled2(requireActivity()) || NetworkUtils.isWifiApEnabled(requireActivity()) || !((App) requireActivity().getApplication()).getAppComponent().isSmbWifiRequired() ||
                (NetworkUtils.hasEthernetNetwork(requireActivity()) && !((App) requireActivity().getApplication()).getAppComponent().isSmbWifiRequiredOnEthernet())) {
            return true;
        } else {
            if (NetworkUtils.hasEthernetNetwork(requireActivity()) && NetworkUtils.hasEthernetConnection(requireActivity())) {
                // With the warning preference off, the scan starts straight away; with it on, it
                // starts only if the user picks "scan anyway".
                if (((App) requireActivity().getApplicationContext()).getPreferences().showEthernetCheckPref.getValue()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                            .setMessage(R.string.ethernet_enabled_smb_wifi_required_text)
                            .setPositiveButton(R.string.scan_anyway, (dialog, which) -> scanAnyway(forceScan, dialog, which))
                            .setNegativeButton(R.string.cancel, null);
                    DialogUtils.addDontShowAgainCheckBox(builder, disabled -> saveWifiWarningOff(disabled));
                    builder.show();
                } else {
                    startScan(forceScan, true);
                }
            } else {
                new AlertDialog.Builder(requireActivity())
                        .setMessage(R.string.smb_wifi_required_text)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
            return false;
        }
    }

    /**
     * Dialog callback; the dialog and the button index are not used, and the scan skips the
     * network check.
     */
    private void scanAnyway(boolean forceScan, DialogInterface dialog, int which) {
        startScan(forceScan, true);
    }

    /**
     * A checked "don't show again" box stores false, which turns off the Ethernet warning for
     * later scans and connects alike.
     */
    private void saveWifiWarningOff(boolean disabled) {
        ((App) requireActivity().getApplicationContext()).getPreferences().showEthernetCheckPref.setValue(!disabled);
    }

    /**
     * Dialog callback that connects without repeating the network check.
     */
    private void connectAnyway(int position, DialogInterface dialog, int which) {
        connectToItem(position);
    }

    /**
     * Same inverse store as saveWifiWarningOff, but reached from the connect dialog.
     */
    private void saveWifiWarningOffOnConnect(boolean disabled) {
        ((App) requireActivity().getApplicationContext()).getPreferences().showEthernetCheckPref.setValue(!disabled);
    }

    /**
     * The filter is applied only when the search button is pressed, not while the user is typing.
     */
    private void applySearch(View v) {
        ((ServerListAdapter) adapter).setFilter(searchEdit.getText().toString());
        adapter.notifyDataSetChanged();
    }

    private void rescan(boolean forceScan) {
        startScan(forceScan, false);
    }

    /**
     * reScanDps true skips checkNetworkReady; it is only passed after the user or the saved
     * preference has already allowed scanning over Ethernet.
     */
    private void startScan(boolean forceScan, boolean reScanDps) {
        if (reScanDps || checkNetworkReady(forceScan)) {
            if (scanSession == null) {
                // The first session is created bound to this fragment's handler, and discovery
                // starts with it.
                scanSession = ActivityPrinter.getSmbListener(messageHandler2);
                smbManager = ((App) requireContext().getApplicationContext()).getDriverInstaller().startRemotePrintDefaultAsync(scanSession);
            } else {
                // A session left by an earlier view is pointed back at this fragment's handler; a
                // new discovery run starts only when forceScan is true.
                scanSession.setHandler(messageHandler2);
                if (forceScan) {
                    smbManager = ((App) requireContext().getApplicationContext()).getDriverInstaller().startRemotePrintDefaultAsync(scanSession);
                }
            }
        }
    }

    /**
     * Chooses the status line from the message code. Code 1 shows a running total; codes 2 and 3
     * end the scanning state; other codes only refresh the text and leave the scan button and
     * progress view as they are.
     */
    private void updateStatusText(int what) {
        if (isAdded()) {
            if (what == 1) {
                scanButton.setEnabled(false);
                scanningProgress.setVisibility(View.VISIBLE);
                updateParentText();
                // Found servers, workgroup and printers
                scanningText.setText(String.format(getResources().getString(R.string.scanning__braces),
                        scanSession.getPrinters().size() + scanSession.getSmbItems().size()));
            } else {
                if (what == 2 || what == 3) {
                    scanButton.setEnabled(true);
                    scanningProgress.setVisibility(View.GONE);
                }
                int printers_found = printers.size();
                int servers_found = hostList.size();
                updateParentText();
                // hostList counts workgroups and servers together, so servers are hosts minus
                // workgroups. Example: 5 hosts and 2 workgroups gives "2 workgroups, 3 servers".
                if (printers_found == 0 && servers_found > 0) {
                    int workgroup_found = scanSession.countWorkgroups();
                    if (workgroup_found == 0) {
                        scanningText.setText(String.format(getResources().getString(R.string.__servers_found), servers_found - workgroup_found));
                    } else if (workgroup_found == servers_found) {
                        scanningText.setText(String.format(getResources().getString(R.string.__workgroups_found), workgroup_found));
                    } else {
                        scanningText.setText(String.format(getResources().getString(R.string.__workgroups__servers_found), workgroup_found, servers_found - workgroup_found));
                    }
                } else if (servers_found == 0 && printers_found > 0) {
                    scanningText.setText(String.format(getResources().getString(R.string.__printers_found), printers_found));
                } else if (servers_found > 0 && printers_found > 0) {
                    int workgroup_found = scanSession.countWorkgroups();
                    scanningText.setText(String.format(getResources().getString(R.string.__workgroups__servers__printers_found),
                            workgroup_found, servers_found - workgroup_found, printers_found));
                } else {
                    // Reached when there are neither hosts nor printers.
                    scanningText.setText(getResources().getString(R.string.nothing_found));
                }
            }
        }
    }

    // Handler for discovery (processed by the UI thread)
    private Handler messageHandler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each case rebuilds displayItems from header, hosts and printers (case 1 leaves out
            // the hosts), then tells the adapter; updateStatusText runs after every message, codes
            // with no case included.
            switch (msg.what) {
                case 0:
                    // printer list update
                    try {
                        // The printer list message replaces the printers with the list carried in
                        // msg.obj; the cast assumes the sender always sends a List of
                        // PrinterDriver.
                        clearPrinters();
                        printers.addAll((List<PrinterDriver>) msg.obj);
                        if (displayItems == null) {
                            displayItems = new ArrayList<Object>();
                        }
                        displayItems.clear();
                        addWorkgroupHeader();
                        displayItems.addAll(hostList);
                        displayItems.addAll(printers);
                        if (wizardMode) {
                            // In wizard mode the list height is fitted to its rows 100 ms later,
                            // after the adapter has laid out the new rows.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ListView listView = (ListView) rootView3.findViewById(android.R.id.list);
                                    DisplayUtils.fitListViewHeight(listView);
                                }
                            }, 100);
                        }
                        try {
                            // Adapter failures are logged on their own, so the later steps of the
                            // case still run.
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            AnalyticsTracker.logError(e);
                        }
                    } catch (Exception e) {
                        AnalyticsTracker.logError(e);
                    }
                    break;
                case 1:
                    // scan started
                    try {
                        // When a scan starts, printers are cleared and the host rows are left out
                        // of the list; hostList itself keeps its items until the next server list
                        // message.
                        clearPrinters();
                        if (displayItems == null) {
                            displayItems = new ArrayList<Object>();
                        }
                        displayItems.clear();
                        addWorkgroupHeader();
                        if (wizardMode) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ListView listView = (ListView) rootView3.findViewById(android.R.id.list);
                                    DisplayUtils.fitListViewHeight(listView);
                                }
                            }, 100);
                        }
                        try {
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            AnalyticsTracker.logError(e);
                        }
                        // Passing true keeps the list visible and the empty text hidden during the
                        // scan.
                        updateEmptyState(true);
                    } catch (Exception e) {
                        AnalyticsTracker.logError(e);
                    }
                    break;
                case 2:
                    // scan finished
                    try {
                        // Clears the processing state the activity may have shown for a connect or
                        // browse click.
                        hostActivity.hideProgress();
                        if (displayItems == null) {
                            displayItems = new ArrayList<Object>();
                        }
                        displayItems.clear();
                        addWorkgroupHeader();
                        displayItems.addAll(hostList);
                        displayItems.addAll(printers);
                        if (wizardMode) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ListView listView = (ListView) rootView3.findViewById(android.R.id.list);
                                    DisplayUtils.fitListViewHeight(listView);
                                }
                            }, 100);
                        }
                        try {
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            AnalyticsTracker.logError(e);
                        }
                        scanningProgress.setVisibility(View.GONE);
                        updateEmptyState(false);
                    } catch (Exception e) {
                        AnalyticsTracker.logError(e);
                    }
                    break;
                // The server list message replaces hostList with msg.obj; unlike the other cases
                // it is not wrapped in a try, so an exception here is not caught or logged.
                case 4:
                    // server list update
                    if (hostList == null) {
                        hostList = new ArrayList<SmbItem>();
                    }
                    hostList.clear();
                    hostList.addAll((List<SmbItem>) msg.obj);
                    if (displayItems == null) {
                        displayItems = new ArrayList<Object>();
                    }
                    displayItems.clear();
                    addWorkgroupHeader();
                    displayItems.addAll(hostList);
                    displayItems.addAll(printers);
                    if (wizardMode) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ListView listView = (ListView) rootView3.findViewById(android.R.id.list);
                                DisplayUtils.fitListViewHeight(listView);
                            }
                        }, 100);
                    }
                    try {
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        AnalyticsTracker.logError(e);
                    }
                    break;
                case 5:
                    // credentials requested
                    AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
                    View view = LayoutInflater.from(hostActivity).inflate(R.layout.dialog_authorization, null);
                    view.findViewById(R.id.login_label).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.login_edit).setVisibility(View.VISIBLE);
                    builder.setTitle(R.string.password_for_computer_or_domain_required).setView(view).setCancelable(false).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The login and password are read when OK is pressed and handed to the
                            // session.
                            String login = ((EditText) view.findViewById(R.id.login_edit)).getText().toString();
                            String password = ((EditText) view.findViewById(R.id.password_edit)).getText().toString();
                            scanSession.setAuthCredentials(login, password);
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hostActivity.hideProgress();
                            // Cancel passes null credentials and hides the activity's progress.
                            scanSession.setAuthCredentials(null, null);
                        }
                    }).create().show();
                    break;
                // An operation result rebuilds the list, hides the scanning view and passes the
                // OperationStatus in msg.obj to the activity's error handling.
                case 3:
                    // operation result
                    try {
                        if (displayItems == null) {
                            displayItems = new ArrayList<Object>();
                        }
                        displayItems.clear();
                        addWorkgroupHeader();
                        displayItems.addAll(hostList);
                        displayItems.addAll(printers);
                        if (wizardMode) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ListView listView = (ListView) rootView3.findViewById(android.R.id.list);
                                    DisplayUtils.fitListViewHeight(listView);
                                }
                            }, 100);
                        }
                        try {
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            AnalyticsTracker.logError(e);
                        }
                        scanningProgress.setVisibility(View.GONE);
                        updateEmptyState(false);
                        updateParentText();
                        hostActivity.handleResultError((OperationStatus) msg.obj);
                        hostActivity.hideProgress();
                    } catch (Exception e) {
                        AnalyticsTracker.logError(e);
                    }
                    break;
            }
            // Runs for every code, including 5 and any code without a case, after the list has
            // been updated.
            updateStatusText(msg.what);
        }
    };

}
