/*
 * Shows a checkout screen for one product passed in through the launching Intent, fills address
 * and phone from a profile, and posts the order to the server as JSON. onCreate reads the intent
 * and binds the views, then loads the profile cached in SharedPref or, if none, starts
 * AsyncTaskGetProfile, whose success path caches the profile and calls loadData. Submit validates
 * the form, builds the body in createData and runs AsyncTaskCreateOrder. On success a PayPal order
 * opens a dialog whose WebView loads the returned payment link, and any other order closes the
 * screen. The paypalError flag, shared by the WebView client and the dialog's cancel listener,
 * decides whether closing that dialog also closes the screen.
 */
package com.dalnedex.prod.Activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalnedex.prod.R;
import com.dalnedex.prod.Utils.Constant;
import com.dalnedex.prod.Utils.CustomProgressBar;
import com.dalnedex.prod.Utils.Helper;
import com.dalnedex.prod.Utils.SharedPref;
import com.dalnedex.prod.Utils.Webservice;

import org.json.JSONArray;
import org.json.JSONObject;

public class Order extends AppCompatActivity implements View.OnClickListener{
	private String TAG = "Order";
	private TextView tvTitle;
	private EditText edtAddress, edtPhone;
	private EditText edtNote;
	private RadioButton rbCash, rbPaypal;
	private Button btnBack, btnSubmitOrder;
	private TextView tvProductName, tvQuantity, tvPrice, tvAmount;
	private JSONObject jsonObjectProfile = new JSONObject();
	private JSONObject jsonObjectProduct = new JSONObject();

