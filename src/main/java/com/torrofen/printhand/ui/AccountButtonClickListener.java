/*
 * Opens the fragment's account picker dialog whenever the account button is tapped.
 */
package com.torrofen.printhand.ui;

import android.view.View;

class AccountButtonClickListener implements View.OnClickListener {
	
	final FragmentDetailsEmails fragment;
	
	AccountButtonClickListener(FragmentDetailsEmails fragment) {
		this.fragment = fragment;
	}
	
	public void onClick(View view) {
		fragment.showAccountPicker();
	}

}
