/*
 * Runs the account tab: it shows a sign-in panel when no EMAIL is stored, and otherwise a profile
 * panel with links to the profile, order history, subscriptions, tickets, chat and sign-out.
 * Email/password, Facebook and Google sign-in each build a request body and post it on an
 * AsyncTask. A response carrying both token and expiredAt stores the session in SharedPref, swaps
 * the panels, fetches the profile and asks MainActivity to reload groups. A successful profile
 * fetch caches the profile JSON, updates name, avatar and subscription label, and registers the
 * push device when a stored id exists. Sign-out clears stored keys and panels, then deletes the
 * device on the server using the token that is still stored. SharedPref keys such as EMAIL, TOKEN,
 * JSON_PROFILE and JSON_SYSTEM are the state shared between these steps and later launches.
 */
package com.dalnedex.prod.Fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.dalnedex.prod.Activity.ComplainTicket;
import com.dalnedex.prod.Activity.MainActivity;
import com.dalnedex.prod.Activity.MyProfile;
import com.dalnedex.prod.Activity.OrderHistory;
import com.dalnedex.prod.Activity.Register;
import com.dalnedex.prod.Activity.SubscriptionList;
import com.dalnedex.prod.R;
import com.dalnedex.prod.Utils.Constant;
import com.dalnedex.prod.Utils.CustomProgressBar;
import com.dalnedex.prod.Utils.Helper;
import com.dalnedex.prod.Utils.SharedPref;
import com.dalnedex.prod.Utils.Webservice;

import java.net.URL;
import java.util.Date;

import org.json.JSONObject;

/**
 * Serves as the single click listener for its views and as the Google client's connection-failure
 * listener; onClick tells clicks apart by comparing the clicked view against the stored view
 * fields, so those fields must be bound before any click arrives.
 */
public class OtherTabs extends Fragment implements OnClickListener, GoogleApiClient.OnConnectionFailedListener {
    private Button btnLogin, btnBack, btnLoginGoogle;
    /**
     * Created in loginFacebook and handed every activity result in onActivityResult, which is how
     * the Facebook login button's callback gets its result; it must exist before any result is
     * delivered.
     */
    private CallbackManager callbackManager;
    private LoginButton btnLoginFacebook;
    /**
     * Built in loginGooglePlus, connected in onStart and disconnected in onStop; the Google
     * sign-in intent, the retry after a rejected login and sign-out all go through it.
     */
    private GoogleApiClient mGoogleApiClient;

    private LinearLayout llOtherTabs, llSignIn;
    private ImageView ivAvatar;
    private EditText edtEmail, edtPassword;
    private TextView tvName, tvOrderHistory, tvSubscription, tvComplainTicket, tvChatWithUs,
            tvSignOut, tvVersion, tvForgotPassword, tvSignUp;


    /**
     * Profile of the signed-in user, from the profile request or restored from JSON_PROFILE; null
     * means not loaded, which onClick checks before opening order history and which Logout
     * restores.
     */
    private JSONObject jsonProfile;
    /**
     * Request bodies for the social login endpoint, built by the Facebook callback and by
     * handleSignInResult, then read again by the matching task to store email, name and phone
     * after success.
     */
    private JSONObject fb_object;
    private JSONObject gg_object;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; they must
     * stay distinct from one another for the branches there to pick the right screen.
     */
    private int REQUEST_CODE_LOGIN_GOOGLE_PLUS = 0;
    private int REQUEST_CODE_SIGN_UP = 1;
    private int REQUEST_CODE_USER_PROFILE = 2;
    private int REQUEST_CODE_ORDER_HISTORY = 3;
    private int REQUEST_CODE_SUBSCRIPTION = 4;

