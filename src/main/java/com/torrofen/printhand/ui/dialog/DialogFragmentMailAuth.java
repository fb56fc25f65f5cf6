package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.BaseActivity;

import http.MailAccount;

/**
 * Adds a POP3 or IMAP account. The account is signed in on a background thread; the handler then
 * gets what 2 with the MailAccount, or what 3 with arg1 0 and the error text.
 */
public class DialogFragmentMailAuth extends DialogFragment {

	private Handler handler;
	private EditText loginField;
	private EditText passwordField;
	private EditText hostField;
	private EditText portField;
	private CheckBox sslBox;
	private RadioButton pop3Button;

	/** Set again after the host fragment is recreated, so results reach its new handler. */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Builder-set buttons always dismiss; this one keeps the dialog open on incomplete input.
		AlertDialog dialog = (AlertDialog) getDialog();
		dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(v -> submit());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_mail_auth, null);
		loginField = (EditText) dialogView.findViewById(R.id.edit_login);
		passwordField = (EditText) dialogView.findViewById(R.id.edit_password);
		hostField = (EditText) dialogView.findViewById(R.id.mail_host);
		portField = (EditText) dialogView.findViewById(R.id.mail_port);
		sslBox = (CheckBox) dialogView.findViewById(R.id.mail_ssl);
		pop3Button = (RadioButton) dialogView.findViewById(R.id.protocol_pop3);

		return new AlertDialog.Builder(requireActivity())
			.setView(dialogView)
			.setTitle(R.string.add_account)
			.setPositiveButton(R.string.ok, null)
			.setNegativeButton(R.string.cancel, null)
			.create();
	}

	private void submit() {
		final String login = loginField.getText().toString().trim();
		final String password = passwordField.getText().toString();
		final String host = hostField.getText().toString().trim();
		final String port = portField.getText().toString().trim();
		if (login.length() == 0 || host.length() == 0) {
			Toast.makeText(getActivity(), R.string.fill_in_all_fields, Toast.LENGTH_LONG).show();
			return;
		}
		final boolean ssl = sslBox.isChecked();
		final boolean pop3 = pop3Button.isChecked();
		// Default ports: IMAP 143, IMAPS 993, POP3 110, POP3S 995.
		final int portNumber;
		try {
			portNumber = port.length() == 0 ? (pop3 ? (ssl ? 995 : 110) : (ssl ? 993 : 143)) : Integer.parseInt(port);
		} catch (NumberFormatException e) {
			Toast.makeText(getActivity(), R.string.fill_in_all_fields, Toast.LENGTH_LONG).show();
			return;
		}
		((BaseActivity) requireActivity()).showProgress(getString(R.string.processing));
		dismiss();
		new Thread(() -> {
			try {
				MailAccount account = new MailAccount(login, pop3 ? "pop3" : "imap", host, portNumber, ssl, login, password);
				// Listing the folders signs in, so wrong settings fail here.
				account.getStore().getFolders(true);
				handler.sendMessage(handler.obtainMessage(2, account));
			} catch (Exception e) {
				handler.sendMessage(handler.obtainMessage(3, 0, 0, e.getMessage() != null ? e.getMessage() : e.toString()));
			}
		}).start();
	}

}
