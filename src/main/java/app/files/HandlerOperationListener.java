/*
 * Turns driver setup callbacks into Handler messages, so the handler's owner, such as
 * ActionBarController's printHandler, reacts on the handler's thread.
 */
package app.files;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.print.LibraryInstallListener;
import app.print.OperationStatus;
import app.print.ResultCode;

/**
 * Forwards driver setup events to a handler: 13 started, 12 progress,
 * 14 finished, 11 library pack missing, 15 other error.
 */
public class HandlerOperationListener implements LibraryInstallListener {

    private Handler handler;

    public HandlerOperationListener(Handler handler) {
        super();
        this.handler = handler;
    }

    @Override
    public void onResult(OperationStatus code) {
        // OK is tested first, so toResultCode is only called on failures.
        if (code == OperationStatus.OK) {
            handler.sendEmptyMessage(14);
        } else if (code.toResultCode() == ResultCode.ERROR_LIBRARY_PACK_NOT_INSTALLED) {
            handler.sendEmptyMessage(11);
        } else {
            Message msg = handler.obtainMessage();
            // The status travels in obj so the receiver can report the exact failure.
            msg.obj = code;
            msg.what = 15;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void libraryPackInstallationProcess(int percent) {
        Message msg = handler.obtainMessage();
        Bundle data = new Bundle();
        // The receiver reads the value back under the same percent key.
        data.putInt("percent", percent);
        msg.setData(data);
        msg.what = 12;
        handler.sendMessage(msg);
    }

    @Override
    public void start() {
        handler.sendEmptyMessage(13);
    }

}
