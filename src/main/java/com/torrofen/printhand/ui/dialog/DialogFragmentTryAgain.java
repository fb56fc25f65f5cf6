/*
 * Checks premium activation through the application's purchase manager and, when the check fails,
 * shows a dialog that offers to try again. checkActivation shows a processing indicator and passes
 * a callback to the purchase manager. handleActivationResult hides the indicator and either calls
 * the activity's onPrepare or shows this dialog. The dialog's positive button calls
 * checkActivation again, so the cycle repeats until activation succeeds or the user cancels.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.BaseActivity;

public class DialogFragmentTryAgain extends DialogFragment {

	public static void checkActivation(BaseActivity activity) {
		activity.showProcessing();
		((App) activity.getApplication()).getPurchaseManager().checkPremium(result -> handleActivationResult(activity, result));
	}

	private static void handleActivationResult(BaseActivity activity, boolean result) {
		activity.hideProgress();
		if (result) {
			activity.onPrepare();
		} else {
			new DialogFragmentTryAgain().show(activity.getSupportFragmentManager(), "DialogFragmentTryAgain");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The negative button has no listener, so Cancel simply closes the dialog without another
		// check.
		return new AlertDialog.Builder(requireContext())
			.setTitle(R.string.upgrade_required)
			.setMessage(R.string.printing_features_requires_activation_over_internet_text)
			.setPositiveButton(R.string.try_again, (dialog, which) -> onRetryClicked(dialog, which))
			.setNegativeButton(R.string.cancel, null)
			.create();
	}
	
	private void onRetryClicked(DialogInterface dialog, int which) {
		// Retries only when getActivity() returns a BaseActivity. Otherwise the click just dismisses the
		// dialog.
		if (getActivity() instanceof BaseActivity) {
			checkActivation((BaseActivity) getActivity());
		}
	}
}
