/*
 * Builds and refreshes a settings screen for the current print setup, in up to four sections:
 * printer options, document (paper) options, driver details and a list of requirements still to
 * meet. The launch arguments choose the mode: a "system_print_service" type, any other named type
 * (print preview), or no type at all (wizard or plain settings). The current printer comes from
 * the App's driver installer, and document options are restored from the arguments into
 * selectedOptions. Each row opens a dialog or picker that changes state and then calls
 * refreshOptions to rebuild every section. Background driver setup and test-page printing report
 * back through two Handlers that drive the host activity's progress UI.
 */
package com.torrofen.printhand.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.print.PrintJobInfo;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import app.files.HandlerOperationListener;
import app.files.PrintLabels;

import library.DownloadListener;
import library.LibraryManager;

import app.log.AnalyticsTracker;

import app.print.ContentType;
import app.print.DriverOption;
import app.print.DriverOptionValue;
import app.print.DriverUtils;
import app.print.LibraryInstallListener;
import app.print.LibraryPack;
import app.print.OperationStatus;
import app.print.PrintJobListener;
import app.print.PrintManager;
import app.print.PrinterDriver;

import app.print.model.PaperSize;
import app.print.model.PrinterConfig;

import app.print2.PaperOptions;
import app.print2.TestPageSource;

import app.printer.details.PrinterStore;

import app.printer.job.DriverEntry;
import app.printer.job.Printer2;

import com.torrofen.printhand.App;
import com.torrofen.printhand.AppPrintService;
import com.torrofen.printhand.DriversActivity;
import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.purchasing.PurchaseManager;
import com.torrofen.printhand.ui.dialog.DialogFragmentPayment;
import com.torrofen.printhand.ui.dialog.DialogFragmentTryAgain;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.torrofen.printhand.ui.widget.OptionView;
import com.torrofen.printhand.ui.widget.ParameterValueView;

import com.torrofen.printservice.ScanRequest;

