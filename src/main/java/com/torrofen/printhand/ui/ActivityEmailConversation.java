package com.torrofen.printhand.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.huawei.R;

/**
 * Shows one mail conversation. A Gmail thread (the intent has "thread_id") opens in
 * FragmentGmailConversation, a POP3/IMAP message in FragmentEmailConversation; either fragment
 * reads the intent's extras as its arguments.
 */
public class ActivityEmailConversation extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		if (savedInstanceState == null) {
			Fragment fragment = getIntent().hasExtra("thread_id")
					? new FragmentGmailConversation()
					: new FragmentEmailConversation();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().
					add(R.id.details_content, fragment).
					commit();
		}
	}
}
