/*
 * Hosts FragmentOptions for printer or print-job options and keeps it in step with the selected
 * printer and the purchase state. onCreate picks the options type, treating any launch that
 * carries a system print job as "system_print_service". It then adds the fragment with any
 * starting options. onResume may switch to the printer the intent names; otherwise it reloads the
 * options and registers for purchase updates, which onPause removes again.
 */
package com.torrofen.printhand.ui.phone;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintJobInfo;
import android.printservice.PrintService;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.FragmentOptions;
import com.torrofen.printhand.ui.BaseActivity;

import app.log.AnalyticsTracker;
import app.print.ContentType;
import app.print.PrinterDriver;
import app.print2.PaperOptions;

import app.listener.OptionsReloadListener;

public class ActivityOptions extends BaseActivity implements OptionsReloadListener {

	private FragmentOptions optionsFragment;
	private ContentType contextType;

	/**
	 * Returns RESULT_OK with EXTRA_SELECT_PRINTER set to true and closes the options screen.
	 */
	private void onSelectPrinterClicked(View view) {
		setResult(RESULT_OK, new Intent().putExtra(PrintService.EXTRA_SELECT_PRINTER, true));
		finish();
	}

	@Override
	public void onOptionsReload() {
		// Guards against a reload that arrives before onCreate has created the fragment.
		if (optionsFragment != null) {
			optionsFragment.refreshOptions();
		}
	}

	@Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.activity_options);
        String type = getIntent().getStringExtra("type");
		if (getIntent().hasExtra("android.intent.extra.print.PRINT_JOB_INFO")) {
			type = "system_print_service";
		}
        contextType = (ContentType) getIntent().getSerializableExtra("context_type");
        if (contextType == null) {
        	contextType = ContentType.DEFAULT;
        }
        optionsFragment = FragmentOptions.newInstance(type, contextType, getIntent().getBundleExtra("options"));
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.options_holder, optionsFragment);
		fragmentTransaction.setTransition(4099);
        fragmentTransaction.commit();
    	// A null type gets the printer options title; any other type, including
    	// system_print_service, gets the print options title.
    	getUiHelper().setActionBarTitle(type == null ?
				getResources().getString(R.string.printer_options) :
				getResources().getString(R.string.print_options));
    	// The Select button is added only on API 26 and later, and only when the caller passed
    	// EXTRA_CAN_SELECT_PRINTER.
    	if (Build.VERSION.SDK_INT >= 26 && getIntent().hasExtra(PrintService.EXTRA_CAN_SELECT_PRINTER)) {
    		getUiHelper().addTextButton(0, R.string.select, this::onSelectPrinterClicked);
    	}
		if (getIntent().hasExtra("is_print_service")) {
			getUiHelper().setPrintServiceMode(true);
		}
    }

    @Override
    public void onPause() {
        super.onPause();
        ((App) getApplicationContext()).getPurchaseManager().removeListener(this);
    }

	@Override
    public void onResume() {
        super.onResume();
    	PrinterDriver oldDriver = null;
    	try {
    		oldDriver = ((App) getApplicationContext()).getDriverInstaller().getCurrentPrinter();
			String printerName = getIntent().getStringExtra("printer");
    		PrintJobInfo printJobInfo = getIntent().getParcelableExtra("android.intent.extra.print.PRINT_JOB_INFO");
			// The "printer" extra takes precedence, and the print job's printer local id is the
			// fallback name.
			if (printerName == null && printJobInfo != null && printJobInfo.getPrinterId() != null) {
				printerName = printJobInfo.getPrinterId().getLocalId();
			}

    		PrinterDriver driver = null;
    		if (printerName != null) {
	    		// Every recent printer is compared, so when several share the name, the last one
	    		// wins.
	    		for (PrinterDriver tmpDriver : ((App) getApplicationContext()).getDriverInstaller().getRecentPrinters()) {
	    			if (tmpDriver.getName().equals(printerName)) {
	    				driver = tmpDriver;
	    			}
	    		}
    		}

			// Switching printers returns early, which skips the reload and the purchase-listener
			// registration below.
			if (driver != null && driver != oldDriver) {
                getUiHelper().usePrinter(driver);
                return;
			}
    	} catch (Exception e) {
    		// Any error while matching is logged, and the options are then reloaded with the
    		// current printer.
    		AnalyticsTracker.logError(e);
    	}
        onOptionsReload();
        ((App) getApplicationContext()).getPurchaseManager().addListener(this);
	}

	/**
	 * Builds a bundle through FragmentOptions.optionsToBundle, suited to the "options" extra that
	 * onCreate passes to FragmentOptions.newInstance.
	 */
	public static Bundle createArguments(PaperOptions options) {
		return FragmentOptions.optionsToBundle(options);
	}

	@Override
	public void onPrepare() {
		onOptionsReload();
	}
}
