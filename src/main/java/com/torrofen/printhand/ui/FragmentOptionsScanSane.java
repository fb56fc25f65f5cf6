/*
 * Builds the scanner options screen. For the current printer it adds a name row and one row per
 * scan option, where a tap opens a single-choice dialog that writes the chosen value back to the
 * printer and relabels the row. A scan folder row opens the system folder picker on Lollipop and
 * later, or FileDialogActivity before it. onActivityResult saves the URI returned under request
 * code 6785 and refreshes the row.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import app.files.PrintLabels;
import app.log.AnalyticsTracker;
import app.print.DriverOptionValue;
import app.print.PrinterDriver;
import app.print.model.BinaryPayload;
import app.printer.job.Printer2;

import com.torrofen.printhand.App;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.dialog.FileDialogActivity;
import com.torrofen.printhand.ui.widget.OptionView;
import com.torrofen.printhand.ui.widget.ParameterValueView;

import app.scan.ScanOption;

import java.util.List;

public class FragmentOptionsScanSane extends Fragment {

	private OptionView scanPathOption;

	public static FragmentOptionsScanSane newInstance() {
		FragmentOptionsScanSane f = new FragmentOptionsScanSane();

		Bundle args = new Bundle();
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_options, container, false);

		// Any exception is logged and the view is returned as far as it was built.
		try {

			((TextView) view.findViewById(R.id.label_fo_device_options)).setText(R.string.scanner_options);
			ViewGroup optionsView = (ViewGroup) view.findViewById(R.id.printer_options);
			optionsView.removeAllViews();
			PrinterDriver printer = ((App) requireContext().getApplicationContext()).getDriverInstaller().getCurrentPrinter();
			if (printer != null) {
				optionsView.addView(new OptionView(requireContext(), printer.getName(), printer.getOwner()));
				// Assumes the current driver is a Printer2; a ClassCastException would land in the
				// catch below.
				final Printer2 selectedPrinter = (Printer2) printer;
				List<ScanOption> printerOptions = selectedPrinter.getScanOptions();
				if (printerOptions != null) {
					for (final ScanOption option : printerOptions) {
						View printerOptionView = new OptionView(getActivity(), PrintLabels.optionName(requireContext(), option), PrintLabels.optionDisplayName(requireContext(), option.getValue()));
						printerOptionView.setOnClickListener(v -> FragmentOptionsScanSane.this.showOptionChooser(option, selectedPrinter, v));
						optionsView.addView(printerOptionView);
					}
				}
			}

			((ViewGroup) view.findViewById(R.id.document_options_caption)).setVisibility(View.GONE);

			ViewGroup driverOptions = (ViewGroup) view.findViewById(R.id.driver_options);
			driverOptions.removeAllViews();
			scanPathOption = new OptionView(requireContext(), getString(R.string.scan_path), getScanPath());
			scanPathOption.setOnClickListener(v -> FragmentOptionsScanSane.this.pickScanFolder(v));
			driverOptions.addView(scanPathOption);

			((ViewGroup) view.findViewById(R.id.requirements_caption)).setVisibility(View.GONE);

		} catch (Exception e) {
			AnalyticsTracker.logError(e);
		}

		return view;
	}

	/**
	 * On Lollipop and later the stored URI is shown as the folder's display name, and a parse
	 * failure gives an empty string. On older versions the stored string is shown as is. A null
	 * path always yields an empty string.
	 */
	private String getScanPath() {
		String str = ActivityScan.getScanPath(requireContext());

		// on Lollipop and later the stored path is a document tree URI
		if (str != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
			DocumentFile df = null;

			try {
				df = DocumentFile.fromTreeUri(requireContext(), Uri.parse(str));
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
			}

			if (df != null) {
				str = df.getName();
			} else {
				str = "";
			}
		}

		return str != null ? str : "";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 6785 is the request code used by pickScanFolder.
		if (requestCode == 6785 && resultCode == Activity.RESULT_OK && data != null) {
			Uri uri = data.getData();
			if (uri != null) {
				// The persistable read and write grant keeps the picked folder usable after the
				// app restarts.
				requireContext().getContentResolver().takePersistableUriPermission(uri,
						Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				ActivityScan.saveScanPath(requireContext(), uri.toString());
				if (scanPathOption != null) {
					scanPathOption.setValue(getScanPath());
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Writes and relabels only when the chosen value differs from the printer's current one. The
	 * dialog is dismissed in every case, including after an error.
	 */
	private void onOptionSelected(Printer2 printer, ScanOption option, List<DriverOptionValue> values, View v, DialogInterface dlg, int which) {
		try {
			BinaryPayload current = printer.getScanOption(option.getId());
			DriverOptionValue selected = values.get(which);
			if (!current.equals(selected)) {
				// Assumes the values listed for a scan option are BinaryPayload instances.
				printer.setScanOption(getContext(), option.getId(), (BinaryPayload) selected);
				if (v instanceof OptionView) {
					((OptionView) v).setValue(PrintLabels.optionDisplayName(requireContext(), selected));
				}
			}
		} catch (Exception e) {
			AnalyticsTracker.logError(e);
		}
		dlg.dismiss();
	}

	private void showOptionChooser(ScanOption option, final Printer2 printer, final View viewToBeUpdated) {
		final List<DriverOptionValue> values = option.getValuesList();

		// Captured once, so check marks reflect the value current when the dialog opened.
		final String currentId = printer.getScanOption(option.getId()).getId();

		BaseAdapter adapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				DriverOptionValue value = values.get(position);
				if (convertView == null) {
					// New rows are built with their name and check state, while recycled rows are
					// renamed and rechecked.
					return new ParameterValueView(requireContext(), value, value.getId().equals(currentId));
				} else {
					((ParameterValueView) convertView).setName(PrintLabels.optionDisplayName(requireContext(), value));
					((ParameterValueView) convertView).setChecked(value.getId().equals(currentId));
					return convertView;
				}
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return values.get(position);
			}

			@Override
			public int getCount() {
				return values.size();
			}

		};

		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
				.setTitle(getResources().getString(R.string.choose_value));

		// The checked item is -1, so the dialog preselects nothing itself; ParameterValueView
		// draws the check mark.
		builder.setSingleChoiceItems(adapter, -1, (dlg, which) -> onOptionSelected(printer, option, values, viewToBeUpdated, dlg, which));

		builder.show();
	}

	private void pickScanFolder(View v) {
		Intent intent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		} else {
			intent = new Intent(requireActivity(), FileDialogActivity.class);
		}
		// The result comes back through onActivityResult under this same request code.
		startActivityForResult(intent, 6785);
	}

}
