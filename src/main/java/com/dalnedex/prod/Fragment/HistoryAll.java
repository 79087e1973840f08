/*
 * Shows a paged list of the signed-in user's orders, both bought and sold, and lets a seller
 * change an order's status. On view creation it reads the profile JSON from the host activity's
 * intent. It then gets the currency symbol from a cached system config, or fetches and caches that
 * config first, before requesting page 1 of orders. Each page is appended to one shared JSONArray,
 * the adapter is rebuilt over it and pageCount advances; scrolling to the bottom asks for the next
 * page while the reported total allows. Tapping a row fetches that order's detail into a dialog,
 * from which a seller opens a second dialog that PUTs a new status; the chosen order id, status
 * and target TextView pass between these steps through fields. While resumed, a
 * "HISTORY_ALL_REFRESH" local broadcast reloads the list, and a successful status update
 * broadcasts "HISTORY_SELL_REFRESH".
 */
package com.dalnedex.prod.Fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalnedex.prod.Activity.UserProfile;
import com.dalnedex.prod.R;
import com.dalnedex.prod.Utils.Constant;
import com.dalnedex.prod.Utils.CustomProgressBar;
import com.dalnedex.prod.Utils.Helper;
import com.dalnedex.prod.Utils.SharedPref;
import com.dalnedex.prod.Utils.Webservice;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoryAll extends Fragment {

    /**
     * Parsed from the intent extra "jsonProfile"; its "_id" is compared with an order's "userId"
     * to tell a purchase from a sale.
     */
    private JSONObject jsonProfile;
    private ListView lvOrder;
    private TextView tvMessage;
    private TextView tvOrderStatus;
    /**
     * pageCount is the next page to request, starting at 1. sumProduct is the total order count
     * from the last response; it starts at 100 so the scroll check passes before the first reply.
     */
    private int pageCount, sumProduct;
    /**
     * Holds every loaded page in order; loadData replaces it with an empty array.
     */
    private JSONArray jsonOrder;
    /**
     * Replaced by the config's "currencySymbol", which optString turns into an empty string when
     * that key is absent.
     */
    private String currency = "$";
    private JSONObject jsonSystem;
    /**
     * orderId is set by a row click and read by the detail and update tasks; idUser is the profile
     * opened from the detail dialog; statusUpdate is the status chosen for the PUT.
     */
    private String orderId, idUser = "", statusUpdate = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_history, container, false);

        // Keeps the soft keyboard hidden while this screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Order matters: the profile and views must exist before loadData, because its responses
        // fill lvOrder and the adapter reads jsonProfile.
        getIntentData();
        getComponents(view);
        loadData();

        return view;
    }

    private void getIntentData() {
        String json = getActivity().getIntent().getStringExtra("jsonProfile");
        try {
            // Any parse failure is swallowed, leaving jsonProfile unchanged.
            jsonProfile = new JSONObject(json);
        } catch (Exception ex) {
        }
    }

    private void getComponents(View view) {
        lvOrder = (ListView) view.findViewById(R.id.lvOrder);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        // Hidden until a history response reports a count of 0.
        tvMessage.setVisibility(View.GONE);
    }

    /**
     * Restarts paging from page 1 with an empty list; also used to reload after the detail dialog
     * is cancelled, after a status update and on refresh broadcasts.
     */
    private void loadData() {
        sumProduct = 100;
        pageCount = 1;
        jsonOrder = new JSONArray();
        // Setting the listener again replaces the one from an earlier call.
        lvOrder.setOnScrollListener(onScrollListener());

        String temp = SharedPref.getKey(getActivity(), "JSON_SYSTEM");
        // A cached config skips the config request and goes straight to the first page of orders.
        if (temp.length() > 0) {
            try {
                jsonSystem = new JSONObject(temp);
                currency = jsonSystem.optString("currencySymbol");

                new AsyncTaskOrderHistory().execute();
            } catch (Exception e) {
            }
        } else {
            // No cached config: that task caches it, sets the currency and then starts the history
            // request itself.
            new AsyncTaskSystemsConfigs().execute();
        }
    }

    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                final int lastItem = lvOrder.getCount() - 1;
                // Fires only when scrolling stops with the last row on screen. (sumProduct + 9) /
                // 10 is the page count at ten orders a page, rounded up: with 23 orders it is 32 /
                // 10 = 3, so pages 1 to 3 load and the request stops once pageCount reaches 4.
                if (scrollState == SCROLL_STATE_IDLE && lvOrder.getLastVisiblePosition() >= lastItem) {
                    // check total products
                    if ((sumProduct + 9) / 10 >= pageCount) {
                        Log.i("loading more", "loading more data");
                        // pass page count to your link
                        new AsyncTaskOrderHistory().execute();
                    }
                }
            }

            // Left empty; paging depends only on scroll-state changes.
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        };
    }

    /**
     * Fills and shows the detail dialog from an order-detail response. Only the first entry of
     * "products" is shown, and a missing "products", "seller" or "user" object throws before
     * show(), so the calling task logs the error and no dialog appears.
     */
    private void OrderDetailDialog(final Context context, final JSONObject jsonOrder) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_order_detail);
        dialog.setCancelable(true);

        // Custom UI
        Button btnBack = (Button) dialog.findViewById(R.id.btnBack);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText("Order Detail");
        TextView tvAmount = (TextView) dialog.findViewById(R.id.tvAmount);
        TextView tvStatus = (TextView) dialog.findViewById(R.id.tvStatus);
        TextView tvCreatedDate = (TextView) dialog.findViewById(R.id.tvCreatedDate);
        TextView tvProductName = (TextView) dialog.findViewById(R.id.tvProductName);
        TextView tvQuantity = (TextView) dialog.findViewById(R.id.tvQuantity);
        TextView tvPrice = (TextView) dialog.findViewById(R.id.tvPrice);
        ImageView ivProductPhoto = (ImageView) dialog.findViewById(R.id.ivProductPhoto);
        TextView tvUserTitle = (TextView) dialog.findViewById(R.id.tvUserTitle);
        TextView tvUserName = (TextView) dialog.findViewById(R.id.tvUserName);
        ImageView ivUserPhoto = (ImageView) dialog.findViewById(R.id.ivUserPhoto);
        Button btnChangeStatus = (Button) dialog.findViewById(R.id.btnChangeStatus);
        LinearLayout llBuyerInfo = (LinearLayout) dialog.findViewById(R.id.llBuyerInfo);
        TextView tvAddress = (TextView) dialog.findViewById(R.id.tvAddress);
        TextView tvPhone = (TextView) dialog.findViewById(R.id.tvPhone);
        TextView tvNote = (TextView) dialog.findViewById(R.id.tvNote);

        // The timestamp is parsed with a literal 'Z', so the zone must be applied by hand below.
        Date createDate = Helper.convertStringToDate(jsonOrder.optString("createdAt"),
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // shift the UTC time by the default time zone's offset at that time (daylight saving included)
        int offsetFromUtc = TimeZone.getDefault().getOffset(createDate.getTime());
        // Adds the device zone's offset to the parsed millis: 10:00 UTC with a +7 h offset
        // (25,200,000 ms) gives 17:00, shown as "MM/dd/yyyy HH:mm".
        long tempTime = createDate.getTime() + offsetFromUtc;
        Date trueDate = new Date(tempTime);
        String sCreateDate = Helper.convertDateToString(trueDate, "MM/dd/yyyy HH:mm");
        String totalPrice = Helper.formatPrice(jsonOrder.optDouble("totalPrice"));

        tvAmount.setText(currency + totalPrice);
        tvStatus.setText(jsonOrder.optString("status"));
        tvCreatedDate.setText(sCreateDate);
        tvProductName.setText(jsonOrder.optJSONArray("products").optJSONObject(0).optString("name"));
        tvQuantity.setText("Quantity : " + jsonOrder.optJSONArray("products").optJSONObject(0).optString("quantity"));
        String unitPrice = Helper.formatPrice(jsonOrder.optJSONArray("products").optJSONObject(0).optDouble("unitPrice"));
        tvPrice.setText(currency + unitPrice);
        Glide.with(this).load(jsonOrder.optJSONArray("products").optJSONObject(0).optString("mainImageUrl")).into(ivProductPhoto);
        // Defaults to the buyer's id; the purchase branch swaps in sellerId, so tapping the name
        // always opens the other party's profile.
        idUser = jsonOrder.optString("userId");

        // The viewer bought the order, so status editing and the buyer's address, phone and note
        // stay hidden.
        if (jsonProfile.optString("_id").equals(jsonOrder.optString("userId"))) { // is buy
            btnChangeStatus.setVisibility(View.GONE);
            llBuyerInfo.setVisibility(View.GONE);

            tvUserTitle.setText("SELLER INFORMATION");
            tvUserName.setText(jsonOrder.optJSONObject("seller").optString("name"));
            Glide.with(this).load(jsonOrder.optJSONObject("seller").optString("avatarUrl")).into(ivUserPhoto);
            idUser = jsonOrder.optString("sellerId");
        } else { // is sell
            btnChangeStatus.setVisibility(View.VISIBLE);
            llBuyerInfo.setVisibility(View.VISIBLE);

            tvUserTitle.setText("BUYER INFORMATION");
            tvUserName.setText(jsonOrder.optJSONObject("user").optString("name"));
            Glide.with(this).load(jsonOrder.optJSONObject("user").optString("avatarUrl")).into(ivUserPhoto);

            tvAddress.setText(jsonOrder.optString("address"));
            tvPhone.setText(jsonOrder.optString("phoneNumber"));
            tvNote.setText(jsonOrder.optString("note"));
        }

        // Event
        View.OnClickListener event = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One listener serves all three views, told apart by identity.
                if (view == btnBack) {
                    dialog.cancel();
                } else if (view == btnChangeStatus) {
                    // Passing this dialog's status view lets a successful update rewrite the
                    // status shown here.
                    UpdateOrderStatusDialog(context, tvStatus);
                } else if (view == tvUserName) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), UserProfile.class);
                    // The profile screen gets the other party's id and the signed-in user's
                    // profile JSON.
                    intent.putExtra("SellerID", idUser);
                    intent.putExtra("ObjectUser", jsonProfile.toString());
                    startActivity(intent);
                }
            }
        };
        // Cancelling, by the back button, back key or a touch outside, reloads the whole list from
        // page 1 so any status change shows.
        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // request again
                loadData();
            }
        };
        btnChangeStatus.setOnClickListener(event);
        tvUserName.setOnClickListener(event);
        btnBack.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);
        dialog.show();
    }

    /**
     * Opens the status picker for the order in orderId, preselecting the option whose name equals
     * the current status text.
     */
    private void UpdateOrderStatusDialog(final Context context, final TextView tvStatus) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_update_order_status);
        dialog.setCancelable(true);

        // Custom UI
        Button btnBack = (Button) dialog.findViewById(R.id.btnBack);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText("Update order status");
        final RadioButton rbPending = (RadioButton) dialog.findViewById(R.id.rbPending);
        final RadioButton rbShipping = (RadioButton) dialog.findViewById(R.id.rbShipping);
        final RadioButton rbCancelled = (RadioButton) dialog.findViewById(R.id.rbCancelled);
        final RadioButton rbRefunded = (RadioButton) dialog.findViewById(R.id.rbRefunded);
        final RadioButton rbFinished = (RadioButton) dialog.findViewById(R.id.rbFinished);
        Button btnSubmit = (Button) dialog.findViewById(R.id.btnSubmit);

        // Cleared on each opening; if no option is checked at submit, the empty string is sent as
        // the status.
        statusUpdate = "";

        // Matching is exact and lowercase; any other text leaves every option unchecked.
        if (tvStatus.getText().toString().equals("pending")) {
            rbPending.setChecked(true);
        } else if (tvStatus.getText().toString().equals("shipping")) {
            rbShipping.setChecked(true);
        } else if (tvStatus.getText().toString().equals("cancelled")) {
            rbCancelled.setChecked(true);
        } else if (tvStatus.getText().toString().equals("refunded")) {
            rbRefunded.setChecked(true);
        } else if (tvStatus.getText().toString().equals("finished")) {
            rbFinished.setChecked(true);
        }

        // Event
        View.OnClickListener event = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == btnBack) {
                    dialog.cancel();
                } else if (view == btnSubmit) {
                    if (rbPending.isChecked()) {
                        statusUpdate = "pending";
                    } else if (rbShipping.isChecked()) {
                        statusUpdate = "shipping";
                    } else if (rbCancelled.isChecked()) {
                        statusUpdate = "cancelled";
                    } else if (rbRefunded.isChecked()) {
                        statusUpdate = "refunded";
                    } else if (rbFinished.isChecked()) {
                        statusUpdate = "finished";
                    }
                    // The task takes no arguments, so the view to update is handed over through a
                    // field; this dialog stays open after submit.
                    tvOrderStatus = tvStatus;
                    new AsyncTaskUpdateOrderStatus().execute();
                }
            }
        };
        // Closing the picker does nothing else; only the detail dialog's cancel reloads the list.
        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        };
        btnSubmit.setOnClickListener(event);
        btnBack.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);
        dialog.show();
    }

    /**
     * GETs the system config with the stored token, caches it under "JSON_SYSTEM" so later loads
     * skip this request, then starts the first history page.
     */
    public class AsyncTaskSystemsConfigs extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            // A cancelable progress bar; cancelling it does not cancel the task.
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            // onCancelled runs on the UI thread in place of onPostExecute, so the progress bar
            // must be dismissed here.
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... strings) {
            // Any request exception leaves null, which onPostExecute reports as a connection
            // failure.
            JSONObject result = null;
            try {
                result = Webservice.Get(Constant.systemsConfigs,
                        SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }

            try {
                if (result != null) {
                    Log.i("SystemsConfigs", result.toString());

                    jsonSystem = result;
                    SharedPref.putKey(getActivity(), "JSON_SYSTEM", result.toString());
                    // Set before the history request so rows built from its response use this
                    // symbol.
                    currency = result.optString("currencySymbol");

                    new AsyncTaskOrderHistory().execute();
                } else {
                    Log.e("SystemsConfigs-ERROR", "Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            } catch (Exception e) {
                Log.e("SystemsConfigs-ERROR", e.toString());
            }
        }
    }

    /**
     * GETs the detail of the order whose id a row click stored in orderId and shows it in the
     * detail dialog.
     */
    public class AsyncTaskOrderDetail extends AsyncTask<String, Void, JSONObject> {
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
        protected JSONObject doInBackground(String... strings) {
            JSONObject result = null;
            try {
                // The id is appended directly to the detail endpoint.
                String url = Constant.getOrderDetail + orderId;
                result = Webservice.Get(url, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }

            try {
                if (result != null) {
                    Log.i("OrderDetail", result.toString());

                    // Errors thrown while building the dialog land in the catch below and are only
                    // logged.
                    OrderDetailDialog(getActivity(), result);
                } else {
                    Log.e("OrderDetail-ERROR", "Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            } catch (Exception e) {
                Log.e("OrderDetail-ERROR", e.toString());
            }
        }
    }

    /**
     * GETs page pageCount of the order list, appends its items to jsonOrder and advances the page.
     */
    public class AsyncTaskOrderHistory extends AsyncTask<String, Void, JSONObject> {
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
        protected JSONObject doInBackground(String... strings) {
            JSONObject result = null;
            try {
                // Only page is filled in; option and take are sent empty, while the scroll check
                // and selection math assume ten orders a page.
                String url = Constant.getListOrder + "option=&page=" + pageCount + "&take=";
                Log.i("sURL-OrderList", url);

                result = Webservice.Get(url, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }

            try {
                if (result != null) {
                    Log.i("History ALL", result.toString());

                    // A missing or non-numeric "count" throws NumberFormatException, which is
                    // caught and logged with nothing shown.
                    int count = Integer.valueOf(result.optString("count"));
                    if (count > 0) {
                        // append the new page of orders
                        JSONArray arrayTemp = result.optJSONArray("items");
                        // A missing "items" array throws here, caught below before the adapter or
                        // the page counter changes.
                        for (int i = 0; i < arrayTemp.length(); i++) {
                            jsonOrder.put(arrayTemp.getJSONObject(i));
                        }

                        // A fresh adapter over the whole accumulated array is set for every page.
                        AdapterOrderHistory adapter = new AdapterOrderHistory(getActivity(), jsonOrder);
                        lvOrder.setAdapter(adapter);
                        // Keeps the user near where they were: after page 3 arrives (pageCount
                        // still 3) this selects position 19, the last row of page 2.
                        int gvPosition = (pageCount - 1) * 10 - 1;
                        lvOrder.setSelection(gvPosition);

                        // Stored only after a successful append, so a failed page is requested
                        // again on the next scroll to the bottom.
                        sumProduct = count;
                        pageCount += 1;
                    } else {
                        // A count of 0 shows the empty message; rows already in the list are not
                        // cleared.
                        tvMessage.setVisibility(View.VISIBLE);
                    }
                } else {
                    Log.e("OrderHistory-ERROR", "Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            } catch (Exception e) {
                Log.e("OrderHistory-ERROR", e.toString());
            }
        }
    }

    /**
     * PUTs {"status": statusUpdate} for orderId, then updates the detail dialog and refreshes this
     * list and the sell history.
     */
    public class AsyncTaskUpdateOrderStatus extends AsyncTask<String, Void, JSONObject> {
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
        protected JSONObject doInBackground(String... strings) {
            JSONObject result = null;
            try {
                JSONObject obj = new JSONObject();
                obj.put("status", statusUpdate);

                // The text "orderId" in the endpoint template is replaced by the actual order id.
                String url = Constant.updateOrderStatus.replace("orderId", orderId);
                Log.e("URL", url);
                result = Webservice.Put(url, obj.toString(), SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }

            try {
                if (result != null) {
                    Log.i("UpdateOrderStatus", result.toString());

                    // Success is taken to mean the response echoes a non-empty status.
                    if (result.optString("status").length() > 0) {
                        // tvOrderStatus is the detail dialog's status view, set just before this
                        // task started.
                        tvOrderStatus.setText(result.optString("status"));
                        Helper.showToastMsg(getActivity(), "Updated order status successfully!");

                        // Request again
                        loadData();

                        // Send notify to update data
                        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
                        // Tells the sell-history list, which listens for this action, to reload
                        // too.
                        Intent intent = new Intent("HISTORY_SELL_REFRESH");
                        lbm.sendBroadcast(intent);
                    } else {
                        // A response without a status is only logged, with no toast.
                        Log.e("UpdateOrderStatus-ERROR", "Connection Time Out");
                    }
                } else {
                    Log.e("UpdateOrderStatus-ERROR", "Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            } catch (Exception e) {
                Log.e("UpdateOrderStatus-ERROR", e.toString());
            }
        }
    }

    /**
     * Row adapter over the shared order array; it keeps the reference it is given, so it reads the
     * array the history task appends to.
     */
    public class AdapterOrderHistory extends BaseAdapter {
        private JSONArray dataSet;
        private Context context;

        public AdapterOrderHistory(Context context, JSONArray jArray) {
            this.context = context;
            this.dataSet = jArray;
        }

        @Override
        public int getCount() {
            return dataSet.length();
        }

        @Override
        public Object getItem(int i) {
            // Rows read dataSet by position directly, so item and id lookups are not used.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int index, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // A new row is inflated on every call; the recycled view passed in is not reused.
            final View myView = inflater.inflate(R.layout.item_order_history, viewGroup, false);

            TextView tvUserName = (TextView) myView.findViewById(R.id.tvUserName);
            TextView tvProductName = (TextView) myView.findViewById(R.id.tvProductName);
            TextView tvAmount = (TextView) myView.findViewById(R.id.tvAmount);
            TextView tvStatus = (TextView) myView.findViewById(R.id.tvStatus);
            ImageView ivIcon = (ImageView) myView.findViewById(R.id.ivIcon);

            // Set data
            String user_name = "", product_name = "", price = "", status = "";
            // Fields are read in order, and the first missing one stops the rest, leaving them
            // empty: without a "user" object, name, product, price and status all stay "".
            try {
                user_name = dataSet.optJSONObject(index).optJSONObject("user").optString("name");
                product_name = dataSet.optJSONObject(index).optJSONArray("products").getJSONObject(0).optString("name");
                price = Helper.formatPrice(dataSet.optJSONObject(index).optDouble("totalPrice"));
                status = dataSet.optJSONObject(index).optString("status");
            } catch (Exception e) {
            }
            tvUserName.setText(user_name);
            tvProductName.setText(product_name);
            tvStatus.setText("Status: " + status);

            // Purchases show the buy icon and a red "- amount"; sales show the sell icon and a "+
            // amount" in the accent color.
            if (jsonProfile.optString("_id").equals(dataSet.optJSONObject(index).optString("userId"))) { // is buy
                ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_order_buy));
                tvAmount.setTextColor(Color.RED);
                tvAmount.setText("Amount: - " + currency + price);
            } else { // is sell
                ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_order_sell));
                tvAmount.setTextColor(getResources().getColor(R.color.colorAccent));
                tvAmount.setText("Amount: + " + currency + price);
            }

            myView.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("CommitTransaction")
                @Override
                public void onClick(View view) {
                    // The id goes through a field because the detail task reads orderId when it
                    // runs.
                    orderId = dataSet.optJSONObject(index).optString("_id");

                    new AsyncTaskOrderDetail().execute();
                }
            });

            return myView;
        }
    }

    /**
     * Reloads from page 1; called when a refresh broadcast arrives.
     */
    public void refresh() {
        Log.e("Refresh", "YES");
        loadData();
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    }

    /**
     * Created and registered in onResume and unregistered in onPause, so refresh broadcasts act
     * only while this fragment is resumed.
     */
    private MyReceiver receiver;

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the instance that onResume registered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver each time, since onPause unregistered the previous one.
        receiver = new MyReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                receiver, new IntentFilter("HISTORY_ALL_REFRESH")
        );
    }
}
