/*
 * Bridges the secure print dialog's OK button to the preview screen. The constructor captures
 * everything the confirmation needs. onClick forwards all of it unchanged, with the clicked dialog
 * and button index, to one static handler on PrintPreviewActivity, so the listener has no logic of
 * its own.
 */
package listeners;

import android.content.DialogInterface;
import android.widget.EditText;

import app.print.PrintJobListener;
import app.print.PrinterDriver;
import app.print.model.ExtendedOption;

import com.torrofen.printhand.ui.PrintPreviewActivity;
import com.torrofen.printservice.ScanRequest;

/**
 * OK button of the secure print dialog: hands the entered name, user and PIN to the preview
 * screen, which stores them in the option and starts the job.
 */
public class SecurePrintListener implements DialogInterface.OnClickListener {
	private final PrintPreviewActivity host;
	private final ExtendedOption secureOption;
	private final EditText editText;
	private final EditText userText;
	private final EditText passwordText;
	private final PrinterDriver driver;
	private final ScanRequest scanRequest;
	private final PrintJobListener printJobListener;

	public SecurePrintListener(PrintPreviewActivity host, ExtendedOption secureOption, EditText editText, EditText userText,
			EditText passwordText, PrinterDriver driver, ScanRequest scanRequest, PrintJobListener printJobListener) {
		this.host = host;
		this.secureOption = secureOption;
		this.editText = editText;
		this.userText = userText;
		this.passwordText = passwordText;
		this.driver = driver;
		this.scanRequest = scanRequest;
		this.printJobListener = printJobListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The EditText views are passed rather than their strings, so whatever the handler reads
		// from them is what the fields hold at the moment of the click, not when the dialog was
		// built.
		PrintPreviewActivity.onSecurePrintConfirmed(host, secureOption, editText, userText, passwordText, driver, scanRequest,
				printJobListener, dialog, which);
	}
}
