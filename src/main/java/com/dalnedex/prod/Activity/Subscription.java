/*
 * Shows the subscription packages the server offers for a package type and lets the user pay for
 * one through PayPal in an in-app browser. On start it reads the intent extras, then loads the
 * system config (from the stored JSON_SYSTEM value, or from the server, which then stores it) to
 * get the currency symbol, and only after that requests the package list. It also loads the user
 * profile, from JSON_PROFILE or, when a token is stored, from the server. Tapping a package needs
 * a profile paypalId: it posts a create-subscription request and opens the returned paymentLink in
 * a dialog whose WebView reacts to success or cancel URLs. The tasks, adapter and dialog share the
 * activity's fields, which their main-thread callbacks read and write.
 */
package com.dalnedex.prod.Activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnedex.prod.R;
import com.dalnedex.prod.Utils.Constant;
import com.dalnedex.prod.Utils.CustomProgressBar;
import com.dalnedex.prod.Utils.Helper;
import com.dalnedex.prod.Utils.SharedPref;
import com.dalnedex.prod.Utils.Webservice;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnClickListener so the header back button can use the activity itself as its
 * listener.
 */
public class Subscription extends AppCompatActivity implements View.OnClickListener {

    // Layout Components
    private Button btnBack;
    private TextView tvTitle;
    private ListView lvData;
    /**
     * Both of these are assigned only when PaypalDialog builds the payment dialog.
     */
    private WebView wvPaypal;
    private Dialog dialogPayPal;

