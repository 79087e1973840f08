/*
 * Shows the signed-in user's notifications as a list that loads one page at a time, and opens a
 * follow-up screen when a row is tapped. loadData starts AsyncTaskNotificationsList, which appends
 * each fetched page to jsonNotification and rebinds AdapterNotifications. A row tap stores its ids
 * in fields and starts AsyncTaskReadNotification, which marks the row read by PUT. On success it
 * opens an order dialog through AsyncTaskOrderDetail, a UserProfile activity, or an HTML dialog.
 * In the seller order dialog, UpdateOrderStatusDialog and AsyncTaskUpdateOrderStatus change the
 * order status and write the server's answer back into the dialog.
 */
package com.dalnedex.prod.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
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

public class Notification extends Fragment {
    private Button btnBack;
    private ListView lvData;
    private TextView tvMessage;
    /**
     * sumProduct holds the total from the server's "count" field and pageCount the 1-based number
     * of the next page to request. Together they decide in the scroll listener whether another
     * page may be loaded.
     */
    private int sumProduct,pageCount;
    /**
     * Parsed copy of the stored JSON_SYSTEM string; only its currencySymbol is read, in loadData.
     */
    private JSONObject jsonSystem;
    /**
     * Accumulates the items of every page loaded so far; each new adapter is built over this whole
     * array, not over the latest page alone.
     */
    private JSONArray jsonNotification;
    /**
     * Raw profile JSON string read from shared preferences; it is forwarded unchanged as the
     * "ObjectUser" extra whenever a UserProfile screen is opened.
     */
    private String sProfile = "";
    /**
     * readId, orderId, userReviewID and systemContent pass data from a row's click handler to the
     * background tasks and dialogs. The handler must set them before starting
     * AsyncTaskReadNotification, because the tasks read them when they run and take no parameters.
     */
    private String currency = "$", readId = "", orderId = "", userReviewID = "", systemContent = "";
    /**
     * eventName selects the branch taken after the read request and after the order fetch;
     * statusUpdate is the value sent as "status" by AsyncTaskUpdateOrderStatus.
     */
    private String eventName = "",statusUpdate = "";
    /**
     * Last list task started by the scroll listener, kept so a new page request is not started
     * while that one is still running.
     */
    private AsyncTaskNotificationsList loadTask;
    /**
     * Status view of the open seller order dialog, set just before AsyncTaskUpdateOrderStatus
     * starts so its onPostExecute knows which view to update.
     */
    private TextView tvOrderStatus;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        // Keeps the soft keyboard hidden while this screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Must run before loadData, which reads and changes lvData and tvMessage.
        getComponents(view);
        loadData();

