package com.torrofen.printhand.ui;

import android.content.Intent;
import android.os.Bundle;

import com.torrofen.printhand.huawei.R;

import app.print.OperationStatus;

/**
 * The launcher: the dashboard of sources, declared as a fragment in activity_main.
 */
public class ActivityMain extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getUiHelper().setActionBarTitle(null);
        getUiHelper().addPrinterButton();
        getUiHelper().addMoreButtonIfAllowed(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The splash returns code 96 with the initialisation status under "result".
        if (requestCode == 89 && resultCode == 96 && data != null) {
            handleResultError((OperationStatus) data.getSerializableExtra("result"));
        }
    }
}
