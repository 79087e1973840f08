/*
 * Lists the current user's sell orders page by page, shows one order's details in a dialog, and
 * lets the user change that order's status. On view creation, loadData resets paging and, if the
 * system config cached under JSON_SYSTEM is missing, fetches it first; the order-history task then
 * appends each page to jsonOrder and rebinds the list. Scrolling to the end requests the next
 * page. A row click stores orderId and runs the detail task, whose dialog can open the status
 * dialog. That dialog fills statusUpdate and tvOrderStatus before the update task reads them, so
 * these fields must be set before each task starts. A successful update reloads the list and
 * broadcasts HISTORY_ALL_REFRESH, while the receiver registered in onResume reloads on
 * HISTORY_SELL_REFRESH.
 */
package com.dalnedex.prod.Fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

public class HistorySell extends Fragment {

    /**
     * Created in onResume and unregistered in onPause, so a HISTORY_SELL_REFRESH broadcast reloads
     * the list only while the fragment is resumed.
     */
    private MyReceiver receiver;
    /**
     * jsonSystem holds the config returned by the server or cached in SharedPref. jsonProfile is
     * parsed from the host activity's "jsonProfile" extra and passed on to UserProfile.
     */
    private JSONObject jsonSystem, jsonProfile;
    /**
     * Rows from every page loaded so far, in load order. loadData replaces it with an empty array.
     */
    private JSONArray jsonOrder;
    /**
     * Starts as "$" and is overwritten by the config's currencySymbol. optString gives an empty
     * string when that key is absent.
     */
    private String currency = "$";
    /**
     * pageCount is the next page to request and starts at 1. sumProduct is the total row count
     * last reported by the server. Before the first response it is set to 100.
     */
    private int pageCount, sumProduct;
    private ListView lvOrder;
    private TextView tvMessage;
    /**
     * Status label of the open detail dialog, set just before the update task starts so its result
     * can be written back there.
     */
    private TextView tvOrderStatus;
    /**
     * statusUpdate is the status chosen in the update dialog. orderId is the _id of the last
     * clicked row, which the detail and update tasks build their URLs from.
     */
    private String statusUpdate = "", orderId;

    /**
     * Called by MyReceiver and restarts loading from page 1.
     */
    public void refresh() {
        Log.e("Refresh", "YES");
        loadData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_order_history, container, false);
        // Keeps the soft keyboard hidden while this screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must run before loadData so jsonProfile is ready for the detail dialog's user click. If
        // the extra is missing or malformed, the exception is swallowed and jsonProfile keeps its
        // previous value.
        getIntentData();
        getComponents(view);
        loadData();

