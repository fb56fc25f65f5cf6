/*
 * Hosts FragmentOptionsScanSane under a scan options title, using the same activity_options layout
 * as the print options and replacing whatever sits in options_holder.
 */
package com.torrofen.printhand.ui.phone;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.FragmentOptionsScanSane;
import com.torrofen.printhand.ui.BaseActivity;

public class ActivityOptionsScan extends BaseActivity {
	
	@Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_options);
    	getUiHelper().setActionBarTitle(getResources().getString(R.string.scan_options));
    	// A fresh fragment is created on every onCreate, and it takes no arguments from the
    	// intent.
    	FragmentOptionsScanSane optionsFragment = FragmentOptionsScanSane.newInstance();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.options_holder, optionsFragment);
		fragmentTransaction.setTransition(4099);
        fragmentTransaction.commit();
    }

}