        return view;
    }

    private void getComponents(View view) {
        // The back button lives in the host activity's layout, not in this fragment's view, so it
        // is looked up through getActivity() and hidden while this screen is shown.
        btnBack = (Button)getActivity().findViewById(R.id.btnBack);
        btnBack.setVisibility(View.GONE);

        lvData = (ListView)view.findViewById(R.id.lvData);
        tvMessage = (TextView)view.findViewById(R.id.tvMessage);
        tvMessage.setVisibility(View.GONE);
    }

    private void loadData() {
        sProfile = SharedPref.getKey(getActivity(), "JSON_PROFILE");

        String system = SharedPref.getKey(getActivity(), "JSON_SYSTEM");
        // currency keeps "$" when no system JSON is stored or parsing fails. If the JSON parses
        // but has no currencySymbol, optString returns "" and prices then show with no symbol.
        if (system.length() > 0) {
            try {
                jsonSystem = new JSONObject(system);

                this.currency = jsonSystem.optString("currencySymbol");
            }
            catch (Exception ex) {}
        }

        // An empty stored EMAIL is taken as logged out: the list is cleared, a login prompt is
        // shown, and no request is made.
        if (SharedPref.getKey(getActivity(), "EMAIL").equals("")) {
            tvMessage.setText("Please login to continue.");
            tvMessage.setVisibility(View.VISIBLE);
            lvData.setAdapter(null);
        }
        else {
            tvMessage.setVisibility(View.GONE);

            // Seeds the scroll guard before the first response arrives. With sumProduct 100, (100
            // + 9) / 10 = 10 pages are allowed until the real count replaces it.
            sumProduct = 100;pageCount = 1;
            jsonNotification = new JSONArray();
            // The listener reads sumProduct, pageCount and loadTask, so these are reset just above
            // before it is attached.
            lvData.setOnScrollListener(onScrollListener());
            // This first request is not stored in loadTask, so the scroll guard only sees tasks
            // that the listener itself starts.
            new AsyncTaskNotificationsList().execute();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private AbsListView.OnScrollListener onScrollListener() {

        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A threshold of 1 means the last row must be visible before another page is
                // requested.
                final int threshold = 1;

                int count = lvData.getCount();

                // Load the next page once scrolling stops at the end of the list
                if(scrollState == SCROLL_STATE_IDLE){
                    // (sumProduct + 9) / 10 rounds the total up to whole pages of ten. For a count
                    // of 25 that gives 3, so pages 1 to 3 may load and the request stops once
                    // pageCount reaches 4. The last condition allows only one scroll-started
                    // request at a time.
                    if(lvData.getLastVisiblePosition() >= count - threshold && (sumProduct + 9) / 10 >= pageCount
                            && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
                        Log.i("loading more","loading more data");
                        loadTask = new AsyncTaskNotificationsList();
                        loadTask.execute();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
        };
    }

    /**
     * Adapter over the shared notification array. Each row's layout, avatar source, label and
     * click action are chosen from the item's "event" field.
     */
    public class AdapterNotifications extends BaseAdapter{
        private Context context;
        private JSONArray dataSet;

        public AdapterNotifications(Context context,JSONArray _dataSet) {
            this.context = context;
            this.dataSet = _dataSet;
        }

        @Override
        public int getCount() {
            return dataSet.length();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int index, View view, ViewGroup viewGroup) {
            // Inflates a fresh row on every call and does not reuse the recycled view argument;
            // all lookups below are on that new row.
            View myView = LayoutInflater.from(context).inflate(R.layout.item_notification, viewGroup, false);
            TextView tvSellerName = (TextView)myView.findViewById(R.id.tvSellerName);
            TextView tvEvent = (TextView)myView.findViewById(R.id.tvEvent);
            TextView tvContent = (TextView)myView.findViewById(R.id.tvContent);
            TextView tvDateTime = (TextView)myView.findViewById(R.id.tvDateTime);

            ImageView ivAvatar = (ImageView)myView.findViewById(R.id.ivAvatar);

            String event = dataSet.optJSONObject(index).optString("event");
            String text = dataSet.optJSONObject(index).optString("text");
            String updatedAt = dataSet.optJSONObject(index).optString("updatedAt");
            // Writing readId here means the field only reflects the last row bound. Each click
            // handler sets it again from its own row before the read request, so the tapped row is
            // what gets marked read.
            readId  = dataSet.optJSONObject(index).optString("_id");

            Date now = new Date();
            Date createDate = Helper.convertStringToDate(updatedAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

            // Adds the device time zone's offset at that instant to the parsed time before
            // formatting. For example, at a zone offset of +7 hours, 25200000 ms are added.
            int gmtOffset = TimeZone.getDefault().getOffset(createDate.getTime());
            long realDateTime = createDate.getTime() + gmtOffset;

            Date trueDate = new Date(realDateTime);
            String timeData =  Helper.convertDateToString(trueDate, "MM/dd/yyyy HH:mm");

            // 86400000 ms is 24 hours. Items newer than that show only HH:mm, older ones show the
            // full MM/dd/yyyy HH:mm.
            if (now.getTime() - trueDate.getTime() < 86400000) {
                timeData =  Helper.convertDateToString(trueDate, "HH:mm");
            }

            tvContent.setText(text);
            tvDateTime.setText(timeData);

            // A new order shows the buyer from meta.buyer. Tapping it remembers meta.order._id so
            // that, after the read request, the order is fetched and shown in the seller view.
            if (event.equals("NEW_ORDER")) {
                String avatar = dataSet.optJSONObject(index).optJSONObject("meta").optJSONObject("buyer").optString("avatarUrl");
                String name = dataSet.optJSONObject(index).optJSONObject("meta").optJSONObject("buyer").optString("name");

                Glide.with(getActivity()).load(avatar).into(ivAvatar);
                tvSellerName.setText(name);
                tvEvent.setText("New order");

                myView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        eventName = "NEW_ORDER";
                        readId = dataSet.optJSONObject(index).optString("_id");
                        orderId = dataSet.optJSONObject(index).optJSONObject("meta").optJSONObject("order").optString("_id");
                        new AsyncTaskReadNotification().execute();
                    }
                });
            }
            else if (event.equals("ORDER_CHANGED_STATUS")) {
                // For a status change the seller from meta.seller is shown. The tap also remembers
                // meta.order._id, and the order ends up in the buyer view.
                String avatar = dataSet.optJSONObject(index).optJSONObject("meta").optJSONObject("seller").optString("avatarUrl");
                String name = dataSet.optJSONObject(index).optJSONObject("meta").optJSONObject("seller").optString("name");

                Glide.with(getActivity()).load(avatar).into(ivAvatar);
                tvSellerName.setText(name);
                tvEvent.setText("Order changed status");

                myView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        eventName = "ORDER_CHANGED_STATUS";
                        readId = dataSet.optJSONObject(index).optString("_id");
                        orderId = dataSet.optJSONObject(index).optJSONObject("meta").optJSONObject("order").optString("_id");
                        new AsyncTaskReadNotification().execute();
                    }
                });
            }
            else if (event.equals("NEW_REVIEW")) {
                // Reviews show the review owner. A tap keeps meta.review.owner._id, which is later
                // passed as the "SellerID" extra to the profile screen.
                String avatar = dataSet.optJSONObject(index).optJSONObject("meta").optJSONObject("review").optJSONObject("owner").optString("avatarUrl");
                String name = dataSet.optJSONObject(index).optJSONObject("meta").optJSONObject("review").optJSONObject("owner").optString("name");

                Glide.with(getActivity()).load(avatar).into(ivAvatar);
                tvSellerName.setText(name);
                tvEvent.setText("New review");

                myView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        eventName = "NEW_REVIEW";
                        readId = dataSet.optJSONObject(index).optString("_id");
                        userReviewID = dataSet.optJSONObject(index).optJSONObject("meta").optJSONObject("review").optJSONObject("owner").optString("_id");
                        new AsyncTaskReadNotification().execute();
                    }
                });
            }
            else {
                // Any other event value, including a missing one, is treated as a system
                // notification with a fixed "Admin" label and no avatar load. Its tap keeps
                // meta.body as the HTML to show.
                tvSellerName.setText("Admin");
                tvEvent.setText("System notification");

                myView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        eventName = "SYSTEM_NOTIFICATION";
                        readId = dataSet.optJSONObject(index).optString("_id");
                        systemContent = dataSet.optJSONObject(index).optJSONObject("meta").optString("body");
                        new AsyncTaskReadNotification().execute();
                    }
                });
            }

            return myView;
        }
    }

    /**
     * Fetches page pageCount of the notification list, appends its items to jsonNotification and
     * rebinds the list. On a non-empty response it advances pageCount, so the next run asks for
     * the following page.
     */
    public class AsyncTaskNotificationsList extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            // Runs on the UI thread after cancellation in place of onPostExecute, so the progress
            // bar is dismissed here as well.
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... arg0) {
            try {
                // Builds the query from the current page. With pageCount 2 the URL ends in
                // "page=2&take=", with no value after take.
                String sURL = Constant.getListNotification + "page=" + pageCount + "&take=";
                return Webservice.Get(sURL, SharedPref.getKey(getActivity(),"TOKEN"));
            }
            catch (Exception ex) { return null; }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if(progressBar.isShowing()) {
                progressBar.dismiss();
            }

            try {
                if (result != null) {
                    Log.i("GetNotification", result.toString());
                    // The "count" field is read as the total used by the paging guard. A missing
                    // field gives 0 and is handled like an empty list.
                    int count = result.optInt("count");

                    if (count > 0) {
                        JSONArray arrayTemp = result.optJSONArray("items");

                        // Items are appended in server order after those of earlier pages. A count
                        // above 0 with no "items" array makes arrayTemp null and lands in the
                        // catch below.
                        for (int i = 0; i < arrayTemp.length(); i++) {
                            jsonNotification.put(arrayTemp.getJSONObject(i));
                        }

                        // A new adapter over the full accumulated array replaces the old one. That
                        // resets the scroll position, which the setSelection call below then
                        // moves.
                        AdapterNotifications adapter = new AdapterNotifications(getActivity(),jsonNotification);
                        lvData.setAdapter(adapter);

                        // Points at the last row of the pages loaded before this one. With
                        // pageCount 3 it is (3 - 1) * 10 - 1 = 19, the last of the first 20 rows;
                        // on the first page it is -1.
                        int gvPosition = ((pageCount - 1) *10) - 1;
                        lvData.setSelection(gvPosition);

                        sumProduct = count;
                        // pageCount only advances on a non-empty response, so a failed or empty
                        // fetch asks for the same page again on the next scroll to the end.
                        pageCount += 1;
                        tvMessage.setText("Please login to continue.");
                        tvMessage.setVisibility(View.GONE);
                    }
                    else {
                        // A count of 0 clears the list and shows the empty message, even if
                        // earlier pages had been shown.
                        lvData.setAdapter(null);
                        tvMessage.setText("No notification yet.");
                        tvMessage.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    Log.e("GetNotification-ERROR","Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            }
            catch (Exception ex) {
                Log.e("GetNotification-ERROR",ex.toString());
            }
        }
    }

    /**
     * Marks the tapped notification as read by sending an empty JSON object with PUT. Only when a
     * response arrives does it open the follow-up screen chosen by eventName.
     */
    public class AsyncTaskReadNotification extends AsyncTask<String, Void, JSONObject> {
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
            try {
                JSONObject jsonBody = new JSONObject();
                // The "readId" text inside the configured URL template is replaced with the id of
                // the tapped row.
                String sURL = Constant.readNotification.replace("readId", readId);
                Log.e("URL",sURL);
                return Webservice.Put(sURL, jsonBody.toString(), SharedPref.getKey(getActivity(),"TOKEN"));
            }
            catch (Exception ex) { return null;}
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if(progressBar.isShowing()) {
                progressBar.dismiss();
            }

            try {
                if (result != null) {
                    Log.i("Read Notification", result.toString());

                    // Order events need the full order first, so a second request is chained.
                    // Review and system events already hold what they need in userReviewID or
                    // systemContent.
                    if (eventName.equals("NEW_ORDER") || eventName.equals("ORDER_CHANGED_STATUS")) {
                        new AsyncTaskOrderDetail().execute();
                    }
                    else if (eventName.equals("NEW_REVIEW")) {
                        Intent i = new Intent();
                        i.setClass(getActivity(), UserProfile.class);
                        i.putExtra("SellerID", userReviewID);
                        i.putExtra("ObjectUser", sProfile);
                        startActivity(i);
                    }
                    else if (eventName.equals("SYSTEM_NOTIFICATION")) {
                        NotificationDetailDialog(getActivity());
                    }
                }
                else {
                    Log.e("Read Notification-ERROR","Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            }
            catch (Exception ex) {
                Log.e("Read Notification-ERROR",ex.toString());
            }
        }
    }

    /**
     * Fetches the order named by orderId and opens the seller or buyer detail dialog depending on
     * which event was tapped.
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
            try {
                // The order id is appended directly to the configured base URL.
                String sURL = Constant.getOrderDetail + orderId;
                return Webservice.Get(sURL, SharedPref.getKey(getActivity(),"TOKEN"));
            }
            catch (Exception ex) { return null;}
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if(progressBar.isShowing()) {
                progressBar.dismiss();
            }

            try {
                if (result != null) {
                    Log.i("OrderDetail", result.toString());

                    // NEW_ORDER opens the seller view, which has buyer details and a status
                    // button. ORDER_CHANGED_STATUS, the only other event that reaches here, opens
                    // the buyer view.
                    if (eventName.equals("NEW_ORDER")) {
                        SellOrderDetailDialog(getActivity(), result);
                    }
                    else {
                        BuyOrderDetailDialog(getActivity(), result);
                    }
                }
                else {
                    Log.e("OrderDetail-ERROR","Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            }
            catch (Exception ex) {
                Log.e("OrderDetail-ERROR",ex.toString());
            }
        }
    }

    /**
     * Sends the status chosen in UpdateOrderStatusDialog for the order in orderId. On success it
     * writes the status returned by the server into tvOrderStatus.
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
            try {
                JSONObject jsonBody = new JSONObject();
                // The request body is {"status": statusUpdate}, for example {"status":"shipping"}.
                jsonBody.put("status",statusUpdate);

                // The "orderId" text inside the configured URL template is replaced with the
                // current order id.
                String sURL = Constant.updateOrderStatus.replace("orderId",orderId);
                Log.e("URL",sURL);
                return Webservice.Put(sURL, jsonBody.toString(), SharedPref.getKey(getActivity(),"TOKEN"));
            }
            catch (Exception ex) { return null; }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if(progressBar.isShowing()) {
                progressBar.dismiss();
            }

            try {
                if (result != null) {
                    Log.i("UpdateOrderStatus", result.toString());

                    // Success is judged by a non-empty "status" in the response. The server's
                    // value, not the one sent, is shown; that text is also what the next status
                    // dialog preselects from.
                    if (result.optString("status").length() > 0) {
                        tvOrderStatus.setText(result.optString("status"));
                        Helper.showToastMsg(getActivity(),"Updated order status successfully!");
                    }
                    else {
                        // A response without a status is only logged; the user sees no message in
                        // this case.
                        Log.e("UpdateOrderStatus-ERROR","Connection Time Out");
                    }
                }
                else {
                    Log.e("UpdateOrderStatus-ERROR","Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            }
            catch (Exception ex) {
                Log.e("UpdateOrderStatus-ERROR",ex.toString());
            }
        }
    }

    /**
     * Buyer-side order dialog: shows total, status, date, the first product and the seller, with
     * the status button and buyer block hidden. Tapping the seller's name opens UserProfile with
     * the seller's _id.
     */
    private void BuyOrderDetailDialog(Context context, JSONObject jsonOrder) {
        // custom dialog
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_order_detail);
        dialog.setCancelable(true);

        Button btnBack = (Button) dialog.findViewById(R.id.btnBack);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle); tvTitle.setText("Order Detail");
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
        Button btnChangeStatus = (Button) dialog.findViewById(R.id.btnChangeStatus); btnChangeStatus.setVisibility(View.GONE);
        LinearLayout llBuyerInfo = (LinearLayout) dialog.findViewById(R.id.llBuyerInfo); llBuyerInfo.setVisibility(View.GONE);

        // Same time zone shift as the list rows: the device offset at that instant is added to the
        // parsed createdAt before formatting.
        Date createDate = Helper.convertStringToDate(jsonOrder.optString("createdAt"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        int gmtOffset = TimeZone.getDefault().getOffset(createDate.getTime());
        long tempTime = createDate.getTime() + gmtOffset;
        Date trueDate = new Date(tempTime);
        String sCreateDate = Helper.convertDateToString(trueDate, "MM/dd/yyyy HH:mm");
        String totalPrice = Helper.formatPrice(jsonOrder.optDouble("totalPrice"));

        tvAmount.setText(currency + totalPrice);
        tvStatus.setText(jsonOrder.optString("status"));
        tvCreatedDate.setText(sCreateDate);
        // Only the first entry of "products" is shown; further products in the order are not
        // displayed.
        tvProductName.setText(jsonOrder.optJSONArray("products").optJSONObject(0).optString("name"));
        tvQuantity.setText("Quantity : " + jsonOrder.optJSONArray("products").optJSONObject(0).optString("quantity"));
        String unitPrice = Helper.formatPrice(jsonOrder.optJSONArray("products").optJSONObject(0).optDouble("unitPrice"));
        tvPrice.setText(currency + unitPrice);
        Glide.with(this).load(jsonOrder.optJSONArray("products").optJSONObject(0).optString("mainImageUrl")).into(ivProductPhoto);
        tvUserTitle.setText("SELLER INFORMATION");
        tvUserName.setText(jsonOrder.optJSONObject("seller").optString("name"));
        Glide.with(this).load(jsonOrder.optJSONObject("seller").optString("avatarUrl")).into(ivUserPhoto);

        View.OnClickListener event = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // One listener serves both views and tells them apart by identity with the clicked
                // view.
                if (v == btnBack) {
                    dialog.cancel();
                }
                else if (v == tvUserName) {
                    Intent i = new Intent();
                    i.setClass(getActivity(), UserProfile.class);
                    i.putExtra("SellerID",jsonOrder.optJSONObject("seller").optString("_id"));
                    i.putExtra("ObjectUser",sProfile);
                    startActivity(i);
                }
            }
        };

        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {

            }
        };
        tvUserName.setOnClickListener(event);
        btnBack.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);
        dialog.show();
    }

    /**
     * Seller-side order dialog: shows the buyer from "user" along with address, phone and note.
     * The change-status button opens UpdateOrderStatusDialog with this dialog's status view.
     */
    private void SellOrderDetailDialog(Context context, JSONObject jsonOrder) {
        // custom dialog
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_order_detail);
        dialog.setCancelable(true);

        Button btnBack = (Button) dialog.findViewById(R.id.btnBack);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle); tvTitle.setText("Order Detail");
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
        TextView tvAddress = (TextView) dialog.findViewById(R.id.tvAddress);
        TextView tvPhone = (TextView) dialog.findViewById(R.id.tvPhone);
        TextView tvNote = (TextView) dialog.findViewById(R.id.tvNote);

        Date createDate = Helper.convertStringToDate(jsonOrder.optString("createdAt"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        int gmtOffset = TimeZone.getDefault().getOffset(createDate.getTime());
        long tempTime = createDate.getTime() + gmtOffset;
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
        // The same layout as the buyer dialog is reused; only the heading and the source object
        // ("user" instead of "seller") differ.
        tvUserTitle.setText("BUYER INFORMATION");
        tvUserName.setText(jsonOrder.optJSONObject("user").optString("name"));
        Glide.with(this).load(jsonOrder.optJSONObject("user").optString("avatarUrl")).into(ivUserPhoto);
        tvAddress.setText(jsonOrder.optString("address"));
        tvPhone.setText(jsonOrder.optString("phoneNumber"));
        tvNote.setText(jsonOrder.optString("note"));

        View.OnClickListener event = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v == btnBack) {
                    dialog.cancel();
                }
                else if (v == btnChangeStatus) {
                    // Passes this dialog's status view along so the update result can be written
                    // back into it while the dialog stays open.
                    UpdateOrderStatusDialog(context, tvStatus);
                }
                else if (v == tvUserName) {
                    Intent i = new Intent();
                    i.setClass(getActivity(), UserProfile.class);
                    // The buyer's id is sent under the same "SellerID" extra that the other
                    // profile openings use.
                    i.putExtra("SellerID",jsonOrder.optJSONObject("user").optString("_id"));
                    i.putExtra("ObjectUser",sProfile);
                    startActivity(i);
                }
            }
        };

        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {

            }
        };
        btnChangeStatus.setOnClickListener(event);
        tvUserName.setOnClickListener(event);
        btnBack.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);
        dialog.show();
    }

    /**
     * Shows the HTML body of a system notification in a WebView. It opens only after the read
     * request succeeded, with the content left in systemContent by the row's click handler.
     */
    private void NotificationDetailDialog(Context context) {
        // custom dialog
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_notification_detail);
        dialog.setCancelable(true);

        Button btnBack = (Button) dialog.findViewById(R.id.btnBack);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle); tvTitle.setText("Notification Detail");

        WebView webview = (WebView) dialog.findViewById(R.id.wvData);
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        // The string is loaded as HTML with an empty base URL, UTF-8 encoding and JavaScript
        // enabled in the settings above.
        webview.loadDataWithBaseURL("", systemContent, "text/html", "UTF-8", "");

        View.OnClickListener event = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v == btnBack) {
                    dialog.cancel();
                }
            }
        };

        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {

            }
        };

        btnBack.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);
        dialog.show();
    }

    /**
     * Lets the seller choose one of five statuses, preselected from the current status text, and
     * submits it through AsyncTaskUpdateOrderStatus. The dialog stays open after submit.
     */
    private void UpdateOrderStatusDialog(Context context, TextView tvStatus) {
        // custom dialog
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_update_order_status);
        dialog.setCancelable(true);

        Button btnBack = (Button) dialog.findViewById(R.id.btnBack);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle); tvTitle.setText("Update order status");
        final RadioButton rbPending = (RadioButton) dialog.findViewById(R.id.rbPending);
        final RadioButton rbShipping = (RadioButton) dialog.findViewById(R.id.rbShipping);
        final RadioButton rbCancelled = (RadioButton) dialog.findViewById(R.id.rbCancelled);
        final RadioButton rbRefunded = (RadioButton) dialog.findViewById(R.id.rbRefunded);
        final RadioButton rbFinished = (RadioButton) dialog.findViewById(R.id.rbFinished);
        Button btnSubmit = (Button) dialog.findViewById(R.id.btnSubmit);

        // Cleared so a value left from an earlier dialog cannot be sent when no radio button is
        // checked.
        statusUpdate = "";

        // Preselection needs an exact lowercase match. Any other status text leaves every button
        // unchecked.
        if (tvStatus.getText().toString().equals("pending")) {
            rbPending.setChecked(true);
        }
        else if (tvStatus.getText().toString().equals("shipping")) {
            rbShipping.setChecked(true);
        }
        else if (tvStatus.getText().toString().equals("cancelled")) {
            rbCancelled.setChecked(true);
        }
        else if (tvStatus.getText().toString().equals("refunded")) {
            rbRefunded.setChecked(true);
        }
        else if (tvStatus.getText().toString().equals("finished")) {
            rbFinished.setChecked(true);
        }

        View.OnClickListener event = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v == btnBack) {
                    dialog.cancel();
                }
                else if (v == btnSubmit) {
                    // Maps the checked button to the status string sent to the server; the first
                    // checked button in this order wins.
                    if (rbPending.isChecked()) {
                        statusUpdate = "pending";
                    }
                    else if (rbShipping.isChecked()) {
                        statusUpdate = "shipping";
                    }
                    else if (rbCancelled.isChecked()) {
                        statusUpdate = "cancelled";
                    }
                    else if (rbRefunded.isChecked()) {
                        statusUpdate = "refunded";
                    }
                    else if (rbFinished.isChecked()) {
                        statusUpdate = "finished";
                    }

                    // With nothing checked, statusUpdate stays empty and no request is made.
                    if (statusUpdate.length() > 0) {
                        // Must be assigned before the task starts, because its onPostExecute
                        // writes the returned status into this field's view.
                        tvOrderStatus = tvStatus;
                        new AsyncTaskUpdateOrderStatus().execute();
                    }
                }
            }
        };

        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {

            }
        };
        btnSubmit.setOnClickListener(event);
        btnBack.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);
        dialog.show();
    }
}