    // Variables
    private String packageType = "subscription";
    private JSONObject jsonSystem, jsonProfile;
    /**
     * currency stays "$" until a system config supplies currencySymbol, and each list row puts it
     * in front of the amount.
     */
    private String productId = "", currency = "$";
    /**
     * The tapped row sets packageId just before AsyncTaskCreateSubscription starts, and that
     * task's background work reads it.
     */
    private String packageId = "";
    /**
     * Becomes true once the payment page reaches a cancel URL, which tells the dialog's cancel
     * listener to keep the activity open.
     */
    private boolean paypalError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_subscription);
        // getIntentData runs first because loadData reads productId, and getComponents runs before
        // loadData because loadData may retitle tvTitle.
        getIntentData();
        getComponents();
        loadData();
    }

    private void getComponents() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("Subscriptions");
        lvData = (ListView) findViewById(R.id.lvData);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
    }

    private void getIntentData() {
        Intent intent = getIntent();
        // Both extras overwrite the field defaults with whatever the launching intent carried.
        packageType = intent.getStringExtra("PackageType");
        productId = intent.getStringExtra("ProductID");
    }

    private void loadData() {
        // A non-empty productId means the subscription is for a product, so the title changes and
        // the create request includes productId.
        if (productId.length() > 0) {
            tvTitle.setText("Featured Product");
        }

        //---- Get System ----
        String system = SharedPref.getKey(Subscription.this, "JSON_SYSTEM");
        // A cached config lets the activity skip the config request and go straight to the package
        // list. If the cached text does not parse, the empty catch means no package request is
        // started.
        if (system.length() > 0) {
            try {
                jsonSystem = new JSONObject(system);
                currency = jsonSystem.optString("currencySymbol");
                new AsyncTaskGetListPackages().execute();
            } catch (Exception e) {
            }
        } else {
            // With no cached config, the config task fetches it, caches it, sets currency and then
            // starts the package list itself, so the rows never render before currency is known.
            new AsyncTaskSystemsConfigs().execute();
        }


        //---- Get Profile ----
        String profile = SharedPref.getKey(Subscription.this, "JSON_PROFILE");
        // If there is neither a cached profile nor a token, jsonProfile stays null and tapping a
        // package shows the PayPal ID message.
        if (profile.length() > 0) {
            try {
                jsonProfile = new JSONObject(profile);
            } catch (Exception e) {
            }
        } else {
            String token = SharedPref.getKey(Subscription.this, "TOKEN");
            if (token.length() > 0) {
                new AsyncTaskGetProfile().execute();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The activity is finished explicitly after the default back handling.
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == btnBack) {
            onBackPressed();
        }
        // The network check runs on every click handled here, including the back button.
        if (!Helper.isConnectingToInternet(Subscription.this)) {
            Helper.showToast(Subscription.this, R.string.check_network);
        }
    }

    // ******************** Windows Dialog Paypal ********************
    @SuppressLint("SetJavaScriptEnabled")
    private void PaypalDialog(Context context, String paymentLink) {
        dialogPayPal = new Dialog(context, R.style.CustomDialog);
        dialogPayPal.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialogPayPal.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialogPayPal.setContentView(R.layout.dialog_paypal);
        dialogPayPal.setCancelable(true);

        // The dialog layout reuses a header with its own back button, which is hidden, so the
        // dialog closes only through the back key (it is cancelable) or through the URL checks
        // below.
        Button btnBack = (Button) dialogPayPal.findViewById(R.id.btnBack);
        btnBack.setVisibility(View.GONE);
        TextView tvTitle = (TextView) dialogPayPal.findViewById(R.id.tvTitle);
        tvTitle.setText("Payment PayPal");

        wvPaypal = (WebView) dialogPayPal.findViewById(R.id.wvPaypal);
        wvPaypal.setVisibility(View.VISIBLE);
        wvPaypal.getSettings().setJavaScriptEnabled(true);
        wvPaypal.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("WebView-URL", url);
                // Both checks are plain substring matches anywhere in the finished URL, and
                // success is tested first. For example, a URL containing both words takes the
                // success branch. On success paypalError stays false, so the cancel listener
                // finishes the activity.
                if (url.contains("success")) {
                    Helper.showToastMsg(Subscription.this, "Successfully!");
                    dialogPayPal.cancel();
                } else if (url.contains("cancel")) {
                    Helper.showToastMsg(Subscription.this, "Canceled successfully!");
                    paypalError = true;
                    dialogPayPal.cancel();
                }
            }
        });
        wvPaypal.loadUrl(paymentLink);

        // cancel() from the URL checks and a cancel from the back key both reach this listener,
        // and the activity is finished unless a cancel URL was seen.
        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (!paypalError) {
                    finish();
                }
            }
        };
        dialogPayPal.setOnCancelListener(eventCancel);

        dialogPayPal.show();
    }

    // ******************** Async Task GetListPackages ********************
    public class AsyncTaskGetListPackages extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(Subscription.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            // The progress bar is cancelable, so it has to be dismissed here as well as in
            // onPostExecute.
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonObject = null;
            try {
                // For example, with the default packageType the URL is Constant.getListPackages
                // followed by "subscription".
                String sURL = Constant.getListPackages + packageType;
                Log.i("sURL-Packages", sURL);
                // Any exception is swallowed, so a null result is the only sign of failure and is
                // logged as a timeout in onPostExecute.
                jsonObject = Webservice.Get(sURL, SharedPref.getKey(Subscription.this, "TOKEN"));
            } catch (Exception e) {

            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            // The user may already have dismissed the bar, because it was made cancelable.
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (json != null) {
                    Log.i("GetListPackages", json.toString());

                    // The response must hold an "items" array. Without it a JSONException is
                    // logged below and the list stays empty.
                    AdapterListPackages adapter = new AdapterListPackages(Subscription.this, json.getJSONArray("items"));
                    lvData.setAdapter(adapter);

                } else {
                    Log.e("GetListPackages-ERROR", "Connection Time Out");
                }

            } catch (Exception e) {
                Log.e("GetListPackages-ERROR", e.toString());
            }
        }
    }

    // ******************** Adapter List Packages ********************
    public class AdapterListPackages extends BaseAdapter {
        /**
         * Each element is one package object holding name, amount, expiryDay, description and _id.
         */
        private JSONArray dataSet;
        private Context context;

        public AdapterListPackages(Context context, JSONArray dataSet) {
            this.context = context;
            this.dataSet = dataSet;
        }

        @Override
        public int getCount() {
            return dataSet.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int index, View convertView, ViewGroup parent) {
            // Every call inflates a fresh row and fills it from the package at index.
            View view = LayoutInflater.from(context).inflate(R.layout.item_subscription, parent, false);
            TextView tvName = (TextView) view.findViewById(R.id.tvName);
            TextView tvAmount = (TextView) view.findViewById(R.id.tvAmount);
            TextView tvDescription = (TextView) view.findViewById(R.id.tvDescription);

            // The optString calls give "" for missing keys, so a sparse package shows blank fields
            // instead of failing.
            String name = dataSet.optJSONObject(index).optString("name");
            String amount = dataSet.optJSONObject(index).optString("amount");
            String expiryDay = dataSet.optJSONObject(index).optString("expiryDay");
            String desc = dataSet.optJSONObject(index).optString("description");
            tvName.setText(name);
            // With currency "$", amount "9.99" and expiryDay "30", this shows "$9.99 due Every 30
            // Day(s)".
            tvAmount.setText(currency + amount + " due Every " + expiryDay + " Day(s)");
            tvDescription.setText(desc);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Profile may not be loaded yet (e.g. not signed in)
                    String paypal = jsonProfile != null ? jsonProfile.optString("paypalId") : "";
                    if (paypal.length() > 0) {
                        // The id is written to the shared field before execute so that
                        // doInBackground reads the tapped package.
                        packageId = dataSet.optJSONObject(index).optString("_id");
                        new AsyncTaskCreateSubscription().execute();
                    } else {
                        Helper.showToastMsg(Subscription.this, "Please update PayPal ID in your profile.");
                    }
                }
            });
            return view;
        }
    }

    // ******************** Async Task Create Subscription For order ********************
    public class AsyncTaskCreateSubscription extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(Subscription.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonObject = null;
            try {
                // The body is built like {"paymentMethod":"paypal","packageId":"<id>"}, and
                // productId is added only when the activity was opened for a product.
                JSONObject jsonData = new JSONObject();
                jsonData.put("paymentMethod", "paypal");
                jsonData.put("packageId", packageId);
                if (productId.length() > 0) {
                    jsonData.put("productId", productId);
                }
                // The stored token goes with the POST, and exceptions leave jsonObject null.
                jsonObject = Webservice.Post(Constant.createSubscription, jsonData.toString(), SharedPref.getKey(Subscription.this, "TOKEN"));
            } catch (Exception e) {
            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject object) {

            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (object != null) {
                    Log.i("CreateSubscription", object.toString());

                    // optString returns "" when paymentLink is absent, and the dialog is opened
                    // with that value all the same.
                    String paymentLink = object.optString("paymentLink");
                    PaypalDialog(Subscription.this, paymentLink);

                } else {
                    Log.e("CreateSubscription-ER", "Connection Time Out");
                }

            } catch (Exception e) {
                Log.e("CreateSubscription-ER", e.toString());
            }
        }
    }

    // ******************** Async Task SystemsConfigs ********************
    public class AsyncTaskSystemsConfigs extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(Subscription.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonObject = null;
            try {
                // The config request also sends the stored token, which may be empty for a
                // signed-out user.
                jsonObject = Webservice.Get(Constant.systemsConfigs, SharedPref.getKey(Subscription.this, "TOKEN"));
            } catch (Exception e) {

            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (json != null) {
                    Log.i("SystemsConfigs", json.toString());

                    jsonSystem = json;
                    // The raw response is cached under JSON_SYSTEM, so the next time loadData runs
                    // it takes the cached branch.
                    SharedPref.putKey(Subscription.this, "JSON_SYSTEM", json.toString());

                    currency = jsonSystem.optString("currencySymbol");
                    // The package list is requested only after a successful config load, so its
                    // rows use the server's currencySymbol.
                    new AsyncTaskGetListPackages().execute();

                } else {
                    Log.e("SystemsConfigs-ERROR", "Connection Time Out");
                }

            } catch (Exception e) {
                Log.e("SystemsConfigs-ERROR", e.toString());
            }
        }
    }

    // ******************** Async Task GetCurrentProfile ********************
    public class AsyncTaskGetProfile extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(Subscription.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject jsonObject = null;
            try {
                // Runs only when loadData found a stored token but no cached profile.
                jsonObject = Webservice.Get(Constant.getCurrentProfile, SharedPref.getKey(Subscription.this, "TOKEN"));
            } catch (Exception e) {

            }
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (json != null) {
                    Log.i("AsyncTaskGetProfile", json.toString());

                    // A response counts as a profile only when both name and email are non-empty,
                    // and only then is it kept and cached. Anything else is treated as an error,
                    // and its message field is shown to the user.
                    if (json.optString("name").length() > 0 && json.optString("email").length() > 0) {
                        jsonProfile = json;
                        SharedPref.putKey(Subscription.this, "JSON_PROFILE", json.toString());
                    } else {
                        Helper.showToastMsg(Subscription.this, json.optString("message"));
                    }
                } else {
                    Log.e("GetProfile-ERROR", "Connection Time Out");
                }

            } catch (Exception e) {
                Log.e("GetProfile-ERROR", e.toString());
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved, so after recreation onCreate reloads from the intent, the cache
        // and the server.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
