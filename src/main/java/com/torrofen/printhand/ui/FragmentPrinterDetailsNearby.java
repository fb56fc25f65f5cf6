/*
 * Lists nearby printers or scanners found over one connection kind, chosen from getType2() as
 * Wi-Fi, Wi-Fi scanners, Bluetooth, Wi-Fi Direct or, for any other value, USB. A search runs
 * through the app's driver installer with a listener held in the static activeListener, so the
 * listener outlives this fragment. Search events come back to resultHandler as messages 0 to 3;
 * these refill the printers list and drive updateEmptyState and updateScanStatus. Before a search,
 * checkNetworkState and runtime permission checks may show dialogs instead of searching. Tapping
 * an entry checks the link again, then openPrinter stores the choice in ActivityPrinter's static
 * fields and hands setup to the installer with driverInstaller as its listener.
 */
package com.torrofen.printhand.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import app.files.DisplayUtils;
import app.files.HandlerOperationListener;
import app.files.NetworkUtils;
import util.PermissionUtils;
import app.log.AnalyticsTracker;
import app.print.FinishListener;
import app.print.LibraryPack;
import app.print.OperationStatus;
import app.print.PrinterDriver;
import app.print.ResultCode;
import app.printer.details.BluetoothAdapters;
import app.printer.job.DriverEntry;
import app.printer.job.Printer2;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.dialog.DialogFragmentPrinterManualSetup;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.torrofen.printhand.ui.wizard.FragmentWizardWiFiDirect;

import library.DownloadListener;
import library.LibraryManager;

import dialogs.DialogUtils;

import java.util.ArrayList;
import java.util.List;

public class FragmentPrinterDetailsNearby extends FragmentPrinterDetails {

	private LibraryManager libraryManager;
	
	/**
	 * Static, so the listener and the printers it has collected survive recreation of this
	 * fragment. onCreateView resets it to ActivityPrinter's field for the connection kind.
	 * searchPrinters creates a new listener only when this is null; otherwise it just rebinds the
	 * listener to this instance's resultHandler.
	 */
	private static ActivityPrinter.PrinterSearchListener activeListener;
	
	/**
	 * Set once in onCreateView from getType2(). Listener choice, network checks, messages and
	 * permission handling all switch on it.
	 */
	private ConnectionType connectionType;
	
	private View nearbyView;
	private Button scanButton;
	private Button manualSetupButton;
	private View scanningView;
	private TextView scanningText;
	private View emptyView;
		
	/**
	 * USB is also the fallback for any type string that onCreateView does not match.
	 */
	private enum ConnectionType {
		WIFI,
		BLUETOOTH,
		WIFIDIRECT,
		USB,
		SCANWIFI
	}
	
