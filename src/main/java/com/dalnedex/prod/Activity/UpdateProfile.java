/*
 * Lets the signed-in user edit their profile fields, pick a new avatar and change their password,
 * starting from a profile JSON passed in the launching intent. onCreate reads that JSON, binds the
 * views and fills them. Each save button checks its form on the UI thread, then starts a
 * background task that sends a PUT with the saved TOKEN. A picked avatar is at first only decoded
 * and shown; a second task uploads it, and that task is chained after a successful profile save.
 * The tasks set the shared isChange flag, and onBackPressed turns it into RESULT_OK for the
 * caller.
 */
package com.dalnedex.prod.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalnedex.prod.R;
import com.dalnedex.prod.Utils.Constant;
import com.dalnedex.prod.Utils.CustomProgressBar;
import com.dalnedex.prod.Utils.Helper;
import com.dalnedex.prod.Utils.SharedPref;
import com.dalnedex.prod.Utils.Webservice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class UpdateProfile extends AppCompatActivity implements View.OnClickListener {

    private EditText edtName, edtPaypalID, edtPhone, edtAddress, edtOldPassword, edtNewPassword, edtConfirmPassword;
    private LinearLayout llChangePassword;
    private Button btnSaveInfo, btnSavePassword, btnBack;
    private ImageView ivAvatar, ivFrameAvatar;
    private TextView tvName, tvSubscribed;
    private RatingBar rtbUser;
    /**
     * Request code for the image picker; onActivityResult matches it before it reads the picked
     * image.
     */
    private int REQUEST_CODE_AVATAR = 0;
    /**
     * Starts as an empty object so that loadData's opt lookups still work when the intent extra is
     * missing or cannot be parsed, giving empty strings and defaults.
     */
    private JSONObject jsonProfile = new JSONObject();
    /**
     * Holds the decoded picked image until it is uploaded; while it is null, a profile save does
     * not start the avatar upload.
     */
    private Bitmap bmAvatar = null;
    /**
     * Set by the update, avatar and password tasks once a response arrives, and read only when the
     * screen is left.
     */
    private boolean isChange;

    /**
     * The order matters: the JSON must be parsed before loadData reads it, and the views must be
     * bound before loadData writes to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_update_profile);

        getIntentData();
        getComponent();
        loadData();
    }

    private void getComponent() {
        edtName = (EditText) findViewById(R.id.edtName);
        edtPaypalID = (EditText) findViewById(R.id.edtPaypalID);
        edtPhone = (EditText) findViewById(R.id.edtPhone);
        edtAddress = (EditText) findViewById(R.id.edtAddress);
        edtOldPassword = (EditText) findViewById(R.id.edtOldPassword);
        edtNewPassword = (EditText) findViewById(R.id.edtNewPassword);
        edtConfirmPassword = (EditText) findViewById(R.id.edtConfirmPassword);
        llChangePassword = (LinearLayout) findViewById(R.id.llChangePassword);
        btnSaveInfo = (Button) findViewById(R.id.btnSaveInfo);
        btnSavePassword = (Button) findViewById(R.id.btnSavePassword);
        btnBack = (Button) findViewById(R.id.btnBack);
        ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
        ivFrameAvatar = (ImageView) findViewById(R.id.ivFrameAvatar);
        tvName = (TextView) findViewById(R.id.tvName);
        tvSubscribed = (TextView) findViewById(R.id.tvSubscribed);
        rtbUser = (RatingBar) findViewById(R.id.rtbUser);
        ivFrameAvatar.setOnClickListener(this);
        btnSaveInfo.setOnClickListener(this);
        btnSavePassword.setOnClickListener(this);
        btnBack.setOnClickListener(this);
    }

    /**
     * The "JsonProfile" extra is expected to be a JSON object string; on a parse failure,
     * including a missing extra, the error is logged and jsonProfile keeps its empty default.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        String sJson = intent.getStringExtra("JsonProfile");
        try {
            jsonProfile = new JSONObject(sJson);
        } catch (Exception e) {
            Log.e("", e.toString());
        }
    }

    private void loadData() {
        // Load avatar user
        String urlImage = SharedPref.getKey(this, "PICTURE");
        // The avatar comes from the locally saved PICTURE URL rather than the intent JSON, so it
        // shows any upload done on this screen; an empty value leaves the layout's image in place.
        if (!urlImage.equals("")) {
            Glide.with(this).load(urlImage)
                    .into(ivAvatar);
        }
        // Load user info
        tvName.setText(jsonProfile.optString("name"));
        // optDouble falls back to 0 when the key is absent, which gives an empty rating bar.
        rtbUser.setRating((float) jsonProfile.optDouble("reviewRateAvg", 0));
        Boolean isSubscribing = jsonProfile.optBoolean("isSubscribing", false);
        if (isSubscribing) {
            // Reformats the server's UTC timestamp pattern into month/day/year for display.
            String expires = Helper.convertStringDateToStringDateNew(jsonProfile.optString("subscribeTo"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "MM/dd/yyyy");
            tvSubscribed.setText("Subscribed to " + expires);
            tvSubscribed.setVisibility(View.VISIBLE);
        } else {
            tvSubscribed.setVisibility(View.GONE);
        }
        edtName.setText(jsonProfile.optString("name"));
        edtPaypalID.setText(jsonProfile.optString("paypalId"));
        edtPhone.setText(jsonProfile.optString("phoneNumber"));
        edtAddress.setText(jsonProfile.optString("address"));
        // Hide password form for non-local accounts
        if (!SharedPref.getKey(this, "TYPE").equals("LOCAL")) {
            llChangePassword.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the fields in a fixed order (name, PayPal ID, phone, address) and stops at the first
     * failure, so only that field shows an error and the earlier ones are cleared. It returns true
     * only when every check passes. Values are trimmed, so input of only spaces counts as empty.
     */
    private boolean checkUpdateProfile() {
        boolean isValid = false;
        String sPaypalID = edtPaypalID.getText().toString().trim();
        String sName = edtName.getText().toString().trim();
        String sPhone = edtPhone.getText().toString().trim();
        String sAddress = edtAddress.getText().toString().trim();
        if (sName.length() <= 0) {
            edtName.setError("Required Field");
        } else {
            edtName.setError(null);
            if (!Helper.isValidFullName(sName)) {
                edtName.setError("Full Name must be alphabetic.");
            } else {
                edtName.setError(null);
                // The PayPal ID is optional: empty input passes, and only a non-empty value must
                // look like an email address.
                if (sPaypalID.length() > 0 && !Helper.isValidEmail(sPaypalID)) {
                    edtPaypalID.setError("PayPal ID is not valid.");
                } else {
                    edtPaypalID.setError(null);
                    if (sPhone.length() <= 0) {
                        edtPhone.setError("Required Field");
                    } else {
                        edtPhone.setError(null);
                        if (!Helper.isValidMobile(sPhone)) {
                            edtPhone.setError("Phone Number is not valid.");
                        } else {
                            edtPhone.setError(null);
                            if (sAddress.length() <= 0) {
                                edtAddress.setError("Required Field");
                            } else {
                                edtAddress.setError(null);
                                isValid = true;
                            }
                        }
                    }
                }
            }
        }
        return isValid;
    }

    /**
     * Uses the same first-failure chain as checkUpdateProfile for the old, new and confirmation
     * passwords. Lengths come from the trimmed text, so "abcde" (5) is rejected and "abcdef" (6)
     * passes; the confirmation must then equal the new password exactly.
     */
    private boolean checkChangePassword() {
        boolean isValid = false;
        String sOldPassword = edtOldPassword.getText().toString().trim();
        String sNewPassword = edtNewPassword.getText().toString().trim();
        String sConfirmPassword = edtConfirmPassword.getText().toString().trim();
        if (sOldPassword.length() <= 0) {
            edtOldPassword.setError("Required Field");
        } else {
            edtOldPassword.setError(null);
            if (sNewPassword.length() <= 0) {
                edtNewPassword.setError("Required Field");
            } else {
                edtNewPassword.setError(null);
                if (sNewPassword.length() <= 5) {
                    edtNewPassword.setError("The password must be at least 6 characters.");
                } else {
                    edtNewPassword.setError(null);
                    if (sConfirmPassword.length() <= 0) {
                        edtConfirmPassword.setError("Required Field");
                    } else {
                        edtConfirmPassword.setError(null);
                        if (sConfirmPassword.length() <= 5) {
                            edtConfirmPassword.setError("The confirm password must be at least 6 characters.");
                        } else {
                            edtConfirmPassword.setError(null);
                            if (!sConfirmPassword.equals(sNewPassword)) {
                                edtConfirmPassword.setError("The confirm password must be same as the new password.");
                            } else {
                                edtConfirmPassword.setError(null);
                                isValid = true;
                            }
                        }
                    }
                }
            }
        }
        return isValid;
    }

    /**
     * Reports RESULT_OK, to a caller that started this screen for a result, only after a task has
     * set isChange; otherwise the default result is left untouched.
     */
    @Override
    public void onBackPressed() {
        if (isChange) {
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        // Back works offline; every other click first needs a connection, otherwise a network
        // toast is shown and nothing else happens.
        if (v == btnBack || Helper.isConnectingToInternet(this)) {
            if (v == btnBack) {
                onBackPressed();
            } else if (v == ivFrameAvatar) {
                // Set avatar
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                // The picked image comes back through onActivityResult with REQUEST_CODE_AVATAR.
                startActivityForResult(photoPickerIntent, REQUEST_CODE_AVATAR);
            } else if (v == btnSaveInfo) {
                if (checkUpdateProfile()) {
                    // Validation runs first, so input that fails it never reaches the network.
                    new AsyncTaskUpdateProfile().execute();
                }
            } else if (v == btnSavePassword) {
                if (checkChangePassword()) {
                    new AsyncTaskChangePassword().execute();
                }
            }
        } else {
            Helper.showToast(this, R.string.check_network);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick (a result other than OK) keeps any previously chosen bitmap and
        // preview.
        if (requestCode == REQUEST_CODE_AVATAR && resultCode == RESULT_OK) {
            try {
                final Uri imageUri = data.getData();
                // If opening the stream throws, the error is logged and the previous bitmap and
                // preview stay as they were.
                final InputStream imageStream = getContentResolver().openInputStream(imageUri);
                bmAvatar = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
                // Shows the image locally only; nothing is sent until a profile save succeeds.
                ivAvatar.setImageBitmap(bmAvatar);
            } catch (Exception e) {
                Log.e("REQUEST_CODE_AVATAR", e.toString());
            }
        }
    }

    /**
     * AsyncTask Update Profile
     */
    public class AsyncTaskUpdateProfile extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;
        /**
         * These field initializers run when the task is built in onClick, on the UI thread, so
         * doInBackground never reads views. The text is captured without trimming, and that
         * untrimmed text is what gets sent.
         */
        String sName = edtName.getText().toString();
        String sPhone = edtPhone.getText().toString();
        String sPaypalID = edtPaypalID.getText().toString();
        String sAddress = edtAddress.getText().toString();

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(UpdateProfile.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            JSONObject json = null;
            try {
                JSONObject job = new JSONObject();
                job.put("name", sName);
                job.put("phoneNumber", sPhone);
                job.put("paypalId", sPaypalID);
                job.put("address", sAddress);

                Log.i("Data MyProfile", job.toString());
                // Any exception, including a failed request, leaves json null, and onPostExecute
                // reports that as a connection failure.
                json = Webservice.Put(Constant.updateCurrentProfile, job.toString(), SharedPref.getKey(UpdateProfile.this, "TOKEN"));
            } catch (Exception e) {

            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // The user may have already cancelled the dialog, so it is dismissed only if it is
            // still showing.
            if (progressBar.isShowing())
                progressBar.dismiss();

            try {
                if (json != null) {
                    Log.i("AsyncTaskUpdateProfile", json.toString());
                    // A response with both a non-empty name and a non-empty email counts as
                    // success; any other response has its message field shown instead.
                    if (json.optString("name").length() > 0 && json.optString("email").length() > 0) {
                        SharedPref.putKey(UpdateProfile.this, "NAME", json.optString("name"));
                        // PICTURE is overwritten here with the server's avatarUrl, and overwritten
                        // again with the upload's url if an avatar upload follows.
                        SharedPref.putKey(UpdateProfile.this, "PICTURE", json.optString("avatarUrl"));
                        tvName.setText(json.optString("name"));
                        isChange = true;
                        // Chains the avatar upload so that its own success toast stands in for
                        // this one. bmAvatar is not cleared afterwards, so a later save uploads
                        // the same image again.
                        if (bmAvatar != null) {
                            new AsyncTaskUpdateAvatar().execute();
                        } else {
                            Helper.showToastMsg(UpdateProfile.this, "Updated profile successfully.");
                        }
                    } else {
                        Helper.showToastMsg(UpdateProfile.this, json.optString("message"));
                    }
                } else {
                    Log.e("UpdateProfile-ERROR", "Connection Time Out");
                    Helper.showToast(UpdateProfile.this, R.string.connection_failed);
                }
            } catch (Exception e) {
                Log.e("UpdateProfile-ERROR", e.toString());
            }
        }
    }

    /**
     * AsyncTask Update Avatar
     */
    public class AsyncTaskUpdateAvatar extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(UpdateProfile.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            JSONObject json = null;
            try {
                // Uses a fixed file name in the app's private files directory, overwritten on
                // every upload.
                File f = new File(getApplicationContext().getFilesDir(), "imageAvatar");
                try {
                    OutputStream os = new FileOutputStream(f);
                    // Saves as JPEG at quality 70 before the file is uploaded.
                    bmAvatar.compress(Bitmap.CompressFormat.JPEG, 70, os);
                    os.flush();
                    os.close();
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "Error writing bitmap", e);
                }
                // Runs on the background thread and reads bmAvatar, which the UI thread set before
                // this task was started.
                json = Webservice.UploadImage(Constant.uploadUserAvatar, f, SharedPref.getKey(UpdateProfile.this, "TOKEN"));
            } catch (Exception e) {

            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            if (progressBar.isShowing())
                progressBar.dismiss();

            try {
                if (json != null) {
                    Log.i("AsyncTaskUpdateAvatar", json.toString());
                    // Success is a non-empty url, which becomes the saved PICTURE, so loadData on
                    // a later visit shows the new avatar.
                    if (json.optString("url").length() > 0) {
                        isChange = true;
                        SharedPref.putKey(UpdateProfile.this, "PICTURE", json.optString("url"));
                        Helper.showToastMsg(UpdateProfile.this, "Updated profile successfully.");
                    } else {
                        Helper.showToastMsg(UpdateProfile.this, json.optString("msg"));
                    }
                } else {
                    Log.e("UpdateAvatar-ERROR", "Connection Time Out");
                    Helper.showToast(UpdateProfile.this, R.string.connection_failed);
                }
            } catch (Exception e) {
                Log.e("UpdateAvatar-ERROR", e.toString());
            }
        }
    }

    /**
     * AsyncTask Change Password
     */
    public class AsyncTaskChangePassword extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;
        /**
         * Captured on the UI thread when the task is built, like the profile task's fields; the
         * confirmation value is not sent.
         */
        String sOldPassword = edtOldPassword.getText().toString();
        String sNewPassword = edtNewPassword.getText().toString();

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(UpdateProfile.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            JSONObject json = null;
            try {
                final JSONObject job = new JSONObject();
                job.put("oldPassword", sOldPassword);
                job.put("newPassword", sNewPassword);

                // Only a fixed message is logged here, so the request body with the passwords is
                // not written to the log.
                Log.i("Data ChangePassword", "Sending change password request");
                json = Webservice.Put(Constant.changePassword, job.toString(), SharedPref.getKey(UpdateProfile.this, "TOKEN"));
            } catch (Exception e) {

            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            if (progressBar.isShowing())
                progressBar.dismiss();

            try {
                if (json != null) {
                    Log.i("AsyncTaskChangePassword", json.toString());
                    // Any non-null response sets isChange and shows its msg field; the response
                    // content is not checked.
                    isChange = true;
                    Helper.showToastMsg(UpdateProfile.this, json.optString("msg"));
                } else {
                    Log.e("ChangePassword-ERROR", "Connection Time Out");
                    Helper.showToast(UpdateProfile.this, R.string.connection_failed);
                }
            } catch (Exception e) {
                Log.e("ChangePassword-ERROR", e.toString());
            }
        }
    }
}
