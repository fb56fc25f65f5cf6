/*
 * Lets the user pick a folder in a ListFragmentScan browser and returns that folder to the caller.
 * onCreate attaches the browser fragment under the tag "fragment_explorer" and routes both buttons
 * to onClick. OK returns the browser's current path, but only when the app can write to it. Cancel
 * finishes without setting a result.
 */
package com.torrofen.printhand.ui.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.ListFragmentScan;
import com.torrofen.printhand.ui.BaseActivity;

import java.io.File;

public class FileDialogActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds either the fragment found by its tag or the one newly added, so onClick reads the path
     * from the instance that is actually on screen.
     */
    ListFragmentScan fileList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog_activity);
        // A new ListFragmentScan is added to files_view unless one was restored.
        fileList = (ListFragmentScan) getSupportFragmentManager().findFragmentByTag("fragment_explorer");
        if (fileList == null) {
            fileList = new ListFragmentScan();

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.files_view, fileList,
                    "fragment_explorer");
            fragmentTransaction.commit();
        }

        Button button_ok = (Button) findViewById(R.id.button_ok);
        button_ok.setOnClickListener(this);
        Button button_cancel = (Button) findViewById(R.id.button_cancel);
        button_cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel: {
                // Finishing without setResult gives the caller the default RESULT_CANCELED.
                this.finish();
                break;
            }
            case R.id.button_ok: {
                File file = new File(fileList.getCurrentPath());
                // A folder that cannot be written keeps the activity open with a toast naming the
                // app, so the caller never receives a read-only location.
                if (file.canWrite()) {
                    // The data Uri is the plain path string parsed as is, with no file scheme
                    // added.
                    setResult(RESULT_OK, new Intent().setData(Uri.parse(fileList.getCurrentPath())));
                    this.finish();
                } else {
                    String appName = getResources().getString(R.string.app_name);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.__cannot_write_folder, appName), Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }
}
