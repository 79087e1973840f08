/*
 * Shows a paged grid of the products fetched with userId=me and the stored token, adds the next
 * page when the user scrolls to the end, and lets each item be opened for editing or deleted after
 * a confirmation dialog. loadData resets the paging state and starts the first fetch. When
 * SharedPref has no cached system configuration, it fetches that configuration first, because the
 * currency symbol comes from it. The background tasks share the activity's fields: jsonProduct
 * gathers every loaded item, pageCount is the next page, sumProduct is the server's total count,
 * and productId carries the item chosen for deletion. Editing and deleting both end in loadData,
 * so the grid is rebuilt from page one.
 */
package com.dalnedex.prod.Activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalnedex.prod.R;
import com.dalnedex.prod.Utils.Constant;
import com.dalnedex.prod.Utils.CustomProgressBar;
import com.dalnedex.prod.Utils.Helper;
import com.dalnedex.prod.Utils.SharedPref;
import com.dalnedex.prod.Utils.Webservice;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyProductActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView tvTitle, tvMessage;
    private GridView gvMyProduct;
    private Button btnBack;
    /**
     * pageCount is the next page to request and starts at 1. sumProduct is the total item count
     * last reported by the server; loadData seeds it with 100 until the first page reports the
     * real count.
     */
    private int pageCount, sumProduct;
    /**
     * Every item loaded so far, across all pages. Each new page is appended here, and the adapter
     * is rebuilt over the whole array.
     */
    private JSONArray jsonProduct;
    /**
     * Request code for the edit screen. Any result returned for it triggers a full reload.
     */
    private int REQUEST_UPDATE_PRODUCT=0;
    /**
     * A row's delete button sets productId, and AsyncTaskDeleteProduct reads it. currency is the
     * symbol put in front of every displayed price.
     */
    private String productId = "", currency = "";
    private JSONObject jsonSystem;
    /**
     * The latest scroll-triggered list task. The scroll listener checks it so that a new page is
     * only requested after the previous one has finished.
     */
    private AsyncTaskMyProductList loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_my_product);
        getComponents();
        loadData();
    }

    private void getComponents(){

        tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("My Products");
        gvMyProduct = findViewById(R.id.gvMyProduct);
        tvMessage = findViewById(R.id.tvMessage);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

    }

    /**
     * Clears the gathered items and resets paging to page 1 before fetching. Calling it again
     * after an edit or delete therefore rebuilds the grid rather than appending duplicates.
     */
    private void loadData(){

        tvMessage.setVisibility(View.GONE);
        sumProduct =100;
        pageCount = 1;
        jsonProduct = new JSONArray();

        gvMyProduct.setOnScrollListener(onScrollListener());

        // An empty cached value means the configuration has not been fetched yet. In that case
        // AsyncTaskSystemsConfigs fetches and caches it, then starts the list load itself.
        String system = SharedPref.getKey(MyProductActivity.this, "JSON_SYSTEM");
        if(system.length() > 0){
            try {
                jsonSystem = new JSONObject(system);
                currency = jsonSystem.optString("currencySymbol");
                // The currency is read before the list task starts, so the rows the adapter draws
                // already carry the symbol.
                new AsyncTaskMyProductList().execute();
            }catch (Exception ex){}
        }else{
            new AsyncTaskSystemsConfigs().execute();
        }

    }

    @Override
    public void onClick(View v) {

        // Only the back button has an action here. It finishes the activity whatever the
        // connectivity, because the first operand short-circuits the check.
        if(v == btnBack || Helper.isConnectingToInternet(MyProductActivity.this)){
            if(v == btnBack){
                finish();
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads whenever the edit screen returns, whatever its result code.
        if(requestCode == REQUEST_UPDATE_PRODUCT) {
            loadData();
        }
    }

    private AbsListView.OnScrollListener onScrollListener(){
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Means the list is at the bottom item
                int iTotal = gvMyProduct.getCount();
                int iLast = gvMyProduct.getLastVisiblePosition();

                // A page loads only when the last cell is visible, scrolling has stopped, another
                // page exists and no load is running. (sumProduct+9)/10 is the page count at ten
                // items a page, rounded up. With 23 items it is 3: pages 1 to 3 load, then
                // pageCount becomes 4 and loading stops.
                if(iLast >= iTotal - 1 && scrollState == SCROLL_STATE_IDLE && (sumProduct+9)/10 >= pageCount
                        && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
                    Log.i("loading more", "loading more data");
                    loadTask = new AsyncTaskMyProductList();
                    loadTask.execute();
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        };
    }

    /**
     * Fetches the page named by pageCount, appends it to jsonProduct and advances the paging
     * state. A null result means the request threw, and it is reported as a connection failure.
     */
    public class AsyncTaskMyProductList extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(MyProductActivity.this);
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

            JSONObject json = null;
            try {
                String sUrl = Constant.searchProduct;

                // Only the page number varies between requests; the other filters are sent empty.
                // pageCount only advances after a non-empty response, so a page that failed is
                // requested again on the next qualifying scroll.
                sUrl += "userId="+"me"+"&q="+""+
                        "&lat="+
                        "&lng="+
                        "&city="+
                        "&country="+
                        "&zip="+
                        "&categoryId="+""+
                        "&priceFrom="+""+
                        "&priceTo="+""+
                        "&sort="+
                        "&sortBy="+
                        "&page="+pageCount+
                        "&take=";

                json = Webservice.Get(sUrl, SharedPref.getKey(MyProductActivity.this, "TOKEN"));
            } catch (Exception ex) {
            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }

            try {
                if (json != null) {
                    Log.i("MyProductList", json.toString());

                    // optString returns an empty string when count is absent, and Integer.valueOf
                    // then throws. The catch below logs this and leaves the grid unchanged.
                    int total =Integer.valueOf(json.optString("count"));
                    // A count of zero shows the empty message and removes the grid's adapter.
                    if(total > 0){

                        JSONArray arrayTemp = json.optJSONArray("items");
                        for (int i = 0; i < arrayTemp.length(); i++) {
                            jsonProduct.put(arrayTemp.getJSONObject(i));
                        }

                        // Each page sets a new adapter over the whole gathered array. That resets
                        // the grid's position, which is why setSelection follows.
                        AdapterMyProducts adtProduct = new AdapterMyProducts(MyProductActivity.this, jsonProduct);
                        gvMyProduct.setAdapter(adtProduct);

                        // Moves back near where the new items begin. When page 2 has just loaded,
                        // pageCount is still 2, so this gives 1*10-3 = 7, three cells before item
                        // 10, the first new one.
                        int gvPosition = (pageCount-1)*10-3;

                        gvMyProduct.setSelection(gvPosition);

                        // sumProduct and pageCount change only here, after the items are added.
                        // The scroll check then tests the next page number against the real total.
                        sumProduct = total;
                        pageCount++;
                        tvMessage.setVisibility(View.GONE);

                    }else{
                        tvMessage.setVisibility(View.VISIBLE);
                        gvMyProduct.setAdapter(null);
                    }


                } else {
                    Log.e("MyProductList-ERROR", "Connection Time Out");
                    Helper.showToast(MyProductActivity.this, R.string.connection_failed);
                }
            } catch (final Exception ex) {
                Log.e("MyProductList-ERROR", ex.toString());
            }
        }
    }

    /**
     * Draws each product object of the shared array as a grid cell. getItem and getItemId return
     * placeholders; each cell reads dataSet by index instead.
     */
    public class AdapterMyProducts extends BaseAdapter {

        private Context context;
        private JSONArray dataSet;

        public AdapterMyProducts(Context context, JSONArray dataSet){
            this.context = context;
            this.dataSet = dataSet;
        }

        @Override
        public int getCount() {
            return this.dataSet.length();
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
        public View getView(final int index, View view, ViewGroup parent) {

            // A fresh cell is inflated on every call instead of reusing view. No state, such as
            // the strike-through flag set below, carries over between rows.
            View v = LayoutInflater.from(context).inflate(R.layout.item_my_product, parent, false);

            TextView tvName, tvPrice, tvPriceDiscount, tvIsFeatured;
            ImageView ivPhoto;
            Button btnDelete;

            tvName = v.findViewById(R.id.tvName);
            tvPrice = v.findViewById(R.id.tvPrice);
            tvPriceDiscount = v.findViewById(R.id.tvPriceDiscount);
            tvIsFeatured = v.findViewById(R.id.tvIsFeatured);
            ivPhoto = v.findViewById(R.id.ivPhoto);
            btnDelete = v.findViewById(R.id.btnDelete);

            tvName.setText(dataSet.optJSONObject(index).optString("name"));
            String price = Helper.formatPrice(dataSet.optJSONObject(index).optDouble("price"));
            tvPrice.setText(currency+price);

            // With a discount, the discounted price is shown and the original price is struck
            // through. Without one, only the original price shows.
            boolean discount = dataSet.optJSONObject(index).optBoolean("discount");
            if(discount){
                String priceDiscount = Helper.formatPrice(dataSet.optJSONObject(index).optDouble("discountPrice"));
                tvPriceDiscount.setText(currency+priceDiscount);
                tvPriceDiscount.setVisibility(View.VISIBLE);
                tvPrice.setPaintFlags(tvPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }else{
                tvPriceDiscount.setVisibility(View.GONE);
            }

            String urlImage = dataSet.optJSONObject(index).optString("mainImageUrl");
            // An empty image URL falls back to the category drawable as the photo background.
            if (!urlImage.equals("")) {
                Glide.with(context).load(urlImage).into(ivPhoto);
            } else {
                ivPhoto.setBackgroundResource(R.drawable.img_category);
            }

            // The featured label shows only while featuredTo, parsed with the ISO-style pattern,
            // is later than the current time. It is then displayed as MM/dd/yyyy.
            Boolean isFeatured = dataSet.optJSONObject(index).optBoolean("isFeatured");
            if(isFeatured){
                String expireFeatured = dataSet.optJSONObject(index).optString("featuredTo");
                Date expiry = Helper.convertStringToDate(expireFeatured, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                Date now = new Date();
                if(expiry.getTime() > now.getTime()){
                    expireFeatured = Helper.convertStringDateToStringDateNew(expireFeatured, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "MM/dd/yyyy");
                    tvIsFeatured.setVisibility(View.VISIBLE);
                    tvIsFeatured.setText("Featured to "+expireFeatured);
                }else{
                    tvIsFeatured.setVisibility(View.GONE);
                    tvIsFeatured.setText("");
                }
            }else{
                tvIsFeatured.setVisibility(View.GONE);
                tvIsFeatured.setText("");
            }

            // Tapping a cell opens UpdateProduct with that item's JSON as sData. On return,
            // onActivityResult reloads the list.
            v.setOnClickListener(new View.OnClickListener() {

                @SuppressLint("CommitTransaction")
                @Override
                public void onClick(View view) {
                    if(Helper.isConnectingToInternet(MyProductActivity.this)){
                        Intent intent = new Intent();
                        intent.setClass(MyProductActivity.this, UpdateProduct.class);
                        intent.putExtra("sData", dataSet.optJSONObject(index).toString());
                        startActivityForResult(intent, REQUEST_UPDATE_PRODUCT);
                    }else{
                        Helper.showToast(MyProductActivity.this, R.string.check_network);
                    }
                }
            });

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(Helper.isConnectingToInternet(MyProductActivity.this)){

                        // The id is stored in the activity field before the dialog opens.
                        // AsyncTaskDeleteProduct takes no arguments and reads productId when it
                        // runs.
                        productId = dataSet.optJSONObject(index).optString("_id");

                        AlertDialog.Builder builder = new AlertDialog.Builder(MyProductActivity.this);
                        builder.setTitle("Confirm");
                        builder.setMessage("Are you sure that you want to continue?");

                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // The delete request starts only after the user confirms.
                                new AsyncTaskDeleteProduct().execute();

                                dialog.dismiss();
                            }
                        });

                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }else{
                        Helper.showToast(MyProductActivity.this, R.string.check_network);
                    }

                }
            });


            return v;
        }
    }

    /**
     * Sends a DELETE for productId. Any non-null response counts as success: it shows a toast and
     * calls loadData, which refetches from page one.
     */
    public class AsyncTaskDeleteProduct extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(MyProductActivity.this);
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

            JSONObject json = null;
            try {
                // The literal text productId in the URL template is replaced by the id chosen in
                // the adapter.
                String sURL = Constant.deleteProduct.replace("productId", productId);
                json = Webservice.Delete(sURL, SharedPref.getKey(MyProductActivity.this, "TOKEN"));
            } catch (Exception ex) {
            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {

            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }

            try {
                if (json != null) {
                    Log.i("DeleteProduct", json.toString());


                    Helper.showToastMsg(MyProductActivity.this, "Delete product successfully.");
                    loadData();


                } else {
                    Log.e("DeleteProduct-ERROR", "Connection Time Out");
                    Helper.showToast(MyProductActivity.this, R.string.connection_failed);
                }
            } catch (final Exception ex) {
                Log.e("DeleteProduct-ERROR", ex.toString());
            }
        }
    }

    /**
     * Runs when no configuration is cached. It stores the response under JSON_SYSTEM so later
     * loads skip this request, takes the currency symbol from it, and then starts the first
     * product page.
     */
    public class AsyncTaskSystemsConfigs extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(MyProductActivity.this);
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

            JSONObject json = null;
            try {
                json = Webservice.Get(Constant.systemsConfigs, SharedPref.getKey(MyProductActivity.this, "TOKEN"));
            } catch (Exception ex) {
            }

            return json;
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

                    SharedPref.putKey(MyProductActivity.this, "JSON_SYSTEM", json.toString());
                    currency = json.optString("currencySymbol");

                    // The list load is chained here so that it only starts once currency is set.
                    // If the configuration request fails, no product load starts.
                    new AsyncTaskMyProductList().execute();
                } else {
                    Log.e("SystemsConfigs-ERROR", "Connection Time Out");
                    Helper.showToast(MyProductActivity.this, R.string.connection_failed);
                }
            } catch (final Exception ex) {
                Log.e("SystemsConfigs-ERROR", ex.toString());
            }
        }
    }
}
