/*
 * Robolectric tests for the account flows: sign-up, local and social login, password recovery,
 * logout, the profile screen and its edit form, and the messages shown for refused input. Each
 * test drives real activities through helpers from TestBase, such as startMain, tab, click, type,
 * login, signUp, next, dialog and toast. Each test then checks the outcome against the shared
 * server object and against SharedPref keys. Intents started for a result are only recorded by the
 * shadow, so the tests answer them by hand with receiveResult followed by idle. The private
 * helpers here keep view lookups inside the Account tab and reduce a social sign-in to a single
 * call.
 */
package com.dalnedex.prod;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalnedex.prod.Activity.MainActivity;
import com.dalnedex.prod.Activity.MyProfile;
import com.dalnedex.prod.Activity.Register;
import com.dalnedex.prod.Activity.UpdateProfile;
import com.dalnedex.prod.Utils.Constant;
import com.dalnedex.prod.Utils.SharedPref;
import com.dalnedex.prod.Utils.Webservice;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends TestBase {

    /** The Account tab's own view (Home's grid also has tvName views). */
    private static View acct(MainActivity main) {
        // Assumes llSignIn is a direct child of the tab's root view; if it is nested deeper, every
        // lookup made through acct is narrowed to that inner layout.
        return (View) main.findViewById(R.id.llSignIn).getParent();
    }

    /**
     * Both conditions must hold: the user tabs are shown and the sign-in block is GONE, not merely
     * INVISIBLE. A screen that has switched only one of them counts as logged out.
     */
    private static boolean loggedIn(MainActivity main) {
        return acct(main).findViewById(R.id.llOtherTabs).getVisibility() == View.VISIBLE
                && acct(main).findViewById(R.id.llSignIn).getVisibility() == View.GONE;
    }

    /**
     * The logout test expects every cleared key to read back as the empty string.
     */
    private static String pref(String key) {
        return SharedPref.getKey(RuntimeEnvironment.getApplication(), key);
    }

    /** Clicks a sign-in button and answers the intent it started with these extras. */
    private static Intent signInWith(MainActivity main, int button, String... extras) {
        // The extras are read as name/value pairs, so ("id", "777", "name", ...) yields an id
        // extra of "777". The count must be even, or the last i + 1 index is out of bounds.
        click(acct(main).findViewById(button));
        // getNext consumes the recorded intent, so each sign-in click is answered exactly once.
        Intent req = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent data = new Intent();
        for (int i = 0; i < extras.length; i += 2) data.putExtra(extras[i], extras[i + 1]);
        shadowOf(main).receiveResult(req, Activity.RESULT_OK, data);
        idle();
        return req;
    }

    /**
     * Provider and avatar are compared as one joined string, so a failure shows both values
     * together. The saved token must map back to the same user record, and TYPE holds the provider
     * in upper case, so facebook becomes FACEBOOK.
     */
    private static void assertSocialLogin(MainActivity main, Intent req, String action, String name, String email,
                                          String provider, String avatar) {
        assertEquals(action, req.getAction());
        assertTrue(loggedIn(main));
        assertEquals(name, text(acct(main), R.id.tvName));
        JSONObject user = server.userByEmail(email);
        assertEquals(provider + " " + avatar, user.optString("provider") + " " + user.optString("avatarUrl"));
        assertEquals(user, server.userForToken(pref("TOKEN")));
        assertEquals(provider.toUpperCase(), pref("TYPE"));
    }

    private static MyProfile openMyProfile(MainActivity main) {
        click(acct(main).findViewById(R.id.tvName));
        // peek, unlike get, leaves the intent recorded, so a later getNextStartedActivityForResult
        // can still answer it. The logout test does exactly that after opening the profile.
        return start(MyProfile.class, shadowOf(main).peekNextStartedActivityForResult().intent);
    }

    @Test
    public void signUpOpensRegisterAndTheNewAccountLogsIn() {
        MainActivity main = startMain();
        tab(main, "Account");
        click(acct(main).findViewById(R.id.tvSignUp));
        // The intent that MainActivity started is both used to launch Register and later answered
        // with Register's own result code.
        Intent req = shadowOf(main).getNextStartedActivityForResult().intent;
        Register register = start(Register.class, req);
        View form = register.getWindow().getDecorView();
        type(form, R.id.edtName, "Ann Lee");
        type(form, R.id.edtEmail, "ann@example.com");
        type(form, R.id.edtPassword, "secret1");
        type(form, R.id.edtConfirmPassword, "secret1");
        click(register.findViewById(R.id.btnRegister));

        assertEquals("Sign up successfully. Please log in.", toast());
        assertTrue(register.isFinishing());
        assertEquals("Ann Lee", server.userByEmail("ann@example.com").optString("name"));
        // Only the result code matters here; no data comes back from Register.
        shadowOf(main).receiveResult(req, shadowOf(register).getResultCode(), null);
        idle();

        login(main, "ann@example.com", "secret1");
        assertTrue(loggedIn(main));
        assertEquals("Ann Lee", text(acct(main), R.id.tvName));
    }

    @Test
    public void localLoginShowsTheAccountAndRebuildsUserTabs() throws Exception {
        signUp("Bob Stone", "bob@example.com", "secret1");
        MainActivity main = startMain();
        // Before login, the Chat tab shows the login prompt; after login the user tabs are
        // rebuilt, and the prompt is gone.
        tab(main, "Chat");
        assertNotNull(find(main, "Please login to continue."));

        login(main, "bob@example.com", "secret1");
        assertTrue(loggedIn(main));
        assertEquals("Bob Stone", text(acct(main), R.id.tvName));
        assertEquals(server.userByEmail("bob@example.com"), server.userForToken(pref("TOKEN")));
        assertEquals("LOCAL", pref("TYPE"));
        assertEquals("", pref("PASSWORD")); // the password is not kept
        tab(main, "Chat");
        assertNull(find(main, "Please login to continue."));
    }

    @Test
    public void facebookLoginGoesThroughAuthSocial() {
        MainActivity main = startMain();
        tab(main, "Account");
        // These extras are what the sign-in activity would return; the expected avatar URL is
        // built from the id 777.
        Intent req = signInWith(main, R.id.btnLoginFacebook,
                "id", "777", "name", "Fay Book", "email", "fay@example.com", "token", "fb-token");

        assertSocialLogin(main, req, LoginManager.LOGIN_ACTION, "Fay Book", "fay@example.com", "facebook",
                "https://graph.facebook.com/777/picture?type=large");
    }

    @Test
    public void googleLoginGoesThroughAuthSocial() {
        MainActivity main = startMain();
        tab(main, "Account");
        // The photoUrl extra is stored unchanged as the avatar.
        Intent req = signInWith(main, R.id.btnLoginGoogle,
                "id", "g-42", "name", "Gus Gold", "email", "gus@example.com", "photoUrl", "http://img/gus.jpg");

        assertSocialLogin(main, req, GoogleSignInApi.SIGN_IN_ACTION, "Gus Gold", "gus@example.com", "google", "http://img/gus.jpg");
    }

    @Test
    public void forgotPasswordDialogSendsTheEmail() throws Exception {
        signUp("Cid Moss", "cid@example.com", "secret1");
        MainActivity main = startMain();
        tab(main, "Account");
        click(acct(main).findViewById(R.id.tvForgotPassword));
        // The recovery dialog is found through dialog(), so its title confirms that the right
        // dialog opened before the email is typed.
        assertEquals("Recover password", ((TextView) dialog().findViewById(R.id.tvTitle)).getText().toString());
        ((TextView) dialog().findViewById(R.id.edtEmail)).setText("cid@example.com");
        click(dialog().findViewById(R.id.btnSend));
        assertEquals("Please check your email and reset password", toast());
    }

    @Test
    public void logoutFromAccountTabAndFromMyProfileClearsTheSession() throws Exception {
        signUp("Dee Park", "dee@example.com", "secret1");
        String id = server.userByEmail("dee@example.com").optString("_id");
        // The device token is registered before login, so the test can check that login links it
        // to the user and that logout removes the link.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("fcm-1"); // as Firebase hands it the token
        MainActivity main = startMain();
        login(main, "dee@example.com", "secret1");
        // Only one device record exists at this point, so the first value is the one login
        // created.
        JSONObject device = server.devices.values().iterator().next();
        assertEquals(id + " fcm-1", device.optString("userId") + " " + device.optString("deviceToken"));

        click(acct(main).findViewById(R.id.tvSignOut));
        assertFalse(loggedIn(main));
        assertTrue(server.devices.isEmpty());
        // Each session key must be empty after sign-out, JSON_PROFILE included; the key itself is
        // the assertion message, so a failure names it.
        for (String key : new String[]{"EMAIL", "TOKEN", "NAME", "PASSWORD", "TYPE", "JSON_PROFILE"}) assertEquals(key, "", pref(key));
        tab(main, "Chat");
        assertNotNull(find(main, "Please login to continue."));

        login(main, "dee@example.com", "secret1");
        // Logging in again registers the device once more, which the second logout path must then
        // remove.
        assertEquals(1, server.devices.size());
        MyProfile profile = openMyProfile(main);
        click(profile.findViewById(R.id.ivLogOut));
        assertTrue(profile.isFinishing());
        // MyProfile finishes with RESULT_FIRST_USER to ask MainActivity to log out. The test
        // forwards that code on the intent that openMyProfile only peeked at.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(profile).getResultCode());
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_FIRST_USER, null);
        idle();
        assertFalse(loggedIn(main));
        assertTrue(server.devices.isEmpty());
        assertEquals("", pref("EMAIL"));
        assertEquals("", pref("TOKEN"));
    }

    @Test
    public void myProfileShowsNameRatingSubscriptionAndTabs() throws Exception {
        signUp("Eve Hart", "eve@example.com", "secret1");
        MainActivity main = startMain();
        login(main, "eve@example.com", "secret1");
        JSONObject me = server.userByEmail("eve@example.com");
        // The rating is changed on the server record before the profile opens, so MyProfile must
        // show freshly loaded data. The paid subscription sets subscribeTo, which the profile
        // shows as month/day/year.
        me.put("reviewRateAvg", 4);
        JSONObject tx = Webservice.Post(Constant.createSubscription, new JSONObject().put("packageId", "pkg-sub-30")
                .put("paymentMethod", "paypal").toString(), pref("TOKEN"));
        server.markPaid(tx.optString("_id"));

        MyProfile profile = openMyProfile(main);
        View root = profile.getWindow().getDecorView();
        assertEquals("Eve Hart", text(root, R.id.tvName));
        assertEquals(4f, ((RatingBar) profile.findViewById(R.id.rtbUser)).getRating(), 0.01);
        // 'Z' is matched as a literal, so the timestamp is read in the default time zone, and the
        // expected text is computed the same way.
        Date until = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(me.optString("subscribeTo"));
        assertEquals("Subscribed to " + new SimpleDateFormat("MM/dd/yyyy").format(until), text(root, R.id.tvSubscribed));
        assertNotNull(find(profile.findViewById(R.id.tabs), "My Products"));
        assertNotNull(find(profile.findViewById(R.id.tabs), "My Reviews"));
    }

    @Test
    public void updateProfileSavesFieldsAvatarAndPassword() throws Exception {
        signUp("Finn Wolf", "finn@example.com", "secret1");
        MainActivity main = startMain();
        login(main, "finn@example.com", "secret1");
        MyProfile profile = openMyProfile(main);
        click(profile.findViewById(R.id.ivUpdate));
        Intent toUpdate = shadowOf(profile).getNextStartedActivityForResult().intent;
        UpdateProfile update = start(UpdateProfile.class, toUpdate);
        View form = update.getWindow().getDecorView();
        assertEquals("Finn Wolf", text(form, R.id.edtName));

        // Tapping the avatar frame must start a pick intent; a small JPEG written to the cache
        // directory is returned to it as a file URI.
        click(update.findViewById(R.id.ivFrameAvatar));
        Intent pick = shadowOf(update).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File jpeg = new File(update.getCacheDir(), "pick.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(update).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        idle();

        type(form, R.id.edtName, "Finn Gray");
        type(form, R.id.edtPhone, "0123456789");
        type(form, R.id.edtPaypalID, "finn@paypal.com");
        type(form, R.id.edtAddress, "1 Main St");
        click(update.findViewById(R.id.btnSaveInfo));
        assertEquals("Updated profile successfully.", toast());
        JSONObject me = server.userByEmail("finn@example.com");
        assertEquals("Finn Gray|0123456789|finn@paypal.com|1 Main St", me.optString("name") + "|"
                + me.optString("phoneNumber") + "|" + me.optString("paypalId") + "|" + me.optString("address"));
        String avatar = me.optString("avatarUrl");
        // The avatar URL's last path segment is the file key on the server: a URL ending in
        // /abc.jpg looks up files.get("abc.jpg"), which must hold some bytes.
        assertTrue(server.files.get(avatar.substring(avatar.lastIndexOf('/') + 1)).length > 0);
        assertEquals(avatar, pref("PICTURE")); // MyProfile shows the new picture

        // The password form is separate from the info form and is saved by its own button; the
        // server's stored password must become the new one.
        type(form, R.id.edtOldPassword, "secret1");
        type(form, R.id.edtNewPassword, "better22");
        type(form, R.id.edtConfirmPassword, "better22");
        click(update.findViewById(R.id.btnSavePassword));
        assertEquals("Password changed successfully", toast());
        assertEquals("better22", server.passwords.get(me.optString("_id")));

        click(update.findViewById(R.id.btnBack));
        // Back finishes the form, and its result code is passed to MyProfile, which then shows the
        // edited name.
        shadowOf(profile).receiveResult(toUpdate, shadowOf(update).getResultCode(), null);
        idle();
        assertEquals("Finn Gray", text(profile.getWindow().getDecorView(), R.id.tvName));
    }

    @Test
    public void versionLineAndChatWithUsOpensMessenger() throws Exception {
        signUp("Gil Rowe", "gil@example.com", "secret1");
        MainActivity main = startMain();
        login(main, "gil@example.com", "secret1");
        assertEquals("Version 1.0", text(acct(main), R.id.tvVersion));
        click(acct(main).findViewById(R.id.tvChatWithUs));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The messenger link ends with the id taken from the server's config.
        assertEquals("fb-messenger://user/" + server.config.optString("fbMessengerId"), intent.getDataString());
    }

    @Test
    public void invalidEmailsAreRefusedBeforeAnyCall() throws Exception {
        // The account is created, but the client refuses its email at login: the field shows the
        // error and no token is saved.
        signUp("Hal Ames", "hal@localhost", "secret1");
        MainActivity main = startMain();
        login(main, "hal@localhost", "secret1");
        assertFalse(loggedIn(main));
        assertEquals("Email is not a valid email.", ((TextView) acct(main).findViewById(R.id.edtEmail)).getError().toString());
        assertEquals("", pref("TOKEN"));

        click(acct(main).findViewById(R.id.tvForgotPassword));
        ((TextView) dialog().findViewById(R.id.edtEmail)).setText("hal@localhost");
        click(dialog().findViewById(R.id.btnSend));
        // The recovery dialog checks the email itself and reports the problem as a toast, not as a
        // field error.
        assertEquals("Email is invalid.", toast());
    }

    @Test
    public void serverMessagesAreShownForRefusedCredentials() throws Exception {
        signUp("Ida Fox", "ida@example.com", "secret1");
        MainActivity main = startMain();
        // With a wrong password, the server's own message is shown as the toast.
        login(main, "ida@example.com", "wrong-pw");
        assertFalse(loggedIn(main));
        assertEquals("Email or password is incorrect", toast());

        click(acct(main).findViewById(R.id.tvForgotPassword));
        ((TextView) dialog().findViewById(R.id.edtEmail)).setText("nobody@example.com");
        click(dialog().findViewById(R.id.btnSend));
        assertEquals("Email not found", toast());

        login(main, "ida@example.com", "secret1");
        MyProfile profile = openMyProfile(main);
        click(profile.findViewById(R.id.ivUpdate));
        UpdateProfile update = next(profile, UpdateProfile.class);
        View form = update.getWindow().getDecorView();
        type(form, R.id.edtOldPassword, "not-mine");
        type(form, R.id.edtNewPassword, "better22");
        type(form, R.id.edtConfirmPassword, "better22");
        click(update.findViewById(R.id.btnSavePassword));
        assertEquals("Old password is incorrect", toast());
        // The refused change leaves the stored password as it was.
        assertEquals("secret1", server.passwords.get(server.userByEmail("ida@example.com").optString("_id")));
    }

    @Test
    public void socialAccountsHaveNoPasswordForm() {
        MainActivity main = startMain();
        tab(main, "Account");
        signInWith(main, R.id.btnLoginFacebook, "id", "9", "name", "Jo Kent", "email", "jo@example.com", "token", "t");
        MyProfile profile = openMyProfile(main);
        click(profile.findViewById(R.id.ivUpdate));
        UpdateProfile update = next(profile, UpdateProfile.class);
        assertEquals("Jo Kent", text(update.getWindow().getDecorView(), R.id.edtName));
        // A social account has no password to change, so the whole change-password block is GONE.
        assertEquals(View.GONE, update.findViewById(R.id.llChangePassword).getVisibility());
    }

    @Test
    public void orderHistoryBeforeTheProfileLoadsFetchesIt() throws Exception {
        signUp("Lea Moon", "lea@example.com", "secret1");
        MainActivity main = startMain();
        // The login runs inside failing with a predicate that selects the current-profile request.
        // MainActivity therefore has a login but no profile when Order History is first tapped;
        // the second tap opens OrderHistory.
        failing(r -> r.url().toString().equals(Constant.getCurrentProfile), () -> login(main, "lea@example.com", "secret1"));
        click(acct(main).findViewById(R.id.tvOrderHistory)); // no profile yet: loads it instead of crashing
        assertEquals("Lea Moon", text(acct(main), R.id.tvName));
        click(acct(main).findViewById(R.id.tvOrderHistory));
        assertEquals(com.dalnedex.prod.Activity.OrderHistory.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void profileWithoutRatingAndWithAnotherDateFormatOpens() throws Exception {
        signUp("Kim Ray", "kim@example.com", "secret1");
        MainActivity main = startMain();
        login(main, "kim@example.com", "secret1");
        // subscribeTo is given in a plain date form instead of the full timestamp and is shown as
        // received. A missing reviewRateAvg must not stop either screen from opening.
        server.userByEmail("kim@example.com").put("isSubscribing", true).put("subscribeTo", "2026-07-01").remove("reviewRateAvg");
        MyProfile profile = openMyProfile(main);
        assertEquals("Subscribed to 2026-07-01", text(profile.getWindow().getDecorView(), R.id.tvSubscribed));
        click(profile.findViewById(R.id.ivUpdate));
        View update = next(profile, UpdateProfile.class).getWindow().getDecorView();
        assertEquals("Kim Ray", text(update, R.id.edtName));
        assertEquals("Subscribed to 2026-07-01", text(update, R.id.tvSubscribed));
    }
}
