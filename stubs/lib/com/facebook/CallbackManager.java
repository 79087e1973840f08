// Plain stand-in for Facebook Login's CallbackManager, written for this project.
// No Facebook sign-in service is rebuilt here: it turns the login screen's activity result
// (extras "id", "name", "email", "token") into the current AccessToken and the registered callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

/**
 * The library's CallbackManager is an interface; here it is a class that keeps one login callback
 * and ignores every other request code.
 */
public class CallbackManager {
    private FacebookCallback<LoginResult> loginCallback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** Used by LoginButton.registerCallback. */
    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LoginManager.LOGIN_REQUEST_CODE) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            if (loginCallback != null) loginCallback.onCancel();
            return true;
        }
        String id = data == null ? null : data.getStringExtra("id");
        String name = data == null ? null : data.getStringExtra("name");
        String email = data == null ? null : data.getStringExtra("email");
        String token = data == null ? null : data.getStringExtra("token");
        if (resultCode != Activity.RESULT_OK || id == null || name == null || email == null || token == null) {
            if (loginCallback != null) loginCallback.onError(new FacebookException("Login result carries no account"));
            return true;
        }
        AccessToken accessToken = new AccessToken(token, id, name, email);
        AccessToken.setCurrentAccessToken(accessToken);
        if (loginCallback != null) loginCallback.onSuccess(new LoginResult(accessToken));
        return true;
    }
}
