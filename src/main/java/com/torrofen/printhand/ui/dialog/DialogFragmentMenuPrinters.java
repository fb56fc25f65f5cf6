/*
 * Shows a popup list of printers through PrinterListAdapter, placed near a screen point given to
 * newInstance. Picking a row reports its position to an optional PrinterSelectedListener and then
 * dismisses the popup. Tapping the background, pressing back on a freshly created dialog, or any
 * configuration change also dismisses it. The printer list and listener are held in fields set by
 * newInstance. The x, y and screen width go into the arguments, and onCreateView uses them to set
 * the list's margins.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import app.files.NetworkUtils;
import app.log.AnalyticsTracker;
import app.print.PrinterDriver;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;

import java.util.ArrayList;
import java.util.List;

public class DialogFragmentMenuPrinters extends DialogFragment {

	/**
	 * Rows shown by the adapter; onCreateView replaces a null value with an empty list.
	 */
	private List<PrinterDriver> printers;
	private PrinterSelectedListener printerSelectedListener;

	/**
	 * Receives the index of the chosen row in the printer list.
	 */
	static public interface PrinterSelectedListener {
		void onPrinterSelected(int position);
	}

	/**
	 * Position is the index in printers. The listener is optional; dismiss() runs whether or not one is
	 * set.
	 */
	private void handleItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (printerSelectedListener != null) {
			printerSelectedListener.onPrinterSelected(position);
		}
		dismiss();
	}

	/**
	 * x and y are pixel positions that become the list's left and top margins, and screenWidth
	 * limits how far right the list may sit.
	 */
	public static DialogFragmentMenuPrinters newInstance(List<PrinterDriver> printers, PrinterSelectedListener printerSelectedListener, int x, int y, int screenWidth) {
		Bundle args = new Bundle();
		args.putInt("x", x);
		args.putInt("y", y);
		args.putInt("screen_width", screenWidth);
		DialogFragmentMenuPrinters fr = new DialogFragmentMenuPrinters();
		fr.setArguments(args);
		fr.printers = printers;
		fr.printerSelectedListener = printerSelectedListener;
		return fr;
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.actionbar_dialog, container, false);
		// A tap on the root view, as opposed to a list row, dismisses the menu.
		view.setOnClickListener(this::onBackgroundClicked);
		ListView lv = view.findViewById(android.R.id.list);
		if (printers == null) printers = new ArrayList<>();
		lv.setAdapter(new PrinterListAdapter(requireActivity(), printers));
		lv.setOnItemClickListener(this::handleItemClick);
		Bundle args = getArguments();
		if (args != null) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lv.getLayoutParams();
			// The list starts 8dp left of x. If its right edge would pass 6dp beyond the screen
			// width, it is shifted so it ends exactly there. Taking 1px per dp with x=500, width
			// 300 and screen 720: 492+300=792 exceeds 726, so leftMargin becomes 720-300+6=426.
			int x = args.getInt("x") - NetworkUtils.dpToPx(8.0);
			int screenWidth = args.getInt("screen_width");
			if (x + lp.width > screenWidth + NetworkUtils.dpToPx(6.0)) {
				lp.leftMargin = screenWidth - lp.width + NetworkUtils.dpToPx(6.0);
			} else {
				lp.leftMargin = x;
			}
			lp.topMargin = args.getInt("y");
		}
		return view;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Only a fresh creation gets the themed dialog that closes on back. A restored instance
		// gets the default dialog.
		if (savedInstanceState == null) { 
			return new Dialog(requireActivity(), R.style.Theme_SemiDialog) {
				@Override
				public boolean onKeyDown(int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dismiss();
						return true;
					} else {
						return super.onKeyDown(keyCode, event);
					}
				}
			};
		} else {
			return super.onCreateDialog(savedInstanceState);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Any exception from dismiss is logged rather than propagated.
		try {
			dismiss();
		} catch (Exception e) {
			AnalyticsTracker.logError(e);
		}
	}
	
	private void onBackgroundClicked(View v) {
		dismiss();
	}
}
