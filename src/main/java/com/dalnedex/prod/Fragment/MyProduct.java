/*
 * Lists the current user's own products (the search query passes userId=me) in a paged grid and
 * lets the user edit or delete each one. loadData resets the paging state and reads the cached
 * system config for the currency symbol; when none is cached, AsyncTaskSystemsConfigs fetches and
 * stores it first. AsyncTaskMyProductList fetches one page at a time, appends its items to
 * jsonProduct and rebinds AdapterMyProducts, and the scroll listener asks for the next page when
 * the grid stops at its end. A delete passes the chosen id through the productId field to
 * AsyncTaskDeleteProduct, and both a finished delete and an OK result from the edit screen call
 * loadData to rebuild the list from page one.
 */
package com.dalnedex.prod.Fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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
import com.dalnedex.prod.Activity.UpdateProduct;
import com.dalnedex.prod.R;
import com.dalnedex.prod.Utils.Constant;
import com.dalnedex.prod.Utils.CustomProgressBar;
import com.dalnedex.prod.Utils.Helper;
import com.dalnedex.prod.Utils.SharedPref;
import com.dalnedex.prod.Utils.Webservice;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyProduct extends Fragment implements View.OnClickListener {
    private TextView tvMessage;
    private JSONObject jsonSystem;
    /**
     * Request code sent with the edit screen and matched in onActivityResult, so only that
     * screen's OK result triggers a reload.
     */
    private int REQUEST_UPDATE_PRODUCT = 0;
    /**
     * pageCount is the next page to request and starts at 1; sumProduct holds the server's total
     * item count once the first page arrives.
     */
    private int pageCount, sumProduct;
    /**
     * Set by a row's delete button before the confirm dialog opens, then read by
     * AsyncTaskDeleteProduct in the background to build its URL.
     */
    private String productId = "";
    private String currency = "";
    /**
     * Holds every item loaded so far across pages; the adapter reads it directly, so it grows as
     * pages are added.
     */
    private JSONArray jsonProduct;
    private GridView gvMyProduct;
    /**
     * Holds the last page load started from the scroll listener, so a new one starts only after it
     * has finished.
     */
    private AsyncTaskMyProductList loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View main = inflater.inflate(R.layout.fragment_my_product, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.getComponents(main);
        this.loadData();
        return main;
    }

    private void getComponents(View view) {
        gvMyProduct = (GridView) view.findViewById(R.id.gvMyProduct);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);

    }

    /**
     * Restarts the list from page one: it clears the collected items and resets the counters
     * before any fetch. It is called on first show, after a delete and after a successful edit.
     */
    private void loadData() {
        tvMessage.setVisibility(View.GONE);
        // With 100 and 10 items per page, the scroll check allows up to 10 pages until the first
        // response replaces this with the real total.
        sumProduct = 100; //Default value for the first time getting data from server.
        pageCount = 1;
        jsonProduct = new JSONArray();

        // A fresh listener is attached on each reload; it reads the fields at scroll time, so it
        // always sees the current counters.
        gvMyProduct.setOnScrollListener(onScrollListener());
        //Get system config from preference.
        String systems = SharedPref.getKey(getActivity(), "JSON_SYSTEM");
        // The cached config is used when present; otherwise the config task fetches it, caches it
        // and only then starts the product list, so the currency symbol is set before rows are
        // drawn.
        if (systems.length() > 0) {
            try {
                jsonSystem = new JSONObject(systems);
                currency = jsonSystem.optString("currencySymbol");
                //Get list of my product.
                new AsyncTaskMyProductList().execute();
            } catch (Exception err) {
            }
        } else {
            //Get system config from server.
            new AsyncTaskSystemsConfigs().execute();
        }
    }

    @Override
    public void onClick(View v) {
        if (Helper.isConnectingToInternet(getActivity())) {
        }
    }

    /**
     * Reload data when the product update activity returns OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // A row click opens the edit screen with this request code; any other code, or a result
        // other than OK, leaves the list as it is.
        if (requestCode == REQUEST_UPDATE_PRODUCT) {
            if (resultCode == getActivity().RESULT_OK) {
                loadData();
            }
        }
    }

    /**
     * Builds the listener that loads the next page when scrolling stops at the end of the grid.
     */
    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int threshold = 1;
                int count = gvMyProduct.getCount();

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // The last visible position reaching count - 1 means the final item is on
                    // screen. Example: with sumProduct 25, (25 + 9) / 10 = 3, so pages 1 to 3 load
                    // and once pageCount reaches 4 no more requests are sent.
                    if (gvMyProduct.getLastVisiblePosition() >= count - threshold) {
                        // Load the next page while pages of 10 items remain on the server.
                        if ((sumProduct + 9) / 10 >= pageCount
                                && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
                            Log.i("loading more", "loading more data");
                            // A new AsyncTask instance is needed for each load because one
                            // instance can run only once.
                            loadTask = new AsyncTaskMyProductList();
                            loadTask.execute();
                        }
                    }
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        };
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Fetches the system config from the server, caches it under JSON_SYSTEM and then starts the
     * first product page.
     */
    public class AsyncTaskSystemsConfigs extends AsyncTask<String, Void, JSONObject> {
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
            this.cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject json = null;
            try {
                String token = SharedPref.getKey(getActivity(), "TOKEN");
                // Any exception leaves json null, which onPostExecute reports as a connection
                // failure.
                json = Webservice.Get(Constant.systemsConfigs, token);
            } catch (Exception err) {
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
                    // Cached so that later calls to loadData skip this request.
                    SharedPref.putKey(getActivity(), "JSON_SYSTEM", json.toString());
                    currency = json.optString("currencySymbol");
                    //Get list of my product.
                    new AsyncTaskMyProductList().execute();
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
     * Deletes the product whose id is in productId and reloads the list from page one when the
     * server answers.
     */
    public class AsyncTaskDeleteProduct extends AsyncTask<String, Void, JSONObject> {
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
            this.cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject json = null;
            try {
                // The literal placeholder "productId" in the endpoint template is replaced with
                // the selected product's id.
                String url = Constant.deleteProduct.replace("productId", productId);
                String token = SharedPref.getKey(getActivity(), "TOKEN");
                json = Webservice.Delete(url, token);
            } catch (Exception err) {
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }
            try {
                // Any non-null response is treated as success; the body is not checked.
                if (json != null) {
                    Log.i("DeleteProduct", json.toString());

                    Helper.showToastMsg(getActivity(), "Delete product successfully.");
                    //Reload list of my products.
                    loadData();
                } else {
                    Log.e("DeleteProduct-ERROR", "Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            } catch (Exception e) {
                Log.e("DeleteProduct-ERROR", e.toString());
            }
        }
    }

    /**
     * Fetches the page given by pageCount, appends its items to jsonProduct and rebinds the grid.
     */
    public class AsyncTaskMyProductList extends AsyncTask<String, Void, JSONObject> {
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
            this.cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject json = null;
            try {
                String url = Constant.searchProduct;
                // Only userId and page are filled in; the other search parameters are sent empty.
                url = url + "userId=me&q=&lat=&lng=&city=&country=&zip=&categoryId=&priceFrom=&priceTo=&sort=&sortBy=&page=" + pageCount + "&take=";
                String token = SharedPref.getKey(getActivity(), "TOKEN");
                json = Webservice.Get(url, token);
            } catch (Exception err) {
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

                    // A missing or non-numeric count makes Integer.valueOf throw; the catch below
                    // logs it and the list stays as it was.
                    int count = Integer.valueOf(json.optString("count"));
                    if (count > 0) {
                        JSONArray arrayTemp = json.optJSONArray("items");
                        for (int index = 0; index < arrayTemp.length(); index++) {
                            jsonProduct.put(arrayTemp.getJSONObject(index));
                        }
                        // A new adapter over the whole collected array is set after each page,
                        // which moves the grid back to the top, so setSelection then moves it back
                        // down.
                        AdapterMyProducts adtProduct = new AdapterMyProducts(getActivity(), jsonProduct);
                        gvMyProduct.setAdapter(adtProduct);
                        // Scrolls to three rows before the first new item. Example: on the second
                        // page pageCount is 2, so (2 - 1) * 10 - 3 = 7, and the new items start at
                        // index 10.
                        int gvPosition = (pageCount - 1) * 10 - 3;
                        gvMyProduct.setSelection(gvPosition);
                        //Set sum of items from server.
                        sumProduct = count;
                        // Incremented only after a page with items, so a failed request is retried
                        // for the same page on the next scroll.
                        pageCount++;
                        tvMessage.setVisibility(View.GONE);
                    } else {
                        //Show message no data.
                        tvMessage.setVisibility(View.VISIBLE);
                        // A count of zero shows the no-data message and clears the grid.
                        gvMyProduct.setAdapter(null);
                    }
                } else {
                    Log.e("MyProductList-ERROR", "Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            } catch (Exception e) {
                Log.e("MyProductList-ERROR", e.toString());
            }
        }
    }

    /**
     * Binds the collected product JSON to grid rows, showing price, discount, image and featured
     * status, with click handlers for edit and delete.
     */
    public class AdapterMyProducts extends BaseAdapter {
        private Context context;
        private JSONArray dataSet;

        public AdapterMyProducts(Context context, JSONArray dataSet) {
            this.context = context;
            this.dataSet = dataSet;
        }

        @Override
        public int getCount() {
            return this.dataSet.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * A new row is inflated on each call, so every view starts from the layout's default
         * state.
         */
        @Override
        public View getView(final int index, View item, ViewGroup parent) {
            View myView = LayoutInflater.from(context).inflate(R.layout.item_my_product,
                    parent, false);

            TextView tvName = (TextView) myView.findViewById(R.id.tvName);
            TextView tvPrice = (TextView) myView.findViewById(R.id.tvPrice);
            TextView tvPriceDiscount = (TextView) myView.findViewById(R.id.tvPriceDiscount);
            TextView tvIsFeatured = (TextView) myView.findViewById(R.id.tvIsFeatured);
            ImageView ivPhoto = (ImageView) myView.findViewById(R.id.ivPhoto);
            Button btnDelete = (Button) myView.findViewById(R.id.btnDelete);
            //Set name.
            tvName.setText(dataSet.optJSONObject(index).optString("name"));
            //Set price, discount price.
            String price = Helper.formatPrice(dataSet.optJSONObject(index).optDouble("price"));
            tvPrice.setText(currency + price);
            // When a discount applies, the discounted price is shown and the original price is
            // struck through.
            boolean discount = dataSet.optJSONObject(index).optBoolean("discount");
            if (discount) {
                String priceDiscount = Helper.formatPrice(dataSet.optJSONObject(index).optDouble("discountPrice"));
                tvPriceDiscount.setText(currency + priceDiscount);
                tvPriceDiscount.setVisibility(View.VISIBLE);
                tvPrice.setPaintFlags(tvPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                tvPriceDiscount.setVisibility(View.GONE);
            }
            //Set thumbnail image.
            String urlImage = dataSet.optJSONObject(index).optString("mainImageUrl");
            // optString gives an empty string for a missing image URL, and then the placeholder
            // drawable is used.
            if (!urlImage.equals("")) {
                Glide.with(context).load(urlImage).into(ivPhoto);
            } else {
                ivPhoto.setBackgroundResource(R.drawable.img_category);
            }
            //Set featured status.
            Boolean isFeatured = dataSet.optJSONObject(index).optBoolean("isFeatured");
            // The featured label appears only when featuredTo parses to a time later than now; it
            // then shows that date as MM/dd/yyyy.
            if (isFeatured) {
                String expireFeatured = dataSet.optJSONObject(index).optString("featuredTo");
                Date expiry = Helper.convertStringToDate(expireFeatured, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                Date now = new Date();
                if (expiry.getTime() > now.getTime()) {
                    expireFeatured = Helper.convertStringDateToStringDateNew(expireFeatured, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "MM/dd/yyyy");
                    tvIsFeatured.setVisibility(View.VISIBLE);
                    tvIsFeatured.setText("Featured to " + expireFeatured);
                } else {
                    tvIsFeatured.setVisibility(View.GONE);
                    tvIsFeatured.setText("");
                }
            } else {
                tvIsFeatured.setVisibility(View.GONE);
                tvIsFeatured.setText("");
            }

            //Event for updating my product.
            myView.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("CommitTransaction")
                @Override
                public void onClick(View v) {
                    //Check network connection.
                    if (Helper.isConnectingToInternet(getActivity())) {
                        //Launch activity to update product.
                        Intent updateProduct = new Intent();
                        updateProduct.setClass(getActivity(), UpdateProduct.class);
                        // The full product JSON is passed as a string so the edit screen can fill
                        // in its fields.
                        updateProduct.putExtra("sData", dataSet.optJSONObject(index).toString());
                        // Started from the fragment rather than the activity so that the result
                        // comes back to this fragment's onActivityResult.
                        startActivityForResult(updateProduct, REQUEST_UPDATE_PRODUCT);
                    } else {
                        Helper.showToast(getActivity(), R.string.check_network);
                    }
                }
            });

            //Event for delete my product.
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Helper.isConnectingToInternet(getActivity())) {
                        // The id is stored before the dialog opens because the delete task reads
                        // it from the field, not from this row.
                        productId = dataSet.optJSONObject(index).optString("_id");

                        //Popup confirm.
                        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("Confirm");
                        builder.setMessage("Are you sure that you want to continue?");
                        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The delete starts only after the user confirms; cancel just
                                // closes the dialog.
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
                    } else {
                        Helper.showToast(getActivity(), R.string.check_network);
                    }
                }
            });
            return myView;
        }
    }
}
