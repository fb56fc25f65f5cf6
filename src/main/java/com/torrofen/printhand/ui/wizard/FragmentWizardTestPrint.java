/*
 * Wizard step that lets the user skip to the finish step or print a test page on the current
 * printer. Before printing, checkConnectionType stops and shows a dialog when the printer's type
 * needs Bluetooth or Wi-Fi that is off. The print job reports through printListener, which only
 * posts numbered messages to printHandler. printHandler turns those messages into progress, page
 * and result updates on the activity, and a finished job moves the wizard to the "print_result"
 * step. On resume, a type-12 printer gets its transport set up on a background thread.
 */
package com.torrofen.printhand.ui.wizard;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import app.printer.details.BluetoothAdapters;
import app.print2.TestPageSource;
import app.log.AnalyticsTracker;
import app.printer.job.Printer2;
import app.print.ContentType;
import app.print.OperationStatus;
import app.print.PrintJobListener;
import app.print.PrinterDriver;
import app.files.NetworkUtils;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.FragmentOptions;
import com.torrofen.printservice.ScanRequest;

public class FragmentWizardTestPrint extends FragmentWizard {

	/**
	 * Returns true when the printer's connection type may go ahead, and types with no case here
	 * always pass. Type 1 fails when no Bluetooth adapter is found or the adapter is off. Types 0,
	 * 9 and 10 fail under the Wi-Fi check below. Each failure shows a one-button dialog and
	 * returns false.
	 */
	private boolean checkConnectionType(int type) {
		switch (type) {
		case 1:
			BluetoothAdapter adapter = BluetoothAdapters.getBluetoothAdapter(requireContext());
			if (adapter == null
					|| !adapter.isEnabled()) {
				new AlertDialog.Builder(activity).setMessage(R.string.bluetooth_required).setPositiveButton(R.string.ok, null).show();
				return false;
			}
			break;

		case 0:
		case 9:
		case 10:
			// Network printers need Wi-Fi unless the check is turned off
			if (!NetworkUtils.isWifiEnabled2(activity)
					&& ((App) requireContext().getApplicationContext()).getAppComponent().isWifiRequired()) {
				new AlertDialog.Builder(activity).setMessage(R.string.wifi_required_text).setPositiveButton(R.string.ok, null).show();
				return false;
			}
			break;
		}
		return true;
	}
	
