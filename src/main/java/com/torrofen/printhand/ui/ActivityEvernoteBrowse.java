/*
 * Builds the note screen. On first creation it adds a FragmentEvernoteBrowse made from the
 * intent's type, name and content extras to the details container.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;

import com.torrofen.printhand.huawei.R;

/**
 * Shows one Evernote note, rendered by NoteLoader, in FragmentEvernoteBrowse.
 */
public class ActivityEvernoteBrowse extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		// On recreation the fragment manager restores the fragment it already holds, so adding it
		// again would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().
					add(R.id.details_content, FragmentEvernoteBrowse.newInstance(getIntent().getStringExtra("type"),
							getIntent().getStringExtra("evernote_name"), getIntent().getStringExtra("evernote_content"))).
					commit();
		}
	}
}
