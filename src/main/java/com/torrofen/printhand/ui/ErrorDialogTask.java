/*
 * Runnable that builds and shows the error alert for BaseActivity.showAlertDialog: the message
 * gets a solution hint appended, there is an OK button, and a contact-support button is added when
 * the app component enables it.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;

class ErrorDialogTask implements Runnable {
    final Activity activity;
    final String message;
    final DialogInterface.OnDismissListener listener;

    public void run() {
        // Rechecked here because a posted task may run after the activity has started finishing.
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.error)
                .setMessage(BaseActivity.appendErrorSolution(activity, message))
                .setPositiveButton(R.string.ok, null);
        if (((App)activity.getApplication()).getAppComponent().isContactSupportEnabled()) {
            builder.setNegativeButton(R.string.contact_support,
                    new ContactSupportListener(ErrorDialogTask.this));
        }
        Dialog dialog = builder.create();
        // A null listener is allowed and means there is no dismiss callback.
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    ErrorDialogTask(Activity activity, String message, DialogInterface.OnDismissListener listener) {
        this.activity = activity;
        this.message = message;
        this.listener = listener;
    }
}