	/**
	 * Receives search events from activeListener: 0 carries the found printers as a List in obj, 1
	 * and 2 mark the start and end of a search, 3 carries an OperationStatus, and 9999 is sent
	 * only by onCreateView to refit the list. Branches 0 to 2 catch and log their own exceptions,
	 * so the status update after the switch still runs.
	 */
	private Handler resultHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: // printers found
				try {
					// Each result replaces the list instead of appending to it, so the rows show
					// exactly what obj holds after filtering.
					clearPrinters();
					// Every entry must be a Printer2 here, or the cast throws and the
					// exception is logged.
					if (connectionType == ConnectionType.SCANWIFI) { // show only printers with usable sane device
						List<PrinterDriver> printers = new ArrayList<>();
						for (PrinterDriver printerDriver : (List<PrinterDriver>) msg.obj) {
							if (((Printer2) printerDriver).hasSaneDevice())
								printers.add(printerDriver);
						}
						if (printers.size() > 0)
							FragmentPrinterDetailsNearby.this.printers.addAll(printers);
					} else {
						FragmentPrinterDetailsNearby.this.printers.addAll((List<PrinterDriver>) msg.obj);
					}
					adapter.notifyDataSetChanged();
					// In wizard mode the list is refitted to its content 100 ms later, after this
					// message has been handled.
					if(wizardMode)
						postDelayed((new Runnable() {
							
							@Override
							public void run() {
								DisplayUtils.fitListViewHeight((ListView) nearbyView.findViewById(android.R.id.list));
							}
						}), 100L);
				} catch (Exception e) {
					AnalyticsTracker.logError(e);
				}
				break;
			case 1:	// search started
				try {
					clearPrinters();
					adapter.notifyDataSetChanged();
					if(wizardMode)
						postDelayed((new Runnable() {
							
							@Override
							public void run() {
								DisplayUtils.fitListViewHeight((ListView) nearbyView.findViewById(android.R.id.list));
							}
						}), 100L);
					// force=true hides the empty text and keeps the list visible while the search
					// runs, even with no entries yet.
					updateEmptyState(true);
				} catch (Exception e) {
					AnalyticsTracker.logError(e);
				}
				break;
			case 2: // search finished
				try {
					if(wizardMode)
						postDelayed((new Runnable() {
							
							@Override
							public void run() {
								DisplayUtils.fitListViewHeight((ListView) nearbyView.findViewById(android.R.id.list));
							}
						}), 100L);
					// The scanning view is hidden first because updateEmptyState shows the empty
					// text only while scanningView is GONE.
					scanningView.setVisibility(View.GONE);
					updateEmptyState(false);
					if (printers.size() == 0) {
						showNoPrintersDialog();
					}
				} catch (Exception e) {
					AnalyticsTracker.logError(e);
				}
				break;
			case 3: // search failed
				// A disabled Wi-Fi Direct error inside an added FragmentWizardWiFiDirect parent is
				// passed to that parent as state false. Any other failure goes to
				// hostActivity.handleResultError.
				if (((OperationStatus) msg.obj).toResultCode().equals(ResultCode.ERROR_WIFIDIRECT_DISABLED) && getParentFragment() != null && getParentFragment() instanceof FragmentWizardWiFiDirect && getParentFragment().isAdded())
					((FragmentWizardWiFiDirect) getParentFragment()).updateWifiDirectState(false);
				else {
					try {
						hostActivity.handleResultError((OperationStatus) msg.obj);
					} catch (Exception e) {
						AnalyticsTracker.logError(e);
					}
				} 
				break;
			case 9999: // resize list in wizard mode
				if(wizardMode)
					postDelayed((new Runnable() {
						
						@Override
						public void run() {
							DisplayUtils.fitListViewHeight((ListView) nearbyView.findViewById(android.R.id.list));
						}
					}), 100L);
				break;
			}
			// Runs for every code after the list has changed above, so the count it shows matches
			// the new list.
			updateScanStatus(msg.what);
		}
		
	};
	
	@Override
	public void onPrinterClick(ListView l, View v, int position, long id) {
		String type = super.getType2();
		// Wi-Fi entries are blocked when there is no Wi-Fi link or hotspot, Wi-Fi is required, and
		// either there is no Ethernet or Wi-Fi is also required on Ethernet. checkNetworkState
		// uses the same test.
		if ("wifi".equals(type) || "scanwifi".equals(type)) {
			if (!NetworkUtils.isWifiConnected(requireActivity())
                    && !NetworkUtils.isWifiApEnabled(requireActivity())
                    && ((App) requireActivity().getApplication()).getAppComponent().isWifiRequired()
                    && (!NetworkUtils.hasEthernetNetwork(requireActivity()) || ((App) requireActivity().getApplication()).getAppComponent().isWifiRequiredOnEthernet())) {
				// With Ethernet present and the Wi-Fi radio on, the user can connect anyway unless
				// the warning was turned off earlier, in which case the printer opens directly.
				// Without both, only the Wi-Fi required note is shown and nothing opens.
				if (NetworkUtils.hasEthernetNetwork(requireActivity()) && NetworkUtils.isWifiEnabled2(requireActivity())) {
					if (((App) requireActivity().getApplicationContext()).getPreferences().showEthernetCheckPref.getValue()) { // Warning on Ethernet + Wifi available dialog should be shown
						AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setMessage(R.string.ethernet_enabled_wifi_required_text).setPositiveButton(R.string.connect_anyway,
								(DialogInterface.OnClickListener) (dialog, which) -> onConnectAnywayClicked(position, dialog, which)).setNegativeButton(R.string.cancel, null);
						// Ticking the box stores showEthernetCheckPref as false, so later taps
						// skip this dialog and open at once.
						DialogUtils.addDontShowAgainCheckBox(builder, checked -> rememberConnectWarningChoice(checked));
						builder.show();
					} else
						openPrinter(printers.get(position));
				} else
					new AlertDialog.Builder(requireActivity()).setMessage(R.string.wifi_required_text).setPositiveButton(R.string.ok, null).show();
			} else {
				openPrinter(printers.get(position));
			}
		} else if ("bluetooth".equals(type)) {
			// Bluetooth entries open only when an adapter exists and is enabled.
			BluetoothAdapter btAdapter = BluetoothAdapters.getBluetoothAdapter(requireContext());
			if (btAdapter != null && btAdapter.isEnabled())
				openPrinter(printers.get(position));
			else
				new AlertDialog.Builder(hostActivity).setMessage(R.string.bluetooth_required).setPositiveButton(R.string.ok, null).show();
		} else {
			openPrinter(printers.get(position));
		}
	}
	
	/**
	 * Both remember methods write the same preference, so silencing the warning on scan also
	 * silences it on connect, and the reverse.
	 */
	private void rememberScanWarningChoice(boolean checked) {
		((App) requireActivity().getApplicationContext()).getPreferences().showEthernetCheckPref.setValue(!checked);
	}
	
	private void rememberConnectWarningChoice(boolean checked) {
		((App) requireActivity().getApplicationContext()).getPreferences().showEthernetCheckPref.setValue(!checked);
	}
	
	/**
	 * Type 5 drivers skip the status refresh and install their first package with a null request.
	 * Every other type first asks the installer for pending requests.
	 */
	private void openPrinter(final PrinterDriver printerDriver) {
		ActivityPrinter.selectedPrinter = printerDriver;
		if (printerDriver.getType() == 5) {
			// getPackages() must hold at least one entry here, since get(0) is read without a
			// check.
			ActivityPrinter.pendingSelection = ActivityPrinter.selectedPrinter.getPackages().get(0);
			((App) requireContext().getApplicationContext()).getDriverInstaller().setupInBackground(ActivityPrinter.selectedPrinter, null, ActivityPrinter.pendingSelection, false, driverInstaller);
			FragmentDashboard.refreshNeeded = true;
		} else {
			// driverInstaller is started before the asynchronous refresh; the FinishListener below
			// decides the next step.
			driverInstaller.start();
			((App) requireContext().getApplicationContext()).getDriverInstaller().refreshPrinterStatus(ActivityPrinter.selectedPrinter,
					new FinishListener() {
						
						@Override public void finish(List<DriverEntry> requests) {
							// The callback can arrive after getContext() is gone; it is then dropped.
							if (getContext() == null) return;
							List<LibraryPack> pkgs = ActivityPrinter.selectedPrinter.getPackages();
							// With no packages the callback returns without any setup or handler
							// message.
							if (pkgs != null && pkgs.size() > 0) {
								ActivityPrinter.pendingSelection = ActivityPrinter.selectedPrinter.getPackages().get(0);
							} else {
								return;
							}
							// Only the first request is used. A type 2 request with download
							// confirmation enabled sends message 0 to handler instead of
							// installing at once. An empty request list sends message 1.
							if (requests.size() > 0) {
								ActivityPrinter.pendingRequest = requests.get(0);
								if (ActivityPrinter.pendingRequest.type == 2 && ((App) requireContext().getApplicationContext()).getAppComponent().isDriverDownloadConfirmationEnabled()) {
									handler.sendEmptyMessage(0);
								} else {
									((App) requireContext().getApplicationContext()).getDriverInstaller().setupInBackground(ActivityPrinter.selectedPrinter, ActivityPrinter.pendingRequest, ActivityPrinter.pendingSelection, false, driverInstaller);
									FragmentDashboard.refreshNeeded = true;
								}
							} else {
								handler.sendEmptyMessage(1);
							}
						}
						
					});
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Returns before inflating, so none of the view fields are set in this case.
		if (container == null) {
			return null;
		}
		
		hostActivity = (BaseActivity) getActivity();
		
		// create content view for this fragment
		nearbyView = inflater.inflate(R.layout.fragment_printer_details_nearby, container, false);
		
		// attach OnItemClick listener to listView
		listView = (ListView) nearbyView.findViewById(android.R.id.list);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);
		manualSetupButton = (Button) nearbyView.findViewById(R.id.button_manual_setup);
		
		// Read before the type switch because it decides which button becomes scanButton.
		wizardMode = isWizard();
		
		String type = getType2();
		if ("wifi".equals(type)) {
			connectionType = ConnectionType.WIFI;
			if (((App) requireActivity().getApplication()).getAppComponent().isManualSetupEnabled()) {
				manualSetupButton.setVisibility(View.VISIBLE);
				manualSetupButton.setOnClickListener(new View.OnClickListener() {

					@Override public void onClick(View v) {
						DialogFragmentPrinterManualSetup dlg = new DialogFragmentPrinterManualSetup();
						dlg.show(getChildFragmentManager(), "DialogFragmentPrinterManualSetup");
					}

				});
			}
		} else if ("scanwifi".equals(type)) {
			connectionType = ConnectionType.SCANWIFI;
		} else if ("bluetooth".equals(type)) {
			connectionType = ConnectionType.BLUETOOTH;
		} else if ("wifidirect".equals(type)) {
			connectionType = ConnectionType.WIFIDIRECT;
		} else {
			connectionType = ConnectionType.USB;
		}
		
		// Wizard mode uses the bottom panel's reload button and hides the top panel. Otherwise the
		// top scan button gets a label for the connection kind.
		if (wizardMode) {
			scanButton = (Button) nearbyView.findViewById(R.id.button_reload);
			nearbyView.findViewById(R.id.top_panel).setVisibility(View.GONE);
			nearbyView.findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
		} else {
			scanButton = (Button) nearbyView.findViewById(R.id.button_scan);
			String buttonString = "";
			switch (connectionType) {
			case WIFI:
				buttonString = getResources().getString(R.string.scan_for_wifi_printers);
				break;
			case SCANWIFI:
				buttonString = getResources().getString(R.string.scan_for_wifi_scanners);
				break;
			case BLUETOOTH:
				buttonString = getResources().getString(R.string.scan_for_bluetooth_printers);
				break;
			case WIFIDIRECT:
				buttonString = getResources().getString(R.string.scan_for_wifi_direct_printers);
				break;
			case USB:
				buttonString = getResources().getString(R.string.scan_for_usb_printers);
				break;
			}
			scanButton.setText(buttonString);
		}
		// A tap always passes true, so it starts a new search even when a listener already exists,
		// subject to checkNetworkState.
		scanButton.setOnClickListener(new View.OnClickListener() {
			
			@Override public void onClick(View v) {
				scanPrinters(true);
			}
			
		});
		
		// Reset from ActivityPrinter each time the view is made. The value may be null, and then
		// searchPrinters creates a listener.
		switch (connectionType) {
		case WIFI:
		case SCANWIFI:
			activeListener = ActivityPrinter.defaultListener;
			break;
		case BLUETOOTH:
			activeListener = ActivityPrinter.searchListener;
			break;
		case WIFIDIRECT:
			activeListener = ActivityPrinter.installListener;
			break;
		case USB:
			activeListener = ActivityPrinter.driverListener;
			break;
		}
		
		scanningView = nearbyView.findViewById(R.id.scanning);
		scanningText = (TextView) nearbyView.findViewById(R.id.scanning_text);
		emptyView = nearbyView.findViewById(R.id.text_empty);
		
		// Setup progress started from openPrinter is delivered through messageHandler.
		driverInstaller = new HandlerOperationListener(messageHandler);
		
		// A fresh list each time; the adapter holds this same object, so addAll plus
		// notifyDataSetChanged in resultHandler updates the rows.
		printers = new ArrayList<>();
		adapter = new PrinterListAdapter(hostActivity, printers);
		listView.setAdapter(adapter);
		
		// Seeding and the first search happen only on a fresh creation, not when state is
		// restored.
		if (savedInstanceState == null) {
			if (activeListener != null) {
				if (connectionType == ConnectionType.SCANWIFI) { // show only printers with usable sane device
					List<PrinterDriver> printers = new ArrayList<>();
					for (PrinterDriver printerDriver : activeListener.getPrinters()) {
						if (((Printer2) printerDriver).hasSaneDevice())
							printers.add(printerDriver);
					}
					if (printers.size() > 0)
						this.printers.addAll(printers);
				} else if (connectionType != ConnectionType.WIFIDIRECT) {
					this.printers.addAll(activeListener.getPrinters());
				}
			}
			adapter.notifyDataSetChanged();
			// The scanner search needs lib_sane. Without it the scan button stays disabled until
			// the install offered in onResume succeeds.
			if (connectionType == ConnectionType.SCANWIFI) {
				try {
					if (libraryManager.isInstalled("lib_sane")) {
						scanPrinters(wizardMode);
					} else {
						scanButton.setEnabled(false);
					}
				} catch (Exception e) {
					AnalyticsTracker.logError(e);
				}
			} else if (connectionType == ConnectionType.BLUETOOTH && Build.VERSION.SDK_INT >= 31) {
			    String permissions[] = new String[] {
						"android.permission.BLUETOOTH_SCAN",
						"android.permission.BLUETOOTH_CONNECT"
				};
				if (PermissionUtils.hasPermissions(requireContext(), permissions)) {
					scanPrinters(wizardMode);
				} else {
					// Both requests share code 34556, which onRequestPermissionsResult checks; the
					// search starts there once permission is granted.
					requestPermissions(permissions, 34556);
				}
			} else if (connectionType == ConnectionType.BLUETOOTH 
					|| connectionType == ConnectionType.WIFIDIRECT) {
				if (PermissionUtils.hasPermissions(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
					scanPrinters(wizardMode);
				} else {
					requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 34556);
				}
			} else {
				// Wi-Fi and USB need no runtime permission here; Wi-Fi is still gated by
				// checkNetworkState inside searchPrinters.
				scanPrinters(wizardMode);
			}
			if (wizardMode)
				resultHandler.sendEmptyMessage(9999); // fit list height
		}
		
		return nearbyView;
	}
	
	@Override
	public void onPause() {
		// The Wi-Fi Direct list and status text are cleared on each pause, so stale devices are
		// not shown on return.
		if (connectionType == ConnectionType.WIFIDIRECT) {
			clearPrinters();
			adapter.notifyDataSetChanged();
			scanningText.setText("");
		}
		super.onPause();
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate, which runs before onCreateView and onResume; both of those read
		// libraryManager.
		libraryManager = ((App) requireContext().getApplicationContext()).getPrinterManager();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 34556) {
            // Requires a non-empty grant array and every requested permission held. Anything else
            // shows the explanation whose text matches the permission kind asked for.
            if (grantResults.length > 0 && PermissionUtils.hasPermissions(requireContext(), permissions)) {
                scanPrinters(wizardMode);
            } else {
                if (connectionType == ConnectionType.BLUETOOTH && Build.VERSION.SDK_INT >= 31) {
                    showPermissionRequired(permissions, R.string.bluetooth_access_required_to_discover_devices);
                } else {
                    showPermissionRequired(permissions, R.string.location_access_required_to_discover_devices);
                }
            }
        }
    }

	@Override public void onResume() {
		super.onResume();
		// Refreshes the empty text against the current list and scanning state on every resume.
		updateEmptyState(false);
		// The install offer is shown each time onResume runs while lib_sane is missing, and the list is
		// emptied first.
		if (connectionType == ConnectionType.SCANWIFI && ! libraryManager.isInstalled("lib_sane")) {
			clearPrinters();
			new AlertDialog.Builder(requireContext())
				.setTitle(R.string.user_action_required)
				.setMessage(R.string.ask_install_scan_library_and_drivers_text)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The progress dialog shows the current value formatted into the
						// processing_ string until onComplete dismisses it.
						final ProgressDialog dlg = ProgressDialog.show(requireContext(), null, getString(R.string.processing));
						libraryManager.install("lib_sane", new DownloadListener() {
							
							@Override
							public void onProgress(int current) {
								// Progress and the result are ignored once isAdded() is false, so no
								// view is touched afterwards.
								if (isAdded()) dlg.setMessage(String.format(getString(R.string.processing_), current));
							}
							
							@Override
							public void onComplete(boolean result) {
								if (!isAdded()) return;
								dlg.dismiss();
								// On success the scan button disabled in onCreateView is
								// re-enabled, and a search starts with wizardMode as
								// increaseTimeout.
								if (result) {
									scanButton.setEnabled(true);
									scanPrinters(wizardMode);
								} else {
									new AlertDialog.Builder(requireContext())
										.setTitle(R.string.error_during_setup)
										.setMessage(R.string.library_pack_installation_error)
										.show();
								}
							}
							
						});
					}
					
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
		}
	}
	
	private void onConnectAnywayClicked(int position, DialogInterface dialog, int which) {
		openPrinter(printers.get(position));
	}
	
	/**
	 * Each connection kind starts a different installer search. With no listener yet, one is
	 * created and bound to resultHandler, and the search runs if force is set or checkNetworkState
	 * passes. With an existing listener it is only rebound, and a new search runs only when
	 * increaseTimeout is true. Example: a first non-wizard view with an existing Wi-Fi listener
	 * calls searchPrinters(false, false), which just rebinds and keeps showing the earlier
	 * results.
	 */
	private void searchPrinters(boolean increaseTimeout, boolean force) {
		switch (connectionType) {
		case WIFI:
		case SCANWIFI:
			if (activeListener == null) {
				if (force || checkNetworkState(increaseTimeout)) {
					activeListener = ActivityPrinter.getDefaultListener(resultHandler);
					((App) requireContext().getApplicationContext()).getDriverInstaller().startDefaultNetworkSearch(activeListener);
				}
			} else {
				activeListener.setHandler(resultHandler);
				if (increaseTimeout && (force || checkNetworkState(increaseTimeout))) {
					((App) requireContext().getApplicationContext()).getDriverInstaller().startDefaultNetworkSearch(activeListener);
				}
			}
			break;
		case BLUETOOTH:
			if (activeListener == null) {
				if (force || checkNetworkState(increaseTimeout)) {
					activeListener = ActivityPrinter.getSearchListener(resultHandler);
					((App) requireContext().getApplicationContext()).getDriverInstaller().startBusinessSearchDefaultAsync(activeListener);
				}
			} else {
				activeListener.setHandler(resultHandler);
				if (increaseTimeout && (force || checkNetworkState(increaseTimeout))) {
					((App) requireContext().getApplicationContext()).getDriverInstaller().startBusinessSearchDefaultAsync(activeListener);
				}
			}
			break;
		case WIFIDIRECT:
			if (activeListener == null) {
				if (force || checkNetworkState(increaseTimeout)) {
					activeListener = ActivityPrinter.getInstallListener(resultHandler);
					((App) requireContext().getApplicationContext()).getDriverInstaller().startSmbSearchNoFilter(activeListener);
				}
			} else {
				activeListener.setHandler(resultHandler);
				if (increaseTimeout && (force || checkNetworkState(increaseTimeout))) {
					activeListener.setHandler(resultHandler);
					((App) requireContext().getApplicationContext()).getDriverInstaller().startSmbSearchNoFilter(activeListener);
				}
			}
			break;
		// USB skips checkNetworkState, and force has no effect.
		case USB:
			if (activeListener == null) {
				activeListener = ActivityPrinter.getDriverListener(resultHandler);
				((App) requireContext().getApplicationContext()).getDriverInstaller().startNetworkSearchDefault(activeListener);
			} else {
				activeListener.setHandler(resultHandler);
				if (increaseTimeout) {
					activeListener.setHandler(resultHandler);
					((App) requireContext().getApplicationContext()).getDriverInstaller().startNetworkSearchDefault(activeListener);
				}
			}
			break;
		}
	}

    /**
     * Passes the wizard flag as increaseTimeout and never forces, so a wizard view always searches
     * anew, while a normal view reuses an existing listener.
     */
    private void scanPrinters(boolean isWizard) {
        searchPrinters(isWizard, false);
    }

	/**
	 * Example: force false, 0 printers and scanning GONE gives visible empty text and a hidden
	 * list. With 3 printers the empty text is hidden and the list shown. With force true the list
	 * is always shown.
	 */
	private void updateEmptyState(boolean force) {
		if (hostActivity == null || hostActivity.isFinishing()) {
		    return;
        }

		if (printers == null) {
		    return;
        }

		boolean show = !force && printers.size() == 0;
		emptyView.setVisibility(show && scanningView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
		nearbyView.findViewById(android.R.id.list).setVisibility(show ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Returns true when the caller may start a search, and false after showing a dialog. With
	 * Ethernet and the Wi-Fi radio on and the warning turned off, it starts a forced search itself
	 * and still returns false, so the caller does not start a second one. Wi-Fi Direct and USB
	 * always pass.
	 */
	private boolean checkNetworkState(boolean increaseTimeout) {
		switch (connectionType) {
		case WIFI:
		case SCANWIFI:
			if (!NetworkUtils.isWifiConnected(requireActivity())
					&& !NetworkUtils.isWifiApEnabled(requireActivity())
					&& ((App) requireActivity().getApplicationContext()).getAppComponent().isWifiRequired()
					&& (! NetworkUtils.hasEthernetNetwork(requireActivity())
							|| ((App) requireActivity().getApplication()).getAppComponent().isWifiRequiredOnEthernet())) {
				if (NetworkUtils.hasEthernetNetwork(requireActivity())) {
					if (NetworkUtils.isWifiEnabled2(requireActivity())) {
						if (((App) requireActivity().getApplicationContext()).getPreferences().showEthernetCheckPref.getValue()) { // Warning on Ethernet + Wifi available dialog should be shown
							AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
									.setMessage(R.string.ethernet_enabled_wifi_required_text)
									.setPositiveButton(R.string.scan_anyway,
											(DialogInterface.OnClickListener) (dialog, which) -> onScanAnywayClicked(increaseTimeout, dialog, which))
									.setNegativeButton(R.string.cancel, null);
							// Silencing here makes later scans go straight to the forced search
							// below.
							DialogUtils.addDontShowAgainCheckBox(builder, checked -> rememberScanWarningChoice(checked));
							builder.show();
						} else
							searchPrinters(increaseTimeout, true);
					} else
						new AlertDialog.Builder(requireActivity()).setMessage(R.string.wifi_required_text).setPositiveButton(R.string.ok, null).show();
				} else
					new AlertDialog.Builder(requireActivity()).setMessage(R.string.wifi_required_text).setPositiveButton(R.string.ok, null).show();
				return false;
			}
			break;
		case BLUETOOTH:
			// Bluetooth passes only with an adapter that exists and is enabled.
			BluetoothAdapter btAdapter = BluetoothAdapters.getBluetoothAdapter(requireContext());
			if (btAdapter == null
					|| ! btAdapter.isEnabled()) {
				new AlertDialog.Builder(hostActivity).setMessage(R.string.bluetooth_required).setPositiveButton(R.string.ok, null).show();
				return false;
			}
			break;
		}
		return true;
	}
	
	/**
	 * force=true skips checkNetworkState, so the warning is not shown again for this scan.
	 */
	private void onScanAnywayClicked(boolean increaseTimeout, DialogInterface dialog, int which) {
		searchPrinters(increaseTimeout, true);
	}
	
	private void showNoPrintersDialog() {
		// Every enum value sets msg below, so the 0 start value is never passed to getString.
		int msg = 0;
		switch (connectionType) {
		case WIFI:
		case SCANWIFI:
			msg = R.string.no_wifi_printers_text;
			break;
		case BLUETOOTH:
			msg = R.string.no_bluetooth_printers_text;
			break;
		case WIFIDIRECT:
			msg = R.string.no_printers_were_found;
			break;
		case USB:
			msg = R.string.no_usb_printers_text;
			break;
		}
		// Shown only outside wizard mode and while visible. The type-specific text is formatted
		// with the app name and follows the generic no-printers line.
		if (!wizardMode && isVisible())
			new AlertDialog.Builder(hostActivity)
			.setMessage(getString(R.string.no_printers_were_found) + "\n\n" + getString(msg, getString(R.string.app_name)))
			.setPositiveButton(R.string.ok, null).show();
	}
	
	/**
	 * Nothing happens for 9999, or when isAdded() is false.
	 */
	private void updateScanStatus(int status) {
		if (isAdded())
    		switch (status) {
    		case 0: // printers found
    			// A null list counts as 0 found.
    			int count = printers != null ? printers.size() : 0;
    			scanningText.setText(String.format(getResources().getString(R.string.__printers_found), count));
        		break;
    		case 1: // search started
    			try {
        			int count2 = printers != null ? printers.size() : 0;
        			// The button stays disabled while a search runs; codes 2 and 3 both re-enable
        			// it, so a failed search does not leave it disabled.
        			scanButton.setEnabled(false);
        			scanningView.setVisibility(View.VISIBLE);
        			scanningText.setText(String.format(getResources().getString(R.string.scanning__braces), count2));
        		} catch (Exception e) {
        			AnalyticsTracker.logError(e);
    			}
    			break;
    		case 2: // search finished
    		case 3: // search failed
    			try {
        			int count3 = printers != null ? printers.size() : 0;
        			scanButton.setEnabled(true);
        			scanningView.setVisibility(View.GONE);
        			scanningText.setText(String.format(getResources().getString(R.string.__printers_found), count3));
        		} catch (Exception e) {
        			AnalyticsTracker.logError(e);
    			}
    			break;
			}
	}

}