	/**
	 * Does nothing when no printer is selected or the connection check fails. Otherwise it starts
	 * a job whose source is the test page, with default scan settings, reporting to printListener.
	 */
	private void printTestPage() {
		PrinterDriver printer = ((App) requireContext().getApplicationContext()).getDriverInstaller().getCurrentPrinter();
		if (printer != null
				&& checkConnectionType(printer.getType())) {
			printer.init(requireActivity().getApplication(), new ScanRequest("app", new TestPageSource(requireContext()), new ScanRequest.ScanSettings()), printListener);
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initView(inflater, container, savedInstanceState, R.layout.fragment_wizard_test_print);
		
		stepText.setText("#4.3");
		
	    final RadioButton skip = (RadioButton) rootView.findViewById(R.id.skip);
	    final RadioButton printTest = (RadioButton) rootView.findViewById(R.id.print_test);

	    nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only a checked choice leads on. With neither radio button checked, a toast asks
				// for a choice and the step stays as it is.
				if (skip.isChecked()) {
		        	activity.showStep("finish");
		        } else if (printTest.isChecked()) {
		        	printTestPage();
		        } else {
		        	Toast.makeText(activity, R.string.please_choose_option_first, Toast.LENGTH_SHORT).show();
		        }
			}

		});
	    
	    backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
			
		});

	    // The options panel goes into a child fragment with the "wizard" key and the default
	    // content type. commitAllowingStateLoss keeps the commit from throwing if the state was
	    // already saved.
	    FragmentTransaction ft = getChildFragmentManager().beginTransaction();
	    ft.replace(R.id.options, FragmentOptions.newInstance("wizard", ContentType.DEFAULT));
	    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	    ft.commitAllowingStateLoss();
		
		return rootView;
	}
	
	/**
	 * Message codes as posted by printListener: 1 is the job start and shows progress, 3 is a page
	 * being sent, 6 is a page being prepared, 4 and 5 are the start and finish of the printer job,
	 * 2 is the job result, and 0 only hides progress. Codes 3 and 6 carry "pageNum" (and 3 also
	 * carries "percent") in the message Bundle.
	 */
	private Handler printHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case 0:
				activity.hideProgress();
				break;
				
			case 1:
				activity.showProgress(getResources().getString(R.string.processing));
				break;
				
			case 2:
				activity.hideProgress();
		    	// The job status and copy count are not passed on, so the next step gets only this
		    	// step's value.
		    	activity.showWizard("print_result", getValue());
				break;
				
			case 3:
				activity.updatePageProgress(msg.getData().getInt("pageNum"), msg.getData().getInt("percent"));
				break;

			case 4:
				activity.showPrintJobMessage(true);
				break;
				
			case 5:
				activity.showPrintJobMessage(false);
				break;

			case 6:
				activity.updatePreparingPage(msg.getData().getInt("pageNum"));
				break;

			}
		}
	};
	
	/**
	 * The callbacks don't touch views; each one forwards to printHandler, so the UI work runs on
	 * the handler's thread. needCancel always answers false, so the test job is never cancelled
	 * from here.
	 */
	private PrintJobListener printListener = new PrintJobListener() {
		
		@Override
		public void start() {
			printHandler.sendEmptyMessage(1);
		}
		
		@Override
		public void sendingPage(int i, int percent) {
			try {
				Message msg = printHandler.obtainMessage();
				Bundle data = new Bundle();
				// Page indexes arrive zero-based and are shown one-based, so page 0 is reported as
				// page 1.
				data.putInt("pageNum", i + 1);
				data.putInt("percent", percent);
				msg.setData(data);
				msg.what = 3;
				printHandler.sendMessage(msg);
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
			}
		}
		
		@Override
		public boolean needCancel() {
			return false;
		}
		
		@Override
		public void preparePage(int i) {
			Message msg = printHandler.obtainMessage();
			Bundle data = new Bundle();
			data.putInt("pageNum", i + 1);
			msg.setData(data);
			msg.what = 6;
			printHandler.sendMessage(msg);
		}
		
		@Override
		public void onJobResult(OperationStatus status, int copies) {
			printHandler.sendEmptyMessage(2);
		}

		@Override
		public void startingPrintJob() {
			printHandler.sendEmptyMessage(4);
		}
		
		@Override
		public void finishingPrintJob() {
			printHandler.sendEmptyMessage(5);
		}

	};

	@Override
	public void onResume() {
		super.onResume();
		
		// Only a type-12 printer is handled here. With no printer or any other type, resume does
		// nothing more.
		final PrinterDriver p = ((App) requireContext().getApplicationContext()).getDriverInstaller().getCurrentPrinter();
		if (p == null
				|| p.getType() != 12) {
			return;
		}
		
		activity.showProcessing();

		// initTransport runs off the UI thread. An exception whose message is exactly "wifi p2p
		// disabled" sends the user to the "wifidirect_enable" step. Any other exception is logged,
		// and the user stays on this step.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				boolean p2pDisabledError = false;
				try {
					((Printer2)p).initTransport();
				} catch (Exception e) {
					if ("wifi p2p disabled".equals(e.getMessage())) {
						p2pDisabledError = true;
					} else {
						AnalyticsTracker.logError(e);
					}
				}

				activity.hideProgress();
				if (p2pDisabledError) {
					// Changing the step swaps fragments, so it is posted to the UI thread.
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							activity.showStep("wifidirect_enable");
						}
					});
				}
			}
		}).start();
	}

}