import printer.driver.GenericFilePrinter;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class FragmentOptions extends Fragment {
	/**
	 * These view references are assigned in onCreateView. refreshOptions uses them without null
	 * checks, so it must not run before the view exists.
	 */
	private ViewGroup printerOptionsContainer;
	private View documentOptionsCaption;
	private ViewGroup documentOptionsContainer;
	private ViewGroup driverOptionsContainer;
	private View requirementsCaption;
	private ViewGroup requirementsContainer;
	private View driverOptionsCaption;
	private View noOptionsText;

	/**
	 * Set in onCreate from the App's driver installer. The requirements rows, installDriver and
	 * ProtocolClickListener all read it.
	 */
	private PrintManager printerManager;
	/**
	 * Document options restored from the "options" argument in onCreate. OptionClickListener edits
	 * the entries in place, and updateUnsupportedValues checks them against the current paper.
	 */
	private final List<PaperOptions.PaperOption> selectedOptions = new ArrayList<>();
	/**
	 * Values that are not allowed with the current paper, recomputed by updateUnsupportedValues.
	 * OptionValueAdapter reads this list to disable those choices.
	 */
	private final List<String> unsupportedValues = new ArrayList<>();


	/**
	 * The launchers are registered in the constructor because androidx requires
	 * registerForActivityResult to be called before the fragment is created.
	 */
	private final ActivityResultLauncher<Printer2> driverPicker;
	private final ActivityResultLauncher<String> testPageSaver;
	private final ActivityResultLauncher<String> printFileSaver;

	public FragmentOptions() {
		driverPicker = DriversActivity.createPickLauncher(this, this::onDriverSelected);
		// Both file launchers take a suggested file name and return the chosen Uri, or null when
		// the picker is dismissed.
		testPageSaver = registerForActivityResult(new PrintPreviewActivity.PdfZipContract(), this::onOutputUriSelected);
		printFileSaver = registerForActivityResult(new PrintPreviewActivity.PdfZipContract(), this::onPrintJobUriSelected);
	}

	@SuppressLint("HandlerLeak")
	private final HandlerOperationListener driverHandler = new HandlerOperationListener(new Handler() {
		// Runs the same setup as onDriverSelected, using the static ActivityPrinter fields, but
		// passes true as the fourth argument where onDriverSelected passes false. Progress is
		// shown before the background work starts.
		private void onInstallClicked(DialogInterface dialog, int which) {
			((BaseActivity) getActivity()).showProgress(FragmentOptions.this.getString(R.string.processing));
			((App) requireContext().getApplicationContext()).getDriverInstaller().setupInBackground(ActivityPrinter.selectedPrinter, ActivityPrinter.pendingRequest, ActivityPrinter.pendingSelection, true, driverHandler);
		}

		@Override
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			// Messages can arrive after the screen has gone away. They are dropped when getActivity() is
			// null, finishing, or isAdded() is false, so the casts below never run then.
			if (getActivity() == null || getActivity().isFinishing() || !FragmentOptions.this.isAdded()) {
				return;
			}

			// Code 13 shows the processing spinner, 12 updates it from the "percent" extra, and 10
			// hides it.
			switch (msg.what) {
				case 10:
					((BaseActivity) FragmentOptions.this.getActivity()).hideProgress();
					break;
				case 13:
					((BaseActivity) FragmentOptions.this.getActivity()).showProgress(FragmentOptions.this.getResources().getString(R.string.processing));
					break;
				case 12:
					((BaseActivity) FragmentOptions.this.getActivity()).updateProgressPercent(msg.getData().getInt("percent"));
					break;
				// Code 14: the rows are rebuilt first so they show the new driver. Then a preview
				// re-applies its stored options, while ActivityOptions is marked RESULT_OK so its
				// caller knows settings changed.
				case 14:
					((BaseActivity) FragmentOptions.this.getActivity()).hideProgress();
					FragmentOptions.this.refreshOptions();
					if (getActivity() instanceof PrintPreviewActivity) {
						((PrintPreviewActivity) getActivity()).applyStoredOptions();
					} else if (getActivity() instanceof ActivityOptions) {
						getActivity().setResult(Activity.RESULT_OK);
					}
					break;
				// Code 11: the dialog cannot be cancelled by tapping outside, so the user must
				// choose Install, which calls onInstallClicked, or Cancel.
				case 11:
					((BaseActivity) FragmentOptions.this.getActivity()).hideProgress();
					new AlertDialog.Builder(FragmentOptions.this.getActivity()).setCancelable(false).setMessage(R.string.ask_install_driver_text).setPositiveButton(R.string.install, (dialog, which) -> {
						onInstallClicked(dialog, which);
					}).setNegativeButton(R.string.cancel, null).show();
					break;
				// Code 15: an OperationStatus payload goes to handleResultError. Otherwise the
				// "message" extra is appended to the generic setup error text after a blank line.
				case 15:
					((BaseActivity) FragmentOptions.this.getActivity()).hideProgress();
					if (msg.obj instanceof OperationStatus) {
						((BaseActivity) FragmentOptions.this.getActivity()).handleResultError((OperationStatus) msg.obj);
					} else {
						((BaseActivity) FragmentOptions.this.getActivity()).showErrorText(FragmentOptions.this.getString(R.string.driver_setup_error_text) + "\n\n" + msg.getData().getString("message"));
					}
					break;
				default:
					break;
			}
		}
	});
	/**
	 * Message codes shared between progressHandler and the PrintJobListener built in
	 * printDocument.
	 */
	private static final int START = 1;
	private static final int SENT = 2;
	/**
	 * Receives PrintJobListener events posted from printDocument's background thread, so UI calls
	 * happen on this handler's thread. Messages are dropped once the fragment has no activity.
	 */
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getActivity() == null) {
				return;
			}

			switch (msg.what) {
				case START:
					((BaseActivity) getActivity()).showProgress(FragmentOptions.this.getResources().getString(R.string.processing));
					break;
				// Code 0 and SENT both close the progress UI; onJobResult sends SENT.
				case 0:
				case SENT:
					((BaseActivity) getActivity()).hideProgress();
					break;
				// Code 3: pageNum is already 1-based because the listener adds 1 before posting.
				case 3:
					((BaseActivity) getActivity()).updatePageProgress(msg.getData().getInt("pageNum"), msg.getData().getInt("percent"));
					break;
				// startingPrintJob sends 4 and finishingPrintJob sends 5, which toggle the
				// print-job message on and off.
				case 4:
					((BaseActivity) getActivity()).showPrintJobMessage(true);
					break;
				case 5:
					((BaseActivity) getActivity()).showPrintJobMessage(false);
					break;
				// Code 6 comes from preparePage.
				case 6:
					((BaseActivity) getActivity()).updatePreparingPage(msg.getData().getInt("pageNum"));
					break;
			}
		}
	};

	public static FragmentOptions newInstance(String printerType, ContentType contextType) {
		// optionsToBundle(null) returns null, so the "options" argument is null and no document
		// options are restored.
		return newInstance(printerType, contextType, optionsToBundle(null));
	}

	public static FragmentOptions newInstance(String printerType, ContentType contextType, PaperOptions paintOptions) {
		return newInstance(printerType, contextType, optionsToBundle(paintOptions));
	}

	public static FragmentOptions newInstance(String printerType, ContentType contextType, Bundle paintOptions) {
		Bundle args = new Bundle();

		// "wizard" is stored only as a flag, never as "type". getPrinterType therefore returns
		// null in wizard mode, and refreshOptions treats it as neither preview nor system print
		// service.
		if ("wizard".equals(printerType)) {
			args.putBoolean("is_wizard", true);
		} else {
			args.putString("type", printerType);
		}
		args.putSerializable("context_type", contextType);
		args.putBundle("options", paintOptions);

		FragmentOptions f = new FragmentOptions();
		f.setArguments(args);

		return f;
	}

	/**
	 * Each option is stored as a sub-bundle keyed by its id, holding "allowedValues" and "value",
	 * and "optionIds" keeps the order. Null or empty input returns null. If two options share an
	 * id, the later sub-bundle replaces the earlier one while the id is listed twice.
	 */
	public static Bundle optionsToBundle(PaperOptions paintOptions) {
		if (paintOptions != null && paintOptions.getOptions().size() > 0) {
			Bundle b = new Bundle();
			ArrayList<String> optionIds = new ArrayList<>();
			for (PaperOptions.PaperOption o : paintOptions.getOptions()) {
				Bundle optionBundle = new Bundle();
				optionBundle.putStringArray("allowedValues", o.getAllowedValues());
				optionBundle.putString("value", o.getValue());
				b.putBundle(o.getId(), optionBundle);
				optionIds.add(o.getId());
			}
			b.putStringArrayList("optionIds", optionIds);
			return b;
		} else {
			return null;
		}
	}

	/**
	 * Starts from PrintPreviewActivity.DEFAULT_PAGE and uses the current printer's configured
	 * paper instead when one can be read. Any failure, such as a context that is not a
	 * PrinterConfig, is logged and the default is kept. The list is then refilled from
	 * findUnsatisfiedOptions.
	 */
	private void updateUnsupportedValues() {
		unsupportedValues.clear();
		PaperSize currentPaper = PrintPreviewActivity.DEFAULT_PAGE;
		PrinterDriver printer = ((App) requireContext().getApplicationContext()).getDriverInstaller().getCurrentPrinter();
		if (printer != null) {
			try {
				currentPaper = ((PrinterConfig) printer.getContext()).getPaper();
			} catch (Exception e) {
				AnalyticsTracker.logError(e);
			}
		}

		unsupportedValues.addAll(PaperOptions.helpers.findUnsatisfiedOptions(currentPaper, selectedOptions));
	}

	/**
	 * The reverse of optionsToBundle. It returns an empty list rather than null, follows the order
	 * of "optionIds", and skips ids whose sub-bundle, allowed values or value is missing.
	 */
	private static List<PaperOptions.PaperOption> bundleToOptions(Bundle b) {
		List<PaperOptions.PaperOption> options = new ArrayList<>();
		if (b != null && b.size() > 0) {
			List<String> optionIds = b.getStringArrayList("optionIds");
			if (optionIds != null) {
				for (String id : optionIds) {
					Bundle optionBundle = b.getBundle(id);
					if (optionBundle != null) {
						String[] allowedValues = optionBundle.getStringArray("allowedValues");
						String value = optionBundle.getString("value");
						if (allowedValues != null && value != null) {
							options.add(new PaperOptions.PaperOption(id, allowedValues, value));
						}
					}
				}
			}
		}
		return options;
	}

	/**
	 * The render library row is shown only while "lib_modpdfium" is neither installed nor
	 * installing. After a successful install, refreshOptions rebuilds the list without that row.
	 * Download percentages are forwarded to the activity's progress UI.
	 */
	private void installRenderLibrary(LibraryManager lm, View v) {
		((BaseActivity) FragmentOptions.this.getActivity()).showProcessing();
		lm.install("lib_modpdfium", new DownloadListener() {
			@Override
			public void onComplete(boolean success) {
				((BaseActivity) getActivity()).hideProgress();
				if (success) {
					((BaseActivity) getActivity()).hideProgress();
					refreshOptions();
				} else {
					((BaseActivity) getActivity()).showErrorText(getString(R.string.cant_install_render_library__unknown_error));
				}
			}

			@Override
			public void onProgress(int percent) {
				((BaseActivity) getActivity()).updateProgressPercent(percent);
			}
		});
	}

	/**
	 * Opens the payment dialog when the purchase manager requires a purchase flow. Otherwise it
	 * rechecks activation through DialogFragmentTryAgain.
	 */
	private void showPaymentOrRetry(PurchaseManager pm, View v) {
		if (pm.needsPurchaseFlow()) {
			new DialogFragmentPayment().show(getParentFragmentManager(), "payment");
		} else {
			DialogFragmentTryAgain.checkActivation((BaseActivity) getActivity());
		}
	}

	/**
	 * A type 11 printer first needs an output file, so printing starts only in onOutputUriSelected
	 * after a Uri is chosen. Any other type prints the test page at once.
	 */
	private void printTestPage(Printer2 printer, View v) {
		if (printer.getType() == 11) {
			testPageSaver.launch(PrintPreviewActivity.buildFileName("TestPage", printer));
		} else {
			schedulePrint();
		}
	}

	/**
	 * A null Uri means the picker was cancelled, and nothing happens. The write permission is made
	 * persistable, and the stream is attached to the current printer's GenericFilePrinter driver
	 * before schedulePrint so the test page is written there. If the stream cannot be opened, the
	 * error is logged and nothing is printed.
	 */
	private void onOutputUriSelected(Uri uri) {
		if (uri != null) {
			requireContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			try {
				((GenericFilePrinter) ((Printer2) ((App) (requireActivity().getApplicationContext())).getDriverInstaller().getCurrentPrinter()).driver).output = requireActivity().getContentResolver().openOutputStream(uri);
				schedulePrint();
			} catch (FileNotFoundException e) {
				AnalyticsTracker.logError(e);
			}
		}
	}

	/**
	 * Null means the picker was dismissed. DriverClickListener has already set
	 * ActivityPrinter.selectedPrinter and pendingSelection. This call adds the chosen entry, and
	 * setup progress is reported through driverHandler.
	 */
	private void onDriverSelected(DriverEntry pendingRequest) {
		if (pendingRequest != null) {
			ActivityPrinter.pendingRequest = pendingRequest;
			((App) requireContext().getApplicationContext()).getDriverInstaller().setupInBackground(
					ActivityPrinter.selectedPrinter, ActivityPrinter.pendingRequest, ActivityPrinter.pendingSelection, false, driverHandler);
		}
	}

	public boolean isWizard() {
		Bundle args = getArguments();
		return args != null && args.getBoolean("is_wizard");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// All view fields are assigned before refreshOptions, which dereferences every one of
		// them.
		View v = (ViewGroup) inflater.inflate(R.layout.fragment_options, container, false);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		v.setLayoutParams(params);

		this.printerOptionsContainer = (ViewGroup) v.findViewById(R.id.printer_options);
		this.documentOptionsCaption = v.findViewById(R.id.document_options_caption);
		this.documentOptionsContainer = (ViewGroup) v.findViewById(R.id.document_options);
		this.noOptionsText = v.findViewById(R.id.text_no_options);
		this.driverOptionsCaption = v.findViewById(R.id.driver_options_caption);
		this.driverOptionsContainer = (ViewGroup) v.findViewById(R.id.driver_options);
		this.requirementsCaption = v.findViewById(R.id.requirements_caption);
		this.requirementsContainer = (ViewGroup) v.findViewById(R.id.requirements_options);
		refreshOptions();


		return v;
	}

	public String getPrinterType() {
		Bundle args = getArguments();
		return args == null ? null : args.getString("type");
	}

	/**
	 * Mode example: type "system_print_service" gives isSystemPrintService true and isPrintPreview
	 * false. Type "wizard" is stored as null, so both are false, the document section is hidden
	 * and the edit-description row is shown. Any exception is logged and the rest of the rebuild
	 * is skipped, so later sections may stay stale.
	 */
	public void refreshOptions() {
		try {
			boolean isSystemPrintService = TextUtils.equals(getPrinterType(), "system_print_service");
			boolean isPrintPreview = getPrinterType() != null && !isSystemPrintService;

			printerOptionsContainer.removeAllViews();
			Printer2 printer = (Printer2) ((App) requireContext().getApplicationContext()).getDriverInstaller().getCurrentPrinter();
			if (printer != null) {
				// The printer-choice row appears only in preview mode outside the wizard.
				if (!isWizard() && isPrintPreview) {
					LinearLayout lv = new OptionView(requireContext(), PrintLabels.printerName(requireContext(), printer), PrintLabels.printerDisplayName(requireContext(), printer));
					lv.setOnClickListener(new PrinterSelectClickListener());
					printerOptionsContainer.addView(lv);
				}

				List<DriverOption> options = ((PrinterConfig) printer.getContext()).getOptionGroups();
				if (options != null) {
					for (DriverOption g : options) {
						// Because && binds tighter than ||, the SDK check applies only to
						// duplexmode. In system print service mode, paper, printoutmode and
						// color_mode are always skipped, and duplexmode is skipped only on API 23
						// and above.
						if (isSystemPrintService && (g.getId().equals("paper") || g.getId().equals("printoutmode") || g.getId().equals("color_mode") || g.getId().equals("duplexmode") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
							continue;
						}
						LinearLayout lv = new OptionView(getActivity(), PrintLabels.optionName(requireContext(), g), PrintLabels.optionDisplayName(requireContext(), g.getValue()));
						lv.setOnClickListener(new ValueChoiceClickListener(g));
						printerOptionsContainer.addView(lv);
					}
				}
			} else {
				LinearLayout lv = new OptionView(requireContext(), getString(R.string.printer_not_selected), null);
				lv.setOnClickListener(new PrinterSelectClickListener());
				printerOptionsContainer.addView(lv);
			}

			// Document options belong only to print preview mode; in other modes the caption and
			// container are hidden.
			if (!isPrintPreview) {
				documentOptionsCaption.setVisibility(View.GONE);
				documentOptionsContainer.setVisibility(View.GONE);
			} else {
				documentOptionsContainer.removeAllViews();
				if (selectedOptions.size() > 0) {
					noOptionsText.setVisibility(View.GONE);
					// unsupportedValues is recomputed before the rows are built, so dialogs opened
					// from these rows disable the right values.
					updateUnsupportedValues();
					for (PaperOptions.PaperOption o : selectedOptions) {
						LinearLayout lv = new OptionView(requireContext(), PrintLabels.settingLabel(requireContext(), o), PrintLabels.valueLabel(requireContext(), o.getValue()));
						lv.setOnClickListener(new OptionClickListener(o));
						documentOptionsContainer.addView(lv);
					}
				} else {
					noOptionsText.setVisibility(View.VISIBLE);
				}
			}

			driverOptionsContainer.removeAllViews();
			if (printer == null) {
				this.driverOptionsCaption.setVisibility(View.GONE);
			} else {

				this.driverOptionsCaption.setVisibility(View.VISIBLE);

				// Editing the description is offered only in plain settings and wizard mode.
				if (!isPrintPreview && !isSystemPrintService) {
					LinearLayout lv = new OptionView(requireContext(), getString(R.string.edit_description), PrintLabels.printerDisplayName(requireContext(), printer));
					lv.setOnClickListener(new EditDescriptionListener());
					driverOptionsContainer.addView(lv);
				}

				if (DriverUtils.isSupportedDriver(printer)) {
					LinearLayout lv = new OptionView(requireContext(), getString(R.string.driver), printer.getVendor());
					lv.setOnClickListener(new DriverClickListener());
					driverOptionsContainer.addView(lv);
				}

				List<LibraryPack> protocols = printer.getPackages();
				// A protocol choice is shown only when there is more than one package to pick
				// from.
				if (protocols.size() > 1) {
					LinearLayout lv = new OptionView(requireContext(), getString(R.string.protocol), printer.getFullPath());
					lv.setOnClickListener(new ProtocolClickListener());
					driverOptionsContainer.addView(lv);
				}

				// The test-print row appears only in plain settings mode.
				if (!isWizard() && !isPrintPreview && !isSystemPrintService) {
					LinearLayout lv = new OptionView(requireContext(), getString(R.string.print_test), null);
					lv.setOnClickListener(v -> printTestPage(printer, v));
					driverOptionsContainer.addView(lv);
				}
			}


			requirementsContainer.removeAllViews();
			// Requirement rows are built only for the system print service.
			if (isSystemPrintService) {
				// The install row appears only when the library is not installed and
				// isLibrarySupported is false.
				if (!printerManager.isLibrarySupported() && !printerManager.isLibraryInstalled()) {
					LinearLayout lv = new OptionView(requireContext(), getString(R.string.ask_install_driver_text), null);
					lv.setOnClickListener(v -> installDriver(v));
					requirementsContainer.addView(lv);
				}

				// The render library row is offered only below Lollipop.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					final LibraryManager lm = ((App) requireActivity().getApplication()).getPrinterManager();
					if (!lm.isInstalled("lib_modpdfium") && !lm.isInstalling("lib_modpdfium")) {
						LinearLayout lv = new OptionView(requireContext(), getString(R.string.ask_install_render_library_text), null);
						lv.setOnClickListener(v -> installRenderLibrary(lm, v));
						requirementsContainer.addView(lv);
					}
				}

				final PurchaseManager pm = ((App) requireActivity().getApplication()).getPurchaseManager();
				// The upgrade row is skipped for premium users and for printers of type 8 or 11.
				if (!pm.isPremium() && printer.getType() != 8 && printer.getType() != 11) {
					LinearLayout lv = new OptionView(requireContext(), getString(R.string.need_upgrade_or_print_test_page_text), null);
					lv.setOnClickListener(v -> showPaymentOrRetry(pm, v));
					requirementsContainer.addView(lv);
				}

				// A type 11 job needs a destination Uri in AppPrintService's pending map, keyed by
				// the id of the print job from the launching intent. onPrintJobUriSelected stores
				// that Uri and refreshes, which removes this row.
				if (printer.getType() == 11) {
					PrintJobInfo info = requireActivity().getIntent().getParcelableExtra("android.intent.extra.print.PRINT_JOB_INFO");
					Uri uri = AppPrintService.getPendingUris().get(info.getId());
					if (uri == null) {
						LinearLayout lv = new OptionView(requireContext(), getString(R.string.select_file_to_save), null);
						lv.setOnClickListener(v -> saveToFile(info, printer, v));
						requirementsContainer.addView(lv);
					}
				}
			}
			requirementsCaption.setVisibility(requirementsContainer.getChildCount() > 0 ? View.VISIBLE : View.GONE);

			// Once no requirement rows remain and the intent asks for "update_jobs", the service
			// update is started and the activity closes. Because this also runs from onCreateView,
			// the screen can close as soon as it opens.
			if (requirementsContainer.getChildCount() == 0 && requireActivity().getIntent().getBooleanExtra("update_jobs", false)) {
				AppPrintService.startUpdate(requireContext());
				requireActivity().finish();
			}

		} catch (Exception e) {
			AnalyticsTracker.logError(e);
		}
	}

	/**
	 * The suggested file name is built from the print job's label.
	 */
	private void saveToFile(PrintJobInfo info, Printer2 printer, View v) {
		printFileSaver.launch(PrintPreviewActivity.buildFileName(info.getLabel(), printer));
	}

	/**
	 * A null Uri means the picker was cancelled. Otherwise write access is made persistable, and
	 * the Uri is recorded for this job id so the save-file requirement is met on refresh.
	 */
	private void onPrintJobUriSelected(Uri uri) {
		if (uri != null) {
			requireContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			PrintJobInfo info = requireActivity().getIntent().getParcelableExtra("android.intent.extra.print.PRINT_JOB_INFO");
			AppPrintService.getPendingUris().put(info.getId(), uri);
			refreshOptions();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must be set before onCreateView, because refreshOptions reads printerManager in
		// system print service mode.
		printerManager = ((App) requireContext().getApplicationContext()).getDriverInstaller();

		Bundle args = getArguments();
		if (args != null) {
			Bundle b = args.getBundle("options");
			if (b != null) {
				selectedOptions.addAll(bundleToOptions(b));
			}
		}
	}

	/**
	 * printDocument runs through runInBackground. All UI updates from it go through progressHandler.
	 */
	private void schedulePrint() {
		((BaseActivity) this.getActivity()).runInBackground(() -> {
			FragmentOptions.this.printDocument();
		});
	}

	/**
	 * Runs on the background thread started by schedulePrint. For that reason each listener
	 * callback only posts a message to progressHandler and never touches views. The page printed
	 * is a TestPageSource wrapped in a ScanRequest.
	 */
	private void printDocument() {
		Printer2 printer = (Printer2) ((App) requireActivity().getApplicationContext()).getDriverInstaller().getCurrentPrinter();
		PrintJobListener listener = new PrintJobListener() {
			@Override
			public void preparePage(int pagenum) {
				Message msg = progressHandler.obtainMessage();
				Bundle data = new Bundle();
				// The 0-based page index is converted for display; for example, page 0 is shown as
				// "1".
				data.putInt("pageNum", pagenum + 1);
				msg.setData(data);
				msg.what = 6;
				progressHandler.sendMessage(msg);
			}

			@Override
			public void sendingPage(int pageN, int percent) {
				try {
					Message msg = progressHandler.obtainMessage();
					Bundle data = new Bundle();
					data.putInt("pageNum", pageN + 1);
					data.putInt("percent", percent);
					msg.setData(data);
					msg.what = 3;
					progressHandler.sendMessage(msg);
				} catch (Exception e) {
					AnalyticsTracker.logError(e);
				}
			}

			@Override
			public void onJobResult(OperationStatus error, int result) {
				progressHandler.sendEmptyMessage(SENT);
			}

			@Override
			public void finishingPrintJob() {
				progressHandler.sendEmptyMessage(5);
			}

			@Override
			public boolean needCancel() {
				// Always false, so a running test print is never cancelled from this screen.
				return false;
			}

			@Override
			public void start() {
				progressHandler.sendEmptyMessage(START);
			}

			@Override
			public void startingPrintJob() {
				progressHandler.sendEmptyMessage(4);
			}

		};
		// The cast assumes the installer's current printer is a Printer2 and not null.
		printer.init(requireActivity().getApplication(), new ScanRequest("app", new TestPageSource(requireContext()), new ScanRequest.ScanSettings()), listener);
	}

	/**
	 * Backs the single-choice dialog for a printer option. A row is checked when its value id
	 * equals selectedId.
	 */
	public class OptionValuesAdapter extends BaseAdapter {

		private Context context;
		private DriverOption option;
		private String selectedId;

		public OptionValuesAdapter(Context context, DriverOption option, String selectedId) {
			this.context = context;
			this.option = option;
			this.selectedId = selectedId;
		}

		@Override
		public int getCount() {
			return option.getValuesList().size();
		}

		@Override
		public Object getItem(int position) {
			return option.getValuesList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DriverOptionValue value = (DriverOptionValue) option.getValuesList().get(position);
			ParameterValueView pv;

			if (convertView == null) {
				pv = new ParameterValueView(context, value, value.getId().equals(selectedId));
			} else {
				// Recycled rows may show a different value, so the name and check mark are reset
				// every time.
				pv = (ParameterValueView) convertView;
				pv.setName(PrintLabels.optionDisplayName(context, value));
				pv.setChecked(value.getId().equals(selectedId));
			}

			return pv;
		}
	}

	/**
	 * Backs the single-choice dialog for a document option, listing its allowed string values.
	 * Values found in unsupportedValues are disabled both for clicks (isEnabled) and in how they
	 * look (setEnabled).
	 */
	public class OptionValueAdapter extends BaseAdapter {

		private Context context;
		private PaperOptions.PaperOption option;

		public OptionValueAdapter(Context context, PaperOptions.PaperOption option) {
			this.context = context;
			this.option = option;

		}

		@Override
		public int getCount() {
			return option.getAllowedValues().length;
		}

		@Override
		public Object getItem(int position) {
			return option.getAllowedValues()[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// This reads the fragment-level list, so it reflects the latest
			// updateUnsupportedValues call.
			return !unsupportedValues.contains(option.getAllowedValues()[position]);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String v = option.getAllowedValues()[position];
			String label = PrintLabels.valueLabel(context, v);
			boolean selected = v.equals(option.getValue());
			ParameterValueView pv;

			if (convertView == null) {
				pv = new ParameterValueView(context, label, selected);
			} else {
				pv = (ParameterValueView) convertView;
				pv.setName(label);
				pv.setChecked(selected);
			}
			pv.setEnabled(isEnabled(position));

			return pv;
		}
	}

	/**
	 * Lists library packs by name and checks the one whose name equals selectedName, which callers
	 * pass as the printer's full path.
	 */
	public class PrinterListAdapter extends BaseAdapter {

		private List<LibraryPack> printers;
		private Context context;
		private String selectedName;

		public PrinterListAdapter(Context context, List<LibraryPack> printers, String selectedName) {
			this.context = context;
			this.printers = printers;
			this.selectedName = selectedName;
		}

		@Override
		public int getCount() {
			return printers.size();
		}

		@Override
		public Object getItem(int position) {
			return printers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String name = printers.get(position).getName();
			ParameterValueView pv;

			if (convertView == null) {
				pv = new ParameterValueView(context, name, name.equals(selectedName));
			} else {
				pv = (ParameterValueView) convertView;
				pv.setName(name);
				pv.setChecked(name.equals(selectedName));
			}

			return pv;
		}
	}

	/**
	 * Shows the values of one printer option and applies the chosen value. The tapped position
	 * indexes choices from printer.getOptionValues, while the adapter lists option.getValuesList,
	 * so the two lists must match position by position.
	 */
	protected class ValueChoiceClickListener implements View.OnClickListener {

		private final DriverOption option;

		public ValueChoiceClickListener(DriverOption option) {
			super();
			this.option = option;
		}

		@Override
		public void onClick(View v) {
			final Printer2 printer = ((Printer2) ((App) FragmentOptions.this.requireContext().getApplicationContext()).getDriverInstaller().getCurrentPrinter());
			if (printer == null) {
				return;
			}

			final List<DriverOptionValue> choices = printer.getOptionValues(option);
			DriverOptionValue selected = printer.getSelectedValue(option);
			OptionValuesAdapter adapter = new OptionValuesAdapter(FragmentOptions.this.requireContext(), option, selected.getId());

			AlertDialog.Builder builder = new AlertDialog.Builder(FragmentOptions.this.requireContext()).setTitle(FragmentOptions.this.getResources().getString(R.string.choose_value));
			// The checked index is -1 because the check marks come from the adapter, not from the
			// dialog.
			builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// Choosing the value that is already selected changes nothing, but the
						// dialog is still dismissed.
						if (!printer.getSelectedValue(option).equals(choices.get(which))) {
							printer.validateOption(getContext(), option, choices.get(which));
							// Unsupported document values depend on the current paper, so only a
							// paper change needs them recomputed here.
							if (option.getId().equals("paper")) {
								FragmentOptions.this.updateUnsupportedValues();
							}

							if (FragmentOptions.this.requireActivity() instanceof PrintPreviewActivity) {
								((PrintPreviewActivity) FragmentOptions.this.requireActivity()).applyStoredOptions();
							} else if (FragmentOptions.this.requireActivity() instanceof ActivityOptions) {
								FragmentOptions.this.requireActivity().setResult(Activity.RESULT_OK);
							}

							FragmentOptions.this.refreshOptions();
						}
					} catch (Exception e) {
						AnalyticsTracker.logError(e);
					}

					dialog.dismiss();
				}
			});

			builder.show();
		}
	}

	/**
	 * Changes one document option in place and saves all of them to the default SharedPreferences
	 * under the printer type key. Example: media=A4 and quality=high are saved as
	 * "media;A4;quality;high". These rows exist only in preview mode, so the key is a non-null
	 * type.
	 */
	protected class OptionClickListener implements View.OnClickListener {

		private final PaperOptions.PaperOption option;

		public OptionClickListener(PaperOptions.PaperOption option) {
			super();
			this.option = option;
		}

		@Override
		public void onClick(View v) {
			OptionValueAdapter adapter = new OptionValueAdapter(FragmentOptions.this.requireContext(), option);

			AlertDialog.Builder builder = new AlertDialog.Builder(FragmentOptions.this.requireContext()).setTitle(FragmentOptions.this.getResources().getString(R.string.choose_value));
			builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						String value = option.getAllowedValues()[which];
						if (!option.getValue().equals(value)) {
							option.setValue(value);
							updateUnsupportedValues();

							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
							SharedPreferences.Editor editor = prefs.edit();
							List<String> o = new ArrayList<>();
							for (PaperOptions.PaperOption opt : selectedOptions) {
								o.add(opt.getId() + ";" + opt.getValue());
							}
							String key = getPrinterType();
							editor.putString(key, TextUtils.join(";", o));
							editor.apply();

							if (FragmentOptions.this.requireActivity() instanceof PrintPreviewActivity) {
								((PrintPreviewActivity) FragmentOptions.this.requireActivity()).applyStoredOptions();
							} else if (FragmentOptions.this.requireActivity() instanceof ActivityOptions) {
								FragmentOptions.this.requireActivity().setResult(Activity.RESULT_OK);
							}

							FragmentOptions.this.refreshOptions();
						}
					} catch (Exception e) {
						AnalyticsTracker.logError(e);
					}

					dialog.dismiss();
				}
			});

			builder.show();
		}
	}

	/**
	 * Installs the library pack at the tapped position for the current printer. The start and
	 * progress callbacks do nothing, and only the result is handled.
	 */
	protected class ProtocolClickListener implements View.OnClickListener {

		public ProtocolClickListener() {
			super();
		}

		@Override
		public void onClick(View v) {
			final PrinterDriver printer = printerManager.getCurrentPrinter();

			if (printer == null) {
				return;
			}

			PrinterListAdapter adapter = new PrinterListAdapter(FragmentOptions.this.requireContext(), printer.getPackages(), printer.getFullPath());

			AlertDialog.Builder builder = new AlertDialog.Builder(FragmentOptions.this.requireContext()).setTitle(FragmentOptions.this.getResources().getString(R.string.choose_value));
			builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					printer.installLibraryPack(getContext(), which, new LibraryInstallListener() {

						@Override
						public void start() {
						}

						@Override
						public void libraryPackInstallationProcess(int percentage) {
						}

						@Override
						public void onResult(final OperationStatus error) {
							// The result can arrive after the fragment is detached. The UI work is
							// then skipped, and otherwise it is moved to the main thread.
							if (FragmentOptions.this.getActivity() != null) {
								FragmentOptions.this.requireActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										refreshOptions();
										((BaseActivity) getActivity()).handleResultError(error);
									}
								});
							}
						}

					});
					dialog.dismiss();
				}
			});

			builder.show();
		}
	}

	/**
	 * Stores the current printer and its matching pack in the static ActivityPrinter fields before
	 * launching the picker, because onDriverSelected and onInstallClicked read them later. If
	 * several packs match the name, the last one wins, and the selection is null when none match.
	 */
	protected class DriverClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			final PrinterDriver printer = ((App) requireContext().getApplicationContext()).getDriverInstaller().getCurrentPrinter();
			if (printer == null) {
				return;
			}
			ActivityPrinter.selectedPrinter = printer;
			List<LibraryPack> o = printer.getPackages();
			String currentPath = printer.getFullPath();
			LibraryPack selected = null;
			for (LibraryPack lp : o) {
				if (lp.getName().equals(currentPath)) {
					selected = lp;
				}
			}
			ActivityPrinter.pendingSelection = selected;

			driverPicker.launch(((Printer2) ActivityPrinter.selectedPrinter));
		}
	}

	protected class PrinterSelectClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			((BaseActivity) getActivity()).getUiHelper().showPrinterDialog(null);
		}
	}

	/**
	 * Lets the user rename the current printer (setPathName), saves it with PrinterStore and
	 * refreshes the rows.
	 */
	protected class EditDescriptionListener implements View.OnClickListener {

		private void saveDescription(EditText input, DialogInterface dialog, int whichButton) {
			PrinterDriver printer = ((App) FragmentOptions.this.requireContext().getApplicationContext()).getDriverInstaller().getCurrentPrinter();

			if (printer != null) {
				printer.setPathName(input.getText().toString());
				PrinterStore.saveCurrentPrinter(getContext(), printer);
				FragmentOptions.this.refreshOptions();
			}
		}

		@Override
		public void onClick(View v) {
			final EditText input = new EditText(getActivity());
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

			alert.setTitle(R.string.new_description);
			alert.setView(input);
			alert.setPositiveButton(R.string.ok, (dialog, which) -> {
				saveDescription(input, dialog, which);
			});

			alert.setNegativeButton(R.string.cancel, null);
			AlertDialog confirmDialog = alert.create();
			confirmDialog.show();
			input.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					// OK stays enabled only while the description is not empty.
					confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(editable != null && editable.length() != 0);
				}
			});
			// AlertDialog buttons exist only after show(), so the initial disable has to come
			// after confirmDialog.show().
			confirmDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
		}
	}

	/**
	 * Installation progress and results arrive in driverHandler as the same message codes used for
	 * driver setup.
	 */
	private void installDriver(View v) {
		((BaseActivity) getActivity()).showProcessing();
		printerManager.installLibraryPack(driverHandler);
	}

}
