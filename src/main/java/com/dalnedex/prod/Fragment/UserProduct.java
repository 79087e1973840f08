/*
 * Shows one seller's products in a grid that loads further pages as the user scrolls to its
 * bottom. The seller id comes from the hosting activity's intent. The currency symbol comes from
 * the cached system config, or from a config request that caches it and then starts the first
 * page. Each reply appends its items to one shared JSONArray, rebuilds the grid adapter and
 * advances pageCount. The scroll listener asks for the next page only while the server's total
 * allows it and the previous scroll-started request has finished. Tapping a product or its cart
 * button opens the product detail screen with that product's data.
 */
package com.dalnedex.prod.Fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.dalnedex.prod.Activity.ProductDetail;
import com.dalnedex.prod.R;
import com.dalnedex.prod.Utils.Constant;
import com.dalnedex.prod.Utils.CustomProgressBar;
import com.dalnedex.prod.Utils.Helper;
import com.dalnedex.prod.Utils.SharedPref;
import com.dalnedex.prod.Utils.Webservice;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserProduct extends Fragment implements View.OnClickListener {

    private GridView gvUserProduct;
    private TextView tvMessage;

    /**
     * Overwritten from the SellerID extra in getIntentData and sent as userId so the search
     * returns only that seller's products.
     */
    private String userId = "";
    /**
     * sumProduct is the total count from the last reply, seeded with 100 so the first scroll check
     * passes; pageCount is the next page to request.
     */
    private int sumProduct, pageCount;
    private JSONArray jsonProduct;
    private JSONObject jsonSystem;
    /**
     * Stays empty until a config supplies currencySymbol, so prices show without a symbol until
     * then.
     */
    private String currency = "";
    /**
     * Only the scroll listener assigns this, so it tracks scroll-started loads; the first load is
     * started without it.
     */
    private AsyncTaskUserProductList loadTask;

    public UserProduct() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_product, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // getComponents must run before loadData, which uses tvMessage and the grid right away.
        getIntentData();
        getComponents(view);
        loadData();

        return view;
    }

    private void getIntentData() {
        Intent intent = getActivity().getIntent();
        userId = intent.getStringExtra("SellerID");
    }

    private void getComponents(View view) {
        gvUserProduct = (GridView) view.findViewById(R.id.gvUserProduct);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);
    }

    private void loadData() {
        tvMessage.setVisibility(View.GONE);
        sumProduct = 100;
        pageCount = 1;
        jsonProduct = new JSONArray();
        gvUserProduct.setOnScrollListener(onScrollListener());

        // The cached config decides which request runs first; if it fails to parse, the exception
        // is swallowed and no product request starts.
        String system = SharedPref.getKey(getActivity(), "JSON_SYSTEM");
        if (system.length() > 0) {
            try {
                jsonSystem = new JSONObject(system);
                currency = jsonSystem.optString("currencySymbol");
                new AsyncTaskUserProductList().execute();
            } catch (Exception ignored) {
            }
        } else {
            new AsyncTaskSystemsConfigs().execute();
        }
    }

    @Override
    public void onClick(View v) {
        if (Helper.isConnectingToInternet(getActivity())) {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                final int lastItem = 1;
                int count = gvUserProduct.getCount();
                // Assuming ten items per page, count 25 allows (25 + 9) / 10 = 3 pages, so no
                // request is made once pageCount passes 3. Waiting for SCROLL_STATE_IDLE and a
                // finished task keeps one scroll from requesting the same page twice.
                if (scrollState == SCROLL_STATE_IDLE)
                    if (gvUserProduct.getLastVisiblePosition() >= count - lastItem)
                        if ((sumProduct + 9) / 10 >= pageCount
                                && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
                            Log.i("loading more", "loading more data");
                            loadTask = new AsyncTaskUserProductList();
                            loadTask.execute();
                        }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

        };
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Requests page pageCount of this seller's products from the search endpoint, then merges the
     * reply into jsonProduct on the UI thread behind a cancelable progress dialog.
     */
    public class AsyncTaskUserProductList extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;

        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        protected void onCancelled() {
            progressBar.dismiss();
            cancel(true);
        }

        protected JSONObject doInBackground(final String... arg) {
            JSONObject jsonObj = null;
            try {
                String sUrl = Constant.searchProduct;
                // Only userId and page carry values; every other search parameter is sent empty.
                sUrl += "userId=" + userId
                        + "&q=&lat=&lng=&city=&country=&zip=&categoryId=&priceFrom=&priceTo=&sort=&sortBy=&page="
                        + pageCount + "&take=";
                jsonObj = Webservice.Get(sUrl, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {
            }
            return jsonObj;
        }

        protected void onPostExecute(final JSONObject json) {
            if (progressBar.isShowing())
                progressBar.dismiss();
            try {
                if (json != null) {
                    Log.i("UserProductList", json.toString());
                    // A missing count makes optString return an empty string, so Integer.valueOf
                    // throws and the catch only logs, leaving the grid and paging unchanged.
                    int count = Integer.valueOf(json.optString("count"));
                    if (count > 0) {
                        JSONArray arrayTemp = json.optJSONArray("items");
                        for (int i = 0; i < arrayTemp.length(); ++i) {
                            jsonProduct.put(arrayTemp.getJSONObject(i));
                        }

                        // The adapter is recreated over the whole accumulated array for each page,
                        // which resets the grid's position, so the next lines set it again.
                        AdapterUserProducts adtProduct = new AdapterUserProducts(getActivity(), jsonProduct);
                        gvUserProduct.setAdapter(adtProduct);
                        // Points three cells before the end of the previous page: on page 2 this
                        // is (2 - 1) * 10 - 3 = 7, on page 3 it is 17.
                        int gvPosition = (pageCount - 1) * 10 - 3;
                        gvUserProduct.setSelection(gvPosition);

                        sumProduct = count;
                        pageCount++;
                        tvMessage.setVisibility(View.GONE);
                    } else {
                        // A zero count shows the empty message and leaves pageCount where it is.
                        tvMessage.setVisibility(View.VISIBLE);
                    }
                } else {
                    Log.e("UserProductList-ERROR", "Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            } catch (Exception e) {
                Log.e("UserProductList-ERROR", e.toString());
            }
        }
    }

    /**
     * Builds each grid cell from a product object: name, price with an optional struck-through
     * original, main image, and two tap targets.
     */
    public class AdapterUserProducts extends BaseAdapter {
        private JSONArray dataSet;
        private Context context;

        public AdapterUserProducts(Context context, JSONArray data) {
            this.context = context;
            dataSet = data;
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
        public View getView(final int index, View view, ViewGroup parent) {

            // A fresh cell is inflated on every call, so the strike-through flag set for a
            // discounted product never carries over to another product's cell.
            LayoutInflater mInflater = LayoutInflater.from(context);
            View myView = mInflater.inflate(R.layout.item_user_product, parent, false);

            TextView tvName = myView.findViewById(R.id.tvName);
            TextView tvPrice = myView.findViewById(R.id.tvPrice);
            TextView tvPriceDiscount = myView.findViewById(R.id.tvPriceDiscount);
            ImageView ivPhoto = myView.findViewById(R.id.ivPhoto);
            Button btnAddCart = myView.findViewById(R.id.btnAddCart);

            tvName.setText(dataSet.optJSONObject(index).optString("name"));
            String price = Helper.formatPrice(dataSet.optJSONObject(index).optDouble("price"));
            tvPrice.setText(currency + price);
            // optBoolean treats a missing discount key as false, which hides the discount price
            // and leaves the regular price unstruck.
            boolean discount = dataSet.optJSONObject(index).optBoolean("discount");
            if (discount) {
                String priceDiscount = Helper.formatPrice(dataSet.optJSONObject(index).optDouble("discountPrice"));
                tvPriceDiscount.setText(currency + priceDiscount);
                tvPriceDiscount.setVisibility(View.VISIBLE);
                tvPrice.setPaintFlags(tvPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                tvPriceDiscount.setVisibility(View.GONE);
            }

            // optString returns an empty string when mainImageUrl is absent, which selects the
            // fallback background instead of a Glide load.
            String urlImage = dataSet.optJSONObject(index).optString("mainImageUrl");
            if (!urlImage.equals("")) {
                Glide.with(context)
                        .load(urlImage)
                        .into(ivPhoto);
            } else {
                ivPhoto.setBackgroundResource(R.drawable.img_category);
            }

            myView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressLint("CommitTransaction")
                public void onClick(View view) {
                    if (Helper.isConnectingToInternet(getActivity())) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), ProductDetail.class);
                        // The whole product object is passed as a JSON string under sData for the
                        // detail screen to read.
                        intent.putExtra("sData", dataSet.optJSONObject(index).toString());
                        startActivity(intent);
                    } else {
                        Helper.showToast(getActivity(), R.string.check_network);
                    }
                }
            });


            // This button opens the same detail screen as tapping the cell, after the same network
            // check.
            btnAddCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Helper.isConnectingToInternet(getActivity())) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), ProductDetail.class);
                        intent.putExtra("sData", dataSet.optJSONObject(index).toString());
                        startActivity(intent);
                    } else {
                        Helper.showToast(getActivity(), R.string.check_network);
                    }
                }
            });

            return myView;
        }
    }

    /**
     * Runs when no config is cached: stores the reply under JSON_SYSTEM, sets currency, then
     * starts the first product page; on failure it logs, shows a toast, and no product request
     * starts.
     */
    public class AsyncTaskSystemsConfigs extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;

        protected void onPreExecute() {
            progressBar = new CustomProgressBar(getActivity());
            progressBar.setCancelable(true);
            progressBar.show();
        }

        protected void onCancelled() {
            progressBar.dismiss();
            cancel(true);
        }

        protected JSONObject doInBackground(final String... arg) {
            JSONObject jsonObj = null;
            try {
                jsonObj = Webservice.Get(Constant.systemsConfigs, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {
            }
            return jsonObj;
        }

        protected void onPostExecute(final JSONObject json) {
            if (progressBar.isShowing())
                progressBar.dismiss();
            try {
                if (json != null) {
                    Log.i("SystemsConfigs", json.toString());
                    jsonSystem = json;
                    SharedPref.putKey(getActivity(), "JSON_SYSTEM", json.toString());

                    currency = json.optString("currencySymbol");
                    new AsyncTaskUserProductList().execute();
                } else {
                    Log.e("SystemsConfigs-ERROR", "Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            } catch (Exception e) {
                Log.e("SystemsConfigs-ERROR", e.toString());
            }
        }
    }
}
