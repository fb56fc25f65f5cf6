/*
 * Stand-in for the cloud API library's AuthActivity (the providers' OAuth sign-in screen, not
 * served). It opens no sign-in page: it asks for the tokens of the service named by the "service"
 * extra and returns them as the extras access_token and refresh_token with RESULT_OK; Back
 * returns RESULT_CANCELED.
 */
package com.torrofen.cloudapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class AuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("service"));
        final EditText accessToken = new EditText(this);
        accessToken.setHint("access_token");
        final EditText refreshToken = new EditText(this);
        refreshToken.setHint("refresh_token");
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            if (TextUtils.isEmpty(accessToken.getText())) {
                return;
            }
            Intent result = new Intent();
            result.putExtra("access_token", accessToken.getText().toString());
            if (!TextUtils.isEmpty(refreshToken.getText())) {
                result.putExtra("refresh_token", refreshToken.getText().toString());
            }
            setResult(RESULT_OK, result);
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(accessToken);
        layout.addView(refreshToken);
        layout.addView(ok);
        setContentView(layout);
        setResult(RESULT_CANCELED);
    }
}