	private String quantity = "";
	private String currency = "";
	private Dialog dialogPayPal;
	private WebView wvPaypal;
	/**
	 * Reset to false each time the PayPal dialog opens and set true only when a loaded URL
	 * contains "cancel"; while it is false, cancelling the dialog finishes the activity.
	 */
	private boolean paypalError = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_order);
		// Must run before any loadData call, since loadData reads quantity, currency and
		// jsonObjectProduct.
		getIntentData();
		getComponents();

		// With neither a cached profile nor a token, loadData never runs, so even the product
		// name, price and total stay unset; a cached string that fails to parse is also dropped
		// silently.
		String profile = SharedPref.getKey(this, "JSON_PROFILE");
		if(profile.length() > 0){
			try {
				jsonObjectProfile = new JSONObject(profile);
				loadData();
			} catch (Exception e) {
			}
		}else{
			String token = SharedPref.getKey(this, "TOKEN");
			if (token.length() > 0) {
				new AsyncTaskGetProfile().execute();
			}
		}
	}

	private void getComponents() {
		tvTitle = (TextView) findViewById(R.id.tvTitle); tvTitle.setText("Submit order");
		tvProductName = (TextView) findViewById(R.id.tvProductName);
		tvQuantity = (TextView) findViewById(R.id.tvQuantity);
		tvPrice = (TextView) findViewById(R.id.tvPrice);
		tvAmount = (TextView) findViewById(R.id.tvAmount);

		rbCash = (RadioButton) findViewById(R.id.rbCash);
		rbPaypal = (RadioButton) findViewById(R.id.rbPaypal);
		edtAddress = (EditText) findViewById(R.id.edtAddress);
		edtPhone = (EditText) findViewById(R.id.edtPhone);
		edtNote = (EditText) findViewById(R.id.edtNote);
		btnSubmitOrder = (Button) findViewById(R.id.btnSubmitOrder);

		btnBack = (Button) findViewById(R.id.btnBack);

		btnBack.setOnClickListener(this);
		btnSubmitOrder.setOnClickListener(this);
	}

	private void getIntentData(){
		try{
			Intent intent = getIntent();
			quantity = intent.getStringExtra("quantity");
			currency = intent.getStringExtra("currency");
			String jsonTemp = intent.getStringExtra("jsonObjectProductDetail");
			// A missing or malformed extra makes this throw; the error is only logged and
			// jsonObjectProduct stays the empty object from its initializer.
			jsonObjectProduct = new JSONObject(jsonTemp);
		}catch (Exception e){
			Log.e("getIntentData", e.toString());
		}
	}

	/**
	 * Fetches the current profile with the stored token; a reply counts as success only when it
	 * has a non-empty "name".
	 */
	public class AsyncTaskGetProfile extends AsyncTask<String, Void, JSONObject> {
		private CustomProgressBar progressBar;

		@Override
		protected void onPreExecute() {
			progressBar = new CustomProgressBar(Order.this);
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
				// Any exception leaves object null, which onPostExecute reports as a connection
				// failure.
				object = Webservice.Get(Constant.getCurrentProfile, SharedPref.getKey(Order.this, "TOKEN"));
			} catch (Exception e) {
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject object) {
			if (progressBar.isShowing()) { progressBar.dismiss(); }
			try {
				if (object != null) {
					Log.i("AsyncTaskGetProfile", object.toString());
					if (object.optString("name").length() > 0) { // Success
						jsonObjectProfile = object;
						// Caching the profile lets later openings of this screen skip the network
						// fetch.
						SharedPref.putKey(Order.this, "JSON_PROFILE", object.toString());
						loadData();
					} else {
						Helper.showToastMsg(Order.this, object.optString("message"));
					}
				} else {
					Log.e("GetProfile-ERROR", "Connection Time Out");
					Helper.showToast(Order.this, R.string.connection_failed);
				}
			} catch (Exception e) {
				Log.e("GetProfile-ERROR", e.toString());
			}
		}
	}// End Class

	private void loadData(){
		tvProductName.setText("Product Name: " + jsonObjectProduct.optString("name"));
		tvQuantity.setText("Quantity: " + quantity);

		// Uses "price" unless "discount" is true, then "discountPrice". For example, price "10",
		// discountPrice "8" and quantity "3" give a unit price of 8 and a total of 24. A
		// non-numeric string throws here, and both callers catch it, leaving the rest of the form
		// empty.
		double price = Double.valueOf(jsonObjectProduct.optString("price"));
		boolean discount = jsonObjectProduct.optBoolean("discount");
		if(discount){
			price = Double.valueOf(jsonObjectProduct.optString("discountPrice"));
		}
		tvPrice.setText("Price: "+ currency + Helper.formatPrice(price));

		int qtt = Integer.valueOf(quantity);
		double amount = price * qtt;
		tvAmount.setText("Total Price: "+ currency + Helper.formatPrice(amount));

		edtAddress.setText(jsonObjectProfile.optString("address"));
		edtPhone.setText(jsonObjectProfile.optString("phoneNumber"));

		// The PayPal option is disabled when the profile has no paypalId, so only cash can be
		// chosen.
		if(jsonObjectProfile.optString("paypalId").equals("")){
			rbPaypal.setEnabled(false);
		}
	}

	/**
	 * Checks stop at the first failure: address, then phone presence, then Helper.isValidMobile.
	 * The method returns true only when all three pass.
	 */
	private boolean checkSubmit(){
		boolean isValid = false;
		String sAddress = edtAddress.getText().toString().trim();
		String sPhone = edtPhone.getText().toString().trim();

		if(sAddress.length() <= 0){
			edtAddress.setError("Required Field");
		} else{
			edtAddress.setError(null);
			if(sPhone.length() <= 0){
				edtPhone.setError("Required Field");
			}else{
				edtPhone.setError(null);
				if(!Helper.isValidMobile(sPhone)) {
					edtPhone.setError("Phone Number is not valid");
				}else {
					edtPhone.setError(null);
					isValid = true;
				}
			}
		}
		return isValid;
	}

	/**
	 * Posts the JSON body given as the first argument to createOrder with the stored token.
	 */
	public class AsyncTaskCreateOrder extends AsyncTask<String, Void, JSONObject> {
		private CustomProgressBar progressBar;

		@Override
		protected void onPreExecute() {
			progressBar = new CustomProgressBar(Order.this);
			progressBar.setCancelable(true);
			progressBar.show();
		}

		@Override
		protected void onCancelled() {
			progressBar.dismiss();
		}

		@Override
		protected JSONObject doInBackground(String... arg0) {
			JSONObject object = null;
			try {
				object = Webservice.Post(Constant.createOrder, arg0[0], SharedPref.getKey(Order.this, "TOKEN"));
			} catch (Exception e) {
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject object) {
			if (progressBar.isShowing()) { progressBar.dismiss(); }
			try {
				if (object != null) {
					Log.i("CreateOrder", object.toString());
					// Success is judged by non-empty sellerId and userId in the reply; the payment
					// branch then reads the radio button as it is now, not as it was when the
					// order was sent.
					if(object.optString("sellerId").length() > 0 && object.optString("userId").length() > 0){ // Success
						if(rbPaypal.isChecked()){
							String sURL = object.optString("paymentLink");
							PaypalDialog(Order.this, sURL);
						}else{
							Helper.showToastMsg(Order.this, "Order submitted successfully!");
							finish();
						}
					}else{
						Helper.showToastMsg(Order.this, "Order submit failed!");
					}
				} else {
					Log.e("CreateOrder-ERROR", "Connection Time Out");
					Helper.showToast(Order.this, R.string.connection_failed);
				}
			} catch (Exception e) {
				Log.e("CreateOrder-ERROR", e.toString());
			}
		}
	}

	/**
	 * Builds a body such as {"sellerId":ownerId,"paymentMethod":"cod" or
	 * "paypal","products":[{"productId":_id,"quantity":"3"}],"address":…,"phoneNumber":…,"note":…}.
	 * Quantity goes as a string, and address and phone are sent untrimmed even though validation
	 * trimmed them.
	 */
	private String createData(){
		JSONObject objectOrder = new JSONObject();
		try {
			String payMethod = "cod";
			if(rbPaypal.isChecked()){
				payMethod = "paypal";
			}
			JSONObject jsonItem = new JSONObject();
			jsonItem.put("productId", jsonObjectProduct.optString("_id"));
			jsonItem.put("quantity", quantity);
			JSONArray jsonProducts = new JSONArray();
			jsonProducts.put(jsonItem);

			objectOrder.put("sellerId", jsonObjectProduct.optString("ownerId"));
			objectOrder.put("paymentMethod", payMethod);
			objectOrder.put("products", jsonProducts);

			objectOrder.put("address", edtAddress.getText().toString());
			objectOrder.put("phoneNumber", edtPhone.getText().toString());
			objectOrder.put("note", edtNote.getText().toString());
			Log.i("ORDER-createData", objectOrder.toString());
		} catch (Exception e) {
			Log.e("loadData", e.toString());
		}
		return objectOrder.toString();
	}

	@Override
	public void onClick(View v) {
		// Back always works; any other click needs a connection, otherwise only the check_network
		// toast is shown.
		if (v == btnBack || Helper.isConnectingToInternet(Order.this)) {
			if (v == btnBack) {
				finish();
			} else if (v == btnSubmitOrder) {
				if(checkSubmit()) {
					new AsyncTaskCreateOrder().execute(createData());
				}
			}
		} else {
			Helper.showToast(Order.this, R.string.check_network);
		}
	}

	private void PaypalDialog(Context context, String paymentLink) {
		dialogPayPal = new Dialog(context, R.style.CustomDialog);
		dialogPayPal.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		dialogPayPal.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
		dialogPayPal.setContentView(R.layout.dialog_paypal);
		dialogPayPal.setCancelable(true);

		// The dialog's own back button is hidden, so it closes only by a system cancel or when a
		// page result is detected.
		Button btnBack = (Button) dialogPayPal.findViewById(R.id.btnBack); btnBack.setVisibility(View.GONE);
		TextView tvTitle = (TextView) dialogPayPal.findViewById(R.id.tvTitle);
		tvTitle.setText("Payment PayPal");
		paypalError = false;

		wvPaypal = (WebView) dialogPayPal.findViewById(R.id.wvPaypal);
		wvPaypal.setVisibility(View.VISIBLE);

		wvPaypal.getSettings().setJavaScriptEnabled(true);
		wvPaypal.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				// Returning false keeps PayPal redirects loading inside this WebView, so
				// onPageFinished sees each URL.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i("WebView-URL", url);
				// "success" is tested first, so a URL containing both words counts as success.
				// Success cancels with paypalError false and the screen finishes; "cancel" sets
				// the flag first, so the screen stays open for another submit.
				if(url.contains("success")){
					Helper.showToastMsg(Order.this, "Successfully!");
					dialogPayPal.cancel();
				}else if(url.contains("cancel")) {
					Helper.showToastMsg(Order.this, "Canceled successfully!");
					paypalError = true;
					dialogPayPal.cancel();
				}
			}
		});
		wvPaypal.loadUrl(paymentLink);

		DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// A back-press cancel, allowed by setCancelable(true), also finishes the screen
				// unless a cancel page was seen.
				if(paypalError == false) {
					finish();
				}
			}
		};
		dialogPayPal.setOnCancelListener(eventCancel);
		dialogPayPal.show();
	}


	/**
	 * Only delegates to the superclass; no order or profile data goes into the bundle, so on
	 * recreation onCreate rebuilds them from the intent and SharedPref.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
}