    /**
     * Address typed in the forgot-password dialog, kept in a field because AsyncTaskForgotPassword
     * reads it from its background thread rather than from the dialog's view.
     */
    private String sSendEmail;
    /**
     * Numeric page id for the chat link; it starts empty, so a chat tap before configs are known
     * makes the number parse fail and shows the retry toast.
     */
    private String fbMessengerId = "";
    /**
     * System configs, restored from JSON_SYSTEM or set by the configs request; within this class
     * only fbMessengerId is read from it.
     */
    private JSONObject jsonSystem;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_other_tabs, container, false);
        // Keeps the soft keyboard closed when the tab opens, even though the sign-in panel
        // contains the email and password fields.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Order matters: views are bound first because loadData fills them and loginFacebook
        // registers on the Facebook button found here.
        getComponents(view);
        loadData();
        loginFacebook();
        loginGooglePlus();
        return view;
    }

    private void getComponents(View view) {
        // The back button belongs to the hosting activity's layout, not this fragment's, so it is
        // looked up through getActivity and hidden while this tab is shown.
        btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setVisibility(View.GONE);
        llOtherTabs = (LinearLayout) view.findViewById(R.id.llOtherTabs);
        llSignIn = (LinearLayout) view.findViewById(R.id.llSignIn);
        tvName = (TextView) view.findViewById(R.id.tvName);
        ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
        tvOrderHistory = (TextView) view.findViewById(R.id.tvOrderHistory);
        tvSubscription = (TextView) view.findViewById(R.id.tvSubscription);
        tvComplainTicket = (TextView) view.findViewById(R.id.tvComplainTicket);
        tvChatWithUs = (TextView) view.findViewById(R.id.tvChatWithUs);
        tvSignOut = (TextView) view.findViewById(R.id.tvSignOut);
        tvVersion = (TextView) view.findViewById(R.id.tvVersion);


        edtEmail = (EditText) view.findViewById(R.id.edtEmail);
        edtPassword = (EditText) view.findViewById(R.id.edtPassword);
        tvForgotPassword = (TextView) view.findViewById(R.id.tvForgotPassword);
        btnLogin = (Button) view.findViewById(R.id.btnLogin);
        tvSignUp = (TextView) view.findViewById(R.id.tvSignUp);
        btnLoginGoogle = (Button) view.findViewById(R.id.btnLoginGoogle);
        btnLoginFacebook = (LoginButton) view.findViewById(R.id.btnLoginFacebook);
        // Lets the Facebook button start its login from this fragment, so the login result comes
        // back to this fragment's onActivityResult.
        btnLoginFacebook.setFragment(this);


        // Each view registered here is dispatched in onClick; the Facebook button is left out
        // because it runs its own login flow through the callback manager.
        btnLogin.setOnClickListener(this);
        tvSignUp.setOnClickListener(this);
        btnLoginGoogle.setOnClickListener(this);
        tvName.setOnClickListener(this);
        tvOrderHistory.setOnClickListener(this);
        tvSubscription.setOnClickListener(this);
        tvComplainTicket.setOnClickListener(this);
        tvChatWithUs.setOnClickListener(this);
        tvSignOut.setOnClickListener(this);
        tvForgotPassword.setOnClickListener(this);

    }


    /**
     * Restores the tab from SharedPref, using the network only where cached data is absent. An
     * empty EMAIL means signed out and shows the sign-in panel. Configs are fetched only when
     * JSON_SYSTEM is empty, and the profile only when JSON_PROFILE is empty and a TOKEN exists.
     */
    private void loadData() {
        if (SharedPref.getKey(getActivity(), "EMAIL").equals("")) {
            llOtherTabs.setVisibility(View.GONE);
            llSignIn.setVisibility(View.VISIBLE);
        } else {
            llOtherTabs.setVisibility(View.VISIBLE);
            llSignIn.setVisibility(View.GONE);
            tvName.setText(SharedPref.getKey(getActivity(), "NAME"));
            String urlImage = SharedPref.getKey(getActivity(), "PICTURE");
            // An empty PICTURE skips the Glide load, so the avatar view keeps whatever the layout
            // gives it.
            if (!urlImage.equals("")) {
                Glide.with(this).load(urlImage).into(ivAvatar);
            }
        }

        String versionName = "";
        // A failed package lookup is only logged, leaving the label as "Version " with nothing
        // after it.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) {
            Log.e("Get Version", e.toString());
        }
        tvVersion.setText("Version " + versionName);

        String system = SharedPref.getKey(getActivity(), "JSON_SYSTEM");
        // Cached configs take priority over a fresh request; a cached value that fails to parse is
        // silently ignored and not fetched again, so fbMessengerId stays empty.
        if (system.length() > 0) {
            try {
                jsonSystem = new JSONObject(system);
                fbMessengerId = jsonSystem.optString("fbMessengerId");
            } catch (Exception ignored) {
            }
        } else {
            // Runs only when no configs are cached; until it finishes, the chat link has no id to
            // open.
            new AsyncTaskSystemsConfigs().execute();
        }

        String profile = SharedPref.getKey(getActivity(), "JSON_PROFILE");
        if (profile.length() > 0) {
            try {
                jsonProfile = new JSONObject(profile);
                // Only a subscribing profile gets a countdown; subscribeTo is parsed as an ISO
                // timestamp, and a missing or unparsable value lands in the inner catch, which
                // shows the plain label.
                if (jsonProfile.optBoolean("isSubscribing", false)) {
                    try {
                        String expiryDay = jsonProfile.optString("subscribeTo");
                        Date expiry = Helper.convertStringToDate(expiryDay, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                        Date now = new Date();
                        // Whole days left, truncated: 2.5 days ahead is 216,000,000 ms, and
                        // dividing by 86,400,000 gives 2. Less than one day left gives 0, and a
                        // past expiry gives 0 or a negative number; both fall back to
                        // "Subscriptions". The int divisor is widened to long for the division.
                        long days = (expiry.getTime() - now.getTime()) / (1000 * 60 * 60 * 24);
                        if (days > 0) {
                            tvSubscription.setText("Subscription expires in " + days + " day(s)");
                        } else {
                            tvSubscription.setText("Subscriptions");
                        }
                    } catch (Exception ex) {
                        tvSubscription.setText("Subscriptions");
                        Log.e("tvSubscription", ex.toString());
                    }
                } else {
                    tvSubscription.setText("Subscriptions");
                }
            } catch (Exception ignored) {
            }
        } else {
            // With no cached profile, the request needs a stored token; signed-out users skip it
            // entirely.
            if (SharedPref.getKey(getActivity(), "TOKEN").length() > 0) {
                new AsyncTaskGetProfile().execute();
            }
        }
    }


    @Override
    public void onClick(View v) {
        // The network check comes before every branch, so even screens that open locally, such as
        // sign-up or the profile, need a connection.
        if (Helper.isConnectingToInternet(getActivity())) {
            // Local login starts only after checkLoginLocal passes; the task then reads the field
            // text itself.
            if (v == btnLogin) {
                if (checkLoginLocal()) {
                    new AsyncTaskLoginLocal().execute();
                }
            } else if (v == tvSignUp) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), Register.class);
                startActivityForResult(intent, REQUEST_CODE_SIGN_UP);
            } else if (v == btnLoginGoogle) {
                Intent intent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(intent, REQUEST_CODE_LOGIN_GOOGLE_PLUS);
            } else if (v == tvName) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MyProfile.class);
                startActivityForResult(intent, REQUEST_CODE_USER_PROFILE);
            } else if (v == tvOrderHistory && jsonProfile == null) { // profile not loaded (yet): load it
                new AsyncTaskGetProfile().execute();
            } else if (v == tvOrderHistory) {
                Intent intent = new Intent();
                intent.putExtra("jsonProfile", jsonProfile.toString());
                intent.setClass(getActivity(), OrderHistory.class);
                startActivityForResult(intent, REQUEST_CODE_ORDER_HISTORY);
            } else if (v == tvSubscription) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), SubscriptionList.class);
                startActivityForResult(intent, REQUEST_CODE_SUBSCRIPTION);
            } else if (v == tvComplainTicket) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), ComplainTicket.class);
                startActivity(intent);
            } else if (v == tvChatWithUs) {
                // open facebook messenger
                try {
                    // Builds a messenger deep link by appending the numeric id as the last path
                    // segment. An empty or non-numeric fbMessengerId throws in Long.valueOf, and a
                    // device with no app for the URI throws from startActivity; both end in the
                    // toast.
                    Uri uri = Uri.parse("fb-messenger://user/");
                    uri = ContentUris.withAppendedId(uri, Long.valueOf(fbMessengerId));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), "Can't open Facebook messenger right now. Please try again later.", Toast.LENGTH_SHORT).show();
                }
            } else if (v == tvForgotPassword) {
                ForgotPasswordDialog(getActivity());
            } else if (v == tvSignOut) {
                Logout();
            }
        } else {
            Helper.showToast(getActivity(), R.string.check_network);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook callback manager first, because the Facebook button's
        // login result also arrives here, with a request code this fragment does not define.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // A Google sign-in result is read from the returned intent and handed to
        // handleSignInResult, which decides whether to post a login.
        if (requestCode == REQUEST_CODE_LOGIN_GOOGLE_PLUS) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        } else if (requestCode == REQUEST_CODE_USER_PROFILE) {
            // From the profile screen, RESULT_OK means data changed, so the profile is reloaded;
            // RESULT_FIRST_USER is treated as a request to sign out.
            if (resultCode == Activity.RESULT_OK) {
                new AsyncTaskGetProfile().execute();
            } else if (resultCode == Activity.RESULT_FIRST_USER) {
                Logout();
            }
        } else if (requestCode == REQUEST_CODE_SUBSCRIPTION) {
            // After the subscription screen the profile is reloaded whatever the result code, so
            // the expiry label is recomputed from fresh server data.
            new AsyncTaskGetProfile().execute();
        }
    }

    /**
     * Signs out of at most one provider. Facebook is chosen when a Facebook token exists;
     * otherwise Google is used if its client is connected. Local keys are cleared and the panels
     * are swapped, then the server-side device is deleted.
     */
    private void Logout() {
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager loginManager = LoginManager.getInstance();
            loginManager.logOut();
        } else if (mGoogleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(mGoogleApiClient);
        }

        //delete local storage login
        SharedPref.putKey(getActivity(), "EMAIL", "");
        // TOKEN is not cleared here because AsyncTaskDeleteDevice below sends it; that task clears
        // TOKEN only once a response arrives.
        SharedPref.putKey(getActivity(), "EXPIRED_AT", "");
        SharedPref.putKey(getActivity(), "PASSWORD", "");
        SharedPref.putKey(getActivity(), "NAME", "");
        SharedPref.putKey(getActivity(), "PHONE", "");
        SharedPref.putKey(getActivity(), "PICTURE", "");
        SharedPref.putKey(getActivity(), "TYPE", "");

        // delete local storage profile
        SharedPref.putKey(getActivity(), "JSON_PROFILE", "");
        // Clearing the in-memory profile makes a later order-history tap fetch a profile instead
        // of opening with the previous user's data.
        jsonProfile = null;

        //delete local in field
        edtEmail.setText("");
        edtPassword.setText("");

        //hide view
        llOtherTabs.setVisibility(View.GONE);
        llSignIn.setVisibility(View.VISIBLE);
        // The host activity is cast to MainActivity, so this fragment must be attached to that
        // activity for sign-out to complete.
        logoutMainActivity();

        new AsyncTaskDeleteDevice().execute();
    }

    /**
     * Checks both fields and sets or clears each field's error, so stale errors disappear. Both
     * checks run even when the first fails, so the user sees every problem at once. For example,
     * an invalid email with a blank password returns false and marks both fields.
     */
    private boolean checkLoginLocal() {
        boolean flag = true;
        String sEmail = edtEmail.getText().toString().trim();
        String sPassword = edtPassword.getText().toString().trim();
        if (!Helper.isValidEmail(sEmail)) {
            edtEmail.setError("Email is not a valid email.");
            flag = false;
        } else {
            edtEmail.setError(null);
        }
        // The password is trimmed before the length test, so spaces alone count as empty; the
        // login task reads both fields again without trimming.
        if (sPassword.length() <= 0) {
            edtPassword.setError("Required Field");
            flag = false;
        } else {
            edtPassword.setError(null);
        }
        return flag;
    }

    /**
     * Wires the Facebook button. On success it asks the Graph API for the user's id, name, email
     * and picture, builds fb_object with the provider details nested under "facebook", and posts
     * it through AsyncTaskLoginFaceBook. Cancel and error only show a toast.
     */
    private void loginFacebook() {
        callbackManager = CallbackManager.Factory.create();
        btnLoginFacebook.setReadPermissions("public_profile email");
        btnLoginFacebook.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (AccessToken.getCurrentAccessToken() != null) {
                    // The me-request runs asynchronously, and its callback does the body building,
                    // so nothing is posted until the Graph response arrives.
                    GraphRequest request = GraphRequest.newMeRequest(
                            AccessToken.getCurrentAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    Log.d("LoginResult", object.toString());
                                    try {
                                        JSONObject obj = new JSONObject();
                                        // getString throws when a field is absent, for example
                                        // email when the user did not grant it; the catch only
                                        // logs, so no login request is sent in that case.
                                        String fb_id = object.getString("id");
                                        // The picture URL is built from the user id rather than
                                        // taken from the picture field that was requested.
                                        URL fb_profile_image = new URL("https://graph.facebook.com/" + fb_id + "/picture?type=large");
                                        String profile_img = fb_profile_image.toString();
                                        obj.put("id", fb_id);
                                        obj.put("accessToken", AccessToken.getCurrentAccessToken().getToken());
                                        obj.put("deviceType", "android");
                                        obj.put("password", "");
                                        obj.put("picture", profile_img);
                                        obj.put("name", object.getString("name"));

                                        fb_object = new JSONObject();
                                        fb_object.put("name", object.getString("name"));
                                        fb_object.put("phoneNumber", "");
                                        fb_object.put("email", object.getString("email"));
                                        fb_object.put("provider", "facebook");
                                        // The provider block is stored as a JSON string, not a
                                        // nested object, inside the login body; the Google path
                                        // below does the same under "google".
                                        fb_object.put("facebook", obj.toString());
                                        new AsyncTaskLoginFaceBook().execute();
                                    } catch (Exception ex) {
                                        Log.e("LoginResult - error", ex.toString());
                                    }
                                }
                            });
                    // The Graph API returns only the listed fields, so the name and email read in
                    // the callback depend on this list.
                    Bundle parameters = new Bundle();
                    parameters.putString("fields", "id,name,link,email,picture");
                    request.setParameters(parameters);
                    request.executeAsync();
                }
            }

            @Override
            public void onCancel() {
                Helper.showToastMsg(getActivity(), "Facebook login cancel");
            }

            @Override
            public void onError(FacebookException exception) {
                Helper.showToastMsg(getActivity(), "Facebook login failed");
            }
        });
    }

    /**
     * Requests email in the sign-in options so handleSignInResult can fill the email of the login
     * body; enableAutoManage binds the client to the activity and routes failures to
     * onConnectionFailed.
     */
    private void loginGooglePlus() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .enableAutoManage(getActivity(), this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Connection failures are only logged; the user gets no message on screen.
        Log.d("ConnectionFailed", connectionResult.toString());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connects the Google client whenever the fragment starts; the null check covers a start
        // before loginGooglePlus has built the client.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
            Log.e("OtherTabs-onStart", "mGoogleApiClient.connect()");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a connected client is released; auto-management is stopped before disconnecting, so
        // the activity no longer manages this client after the fragment stops.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.stopAutoManage(getActivity());
            mGoogleApiClient.disconnect();
            Log.e("OtherTabs-onStop", "mGoogleApiClient.disconnect()");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * A failed or cancelled sign-in is only logged. Each nullable account field defaults to an
     * empty string, so the body carries those keys even when the account lacks them. The id token
     * is put as is; org.json drops a key whose value is null, so a missing token leaves
     * accessToken out of the provider block.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        Log.d("HandleSignInResult", result.isSuccess() + "");

        if (result.isSuccess()) {
            try {
                GoogleSignInAccount acct = result.getSignInAccount();
                String id = "";
                String name = "";
                String photoUrl = "";
                String email = "";
                if (acct.getId() != null) {
                    id = acct.getId();
                }
                if (acct.getDisplayName() != null) {
                    name = acct.getDisplayName();
                }
                if (acct.getPhotoUrl() != null) {
                    photoUrl = acct.getPhotoUrl().toString();
                }
                if (acct.getEmail() != null) {
                    email = acct.getEmail();
                }

                Log.d("GoogleSignInAccount", "Name: " + name + ", email: " + email + ", Image: " + photoUrl);
                JSONObject obj = new JSONObject();
                obj.put("id", id);
                obj.put("accessToken", acct.getIdToken());
                obj.put("deviceType", "android");
                obj.put("password", "");
                obj.put("picture", photoUrl);
                obj.put("name", name);
                gg_object = new JSONObject();
                gg_object.put("name", name);
                gg_object.put("phoneNumber", "");
                gg_object.put("email", email);
                gg_object.put("provider", "google");
                gg_object.put("google", obj.toString());

                new AsyncTaskLoginGooglePlus().execute();
            } catch (Exception e) {
                Log.e("HandleSignInResult", e.toString());
            }
        }
    }

    /**
     * Shows a cancelable recovery dialog. Send checks the typed address, stores it in sSendEmail
     * and starts AsyncTaskForgotPassword, leaving the dialog open; Back cancels the dialog.
     */
    private void ForgotPasswordDialog(Context context) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_forgot_password);
        dialog.setCancelable(true);

        Button btnBack = (Button) dialog.findViewById(R.id.btnBack);
        Button btnSend = (Button) dialog.findViewById(R.id.btnSend);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText("Recover password");
        // This local edtEmail shadows the sign-in field of the same name, so the dialog reads its
        // own input box.
        final EditText edtEmail = (EditText) dialog.findViewById(R.id.edtEmail);
        // Reset each time the dialog opens, so an address from an earlier dialog is not sent
        // again.
        sSendEmail = "";

        OnClickListener event = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == btnBack) {
                    dialog.cancel();
                } else if (v == btnSend) {
                    sSendEmail = edtEmail.getText().toString();
                    // An empty or malformed address shows a toast and sends nothing.
                    if (sSendEmail.length() > 0 && Helper.isValidEmail(sSendEmail)) {
                        new AsyncTaskForgotPassword().execute();
                    } else {
                        Helper.showToastMsg(context, "Email is invalid.");
                    }
                }
            }
        };

        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        };

        btnSend.setOnClickListener(event);
        btnBack.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);
        dialog.show();
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Asks the host MainActivity to reload its groups; each successful sign-in path calls this
     * right after starting the profile fetch.
     */
    public void loadGroupActivity() {
        ((MainActivity) getActivity()).reloadGroup();
    }

    public void logoutMainActivity() {
        ((MainActivity) getActivity()).logout();
    }


    /**
     * Posts email and password to the local login endpoint. The field initialisers capture the
     * text when the task is constructed on the UI thread, so doInBackground never reads views.
     */
    public class AsyncTaskLoginLocal extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;
        private String sEmail = edtEmail.getText().toString();
        private String sPassword = edtPassword.getText().toString();

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... arg0) {
            JSONObject object = null;
            try {
                String sURL = Constant.loginLocal;
                JSONObject params = new JSONObject();
                params.put("email", sEmail);
                params.put("password", sPassword);
                Log.i("params", sEmail);
                // Any exception while posting is swallowed, so every failure reaches onPostExecute
                // as null and shows the connection-failed toast.
                object = Webservice.Post(sURL, params.toString());
            } catch (Exception ex) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing())
                progressBar.dismiss();
            if (object != null) {
                Log.i("AsyncTaskLoginLocal", object.toString());
                // Success requires both token and expiredAt; anything else shows the server's
                // message. The password is stored as empty rather than the typed value, and NAME
                // and PICTURE are left for the profile fetch that follows to fill.
                if (object.optString("token").length() > 0 && object.optString("expiredAt").length() > 0) {
                    SharedPref.putKey(getActivity(), "TOKEN", object.optString("token"));
                    SharedPref.putKey(getActivity(), "EXPIRED_AT", object.optString("expiredAt"));
                    SharedPref.putKey(getActivity(), "EMAIL", sEmail);
                    SharedPref.putKey(getActivity(), "PASSWORD", "");
                    SharedPref.putKey(getActivity(), "TYPE", "LOCAL");
                    llOtherTabs.setVisibility(View.VISIBLE);
                    llSignIn.setVisibility(View.GONE);
                    new AsyncTaskGetProfile().execute();
                    loadGroupActivity();
                } else {
                    Helper.showToastMsg(getActivity(), object.optString("message"));
                }
            } else {
                Helper.showToast(getActivity(), R.string.connection_failed);
            }
        }
    }


    /**
     * Posts gg_object to the social login endpoint that the Facebook path also uses; gg_object
     * must be built by handleSignInResult before this task is executed.
     */
    public class AsyncTaskLoginGooglePlus extends AsyncTask<String, Void, JSONObject> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... arg0) {
            JSONObject object = null;
            try {
                object = Webservice.Post(Constant.loginSocial, gg_object.toString());
            } catch (Exception e) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                if (object != null) {
                    Log.i("TaskLoginGooglePlus", object.toString());
                    if (object.optString("token").length() > 0 && object.optString("expiredAt").length() > 0) {
                        SharedPref.putKey(getActivity(), "TOKEN", object.optString("token"));
                        SharedPref.putKey(getActivity(), "EXPIRED_AT", object.optString("expiredAt"));
                        // Email, name and phone are stored from the request body that was sent,
                        // not from the response.
                        SharedPref.putKey(getActivity(), "EMAIL", gg_object.optString("email"));
                        SharedPref.putKey(getActivity(), "PASSWORD", "");
                        SharedPref.putKey(getActivity(), "NAME", gg_object.optString("name"));
                        SharedPref.putKey(getActivity(), "PHONE", gg_object.optString("phoneNumber"));
                        SharedPref.putKey(getActivity(), "TYPE", "GOOGLE");
                        llOtherTabs.setVisibility(View.VISIBLE);
                        llSignIn.setVisibility(View.GONE);
                        new AsyncTaskGetProfile().execute();
                        loadGroupActivity();
                    } else {
                        // A response without token and expiredAt starts the Google sign-in picker
                        // again instead of showing the server's message.
                        Intent intent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                        startActivityForResult(intent, REQUEST_CODE_LOGIN_GOOGLE_PLUS);
                    }
                } else {
                    Log.e("LoginGooglePlus-ERROR", "Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            } catch (Exception e) {
                Log.e("LoginGooglePlus-ERROR", e.toString());
            }
        }
    }

    /**
     * Posts fb_object to the social login endpoint; on success it stores the same keys as the
     * Google path but with type FACEBOOK, and otherwise shows the server's message.
     */
    public class AsyncTaskLoginFaceBook extends AsyncTask<String, Void, JSONObject> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... arg0) {
            JSONObject object = null;
            try {
                object = Webservice.Post(Constant.loginSocial, fb_object.toString());
            } catch (Exception e) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();

            try {
                if (object != null) {
                    Log.i("AsyncTaskLoginFaceBook", object.toString());
                    if (object.optString("token").length() > 0 && object.optString("expiredAt").length() > 0) {
                        SharedPref.putKey(getActivity(), "TOKEN", object.optString("token"));
                        SharedPref.putKey(getActivity(), "EXPIRED_AT", object.optString("expiredAt"));
                        SharedPref.putKey(getActivity(), "EMAIL", fb_object.optString("email"));
                        SharedPref.putKey(getActivity(), "PASSWORD", "");
                        SharedPref.putKey(getActivity(), "NAME", fb_object.optString("name"));
                        SharedPref.putKey(getActivity(), "PHONE", fb_object.optString("phoneNumber"));
                        SharedPref.putKey(getActivity(), "TYPE", "FACEBOOK");
                        llOtherTabs.setVisibility(View.VISIBLE);
                        llSignIn.setVisibility(View.GONE);
                        new AsyncTaskGetProfile().execute();
                        loadGroupActivity();
                    } else {
                        Helper.showToastMsg(getActivity(), object.optString("message"));
                    }
                } else {
                    Log.e("LoginFaceBook-ERROR", "Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            } catch (Exception e) {
                Log.e("LoginFaceBook-ERROR", e.toString());
            }
        }
    }

    /**
     * Registers the stored push id under the current token; the response is only logged, and a
     * failure leaves no trace beyond the log.
     */
    public class AsyncTaskAddDevice extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... arg0) {
            JSONObject object = null;
            try {
                String firebaseID = SharedPref.getKey(getActivity(), "FIRE_BASE_ID");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "android");
                jsonObject.put("deviceToken", firebaseID);
                object = Webservice.Post(Constant.addDevice, jsonObject.toString(), SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception ex) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing())
                progressBar.dismiss();
            try {
                if (object != null) {
                    Log.i("Add Device", object.toString());
                } else {
                    Log.e("Add Device-ERROR", "Connection Time Out");
                }
            } catch (Exception e) {
                Log.e("Add Device - ERROR", e.toString());
            }
        }
    }

    /**
     * Fetches the current profile with the stored token. A response counts as valid only when both
     * name and email are non-empty; only then is it kept in jsonProfile, cached in SharedPref and
     * shown.
     */
    public class AsyncTaskGetProfile extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... arg0) {
            JSONObject object = null;
            try {
                String sURL = Constant.getCurrentProfile;
                object = Webservice.Get(sURL, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception ex) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing())
                progressBar.dismiss();
            try {
                if (object != null) {
                    Log.i("AsyncTaskGetProfile", object.toString());
                    if (object.optString("name").length() > 0 && object.optString("email").length() > 0) {
                        jsonProfile = object;
                        SharedPref.putKey(getActivity(), "JSON_PROFILE", object.toString());
                        SharedPref.putKey(getActivity(), "NAME", object.optString("name"));
                        // PICTURE is overwritten from avatarUrl, so a blank avatarUrl stores an
                        // empty value and the Glide load below is skipped.
                        SharedPref.putKey(getActivity(), "PICTURE", object.optString("avatarUrl"));
                        SharedPref.putKey(getActivity(), "PHONE", object.optString("phoneNumber"));
                        tvName.setText(object.optString("name"));
                        String urlImage = SharedPref.getKey(getActivity(), "PICTURE");
                        if (!urlImage.equals("")) {
                            // Unlike loadData, Glide here is bound to the activity rather than the
                            // fragment.
                            Glide.with(getActivity()).load(urlImage).into(ivAvatar);
                        }

                        Boolean isSubscribing = object.optBoolean("isSubscribing", false);
                        if (isSubscribing) {
                            try {
                                Date expiry = Helper.convertStringToDate(object.optString("subscribeTo"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                Date now = new Date();
                                // Same whole-day truncation as in loadData: 30.9 days left gives
                                // 30, and anything under one day falls back to the plain label.
                                long days = (expiry.getTime() - now.getTime()) / (1000 * 60 * 60 * 24);
                                if (days > 0) {
                                    tvSubscription.setText("Subscription expires in " + days + " day(s)");
                                } else {
                                    tvSubscription.setText("Subscriptions");
                                }
                            } catch (Exception ex) {
                                tvSubscription.setText("Subscriptions");
                                Log.e("tvSubscription", ex.toString());
                            }
                        } else {
                            tvSubscription.setText("Subscriptions");
                        }

                        // Device registration follows each valid profile load when a push id is
                        // stored, so it repeats on every profile reload.
                        String firebaseID = SharedPref.getKey(getActivity(), "FIRE_BASE_ID");
                        if (firebaseID.length() > 0) {
                            new AsyncTaskAddDevice().execute();
                        }
                    } else {
                        Log.e("GetProfile-ERROR", "Connection Time Out");
                    }
                } else {
                    Log.e("GetProfile-ERROR", "Connection Time Out");
                }
            } catch (Exception e) {
                Log.e("GetProfile-ERROR", e.toString());
            }
        }
    }

    /**
     * Deletes this device on the server with the still-stored TOKEN. TOKEN is cleared only when a
     * response arrives, so a failed request leaves it in SharedPref.
     */
    public class AsyncTaskDeleteDevice extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... arg0) {
            JSONObject object = null;
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("token", "");
                // The body carries an empty token field; the stored TOKEN goes as the last
                // argument, as in the other authenticated requests.
                object = Webservice.Delete(Constant.deleteDevice, jsonObject.toString(), SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception ex) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing())
                progressBar.dismiss();
            try {
                if (object != null) {
                    Log.i("Delete Device", object.toString());
                    SharedPref.putKey(getActivity(), "TOKEN", "");
                } else {
                    Log.e("Delete Device-ERROR", "Connection Time Out");
                }
            } catch (Exception e) {
                Log.e("Delete Device - ERROR", e.toString());
            }
        }
    }

    /**
     * Sends the address held in sSendEmail to the forgot-password endpoint together with the
     * stored token.
     */
    public class AsyncTaskForgotPassword extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... arg0) {
            JSONObject object = null;
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("email", sSendEmail);
                object = Webservice.Post(Constant.forgotPassword, jsonObject.toString(), SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception ex) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing())
                progressBar.dismiss();
            try {
                if (object != null) {
                    Log.i("ForgotPassword", object.toString());
                    // Success is recognised only by this exact msg text; any other msg is shown to
                    // the user as it is, and a null response is only logged.
                    if (object.optString("msg").equals("Email sent!")) {
                        Helper.showToastMsg(getActivity(), "Please check your email and reset password");
                    } else {
                        Helper.showToastMsg(getActivity(), object.optString("msg"));
                    }
                } else {
                    Log.e("ForgotPassword-ERROR", "Connection Time Out");
                }
            } catch (Exception e) {
                Log.e("ForgotPassword-ERROR", e.toString());
            }
        }
    }

    /**
     * Fetches system configs, caches them under JSON_SYSTEM so later loads skip the request, and
     * updates fbMessengerId so the chat link works without reopening the tab.
     */
    public class AsyncTaskSystemsConfigs extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... arg0) {
            JSONObject object = null;
            try {
                object = Webservice.Get(Constant.systemsConfigs, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing())
                progressBar.dismiss();

            try {
                if (object != null) {
                    Log.i("SystemsConfigs", object.toString());
                    jsonSystem = object;
                    SharedPref.putKey(getActivity(), "JSON_SYSTEM", object.toString());
                    fbMessengerId = object.optString("fbMessengerId");
                } else {
                    Log.e("SystemsConfigs-ERROR", "Connection Time Out");
                }
            } catch (Exception e) {
                Log.e("SystemsConfigs-ERROR", e.toString());
            }
        }
    }
}
