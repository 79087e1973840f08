// Plain stand-in for Facebook Login's LoginManager, written for this project.
// No Facebook sign-in service is rebuilt here; it names the stand-in login screen and logs out.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {
    /** Action of the intent LoginButton starts for the login screen. */
    public static final String LOGIN_ACTION = "com.facebook.stub.action.LOGIN";
    /** Request code of that login screen; clear of the app's own codes. */
    public static final int LOGIN_REQUEST_CODE = 64206;

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
