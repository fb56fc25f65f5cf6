// Stand-in for the Facebook SDK's LoginButton (the SDK and its sign-in are not served). Sign-in
// is not rebuilt: the button shows and keeps the requested permissions, and a click signs no one in.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {

    private List<String> permissions;

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPermissions(String... permissions) {
        this.permissions = Arrays.asList(permissions);
    }
}
