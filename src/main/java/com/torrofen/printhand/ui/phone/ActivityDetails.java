/*
 * Works out which content type to show from the launching intent and hosts the matching details
 * fragment on phone-sized screens. Shared content forces the type to "web_pages": an ACTION_SEND
 * carrying a stream, text or data, or an ACTION_VIEW carrying data. Any other launch relies on the
 * "type" extra. A "permission_denied" type shows the permission fragment. Every other type gets a
 * FragmentDetails whose arguments carry the intent's extras plus the resolved action, MIME type,
 * data and text.
 */
package com.torrofen.printhand.ui.phone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.files.DisplayUtils;
import app.files.NetworkUtils;
import app.log.AnalyticsTracker;

import com.torrofen.printhand.huawei.R;
import com.torrofen.printhand.ui.FragmentDetails;
import com.torrofen.printhand.ui.FragmentDetailsPermissionRequired;
import com.torrofen.printhand.ui.BaseActivity;

public class ActivityDetails extends BaseActivity {
	
	private String type;
	private String intentAction;
	private String intentType;
	private Uri data;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		type = getIntent().getStringExtra("type");
		
		Intent intent = getIntent();
		
		intentType = getIntent().getType();
		String text = null;
		data = null;
		
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			intentAction = "ACTION_SEND";
			Bundle extras = intent.getExtras();
			
			// A stream extra sets data, but the intent.getData fallback below replaces it when
			// there is no EXTRA_TEXT and the intent carries its own data.
			if ((extras != null) && (extras.get(Intent.EXTRA_STREAM) != null)) {
				data = (Uri) extras.get(Intent.EXTRA_STREAM);
				type = "web_pages";
			}
			
			Object object = null;
			if (extras != null) {
				object = extras.get(Intent.EXTRA_TEXT);
			}
			// Text takes priority; for example, a share with EXTRA_TEXT "hello" and a stream keeps
			// both the text and the stream Uri.
			if (object != null) {
				text = object.toString();
				type = "web_pages";
			} else if (intent.getData() != null) {
				data = intent.getData();
				type = "web_pages";
			}
		}
		
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			intentAction = "ACTION_VIEW";
			
			data = intent.getData();
			if (data != null) {
				type = "web_pages";
			}
		}
		
		// Reads as: type is null, or the screen is large and the type is neither web_pages nor
		// permission_denied. On large screens only those two types stay here, and a missing type
		// always finishes.
		if (type == null || DisplayUtils.isLargeScreen(this) && !"web_pages".equals(type) && !"permission_denied".equals(type)) {
		    finish();
		    return;
        }
		setContentView(R.layout.activity_details);

		if (type == null) {
		    type = getIntent().getStringExtra("type");
        }
		// The type needs an entry in labelResIds, because the looked-up id is unboxed for
		// getString.
		String label = getResources().getString(NetworkUtils.labelResIds.get(String.valueOf(type)));

		getUiHelper().setActionBarTitle(label);
		// Fragments are only added on a fresh start; after recreation the fragment manager
		// restores them.
		if (savedInstanceState == null) {
            if ("permission_denied".equals(type)) {
                String[] permissions = intent.getStringArrayExtra("permissions");
                // A missing rationale extra yields 0.
                int rationale = intent.getIntExtra("rationale", 0);
                String printerType = intent.getStringExtra("source_type");
                Intent oldIntent = intent.getParcelableExtra("old_intent");
                FragmentDetailsPermissionRequired.showPermissionDenied(
                        getSupportFragmentManager(), R.id.details_content, permissions, rationale, printerType, null, oldIntent);
            } else {
                Fragment fragment = FragmentDetails.newInstance(type, false);

                Bundle arguments = getIntent().getExtras();
                if (arguments == null) {
                    arguments = new Bundle();
                }
                arguments.putString("type", type);
                // setArguments below replaces the arguments that newInstance attached, so the
                // "service" value it put there is copied across first to survive.
                arguments.putString("service", fragment.getArguments().getString("service"));
                arguments.putString("intentAction", intentAction);
                arguments.putString("intentType", intentType);
                // An empty string, not null, marks that there is no data for the fragment.
                arguments.putString("intentData", data != null ? data.toString() : "");
                if (text != null) {
                    arguments.putString(Intent.EXTRA_TEXT, text);
                }
                fragment.setArguments(arguments);

                try {
                    getSupportFragmentManager().beginTransaction().
                            add(R.id.details_content, fragment).
                            commit();
                } catch (Exception e) {
                    // A failed commit is logged, and the activity stays open without content.
                    AnalyticsTracker.logError(e);
                }
            }
        }
	}

}
