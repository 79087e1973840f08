/*
 * Collects a name, email and password, checks them on the device and, when a network connection
 * exists, posts them as JSON to the registration endpoint from a background task. onCreate
 * inflates the layout and binds the views. onClick sends Back straight to finish. It sends
 * Register through the network check and checkRegister, and only then starts AsyncTaskRegister.
 * The task copies the field text when it is constructed, sends it in doInBackground, and in
 * onPostExecute treats a response with a non-empty email as success: it shows a toast, returns
 * RESULT_OK to the caller and finishes.
 */
package com.dalnedex.prod.Activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalnedex.prod.R;
import com.dalnedex.prod.Utils.Constant;
import com.dalnedex.prod.Utils.CustomProgressBar;
import com.dalnedex.prod.Utils.Helper;
import com.dalnedex.prod.Utils.Webservice;

import org.json.JSONObject;

public class Register extends AppCompatActivity implements View.OnClickListener {

    private Button btnBack, btnRegister;
    private EditText edtName, edtEmail, edtPassword, edtConfirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        getComponent();
    }

    /**
     * Must run after setContentView, because findViewById searches the inflated layout. Both
     * buttons share this activity's onClick, which tells them apart by identity.
     */
    private void getComponent() {
        btnBack = findViewById(R.id.btnBack);
        btnRegister = findViewById(R.id.btnRegister);
        edtName = findViewById(R.id.edtName);
        edtEmail = findViewById(R.id.edtEmail);
        edtPassword = findViewById(R.id.edtPassword);
        edtConfirmPassword = findViewById(R.id.edtConfirmPassword);
        btnBack.setOnClickListener(this);
        btnRegister.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == btnBack) {
            finish();
        } else if (v == btnRegister) {
            // The network check comes first, so an offline user sees only the network toast and no
            // field errors.
            if (!Helper.isConnectingToInternet(this)) {
                Helper.showToast(this, R.string.check_network);
            } else if (checkRegister()) {
                new AsyncTaskRegister().execute();
            }
        }
    }

    /**
     * Every check runs instead of stopping at the first failure, so each bad field shows its own
     * error at once. Name and email are trimmed before validation, but the password is not, so
     * spaces count toward its six characters. The confirmation is compared only when the length
     * passes: a five-character password with a different confirmation flags only the password
     * field.
     */
    private boolean checkRegister() {
        boolean flag = true;
        if (!Helper.isValidFullName(edtName.getText().toString().trim())) {
            edtName.setError("Name is not valid.");
            flag = false;
        }
        if (!Helper.isValidEmail(edtEmail.getText().toString().trim())) {
            edtEmail.setError("Email is not a valid email.");
            flag = false;
        }
        if (edtPassword.getText().toString().length() < 6) {
            edtPassword.setError("Password must be at least 6 characters.");
            flag = false;
        } else if (!edtPassword.getText().toString().equals(edtConfirmPassword.getText().toString())) {
            edtConfirmPassword.setError("Passwords do not match.");
            flag = false;
        }
        return flag;
    }

    /**
     * The fields are set when the task is constructed on the UI thread, so doInBackground works on
     * copies of the text taken at click time and never reads the views.
     */
    public class AsyncTaskRegister extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;
        private String sName = edtName.getText().toString().trim();
        private String sEmail = edtEmail.getText().toString().trim();
        private String sPassword = edtPassword.getText().toString();

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(Register.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected JSONObject doInBackground(String... arg0) {
            JSONObject object = null;
            try {
                JSONObject params = new JSONObject();
                params.put("name", sName);
                params.put("email", sEmail);
                params.put("password", sPassword);
                // Any exception while building or sending the request is caught and leaves object
                // null, which onPostExecute reports as a failed connection.
                object = Webservice.Post(Constant.registerLocal, params.toString());
            } catch (Exception ex) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            // The progress dialog is cancelable, so it may already be closed when the task ends.
            if (progressBar.isShowing())
                progressBar.dismiss();
            if (object != null) {
                Log.i("AsyncTaskRegister", object.toString());
                // A non-empty email field in the response is the success signal. Otherwise the
                // message field is shown as it stands, which optString gives as empty when absent.
                if (object.optString("email").length() > 0) {
                    Helper.showToastMsg(Register.this, "Sign up successfully. Please log in.");
                    // RESULT_OK tells the starting activity that an account now exists; logging in
                    // is still a separate step.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Helper.showToastMsg(Register.this, object.optString("message"));
                }
            } else {
                Log.e("Register-ERROR", "Connection Time Out");
                Helper.showToast(Register.this, R.string.connection_failed);
            }
        }
    }
}
