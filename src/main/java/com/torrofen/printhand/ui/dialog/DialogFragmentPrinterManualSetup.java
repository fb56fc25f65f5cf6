/*
 * Collects a printer name, protocol, address, port and queue in a dialog. On a worker thread it
 * builds a connection for the chosen protocol and checks that it responds. Results return to the
 * main thread as resultHandler messages. Message 0 shows an error. Message 1 makes the new printer
 * ActivityPrinter's selection and, when the parent is a details fragment, launches driver setup.
 * Messages 2 and 3 serve protocol position 6: they refresh the printer's status, install its first
 * driver entry and finish the activity. The id prefix comes from a counter in the activity's
 * preferences, which is written back only on message 1.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.FragmentPrinterDetails;

import app.print.FinishListener;
import app.print.LibraryInstallListener;
import app.print.OperationStatus;

import app.printer.job.DriverEntry;
import app.printer.job.Printer2;

import app.printer.details.StarPrinterFinder;
import app.printer.details.UserInfo;

import app.transfer.BluetoothTransportBase;
import app.transfer.HttpIppTransport;

import app.log.AnalyticsTracker;

import java.util.Hashtable;
import java.util.List;

import app.printer.transport.BjnpPrinter;
import app.printer.transport.ConnectionHolder;
import app.printer.transport.WprtPrinter;
import app.printer.transport.IppPrinter;
import app.printer.transport.LpdPrinter;
import app.printer.transport.RawPrinter;
import app.printer.transport.StarMicronicsPrinter;

public class DialogFragmentPrinterManualSetup extends DialogFragment {

	/**
	 * Indexed by spinner positions 0 to 5, in the order of the protocol array. Position 6 has no
	 * entry, so the listener and connectPrinter never index it.
	 */
	private static final int DEFAULT_PORTS[] = {
		9100, // Raw
		515,  // LPD
		631, // IPP
		631, // IPPS
		8611, // BJNP
		80, // HTTP
	};

	/**
	 * The worker thread in connectPrinter writes this before posting a message, and the handler
	 * reads it afterwards to build the printer.
	 */
	private String serviceName;
	private ConnectionHolder printerDevice;

	private BaseActivity activity;
	private FragmentPrinterDetails detailsFragment = null;
	private SharedPreferences preferences;
	/**
	 * Holds the stored counter plus one, so each dialog proposes the next id. For example, a
	 * stored 4 gives the prefix manual_printer5id.
	 */
	private int printerIncrement;
	private String printerIdPrefix;
	private View contentView;

	private EditText printerNameInput;
	private Spinner protocolSpinner;
	private EditText ipAddressInput;
	private EditText portInput;
	private TextView portLabel;
	private EditText queueInput;
	private TextView queueLabel;
	private Button positiveButton;

	AdapterView.OnItemSelectedListener protocolSelectedListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			// Position 6 needs only an address. The port is cleared, and the port and queue fields
			// and their labels are hidden. Any other position fills in its default port, replacing
			// what the user typed.
			if (position == 6) {
				portInput.setText("");
				portInput.setVisibility(View.GONE);
				queueInput.setVisibility(View.GONE);
				portLabel.setVisibility(View.GONE);
				queueLabel.setVisibility(View.GONE);
			} else {
				portInput.setText(Integer.toString(DEFAULT_PORTS[position]));
				portInput.setVisibility(View.VISIBLE);
				queueInput.setVisibility(View.VISIBLE);
				portLabel.setVisibility(View.VISIBLE);
				queueLabel.setVisibility(View.VISIBLE);
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * Bound to the main looper so that results posted from the worker thread can update views and
	 * the activity.
	 */
	private Handler resultHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				default:
					super.handleMessage(msg);
					break;

				// msg.obj must be the Exception from the failed status check or from the
				// position-6 lookup.
				case 0:
					activity.hideProgress();
					activity.showErrorText(activity.getString(R.string.connection_error) + "\n\n" + ((Exception) msg.obj).getMessage());
					break;
				case 1:
					activity.hideProgress();

					// save increment
					preferences.edit().putInt("printer_increment", printerIncrement).apply();

					// The printer is built from the name currently in the field and the connection
					// that just passed its check on the worker thread.
					Printer2 selectedPrinter = new Printer2(6);

					selectedPrinter.title = printerNameInput.getText().toString();
					selectedPrinter.ids.add(serviceName);
					selectedPrinter.addTransport(printerDevice);
					selectedPrinter.owner = new UserInfo();
					// The printer and its connection are published through static fields on
					// ActivityPrinter. Without a details parent, nothing further happens here.
					ActivityPrinter.selectedPrinter = selectedPrinter;
					ActivityPrinter.pendingSelection = printerDevice;
					if (detailsFragment != null)
						detailsFragment.launchDriverSetup();


					break;

				// Reached only from the position-6 path, with a fully built Printer2 in msg.obj.
				case 2:
					ActivityPrinter.selectedPrinter = (Printer2) msg.obj;
					ActivityPrinter.pendingSelection = printerDevice;
					((App) requireContext().getApplicationContext()).getDriverInstaller().refreshPrinterStatus(ActivityPrinter.selectedPrinter, new FinishListener() {
						@Override
						public void finish(List<DriverEntry> driverEntries) {
							// Posting the entries as message 3 puts the driver setup back on the
							// handler's main-looper queue.
							Message msg = new Message();
							msg.what = 3;
							msg.obj = driverEntries;
							resultHandler.sendMessage(msg);
						}
					});
					break;
				case 3:
					// Needs at least one driver entry, and only the first entry is installed.
					List<DriverEntry> driverEntries = (List<DriverEntry>) msg.obj;
					((App) requireContext().getApplicationContext()).getDriverInstaller().setupInBackground(
						ActivityPrinter.selectedPrinter,
						driverEntries.get(0),
						ActivityPrinter.pendingSelection,
						true,
						new LibraryInstallListener() {


							@Override
							public void start() {

							}

							@Override
							public void libraryPackInstallationProcess(int progress) {

							}

							@Override
							public void onResult(OperationStatus status) {
								// The activity finishes on the UI thread with RESULT_FIRST_USER,
								// whatever status the install reports.
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										activity.setResult(Activity.RESULT_FIRST_USER);
										activity.finish();
									}
								});
							}
						});
					// Progress is hidden as soon as the background install is started, not when it
					// completes.
					activity.hideProgress();
					break;
			}
		}

	};

	@Override
	public void onStart() {
		super.onStart();
		//Let the actual connect button to perform requested action
		// override positive button listener after onCreate
		AlertDialog dialog = (AlertDialog) getDialog();
		// Keeps a touch outside the dialog from dismissing it while a check is running.
		dialog.setCanceledOnTouchOutside(false);
		// The replacement listener skips the default dismiss, so the dialog stays open while
		// connectPrinter runs and after an error is shown.
		positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
		if (positiveButton != null) {
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					connectPrinter();
				}
			});
		}
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host is cached for progress and error display. The parent fragment is kept only when
		// it is a FragmentPrinterDetails.
		activity = (BaseActivity) getActivity();
		if(getParentFragment() instanceof  FragmentPrinterDetails)
			detailsFragment = (FragmentPrinterDetails) getParentFragment();
		preferences = activity.getPreferences(Context.MODE_PRIVATE);
		printerIncrement = preferences.getInt("printer_increment", 0) + 1;
		printerIdPrefix = "manual_printer" + printerIncrement + "id";

		LayoutInflater inflater = activity.getLayoutInflater();
		contentView = inflater.inflate(R.layout.dialog_fragment_printer_manual_setup, null);

		printerNameInput = (EditText) contentView.findViewById(R.id.printer_name);
		protocolSpinner = (Spinner) contentView.findViewById(R.id.protocol);
		ipAddressInput = (EditText) contentView.findViewById(R.id.ip_address);
		portInput = (EditText) contentView.findViewById(R.id.port_number);
		queueInput = (EditText) contentView.findViewById(R.id.queue);
		portLabel = (TextView) contentView.findViewById(R.id.port_number_text);
		queueLabel = (TextView) contentView.findViewById(R.id.queue_text);

		// Spinner positions follow the order of this array and must line up with DEFAULT_PORTS and
		// with the switch in connectPrinter.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
			activity, R.array.printing_protocols, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		protocolSpinner.setAdapter(adapter);
		protocolSpinner.setOnItemSelectedListener(protocolSelectedListener);

		return new AlertDialog.Builder(getActivity())
				.setView(contentView)
				.setTitle(getResources().getString(R.string.app_name))
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					// Left empty because onStart attaches the real click handler.
					public void onClick(DialogInterface dialog, int id) {
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).create();
	}


	@Override
	public void onCancel(@NonNull DialogInterface dialog) {
		super.onCancel(dialog);
	}

	/**
	 * Reads the inputs and probes the printer on a new thread. It reports back only through
	 * resultHandler messages.
	 */
	private void connectPrinter() {

		activity.showProgress(getString(R.string.processing));

		new Thread(new Runnable() {
			public void run() {

				String name = printerNameInput.getText().toString();

				String printer = ipAddressInput.getText().toString();

				String port = portInput.getText().toString();

				String queue = queueInput.getText().toString();

				if (queue.length() > 0 && !queue.startsWith("/")) {
					queue = "/" + queue;
				}

				String uri = "";
				// check stays true for the URI-based protocols, which the loop below verifies.
				// Position 6 sends its own messages and skips the loop.
				boolean check = true;
				switch (protocolSpinner.getSelectedItemPosition()) {

					case 0: // PDL Datastream
						// The prefix plus a service-type suffix forms serviceName, which becomes
						// the printer's id on message 1.
						serviceName = printerIdPrefix + "._pdl-datastream._tcp.local.";
						uri = "pdl://" + printer + ":" + port + queue;
						printerDevice = new RawPrinter(serviceName, uri, ((App) requireContext().getApplicationContext()).getDriverInstaller().getPortRegistry());
						break;

					case 1: // LPR
						serviceName = printerIdPrefix + "._printer._tcp.local.";
						uri = "lpd://" + printer + ":" + port + queue;
						printerDevice = new LpdPrinter(serviceName, uri, ((App) requireContext().getApplicationContext()).getDriverInstaller().getPortRegistry());
						break;

					case 2: // IPP
						serviceName = printerIdPrefix + "._ipp._tcp.local.";
						uri = "ipp://" + printer + ":" + port + queue;
						printerDevice = new IppPrinter(serviceName, uri, ((App) requireContext().getApplicationContext()).getDriverInstaller().getPortRegistry());
						break;

					case 3: // IPPS
						serviceName = printerIdPrefix + "._ipps._tcp.local.";
						uri = "ipps://" + printer + ":" + port + queue;
						printerDevice = new IppPrinter(serviceName, uri, ((App) requireContext().getApplicationContext()).getDriverInstaller().getPortRegistry());
						break;

					case 4: // BJNP
						serviceName = printerIdPrefix + "._canon-bjnp1._tcp.local.";
						uri = "bjnp://" + printer + ":" + port + queue;
						printerDevice = new BjnpPrinter(serviceName, uri, ((App) requireContext().getApplicationContext()).getDriverInstaller().getPortRegistry());
						break;
					case 5: // HTTP
						serviceName = printerIdPrefix + "._wprt._tcp.local.";
						uri = "wprt://" + printer + ":" + port + queue;
						printerDevice = new WprtPrinter(serviceName, uri, ((App) requireContext().getApplicationContext()).getDriverInstaller().getPortRegistry());
						break;

					case 6: // StarMicronics
						check = false;
						// This id is built from the address and the entered name instead of the
						// counter prefix, so the stored counter is not used or advanced on this
						// path.
						serviceName = "TCP:" + printer + "_" + name;
						printerDevice = new StarMicronicsPrinter(serviceName);
						StarPrinterFinder.StarPrinterInfo starInfo = StarPrinterFinder.findTcpPrinter(getContext(), printer);

						Message msg = new Message();
						// A lookup without an exception gives a printer whose capabilities hold
						// the found port name and MAC address, sent as message 2. Otherwise the
						// exception is sent as message 0.
						if (starInfo.exception == null) {
							Printer2 selectedPrinter = new Printer2(6);
							selectedPrinter.title = name;
							selectedPrinter.model = "Star Micronics " + starInfo.modelName;
							selectedPrinter.ids.add(serviceName);
							selectedPrinter.addTransport(printerDevice);
							selectedPrinter.owner = new UserInfo();
							selectedPrinter.capabilities = new Hashtable<String, String>();
							selectedPrinter.capabilities.put("portName", starInfo.portName);
							selectedPrinter.capabilities.put("portSettings", starInfo.macAddress);
							msg.what = 2;
							msg.obj = selectedPrinter;
							resultHandler.sendMessage(msg);
						} else {
							AnalyticsTracker.logError(starInfo.exception);
							msg.what = 0;
							msg.obj = starInfo.exception;
							resultHandler.sendMessage(msg);
						}
						break;
				}
				// Allows one extra attempt, and only for an HttpIppTransport.
				boolean retry = true;

				// Runs at most twice. Success sends message 1. A first IPP failure rebuilds the
				// URI and tries again. Any other failure sends message 0.
				while (check) {
					BluetoothTransportBase bluetoothTransportBase = printerDevice.getTransport();
					try {
						bluetoothTransportBase.checkStatus();
						resultHandler.sendEmptyMessage(1);
						check = false;
					} catch (Exception e) {
						AnalyticsTracker.logError(e);
						// an IPP printer may also be reachable under the "/printers" path, so try once more
						if (retry && bluetoothTransportBase instanceof HttpIppTransport) {
							if (queue.length() > 0) {
								uri = uri.substring(0, uri.length() - queue.length()) + "/printers" + queue;
							} else {
								uri += "/printers";
							}
							// Always rebuilt as an IppPrinter. This also covers the IPPS position,
							// because the ipps scheme stays in the URI.
							printerDevice = new IppPrinter(serviceName, uri, ((App) requireContext().getApplicationContext()).getDriverInstaller().getPortRegistry());
							retry = false;
						} else {
							// The message targets resultHandler, so sendToTarget delivers what 0
							// with the exception as obj.
							Message msg = Message.obtain(resultHandler, 0, e);
							msg.sendToTarget();
							check = false;
						}
					}
				}
			}
		}).start();
	}
}
