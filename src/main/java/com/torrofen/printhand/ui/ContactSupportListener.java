/*
 * Click handler for the error dialog's contact-support button; it opens the support email with
 * that dialog's activity and error message.
 */
package com.torrofen.printhand.ui;

import android.content.DialogInterface;

class ContactSupportListener implements android.content.DialogInterface.OnClickListener {
    final ErrorDialogTask errorDialogTask;

    ContactSupportListener(ErrorDialogTask errorDialogTask) {
        this.errorDialogTask = errorDialogTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BaseActivity.sendErrorLog(errorDialogTask.activity, errorDialogTask.message);
    }
}
