// Stand-in for the Box OneCloud SDK's HostActivity (the SDK is not served): a receiver for the
// cloud app's file broadcasts, which hands the CloudFileData extra "file" to the callback named
// by the action's last part (cloud.action.file.selected, .opened, .deleted, .uploaded; the
// manifest registers BoxReceiver for the first two, the others do nothing there).
package cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class HostActivity extends BroadcastReceiver {

    public abstract void onFileSelected(Context context, CloudFileData cloudFileData);

    public abstract void onFileOpened(Context context, CloudFileData cloudFileData);

    public abstract void onFileDeleted(Context context, CloudFileData cloudFileData);

    public abstract void onFileUploaded(Context context, CloudFileData cloudFileData);

    @Override
    public void onReceive(Context context, Intent intent) {
        CloudFileData data = intent.getParcelableExtra("file");
        String action = intent.getAction() != null ? intent.getAction() : "";
        if (action.endsWith("selected")) {
            onFileSelected(context, data);
        } else if (action.endsWith("opened")) {
            onFileOpened(context, data);
        } else if (action.endsWith("deleted")) {
            onFileDeleted(context, data);
        } else if (action.endsWith("uploaded")) {
            onFileUploaded(context, data);
        }
    }
}
