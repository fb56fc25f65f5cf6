/*
 * Shows the splash layout with an optional bold slogan, refreshes the device id, and on the first
 * splash of the process checks premium status before continuing. It then waits for the saved
 * printer setup to report a status and finishes with result code 96 carrying that status, keeping
 * the splash up for at least 500 ms from onCreate.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.files.NetworkUtils;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.purchasing.PurchaseManager;

import app.log.AnalyticsTracker;
import app.print.LibraryInstallListener;
import app.print.OperationStatus;

public class ActivitySplash extends FragmentActivity {

	/**
	 * Created while the activity is built on the main thread, so posts run there even when the
	 * setup callback arrives on another thread.
	 */
	private final Handler handler = new Handler();
    private long startTime;

    private void applySplashLayout() {
        setContentView(R.layout.activity_splash);
        TextView textSlogan = (TextView) findViewById(R.id.text_slogan);
        if (((App)getApplication()).getAppComponent().isSloganVisible()) {
            textSlogan.setText(getString(R.string.app_slogan, getString(R.string.app_name)));
            // The formatted slogan is passed through highlightBetween with the "[b]" marker and a
            // bold span, then set as spannable so the span is shown.
            textSlogan.setText(NetworkUtils.highlightBetween(textSlogan.getText(), "[b]", new StyleSpan(Typeface.BOLD)), TextView.BufferType.SPANNABLE);
        } else {
            textSlogan.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Inflating the layout again picks up resources for the new configuration without
        // recreating the activity.
        applySplashLayout();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        applySplashLayout();
        startTime = System.currentTimeMillis();
        PurchaseManager pm = ((App)getApplication()).getPurchaseManager();
        pm.refreshDeviceId();
        // Clearing the static flag limits the premium check to the first splash in the process;
        // later splashes go straight to the printer setup.
        if (BaseActivity.showSplash) {
            BaseActivity.showSplash = false;
            pm.checkPremium(hasPremium -> continueAfterCheck(hasPremium));
        } else {
            waitForInitAndFinish();
        }
	}

    private void waitForInitAndFinish() {
        ((App)getApplication()).getDriverInstaller().setupSavedPrinter(new LibraryInstallListener() {

            @Override
            public void start() {

            }

            @Override
            public void onResult(final OperationStatus result) {
                // The splash is held up to 500 ms: a result 200 ms after onCreate sleeps the
                // remaining 300 ms, while one after 500 ms or more continues at once.
                long elapsed = System.currentTimeMillis() - startTime;
                long minShowMs = 500;
                if (elapsed < minShowMs) {
                    try {
                        Thread.sleep(minShowMs - elapsed);
                    } catch (InterruptedException e) {
                        AnalyticsTracker.logError(e);
                    }
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.putExtra("result", result);
                        // Result code 96 with the status under "result" is what the caller
                        // receives; setResult and finish run on the main thread through the
                        // handler.
                        setResult(96, intent);
                        finish();
                    }

                });
            }

            @Override
            public void libraryPackInstallationProcess(int i) {
            }
        });
    }

	/**
	 * The premium flag is not used; every check result continues the same way.
	 */
	private void continueAfterCheck(boolean premiumWasDeactivated) {
		waitForInitAndFinish();
	}

}
