/*
 * Collects an SMB printer's host, path, login and password in an alert dialog and starts an
 * authenticated search for that printer on a background thread. onCreateDialog inflates the form
 * and keeps references to the four fields. onStart then replaces the OK button's click handling so
 * that submit runs instead of the default close. submit validates the host and path, shows the
 * activity's progress indicator, hands the values to the application's driver installer and closes
 * the dialog without waiting for the search to finish.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.FragmentPrinterDetailsSMB;
import com.torrofen.printhand.ui.BaseActivity;

import java.util.regex.Pattern;

public class DialogFragmentPrinterManualSetupSMB extends DialogFragment {
	
	private SharedPreferences preferences;
	private BaseActivity activity;
	private EditText domainField;
	private EditText pathField;
	private EditText loginField;
	private EditText passwordField;
	private Button okButton;
	@SuppressWarnings("unused")
	private int newPrinterId;
	private View dialogView;
	
	/**
	 * Accepts only letters, digits, hyphens and dots, and it also matches an empty string, which
	 * is why submit checks the lengths separately; "print-srv.local" passes, while "share/printer"
	 * and "my printer" fail.
	 */
	private final static Pattern hostPattern = Pattern.compile("^[-.a-zA-Z0-9]*$");

	@Override
	public void onStart() {
		super.onStart();
        // getDialog and getButton only return the built dialog and its button once the dialog is
        // shown, so this wiring lives in onStart rather than in onCreateDialog.
        AlertDialog dialog = (AlertDialog)getDialog();
        dialog.setCanceledOnTouchOutside(false);
        
        okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        if (okButton != null) {
        	// A listener set directly on the button replaces the dialog's own handler, so an
        	// invalid entry leaves the dialog open with a toast instead of dismissing it.
        	okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	submit();
                }
            });
        }
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		activity = (BaseActivity) getActivity();
		preferences = activity.getPreferences(Context.MODE_PRIVATE);

		newPrinterId = preferences.getInt("printer_increment", 0) + 1;
		
		dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_fragment_printer_manual_setup_smb, null);
		domainField = (EditText) dialogView.findViewById(R.id.printer_domain);
		pathField = (EditText) dialogView.findViewById(R.id.printer_path);
		loginField = (EditText) dialogView.findViewById(R.id.edit_login);
		passwordField = (EditText) dialogView.findViewById(R.id.edit_password);

		return new AlertDialog.Builder(getActivity())
			.setView(dialogView)
			.setTitle(getResources().getString(R.string.app_name))
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
				}
			})
			.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.cancel();
				}
			})
			.create();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 1 is handled: it closes the dialog and finishes the host activity with
		// result code 1.
		switch (requestCode) {
			case 1:
				getDialog().cancel();
				activity.setResult(1);
				activity.finish();
				break;
		}
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

	private void submit() {
		String domain = domainField.getText().toString();
		final String path = pathField.getText().toString();
		final String login = loginField.getText().toString();
		final String password = passwordField.getText().toString();

		// Both host and path must be non-empty and must pass hostPattern; any failure shows a
		// toast and leaves the dialog open for correction.
		if ((path.length() == 0) || (domain.length() == 0) || !hostPattern.matcher(path).matches()
				|| !hostPattern.matcher(domain).matches()) {
			Toast.makeText(activity, R.string.empty_or_incorrect_path, Toast.LENGTH_LONG).show();
			return;
		}
		
		activity.showProgress(activity.getResources().getString(R.string.processing));
		// The application context is taken here on the UI thread, before the dialog is cancelled,
		// because calling requireContext after the fragment detaches could throw.
		final Context appContext = requireContext().getApplicationContext();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The result goes into a static field of FragmentPrinterDetailsSMB, alongside that
				// class's static scanSession, so the search outcome is shared through that class
				// rather than returned to this dialog.
				FragmentPrinterDetailsSMB.smbManager = ((App) appContext).getDriverInstaller().startSnmpSearchWithAuth(FragmentPrinterDetailsSMB.scanSession, path, login, password, domain);
			}
		}).start();
		
		((AlertDialog) getDialog()).cancel();
	}

}