        return view;
    }

    private void getIntentData() {
        String profile = getActivity().getIntent().getStringExtra("jsonProfile");
        try {
            jsonProfile = new JSONObject(profile);
        } catch (Exception e) {

        }
    }

    private void getComponents(View view) {
        lvOrder = (ListView) view.findViewById(R.id.lvOrder);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        // Hidden by default and only shown when a history response reports zero orders.
        tvMessage.setVisibility(View.GONE);
    }

    /**
     * Resets paging and starts either the history task directly or the config task, which then
     * chains into it. The list keeps its current adapter until a response supplies a new one.
     */
    private void loadData() {

        // Placeholder total used until the first response, so the scroll check allows ten pages:
        // (100 + 9) / 10 = 10.
        sumProduct = 100;
        pageCount = 1;
        jsonOrder = new JSONArray();

        // A fresh listener is installed on every reload. It reads the fragment fields, so it
        // always sees the current paging state.
        lvOrder.setOnScrollListener(onScrollListener());

        String system = SharedPref.getKey(getActivity(), "JSON_SYSTEM");
        // An empty cached string means no config has been stored yet, so the config must be
        // fetched before the history.
        if (system.length() > 0) {
            try {
                jsonSystem = new JSONObject(system);
                currency = jsonSystem.optString("currencySymbol");

                // If the cached JSON fails to parse, the catch skips this call and nothing is
                // loaded.
                new AsyncTaskOrderHistory().execute();
            } catch (Exception e) {

            }
        } else {
            new AsyncTaskSystemsConfigs().execute();
        }
    }


    /**
     * Triggers loading of the next page when scrolling stops with the last row on screen.
     */
    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int threshold = 1;
                int count = lvOrder.getCount();

                // Checked only when scrolling comes to rest, so one fling cannot start several
                // requests from repeated scroll callbacks.
                if (scrollState == SCROLL_STATE_IDLE) {
                    // With threshold 1 the last row must be visible. For example, with 10 rows the
                    // last visible position must be 9 or more.
                    if (lvOrder.getLastVisiblePosition() >= count - threshold) {
                        // Load the next page once the end of the list is reached
                        int pages = (sumProduct + 9) / 10;

                        // pageCount already points at the next page. With 3 pages the loads run
                        // for pageCount 1 to 3. After page 3 it becomes 4, so 3 >= 4 fails and
                        // loading stops.
                        if (pages >= pageCount) {
                            Log.i("loading more", "loading more data");

                            new AsyncTaskOrderHistory().execute();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisible, int visibleCount, int totalCount) {
            }
        };
    }

    /**
     * Fetches the system config, caches it, then starts the order-history load.
     */
    public class AsyncTaskSystemsConfigs extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            // The user can dismiss the progress dialog early. That is why onPostExecute checks
            // isShowing before dismissing.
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
            JSONObject objResult = null;
            try {
                // Any exception leaves objResult null, which onPostExecute reports as a connection
                // failure.
                objResult = Webservice.Get(Constant.systemsConfigs, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {

            }
            return objResult;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {

            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (result != null) {

                    Log.i("SystemsConfigs", result.toString());

                    jsonSystem = result;
                    // Cached so later loadData calls skip this request and go straight to the
                    // history.
                    SharedPref.putKey(getActivity(), "JSON_SYSTEM", result.toString());
                    currency = result.optString("currencySymbol");

                    // The history load is chained here, so it only starts after the currency
                    // symbol is known.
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
     * Fetches page pageCount of the "sell" order list and appends it to jsonOrder.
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
        protected JSONObject doInBackground(String... arg0) {
            JSONObject objResult = null;
            try {
                // pageCount is read on the background thread when the request is built. It only
                // advances in onPostExecute, after a successful page.
                String sURL = Constant.getListOrder + "option=sell&page=" + pageCount + "&take=";

                Log.i("sURL-OrderList", sURL);

                objResult = Webservice.Get(sURL, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {

            }
            return objResult;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {

            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (result != null) {

                    Log.i("History SELL", result.toString());

                    // The total comes back as text. If "count" is missing, optString gives an
                    // empty string and valueOf throws, which the catch below logs.
                    int count = Integer.valueOf(result.optString("count"));
                    if (count > 0) {
                        JSONArray arrayTemp = result.optJSONArray("items");
                        // Appends rather than replaces, so the list grows page by page until
                        // loadData resets it.
                        for (int i = 0; i < arrayTemp.length(); i++) {
                            jsonOrder.put(arrayTemp.getJSONObject(i));
                        }

                        // A new adapter over the whole accumulated array is set for each page, so
                        // every row is rebound.
                        AdapterOrderHistory adapter = new AdapterOrderHistory(getActivity(), jsonOrder);
                        lvOrder.setAdapter(adapter);

                        // Scrolls back to the end of the previous page. Before the increment, page
                        // 2 gives (2 - 1) * 10 - 1 = 9, the last row of page 1, and page 1 gives
                        // -1.
                        int gvPosition = ((pageCount - 1) * 10) - 1;
                        lvOrder.setSelection(gvPosition);

                        // The server's total replaces the placeholder, so later scroll checks use
                        // the real page count.
                        sumProduct = count;
                        pageCount += 1;

                    } else {
                        // Shown when the server reports no orders. The message is not hidden again
                        // by later loads.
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
     * Binds each order to a row showing the user's name, the first product's name, the total
     * amount and the status.
     */
    public class AdapterOrderHistory extends BaseAdapter {
        private Context context;
        private JSONArray dataSet;

        public AdapterOrderHistory(final Context context,
                                   final JSONArray dataSet) {

            this.context = context;
            this.dataSet = dataSet;
        }

        public int getCount() {
            return dataSet.length();
        }

        /**
         * Items and ids are not used. Clicks are handled by a listener on each row that captures
         * its index.
         */
        public Object getItem(int i) {
            return null;
        }

        public long getItemId(int i) {
            return 0;
        }

        public View getView(final int index, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call. The recycled view passed in is not reused.
            view = LayoutInflater.from(this.context).inflate(R.layout.item_order_history, viewGroup, false);

            TextView tvUserName, tvProductName, tvAmount, tvStatus;
            ImageView ivIcon;

            tvUserName = (TextView) view.findViewById(R.id.tvUserName);
            tvProductName = (TextView) view.findViewById(R.id.tvProductName);
            tvAmount = (TextView) view.findViewById(R.id.tvAmount);
            tvStatus = (TextView) view.findViewById(R.id.tvStatus);
            ivIcon = (ImageView) view.findViewById(R.id.ivIcon);

            String user_name = "";
            String product_name = "";
            String price = "";
            String status = "";

            // Fields are read in order, and the first failure skips the rest. For example, an
            // order without products keeps the user's name but shows an empty product, price and
            // status.
            try {
                user_name = dataSet.optJSONObject(index).optJSONObject("user").optString("name");

                // Only the first product of an order is shown.
                product_name = dataSet.optJSONObject(index).optJSONArray("products")
                        .getJSONObject(0).optString("name");

                price = Helper.formatPrice(dataSet.optJSONObject(index).optDouble("totalPrice"));

                status = dataSet.optJSONObject(index).optString("status");
            } catch (Exception e) {

            }

            tvUserName.setText(user_name);
            tvProductName.setText(product_name);
            // Always prefixed with a plus sign and tinted in the accent color, since every row
            // here is a sale.
            tvAmount.setText("Amount: + " + currency + price);

            ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_order_sell));
            tvAmount.setTextColor(getResources().getColor(R.color.colorAccent));

            tvStatus.setText("Status: " + status);

            view.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("CommitTransaction")
                @Override
                public void onClick(View v) {
                    // Stored in the shared field rather than passed to the task, because the
                    // detail task reads it in doInBackground.
                    orderId = dataSet.optJSONObject(index).optString("_id");

                    new AsyncTaskOrderDetail().execute();

                }
            });

            return view;
        }
    }

    /**
     * Loads the full order for orderId and opens the detail dialog on the main thread.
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
        protected JSONObject doInBackground(String... arg0) {
            JSONObject objResult = null;
            try {
                String sURL = Constant.getOrderDetail + orderId;

                objResult = Webservice.Get(sURL, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {

            }
            return objResult;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {

            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (result != null) {

                    Log.i("OrderDetail", result.toString());

                    // Runs from onPostExecute, so it is on the main thread. An exception thrown
                    // while filling the dialog is caught below and logged.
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
     * Fills the detail dialog from one order's JSON. The status button opens the update dialog,
     * and a tap on the user's name opens that user's profile.
     */
    private void OrderDetailDialog(final Context context, final JSONObject jsonOrder) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_order_detail);
        dialog.setCancelable(true);

        Button btnBack, btnChangeStatus;
        TextView tvTitle, tvAmount, tvStatus, tvCreatedDate,
                tvProductName, tvQuantity, tvPrice,
                tvUserTitle, tvUserName, tvAddress, tvPhone, tvNote;
        ImageView ivProductPhoto, ivUserPhoto;

        btnBack = (Button) dialog.findViewById(R.id.btnBack);

        btnChangeStatus = (Button) dialog.findViewById(R.id.btnChangeStatus);

        tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText("Order Detail");

        tvAmount = (TextView) dialog.findViewById(R.id.tvAmount);
        tvStatus = (TextView) dialog.findViewById(R.id.tvStatus);
        tvCreatedDate = (TextView) dialog.findViewById(R.id.tvCreatedDate);
        tvProductName = (TextView) dialog.findViewById(R.id.tvProductName);
        tvQuantity = (TextView) dialog.findViewById(R.id.tvQuantity);
        tvPrice = (TextView) dialog.findViewById(R.id.tvPrice);
        tvUserTitle = (TextView) dialog.findViewById(R.id.tvUserTitle);
        tvUserName = (TextView) dialog.findViewById(R.id.tvUserName);
        tvAddress = (TextView) dialog.findViewById(R.id.tvAddress);
        tvPhone = (TextView) dialog.findViewById(R.id.tvPhone);
        tvNote = (TextView) dialog.findViewById(R.id.tvNote);

        ivProductPhoto = (ImageView) dialog.findViewById(R.id.ivProductPhoto);
        ivUserPhoto = (ImageView) dialog.findViewById(R.id.ivUserPhoto);

        // The pattern has literal T and Z, so the text is parsed as a plain timestamp with no zone
        // of its own.
        Date createDate = Helper.convertStringToDate(jsonOrder.optString("createdAt"),
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        // The code treats the parsed time as UTC and shifts it by the device zone's offset at that
        // instant. For example, 12:00 with a +2 hour offset shows 14:00.
        int gmtOffset = TimeZone.getDefault().getOffset(createDate.getTime());
        long tempTime = createDate.getTime() + gmtOffset;
        Date trueDate = new Date(tempTime);

        String sCreateDate = Helper.convertDateToString(trueDate, "MM/dd/yyyy HH:mm");

        String totalPrice = Helper.formatPrice(jsonOrder.optDouble("totalPrice"));
        tvAmount.setText(currency + totalPrice);
        tvStatus.setText(jsonOrder.optString("status"));
        tvCreatedDate.setText(sCreateDate);

        // Product name, quantity, unit price and photo all come from the first element of
        // "products" only.
        tvProductName.setText(jsonOrder.optJSONArray("products").optJSONObject(0).optString("name"));
        tvQuantity.setText("Quantity : " + jsonOrder.optJSONArray("products").optJSONObject(0).optString("quantity"));

        String unitPrice = Helper.formatPrice(jsonOrder.optJSONArray("products").optJSONObject(0).optDouble("unitPrice"));
        tvPrice.setText(currency + unitPrice);

        Glide.with(this).load(jsonOrder.optJSONArray("products").optJSONObject(0).optString("mainImageUrl")).into(ivProductPhoto);

        // The order's "user" object is shown under the buyer heading.
        tvUserTitle.setText("BUYER INFORMATION");
        tvUserName.setText(jsonOrder.optJSONObject("user").optString("name"));
        Glide.with(this).load(jsonOrder.optJSONObject("user").optString("avatarUrl")).into(ivUserPhoto);

        tvAddress.setText(jsonOrder.optString("address"));
        tvPhone.setText(jsonOrder.optString("phoneNumber"));
        tvNote.setText(jsonOrder.optString("note"));

        View.OnClickListener event = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves all three views, and the clicked view is told apart by
                // identity.
                if (v == btnBack) {
                    dialog.cancel();
                } else if (v == btnChangeStatus) {
                    // This status label is passed on so the update task can write the new status
                    // straight into this open dialog.
                    UpdateOrderStatusDialog(context, tvStatus);
                } else if (v == tvUserName) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), UserProfile.class);
                    // The target activity receives the order's user id under the key SellerID,
                    // together with the fragment's profile JSON.
                    intent.putExtra("SellerID", jsonOrder.optJSONObject("user").optString("_id"));
                    intent.putExtra("ObjectUser", jsonProfile.toString());
                    startActivity(intent);
                }
            }
        };

        // The back button calls cancel, so both it and a system dismissal reload the list from
        // page 1.
        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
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
     * Lets the user pick one of five statuses, pre-selecting the one that matches the current
     * label.
     */
    private void UpdateOrderStatusDialog(final Context context, final TextView tvStatus) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_update_order_status);
        dialog.setCancelable(true);

        Button btnBack, btnSubmit;
        TextView tvTitle;
        final RadioButton rbPending, rbShipping, rbCancelled, rbRefunded, rbFinished;

        btnBack = (Button) dialog.findViewById(R.id.btnBack);
        tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText("Update order status");

        rbPending = (RadioButton) dialog.findViewById(R.id.rbPending);
        rbShipping = (RadioButton) dialog.findViewById(R.id.rbShipping);
        rbCancelled = (RadioButton) dialog.findViewById(R.id.rbCancelled);
        rbRefunded = (RadioButton) dialog.findViewById(R.id.rbRefunded);
        rbFinished = (RadioButton) dialog.findViewById(R.id.rbFinished);
        btnSubmit = (Button) dialog.findViewById(R.id.btnSubmit);

        // Cleared on each opening, so a submit with no button checked sends an empty status.
        statusUpdate = "";
        // The match is exact, so the server's lowercase values are expected. Any other text leaves
        // every button unchecked.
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

        View.OnClickListener event = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == btnBack) {
                    dialog.cancel();
                } else if (v == btnSubmit) {
                    // Maps the checked button back to the lowercase value sent to the server.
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

                    // Saved to a field so onPostExecute, which runs later, knows which label to
                    // update.
                    tvOrderStatus = tvStatus;

                    new AsyncTaskUpdateOrderStatus().execute();
                }
            }
        };

        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        };

        btnSubmit.setOnClickListener(event);
        btnBack.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);

        dialog.show();

    }

    /**
     * Sends the chosen status for orderId with a PUT, then refreshes both this list and the
     * all-history list.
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
        protected JSONObject doInBackground(String... arg0) {
            JSONObject objResult = null;
            try {
                JSONObject jsonRequest = new JSONObject();
                // The body is a single-field JSON object, such as {"status":"shipping"}.
                jsonRequest.put("status", statusUpdate);

                // The URL template contains the literal text orderId, which is replaced by the
                // clicked order's id.
                String sURL = Constant.updateOrderStatus.replace("orderId", orderId);
                Log.e("URL", sURL);

                objResult = Webservice.Put(sURL,
                        jsonRequest.toString(),
                        SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {

            }
            return objResult;
        }

        @Override
        protected void onPostExecute(final JSONObject result) {

            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                if (result != null) {

                    Log.i("UpdateOrderStatus", result.toString());

                    String status = result.optString("status");
                    // An empty or missing "status" in the response is treated as a failure and
                    // only logged, with no toast.
                    if (status.length() > 0) {
                        tvOrderStatus.setText(status);
                        Helper.showToastMsg(getActivity(), "Updated order status successfully!");
                        // Reloads from page 1, so the list shows the new status.
                        loadData();

                        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getActivity());
                        // Tells the screen listening for HISTORY_ALL_REFRESH to reload as well.
                        Intent intent = new Intent("HISTORY_ALL_REFRESH");
                        lbm.sendBroadcast(intent);
                    } else {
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

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is only active while the
        // fragment is in the foreground.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is created on each resume, and onPause unregisters that same instance.
        receiver = new MyReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("HISTORY_SELL_REFRESH"));
    }

    /**
     * Reloads the list when a HISTORY_SELL_REFRESH broadcast arrives.
     */
    private class MyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent i) {
            refresh();
        }

    }


}
