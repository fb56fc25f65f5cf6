/*
 * Lets the user restore premium either through the store's purchase restore or by entering an
 * activation code that the server verifies, both through the app's PurchaseManager. The store
 * option appears only when billing is supported, and is enabled and pre-checked only when the
 * store is enabled. The web option shows when shouldBypassTrial is true, or after repeated clicks
 * on the store option. Both paths show a processing indicator, and the shared callback hides it
 * and reports success as a toast or failure as error text.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.purchasing.PurchaseManager;
import com.torrofen.printhand.ui.BaseActivity;

import billing.LicenseCallback;

/**
 * Payment restore dialog for full version.
 * 
 */
public class DialogFragmentPaymentRestore extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		BaseActivity a = (BaseActivity)requireActivity();
		PurchaseManager pm = ((App)a.getApplication()).getPurchaseManager();
		
		RadioGroup v = (RadioGroup)View.inflate(a, R.layout.dialog_fragment_payment_restore, null);

		final View webButton = v.findViewById(R.id.restore_web);
		
		// The web restore option starts hidden unless the purchase manager allows bypassing the
		// trial.
		if (!pm.shouldBypassTrial()) {
			webButton.setVisibility(View.GONE);
		}
		
		if (pm.isBillingSupported()) {
			final RadioButton storeButton = (RadioButton)v.findViewById(R.id.restore_store);
			storeButton.setVisibility(View.VISIBLE);
			storeButton.setEnabled(pm.isStoreEnabled());
			storeButton.setChecked(pm.isStoreEnabled());
			storeButton.setOnClickListener(new View.OnClickListener() {
				
				// the web restore option shows up after five clicks on the store option
				int count = 0;
				@Override
				public void onClick(View v) {
					// count lives in this listener instance, so it starts again from zero whenever
					// the dialog is rebuilt.
					if (++count >= 5) webButton.setVisibility(View.VISIBLE);
				}
			});
		}
		
		// One callback serves both restore paths and reports the result on the captured activity.
		final LicenseCallback callback = (success) -> reportResult(a, success);

		return new AlertDialog.Builder(a)
		.setTitle(R.string.upgrade_or_restore_to_premium)
		.setView(v)
		.setPositiveButton(R.string.continue_, 	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int checked = v.getCheckedRadioButtonId();
				
				switch (checked) {
				case R.id.restore_store:
					a.showProcessing();
					pm.restorePurchases(a, callback);
					break;
				case R.id.restore_web:
					final EditText input = (EditText) View.inflate(a, R.layout.dialog_activation_code, null);
					AlertDialog.Builder builder = new AlertDialog.Builder(a);
					builder.setTitle(R.string.activation_code_required).setView(input)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								a.showProcessing();
								// The code is upper-cased and trimmed before verification, so "
								// ab12 " is sent as "AB12".
								pm.verifyWithServer(input.getText().toString().toUpperCase().trim(), callback);
							}
						}).setNegativeButton(R.string.cancel, null).show();
					break;
				}
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.create();
	}
	
	/**
	 * Runs from the license callback and hides the processing indicator first. Success shows a
	 * long toast with the app name filled into the text; failure shows the activity's error text.
	 */
	private static void reportResult(BaseActivity a, boolean success) {
		
		String msg;
		a.hideProgress();
		if (success) {
			msg = a.getString(R.string.upgrade_successfully_text, 
					a.getString(R.string.app_name));
		} else {
			msg = a.getString(R.string.upgrade_failed);
		}
		
		if (success) {
			Toast.makeText(a.getApplication(), msg, Toast.LENGTH_LONG).show();
		} else {
			a.showErrorText(msg);
		}
	}


	
}
