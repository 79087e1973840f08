// Plain stand-in for Google Play services' GoogleSignInApi, written for this project.
// No Google sign-in service is rebuilt here: the sign-in screen is an intent with SIGN_IN_ACTION,
// and its result carries the account as extras "id", "name", "email" and optionally "photoUrl".
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    /** Action of the intent getSignInIntent returns. */
    public static final String SIGN_IN_ACTION = "com.google.android.gms.stub.action.SIGN_IN";

    private GoogleSignInAccount signedIn;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(SIGN_IN_ACTION);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        GoogleSignInAccount account = null;
        if (data != null) {
            String id = data.getStringExtra("id");
            String name = data.getStringExtra("name");
            String email = data.getStringExtra("email");
            String photoUrl = data.getStringExtra("photoUrl");
            if (id != null && name != null && email != null) {
                account = new GoogleSignInAccount(id, name, email, photoUrl);
                signedIn = account;
            }
        }
        return new GoogleSignInResult(account);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        signedIn = null;
        return new PendingResult<Status>(new Status(0));
    }
}
