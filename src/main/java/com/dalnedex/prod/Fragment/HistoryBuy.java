/*
 * Shows a paged list of the user's purchase orders, fetched with "option=buy", and a detail dialog
 * for any tapped order. onCreateView reads the profile from the hosting activity's intent, binds
 * the views and calls loadData. loadData resets paging and uses the system config cached in
 * SharedPref, or fetches and caches it first, before requesting order pages. Scrolling to the
 * bottom requests the next page, and tapping a row fetches that order's detail. The async tasks
 * share pageCount, sumProduct, jsonOrder, currency and orderId with the fragment. While resumed, a
 * local "HISTORY_BUY_REFRESH" broadcast reloads the list from page 1.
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

public class HistoryBuy extends Fragment {
    /**
     * jsonSystem holds the parsed system config. jsonProfile comes from the "jsonProfile" intent
     * extra and is forwarded to UserProfile as "ObjectUser".
     */
    private JSONObject jsonSystem,jsonProfile;
    /**
     * Holds the orders of every page loaded so far, in arrival order; loadData replaces it with an
     * empty array.
     */
    private JSONArray jsonOrder;

    private ListView lvOrder;
    private TextView tvMessage;
    /**
     * The currency prefix stays "$" until a config supplies "currencySymbol". orderId is written
     * by a row click and read by AsyncTaskOrderDetail on its background thread.
     */
    private String currency = "$",orderId;
    /**
     * The 1-based page number that the next order-history request will ask for; it is incremented
     * only after a page that returns a positive count.
     */
    private int pageCount;
    /**
     * The server's total order count. Starting it at 100 lets the scroll check allow pages up to
     * (100+9)/10 = 10 before the first response sets the real count.
     */
    private int sumProduct;

    /**
     * Created in onResume and unregistered in onPause, so refresh broadcasts arrive only while the
     * fragment is resumed.
     */
    private MyReceiver receiver;

    public HistoryBuy(){}

    /**
     * Called by MyReceiver; it restarts from page 1 rather than appending new orders.
     */
    public void refresh(){
        Log.e("Refresh","YES");
        loadData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_history, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Intent data and views must be ready before loadData, which reads lvOrder right away.
        getIntentData();
        getComponents(view);
        loadData();
        return view;
    }

    /**
     * If the extra is absent or is not valid JSON, the exception is swallowed and jsonProfile
     * keeps its previous value.
     */
    private void getIntentData(){
        String _profile=getActivity().getIntent().getStringExtra("jsonProfile");
        try {
            jsonProfile=new JSONObject(_profile);
        }catch (Exception ex){}
    }

    private void getComponents(View view){
        lvOrder=(ListView) view.findViewById(R.id.lvOrder);
        tvMessage=(TextView) view.findViewById(R.id.tvMessage);
        tvMessage.setVisibility(View.GONE);
    }

    /**
     * Resets paging state and the accumulated orders. The current adapter keeps the old array
     * until the next page arrives and installs a new adapter.
     */
    private void loadData(){
        sumProduct=100;
        pageCount=1;
        jsonOrder=new JSONArray();
        lvOrder.setOnScrollListener(onScrollListener());
        String sytems= SharedPref.getKey(getActivity(),"JSON_SYSTEM");
        // A cached config skips the config request. If the cached text fails to parse, the
        // exception is swallowed and no order request is made.
        if(sytems.length()>0){
            try {
                jsonSystem=new JSONObject(sytems);
                currency=jsonSystem.optString("currencySymbol");
                new AsyncTaskOrderHistory().execute();
            }catch (Exception ex){}
        }else{
            new AsyncTaskSystemsConfigs().execute();
        }
    }

    private AbsListView.OnScrollListener onScrollListener(){
        // A threshold of 1 means paging triggers only when the very last row is visible.
        final int threshold = 1;
        return new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int count = lvOrder.getCount();
                // The check runs only when scrolling settles, not on every scroll frame.
                if (scrollState == SCROLL_STATE_IDLE) {
                    // (sumProduct+9)/10 is the page count rounded up for 10 orders per page. With
                    // count 23 it gives 3, so pages 1 to 3 load; after page 3 pageCount becomes 4
                    // and further scrolling requests nothing.
                    if (lvOrder.getLastVisiblePosition() >= count-threshold && (sumProduct+9)/10>=pageCount) {
                        Log.i("loading more", "loading more data");
                        new AsyncTaskOrderHistory().execute();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        };
    }

    /**
     * Fetches the system config, caches its JSON under "JSON_SYSTEM", takes the currency symbol,
     * then starts the first order-history request.
     */
    public class AsyncTaskSystemsConfigs extends AsyncTask<String,Void,JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar=new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        /**
         * The progress bar is cancelable, and cancelling it ends here with the dialog dismissed.
         */
        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            this.cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String...params) {
            JSONObject jsonObject=null;
            String sURL= Constant.systemsConfigs;
            try{
                // Any exception leaves jsonObject null, which onPostExecute reports as a
                // connection failure.
                jsonObject= Webservice.Get(sURL,SharedPref.getKey(getActivity(),"TOKEN"));
            }catch (Exception ex){}
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if(progressBar.isShowing()){
                progressBar.dismiss();
            }
            try {
                if(jsonObject!=null){
                    Log.i("SystemsConfigs",jsonObject.toString());
                    jsonSystem=jsonObject;
                    SharedPref.putKey(getActivity(),"JSON_SYSTEM",jsonObject.toString());
                    currency=jsonObject.optString("currencySymbol");
                    new AsyncTaskOrderHistory().execute();
                }else{
                    Log.e("SystemsConfigs-ERROR","Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            }catch (Exception ex){
                Log.e("SystemsConfigs-ERROR",ex.toString());
            }
        }
    }

    /**
     * Loads one page of buy orders, appends it to jsonOrder and rebuilds the list adapter; each
     * completed page advances pageCount.
     */
    public class AsyncTaskOrderHistory extends AsyncTask<String,Void,JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar=new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            this.cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String...params) {
            JSONObject jsonObject=null;
            // The page number is read when the task runs, so a page already in flight is requested
            // again if another scroll fires before pageCount increments. The "take" parameter is
            // sent empty.
            String sURL=Constant.getListOrder+"option=buy&page="+pageCount+"&take=";
            Log.i("sURL-OrderList",sURL);
            try{
                jsonObject= Webservice.Get(sURL,SharedPref.getKey(getActivity(),"TOKEN"));
            }catch (Exception ex){}
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if(progressBar.isShowing()){
                progressBar.dismiss();
            }
            try {
                if(jsonObject!=null){
                    Log.i("History BUY",jsonObject.toString());
                    // "count" arrives as a string. If it is missing or not numeric, the
                    // NumberFormatException is caught and logged, and neither the list nor paging
                    // changes.
                    int count=Integer.valueOf(jsonObject.optString("count"));
                    if(count>0){
                        // The new items are appended to those of earlier pages rather than
                        // replacing them.
                        JSONArray arrayTemp=jsonObject.optJSONArray("items");
                        for(int i=0; i<arrayTemp.length(); i++) {
                            jsonOrder.put(arrayTemp.getJSONObject(i));
                        }
                        // A fresh adapter over the whole accumulated array is installed for every
                        // page.
                        AdapterOrderHistory adapter=new AdapterOrderHistory(getActivity(),jsonOrder);
                        lvOrder.setAdapter(adapter);
                        // Keeps the list near where the user stopped: after page 2 loads this is
                        // (2-1)*10-1 = 9, the last row of page 1, and after page 1 it is -1.
                        int gvPosition = ((pageCount - 1) * 10) - 1;
                        lvOrder.setSelection(gvPosition);
                        sumProduct=count;
                        pageCount++;
                    }else{
                        // The empty-state message is shown only when the server reports a count of
                        // 0.
                        tvMessage.setVisibility(View.VISIBLE);
                    }
                }else{
                    Log.e("OrderHistory-ERROR","Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            }catch (Exception ex){
                Log.e("OrderHistory-ERROR",ex.toString());
            }
        }
    }

    /**
     * Renders each order as a fresh row inflated on every call, with no view recycling. Rows are
     * looked up by index in dataSet, so getItem and getItemId return placeholders.
     */
    public class AdapterOrderHistory extends BaseAdapter {
        private Context context;
        private JSONArray dataSet;

        public AdapterOrderHistory (Context c,JSONArray data){
            context=c;
            dataSet=data;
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
            LayoutInflater inflater = LayoutInflater.from(context);
            View myView = inflater.inflate(R.layout.item_order_history, viewGroup, false);

            TextView tvUserName     = (TextView) myView.findViewById(R.id.tvUserName);
            TextView tvProductName  = (TextView) myView.findViewById(R.id.tvProductName);
            TextView tvAmount       = (TextView) myView.findViewById(R.id.tvAmount);
            TextView tvStatus       = (TextView) myView.findViewById(R.id.tvStatus);
            ImageView ivIcon        = (ImageView) myView.findViewById(R.id.ivIcon);

            String user_name   = "";
            String product_name= "";
            String price       = "";
            String status      = "";
            // All four lookups share one try, so the first failure leaves it and every later field
            // empty. For example, an order without "user" shows all four fields blank.
            try {
                user_name=dataSet.optJSONObject(index).optJSONObject("user").optString("name");
                product_name=dataSet.optJSONObject(index).optJSONArray("products").getJSONObject(0).optString("name");
                price=Helper.formatPrice(dataSet.optJSONObject(index).optDouble("totalPrice"));
                status=dataSet.optJSONObject(index).optString("status");
            }catch (Exception ex){}

            tvUserName.setText(user_name);
            tvProductName.setText(product_name);
            // A buy is money spent, so the amount carries a leading minus and is shown in red with
            // the buy icon.
            tvAmount.setText("Amount: - "+currency+price);
            ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_order_buy));
            tvAmount.setTextColor(Color.RED);
            tvStatus.setText("Status: "+status);

            myView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressLint("CommitTransaction")
                public void onClick(View view) {
                    // The id is stored in the shared orderId field before the task starts, because
                    // the task takes no parameters.
                    orderId=dataSet.optJSONObject(index).optString("_id");
                    new AsyncTaskOrderDetail().execute();
                }
            });

            return myView;
        }
    }

    /**
     * Fetches one order's full record by orderId and hands it to OrderDetailDialog on the UI
     * thread.
     */
    public class AsyncTaskOrderDetail extends AsyncTask<String,Void,JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar=new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
            this.cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String...params) {
            JSONObject jsonObject=null;
            try{
                // The URL is the detail endpoint followed directly by the tapped order's id.
                String sURL=Constant.getOrderDetail+orderId;
                jsonObject= Webservice.Get(sURL,SharedPref.getKey(getActivity(),"TOKEN"));
            }catch (Exception ex){}
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if(progressBar.isShowing()){
                progressBar.dismiss();
            }
            try {
                if(jsonObject!=null){
                    Log.i("OrderDetail",jsonObject.toString());
                    OrderDetailDialog(getActivity(),jsonObject);
                }else{
                    Log.e("OrderDetail-ERROR","Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            }catch (Exception ex){
                Log.e("OrderDetail-ERROR",ex.toString());
            }
        }
    }

    /**
     * Builds a full-screen order dialog for the buyer's view. The status button and buyer section
     * are hidden, and seller details are shown instead.
     */
    private void OrderDetailDialog(Context context, final JSONObject jsonOrder){
        final Dialog dialog = new Dialog(context,R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_order_detail);
        dialog.setCancelable(true);

        final Button btnBack                = (Button) dialog.findViewById(R.id.btnBack);
        final TextView   tvTitle            = (TextView) dialog.findViewById(R.id.tvTitle);tvTitle.setText("Order Detail");
        final TextView   tvAmount           = (TextView) dialog.findViewById(R.id.tvAmount);
        final TextView   tvStatus           = (TextView) dialog.findViewById(R.id.tvStatus);
        final TextView   tvCreatedDate      = (TextView) dialog.findViewById(R.id.tvCreatedDate);
        final TextView   tvProductName      = (TextView) dialog.findViewById(R.id.tvProductName);
        final TextView   tvQuantity         = (TextView) dialog.findViewById(R.id.tvQuantity);
        final TextView   tvPrice            = (TextView) dialog.findViewById(R.id.tvPrice);
        final ImageView ivProductPhoto      = (ImageView) dialog.findViewById(R.id.ivProductPhoto);
        final TextView   tvUserTitle        = (TextView) dialog.findViewById(R.id.tvUserTitle);
        final TextView   tvUserName         = (TextView) dialog.findViewById(R.id.tvUserName);
        final ImageView ivUserPhoto         = (ImageView) dialog.findViewById(R.id.ivUserPhoto);
        final Button btnChangeStatus          = (Button) dialog.findViewById(R.id.btnChangeStatus); btnChangeStatus.setVisibility(View.GONE);

        final LinearLayout llBuyerInfo=(LinearLayout) dialog.findViewById(R.id.llBuyerInfo);
        llBuyerInfo.setVisibility(View.GONE);

        // Shift the UTC creation time by the local offset (daylight saving included) for display
        Date createDate=Helper.convertStringToDate(jsonOrder.optString("createdAt"),"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // For example, 12:00 UTC in a zone at +2 hours gives an offset of 7,200,000 ms and
        // displays 14:00.
        int gmtOffset = TimeZone.getDefault().getOffset(createDate.getTime());
        long tempTime=createDate.getTime()+gmtOffset;
        Date trueDate=new Date(tempTime);
        String sCreateDate=Helper.convertDateToString(trueDate,"MM/dd/yyyy HH:mm");

        String totalPrice = Helper.formatPrice(jsonOrder.optDouble("totalPrice"));
        tvAmount.setText(currency+totalPrice);
        tvStatus.setText(jsonOrder.optString("status"));
        tvCreatedDate.setText(sCreateDate);
        // Only the first product of the order is shown, even if the "products" array holds more.
        tvProductName.setText(jsonOrder.optJSONArray("products").optJSONObject(0).optString("name"));
        tvQuantity.setText("Quantity : "+jsonOrder.optJSONArray("products").optJSONObject(0).optString("quantity"));
        String unitPrice = Helper.formatPrice(jsonOrder.optJSONArray("products").optJSONObject(0).optDouble("unitPrice"));
        tvPrice.setText(currency+unitPrice);
        // Glide is tied to this fragment, so image loads follow the fragment's lifecycle.
        Glide.with(this).load(jsonOrder.optJSONArray("products").optJSONObject(0).optString("mainImageUrl")).into(ivProductPhoto);
        tvUserTitle.setText("SELLER INFORMATION");
        tvUserName.setText(jsonOrder.optJSONObject("seller").optString("name"));
        Glide.with(this).load(jsonOrder.optJSONObject("seller").optString("avatarUrl")).into(ivUserPhoto);

        // One listener serves both views and tells them apart by reference identity.
        View.OnClickListener event = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (v == btnBack) {
                    dialog.cancel();
                }else if (v == tvUserName) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), UserProfile.class);
                    // The seller's "_id" and the viewer's profile JSON go to UserProfile as
                    // extras.
                    intent.putExtra("SellerID", jsonOrder.optJSONObject("seller").optString("_id"));
                    intent.putExtra("ObjectUser", jsonProfile.toString());
                    startActivity(intent);
                }
            }
        };

        // Cancelling the dialog needs no cleanup, so this listener does nothing.
        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        };

        tvUserName.setOnClickListener(event);
        btnBack.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);
        dialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, so each receiver is registered exactly once while
        // resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        receiver=new MyReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("HISTORY_BUY_REFRESH")
        );
    }

    /**
     * Reacts to the "HISTORY_BUY_REFRESH" local broadcast by reloading the list from page 1.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    }
}
