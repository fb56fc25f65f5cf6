/*
 * Asks whether to upgrade to premium or restore it, using a radio group inflated as the whole
 * dialog view. Continue opens DialogFragmentPaymentUpgrade or DialogFragmentPaymentRestore in the
 * parent fragment manager, depending on the checked button. With neither checked it does nothing,
 * and Cancel just closes the dialog.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.huawei.R;

/**
 * Dialog for choosing between upgrading to premium and restoring it.
 * 
 */
public class DialogFragmentPayment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		RadioGroup contentView = (RadioGroup)View.inflate(requireActivity(), R.layout.dialog_fragment_payment, null);
		
		return new AlertDialog.Builder(requireActivity())
		.setTitle(getResources().getString(R.string.upgrade_or_restore_to_premium))
		.setView(contentView)
		.setPositiveButton(getResources().getString(R.string.continue_), 	new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int checked = contentView.getCheckedRadioButtonId();
				// Any other id, including -1 when nothing is checked, falls through with no
				// action.
				switch (checked) {
					case R.id.new_upgrade:
						new DialogFragmentPaymentUpgrade().show(getParentFragmentManager(), "PaymentUpgrade");
						break;
					case R.id.restore_upgrade:
						new DialogFragmentPaymentRestore().show(getParentFragmentManager(), "PaymentRestore");
						break;
				}
			}
		})
		.setNegativeButton(getResources().getString(R.string.cancel), null)
		.create();
	}
	
}
