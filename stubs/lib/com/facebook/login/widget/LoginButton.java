// Plain stand-in for Facebook Login's LoginButton, written for this project.
// No Facebook sign-in service is rebuilt here: a click starts the login screen
// (an intent with LoginManager.LOGIN_ACTION) for a result through the button's fragment.
package com.facebook.login.widget;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private Fragment fragment;
    private String[] readPermissions = new String[0];

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public void setReadPermissions(String... permissions) {
        readPermissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (fragment != null) {
            Intent intent = new Intent(LoginManager.LOGIN_ACTION);
            intent.putExtra("permissions", readPermissions);
            fragment.startActivityForResult(intent, LoginManager.LOGIN_REQUEST_CODE);
        }
        return true;
    }
}
