package com.torrofen.printhand.ui;

import android.os.Bundle;

import com.torrofen.printhand.huawei.R;

/**
 * Facebook source: the FragmentDashboardFacebook dashboard, declared as a fragment in
 * activity_facebook, with the details pane beside it on large screens.
 */
public class ActivityFacebook extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook);
        getUiHelper().setActionBarTitle(getString(R.string.facebook));
    }
}
