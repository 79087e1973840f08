/*
 * Shows the home screen, which walks from a grid of top-level categories to their subcategories
 * and then to a paged product grid filtered by category, price range, location and search text.
 * The filter values live in string fields that the product task reads when it builds its search
 * URL. loadDefault resets them from the stored coordinates and fixed defaults. Three AsyncTasks
 * fetch the currency symbol, the category tree and product pages through Webservice with the
 * stored token, then update views on the main thread. The toolbar title text serves as the
 * navigation state, and a local HOME_REFRESH broadcast reloads the screen while the fragment is
 * resumed.
 */
package com.dalnedex.prod.Fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.dalnedex.prod.Activity.ProductDetail;
import com.dalnedex.prod.Activity.SearchMaps;
import com.dalnedex.prod.R;
import com.dalnedex.prod.Utils.Constant;
import com.dalnedex.prod.Utils.CustomProgressBar;
import com.dalnedex.prod.Utils.Helper;
import com.dalnedex.prod.Utils.SharedPref;
import com.dalnedex.prod.Utils.Webservice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles every click for the toolbar and the filter bars itself, and acts as the pull-to-refresh
 * listener, so onClick and onRefresh are the entry points for user actions.
 */
public class Home extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private Button btnBack, btnSearch, btnMyLocation;
    private EditText edtSearch;
    private TextView tvTitle, tvCategories, tvPriceRange, tvLocation, tvMessage;
    private LinearLayout llCategoriesList, llProductsList, llSubCategoriesList;
    private GridView gvCategoriesList, gvSubCategoriesList, gvProducts;
    private RelativeLayout rlCategories, rlPriceRange, rlLocation;
    private MyReceiver receiver;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * pageCount is the next page number to request and sumProduct is the total product count the
     * server last reported; the scroll listener compares the two to decide whether more pages
     * exist.
     */
    private int pageCount, sumProduct, REQUEST_CODE_SEARCH_MAPS = 0;
    public static final int REQUEST_CODE_CHECK_SETTINGS = 1;
    /**
     * Current filter state, read by AsyncTaskProductList on each request. An empty radius or
     * cateID is still sent, as an empty query parameter, and priceFrom and priceTo are kept as the
     * text the user typed.
     */
    private String currency = "", radius = "", cateID = "", lat = "", lng = "", priceFrom = "0", priceTo = "1000000", search = "";
    /**
     * jsonCategory holds the full flat category list from the server, jsonSubCategory holds the
     * children of the last tapped category, and jsonProduct gathers products across pages;
     * jsonProduct stays null until loadDataPagging first runs.
     */
    private JSONArray jsonCategory = new JSONArray(), jsonSubCategory = new JSONArray(), jsonProduct;

    /**
     * Entry point for the HOME_REFRESH broadcast; it resets the filters and returns to the
     * category grid through loadData.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Keeps the keyboard hidden when the screen opens, because the toolbar search field would
        // otherwise take focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getComponents(view);
        loadData();

        return view;
    }

    private void getComponents(final View view) {

        // The back button, title, search button and search field are looked up in the host
        // activity rather than in this fragment's view, so this fragment shares and changes the
        // activity's toolbar.
        btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        tvTitle = (TextView) getActivity().findViewById(R.id.tvTitle);
        tvTitle.setText("Home");
        btnSearch = (Button) getActivity().findViewById(R.id.btnSearch);
        edtSearch = (EditText) getActivity().findViewById(R.id.edtSearch);
        btnSearch.setVisibility(View.GONE);
        edtSearch.setVisibility(View.GONE);
        btnMyLocation = (Button) view.findViewById(R.id.btnMyLocation);
        llCategoriesList = (LinearLayout) view.findViewById(R.id.llCategoriesList);
        llSubCategoriesList = (LinearLayout) view.findViewById(R.id.llSubCategoriesList);
        llProductsList = (LinearLayout) view.findViewById(R.id.llProductsList);
        tvCategories = (TextView) view.findViewById(R.id.tvCategories);
        tvPriceRange = (TextView) view.findViewById(R.id.tvPriceRange);
        tvLocation = (TextView) view.findViewById(R.id.tvLocation);
        gvCategoriesList = (GridView) view.findViewById(R.id.gvCategoriesList);
        gvSubCategoriesList = (GridView) view.findViewById(R.id.gvSubCategoriesList);
        gvProducts = (GridView) view.findViewById(R.id.gvProducts);
        rlCategories = (RelativeLayout) view.findViewById(R.id.rlCategories);
        rlPriceRange = (RelativeLayout) view.findViewById(R.id.rlPriceRange);
        rlLocation = (RelativeLayout) view.findViewById(R.id.rlLocation);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        tvMessage.setVisibility(View.GONE);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        btnBack.setOnClickListener(this);
        rlCategories.setOnClickListener(this);
        rlPriceRange.setOnClickListener(this);
        rlLocation.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        btnMyLocation.setOnClickListener(this);

        // Pressing the keyboard search action behaves like the second tap on btnSearch: it takes
        // the typed text, resets paging and fetches page one.
        edtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search = edtSearch.getText().toString();
                    // Paging must be reset before the task runs, or the new results would be
                    // appended to the products of the previous query.
                    loadDataPagging();
                    new AsyncTaskProductList().execute();
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Puts the screen back on the category grid with default filters, then fetches the categories.
     * It also fetches the currency symbol, but only the first time, because the symbol is cached
     * in the currency field.
     */
    private void loadData() {
        llCategoriesList.setVisibility(View.VISIBLE);
        llSubCategoriesList.setVisibility(View.GONE);
        llProductsList.setVisibility(View.GONE);

        loadDefault();
        // The scroll listener is set again on each load; it reads the shared paging fields, so any
        // older listener would behave the same way.
        gvProducts.setOnScrollListener(onScrollListener());

        if (Helper.isConnectingToInternet(getActivity())) {
            new AsyncTaskCategoriesList().execute();
            if (currency.equals("")) {
                new AsyncTaskSystemsConfigs().execute();
            } else {
                // With the currency already known, only the price label is redrawn, for example
                // "$0 - $1,000,000" if formatPrice groups thousands.
                tvPriceRange.setText(currency + Helper.formatPrice(Double.valueOf(priceFrom)) + " - " + currency + Helper.formatPrice(Double.valueOf(priceTo)));
            }
        } else {
            Helper.showToast(getActivity(), R.string.check_network);
        }
    }

    @Override
    public void onRefresh() {
        // Turns the spinner on explicitly; AsyncTaskProductList.onPostExecute turns it off whether
        // the request succeeds or fails.
        swipeRefreshLayout.setRefreshing(true);
        Log.e("onRefresh", "refresh");
        reload();
    }

    /**
     * Re-runs the product search from page one with the current filters; used after any filter
     * change.
     */
    private void reload() {
        loadDataPagging();
        new AsyncTaskProductList().execute();
    }

    /**
     * Resets paging before a fresh search. sumProduct starts at 100, so the scroll check ((100 +
     * 9) / 10 = 10 pages) allows loading more before any real count has arrived.
     */
    private void loadDataPagging() {
        sumProduct = 100;
        pageCount = 1;
        jsonProduct = new JSONArray();
    }

    /**
     * Reloads the coordinates saved under LATITUDE and LONGITUDE and clears radius, category,
     * price and search text. It redraws the filter labels to match, so the labels and fields never
     * disagree.
     */
    private void loadDefault() {
        lat = SharedPref.getKey(getActivity(), "LATITUDE");
        lng = SharedPref.getKey(getActivity(), "LONGITUDE");
        radius = "";
        cateID = "";
        priceFrom = "0";
        priceTo = "1000000";
        search = "";
        tvCategories.setText("All");
        tvPriceRange.setText(currency + Helper.formatPrice(Double.valueOf(priceFrom)) + " - " + currency + Helper.formatPrice(Double.valueOf(priceTo)));
        tvLocation.setText("My location");
        loadDataPagging();
    }

    @Override
    public void onClick(View v) {
        // The back button works offline; every other control needs a connection and only shows a
        // toast otherwise.
        if (v == btnBack || Helper.isConnectingToInternet(getActivity())) {
            if (v == btnBack) {
                // The title text drives back navigation. From Sub Categories, or from Product when
                // the tapped category had no children, back returns to the category grid. From
                // Product reached through a subcategory, back returns to the subcategory grid.
                if (!tvTitle.getText().toString().equals("Home")) {
                    if (tvTitle.getText().toString().equals("Sub Categories") || jsonSubCategory.length() == 0) {
                        llSubCategoriesList.setVisibility(View.GONE);
                        llCategoriesList.setVisibility(View.VISIBLE);
                        llProductsList.setVisibility(View.GONE);
                        btnBack.setVisibility(View.GONE);
                        btnSearch.setVisibility(View.GONE);
                        edtSearch.setVisibility(View.GONE);
                        tvTitle.setText("Home");
                    } else {
                        if (tvTitle.getText().toString().equals("Product")) {
                            llSubCategoriesList.setVisibility(View.VISIBLE);
                            llCategoriesList.setVisibility(View.GONE);
                            llProductsList.setVisibility(View.GONE);
                            btnSearch.setVisibility(View.GONE);
                            edtSearch.setVisibility(View.GONE);
                            tvTitle.setText("Sub Categories");
                        }
                    }
                }
                // Every back press resets the filters, even on the Home title, so the category
                // label and price range return to their defaults.
                loadDefault();
            } else if (v == btnSearch) {
                // The first tap reveals an empty search field; a later tap, while it is visible,
                // runs the search with its text.
                if (edtSearch.getVisibility() == View.GONE) {
                    edtSearch.setText("");
                    edtSearch.setVisibility(View.VISIBLE);
                } else {
                    search = edtSearch.getText().toString();
                    loadDataPagging();
                    new AsyncTaskProductList().execute();
                }
            } else if (v == rlCategories) {
                CategoryDialog(getActivity());
            } else if (v == rlPriceRange) {
                PriceRangeDialog(getActivity());
            } else if (v == rlLocation) {
                displayLocationSettingsRequest(getActivity());
            } else if (v == btnMyLocation) {
                // Switches back from a picked map location to the stored device coordinates;
                // radius keeps its last value because only lat and lng are reset here.
                tvLocation.setText("My location");
                lat = SharedPref.getKey(getActivity(), "LATITUDE");
                lng = SharedPref.getKey(getActivity(), "LONGITUDE");
                reload();
            }
        } else {
            Helper.showToast(getActivity(), R.string.check_network);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // SearchMaps returns the place name, coordinates and radius as string extras; they replace
        // the location filter and trigger a fresh search from page one.
        if (requestCode == REQUEST_CODE_SEARCH_MAPS) {
            if (resultCode == getActivity().RESULT_OK) {
                String name = data.getStringExtra("Name");
                tvLocation.setText(name);
                lat = data.getStringExtra("Lat");
                lng = data.getStringExtra("Lng");
                radius = data.getStringExtra("Radius");
                Log.i("SEARCH_MAPS", name + " - " + name);
                reload();
            }
        } else if (requestCode == REQUEST_CODE_CHECK_SETTINGS) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), SearchMaps.class);
            startActivityForResult(intent, REQUEST_CODE_SEARCH_MAPS);
        }
    }

    /**
     * Fetches the system configuration once, to learn the currency symbol that prefixes every
     * displayed price.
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
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... arg0) {
            JSONObject object = null;
            try {
                // Any exception from the request is swallowed, so failure reaches onPostExecute as
                // a null object and is logged there as a timeout.
                object = Webservice.Get(Constant.systemsConfigs, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            // The progress dialog is cancelable, so the user may already have dismissed it; the
            // check avoids dismissing it twice.
            if (progressBar.isShowing())
                progressBar.dismiss();
            try {
                if (object != null) {
                    Log.i("SystemsConfigs", object.toString());
                    // optString gives an empty string when currencySymbol is absent, which leaves
                    // prices without a prefix and lets loadData fetch the config again on its next
                    // run.
                    currency = object.optString("currencySymbol");
                    tvPriceRange.setText(currency + Helper.formatPrice(Double.valueOf(priceFrom)) + " - " + currency + Helper.formatPrice(Double.valueOf(priceTo)));
                } else {
                    Log.e("SystemsConfigs-ERROR", "Connection Time Out");
                }
            } catch (Exception e) {
                Log.e("SystemsConfigs-ERROR", e.toString());
            }
        }
    }

    /**
     * Fetches the whole category tree as one flat list, caches the raw JSON under CATEGORIES, and
     * fills the main grid with the top-level entries only.
     */
    public class AsyncTaskCategoriesList extends AsyncTask<String, Void, JSONObject> {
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
            JSONObject object = null;
            try {
                object = Webservice.Get(Constant.categoriesList, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing())
                progressBar.dismiss();
            try {
                if (object != null) {
                    Log.i("CategoriesList", object.toString());
                    SharedPref.putKey(getActivity(), "CATEGORIES", object.toString());
                    // A missing count makes optString return an empty string; Integer.valueOf then
                    // throws, the catch below logs it, and the grid keeps its old adapter.
                    int count = Integer.valueOf(object.optString("count"));
                    if (count > 0) {
                        jsonCategory = object.optJSONArray("items");
                        JSONArray jsonArray = new JSONArray();
                        for (int i = 0; i < jsonCategory.length(); i++) {
                            // A category counts as top-level when it has no parentId key, or when
                            // its parentId reads as the text null, which is how optString renders
                            // a JSON null.
                            if (!jsonCategory.optJSONObject(i).has("parentId")) {
                                jsonArray.put(jsonCategory.optJSONObject(i));
                            } else {
                                if (jsonCategory.optJSONObject(i).optString("parentId").equals("null")) {
                                    jsonArray.put(jsonCategory.optJSONObject(i));
                                }
                            }
                        }
                        // Only the top-level subset goes to the grid; jsonCategory keeps every
                        // entry, so the item click handler can find children by parentId later.
                        AdapterCategoriesList adapter = new AdapterCategoriesList(getActivity(), jsonArray);
                        gvCategoriesList.setAdapter(adapter);
                    }
                } else {
                    Log.e("CategoriesList-ERROR", "Connection Time Out");
                }
            } catch (Exception e) {
                Log.e("CategoriesList-ERROR", e.toString());
            }
        }
    }

    /**
     * Requests the page pageCount of products for the current filters and appends it to
     * jsonProduct. It then advances pageCount, so each run continues from where the previous one
     * stopped.
     */
    public class AsyncTaskProductList extends AsyncTask<String, Void, JSONObject> {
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
            JSONObject object = null;
            try {
                // A From price of zero is sent as -1 instead; any other value goes out as a
                // double, so "5" becomes "5.0" in the URL while priceTo is sent as typed.
                double dataPriceFrom = Double.valueOf(priceFrom);
                if (dataPriceFrom == 0)
                    dataPriceFrom = -1;

                String url = Constant.searchProduct;
                // Only the search text is URL-encoded; coordinates, radius, category id and prices
                // are concatenated as stored.
                url += "userId=&q=" + Uri.encode(search) + "&lat=" + lat + "&lng=" + lng + "&distnace=" + radius + "&city=&country=&zip=&categoryId=" + cateID + "&priceFrom=" + dataPriceFrom + "&priceTo=" + priceTo + "&sort=&sortBy=&page=" + pageCount + "&take=";
                Log.i("Search Product", url);
                object = Webservice.Get(url, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception e) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing())
                progressBar.dismiss();
            // Stops the pull-to-refresh spinner on every outcome, including errors, so it never
            // stays spinning.
            swipeRefreshLayout.setRefreshing(false);
            try {
                if (object != null) {
                    Log.i("ProductList", object.toString());
                    // When count is zero the grid is cleared and the empty message is shown. When
                    // count is positive, the new items are appended to those already loaded.
                    int count = Integer.valueOf(object.optString("count"));
                    if (count > 0) {
                        JSONArray arrayTemp = object.optJSONArray("items");

                        for (int i = 0; i < arrayTemp.length(); i++) {
                            jsonProduct.put(arrayTemp.getJSONObject(i));
                        }

                        // A new adapter over the whole accumulated array is set on every page,
                        // which resets the scroll position, so the selection below moves the view
                        // back near the join.
                        AdapterProducts adtProduct = new AdapterProducts(getActivity(), jsonProduct);
                        gvProducts.setAdapter(adtProduct);
                        // Pages are treated as ten items: after loading page 2, pageCount is still
                        // 2, so the selection is (2 - 1) * 10 - 3 = 7, three rows before the first
                        // new item at index 10.
                        int gvPosition = (pageCount - 1) * 10 - 3;
                        gvProducts.setSelection(gvPosition);

                        // Stores the server's total so the scroll listener can compute how many
                        // pages remain.
                        sumProduct = count;
                        pageCount++;
                        tvMessage.setVisibility(View.GONE);
                    } else {

                        tvMessage.setVisibility(View.VISIBLE);
                        gvProducts.setAdapter(null);
                    }
                } else {
                    Log.e("ProductList-ERROR", "Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            } catch (Exception e) {
                Log.e("ProductList-ERROR", e.toString());
            }
        }
    }

    /**
     * Grid adapter for top-level categories. Tapping an item either opens its subcategories or,
     * when it has none, filters products by it directly.
     */
    public class AdapterCategoriesList extends BaseAdapter{
        private Context context;
        private JSONArray dataSet;

        public AdapterCategoriesList(Context context, JSONArray dataSet) {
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            View myView = LayoutInflater.from(context).inflate(R.layout.item_categories_list, parent, false);

            TextView tvName = (TextView) myView.findViewById(R.id.tvName);
            ImageView ivBackground = (ImageView) myView.findViewById(R.id.ivBackground);
            tvName.setText(dataSet.optJSONObject(position).optString("name"));
            String urlImage = dataSet.optJSONObject(position).optString("mainImageUrl");
            // An empty image URL shows the bundled category picture instead of loading through
            // Glide.
            if (!urlImage.equals("")) {
                Glide.with(context).load(urlImage).into(ivBackground);
            } else {
                ivBackground.setBackgroundResource(R.drawable.img_category);
            }


            myView.setOnClickListener(new View.OnClickListener() {

                @SuppressLint("CommitTransaction")
                @Override
                public void onClick(View v) {
                    tvMessage.setVisibility(View.GONE);
                    llSubCategoriesList.setVisibility(View.VISIBLE);
                    llCategoriesList.setVisibility(View.GONE);
                    llProductsList.setVisibility(View.GONE);
                    btnBack.setVisibility(View.VISIBLE);
                    tvTitle.setText("Sub Categories");

                    // Rebuilds the child list on every tap by scanning all categories for a
                    // parentId equal to this item's id; entries without a parentId can never
                    // match.
                    jsonSubCategory = new JSONArray();
                    for (int i = 0; i < jsonCategory.length(); i++) {
                        if (jsonCategory.optJSONObject(i).has("parentId")) {
                            if (jsonCategory.optJSONObject(i).optString("parentId").equals(dataSet.optJSONObject(position).optString("id"))) {
                                jsonSubCategory.put(jsonCategory.optJSONObject(i));
                            }
                        }
                    }

                    // A category with children shows the subcategory grid and leaves the product
                    // filter unchanged.
                    if (jsonSubCategory.length() > 0) {
                        AdapterSubCategoriesList adapter = new AdapterSubCategoriesList(getActivity(), jsonSubCategory);
                        gvSubCategoriesList.setAdapter(adapter);
                    } else {
                        llSubCategoriesList.setVisibility(View.GONE);
                        llCategoriesList.setVisibility(View.GONE);
                        llProductsList.setVisibility(View.VISIBLE);
                        btnSearch.setVisibility(View.VISIBLE);
                        tvTitle.setText("Product");

                        String cateName = dataSet.optJSONObject(position).optString("name");
                        tvCategories.setText(cateName);
                        cateID = dataSet.optJSONObject(position).optString("id");
                        new AsyncTaskProductList().execute();
                    }
                }
            });
            return myView;
        }
    }

    /**
     * Grid adapter for the children of one category; tapping an item sets it as the category
     * filter and fetches its products.
     */
    public class AdapterSubCategoriesList extends BaseAdapter{
        private Context context;
        private JSONArray dataSet;

        public AdapterSubCategoriesList(Context context, JSONArray dataSet) {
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            View myView = LayoutInflater.from(context).inflate(R.layout.item_categories_list, parent, false);
            TextView tvName = (TextView) myView.findViewById(R.id.tvName);
            ImageView ivBackground = (ImageView) myView.findViewById(R.id.ivBackground);

            tvName.setText(dataSet.optJSONObject(position).optString("name"));
            String urlImage = dataSet.optJSONObject(position).optString("mainImageUrl");
            if (!urlImage.equals("")) {
                Glide.with(context).load(urlImage).into(ivBackground);
            } else {
                ivBackground.setBackgroundResource(R.drawable.img_category);
            }

            // Switches to the product view and puts the search button in the toolbar; the back
            // button then returns here because the title becomes Product while jsonSubCategory is
            // not empty.
            myView.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("CommitTransaction")
                @Override
                public void onClick(View v) {
                    tvMessage.setVisibility(View.GONE);
                    llSubCategoriesList.setVisibility(View.GONE);
                    llCategoriesList.setVisibility(View.GONE);
                    llProductsList.setVisibility(View.VISIBLE);
                    btnBack.setVisibility(View.VISIBLE);
                    btnSearch.setVisibility(View.VISIBLE);
                    tvTitle.setText("Product");

                    String cateName = dataSet.optJSONObject(position).optString("name");
                    tvCategories.setText(cateName);
                    cateID = dataSet.optJSONObject(position).optString("id");
                    new AsyncTaskProductList().execute();
                }
            });
            return myView;
        }
    }

    /**
     * Grid adapter for the accumulated product pages. Each cell shows name, price, discount, image
     * and featured styling, and both the cell and its cart button open the detail screen.
     */
    public class AdapterProducts extends BaseAdapter{
        private Context context;
        private JSONArray dataSet;

        public AdapterProducts(Context context, JSONArray dataSet) {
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            View myView = LayoutInflater.from(context).inflate(R.layout.item_products_list, parent, false);

            TextView tvName = (TextView) myView.findViewById(R.id.tvName);
            TextView tvPrice = (TextView) myView.findViewById(R.id.tvPrice);
            TextView tvPriceDiscount = (TextView) myView.findViewById(R.id.tvPriceDiscount);
            ImageView ivPhoto = (ImageView) myView.findViewById(R.id.ivPhoto);
            Button btnAddCart = (Button) myView.findViewById(R.id.btnAddCart);
            LinearLayout llMainItem = (LinearLayout) myView.findViewById(R.id.llMainItem);

            tvName.setText(dataSet.optJSONObject(position).optString("name"));
            // optDouble yields NaN when price is missing, and that NaN goes to formatPrice as is.
            String price = Helper.formatPrice(dataSet.optJSONObject(position).optDouble("price"));
            tvPrice.setText(currency + price);
            // A discounted item shows discountPrice beside the regular price and strikes through
            // the regular one.
            boolean discount = dataSet.optJSONObject(position).optBoolean("discount");
            if (discount) {
                String priceDiscount = Helper.formatPrice(dataSet.optJSONObject(position).optDouble("discountPrice"));
                tvPriceDiscount.setText(currency + priceDiscount);
                tvPriceDiscount.setVisibility(View.VISIBLE);
                tvPrice.setPaintFlags(tvPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                tvPriceDiscount.setVisibility(View.GONE);
            }
            String urlImage = dataSet.optJSONObject(position).optString("mainImageUrl");
            if (!urlImage.equals("")) {
                Glide.with(context).load(urlImage).into(ivPhoto);
            } else {
                ivPhoto.setBackgroundResource(R.drawable.ic_no_image);
            }
            // Featured products get the accent background and all others the grey one, so each
            // cell's colour is set on both branches.
            Boolean isFeatured = dataSet.optJSONObject(position).optBoolean("isFeatured");
            if (isFeatured) {
                llMainItem.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            } else {
                llMainItem.setBackgroundColor(getResources().getColor(R.color.colorGrayD));
            }

            myView.setOnClickListener(new View.OnClickListener() {

                @SuppressLint("CommitTransaction")
                @Override
                public void onClick(View v) {
                    // The full product JSON is passed as the sData string extra, so ProductDetail
                    // receives the data without another list request.
                    if (Helper.isConnectingToInternet(getActivity())) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), ProductDetail.class);
                        intent.putExtra("sData", dataSet.optJSONObject(position).toString());
                        startActivity(intent);
                    } else {
                        Helper.showToast(getActivity(), R.string.check_network);
                    }
                }
            });

            // The add-to-cart button does not add anything here; it opens the same detail screen
            // as tapping the cell.
            btnAddCart.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (Helper.isConnectingToInternet(getActivity())) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), ProductDetail.class);
                        intent.putExtra("sData", dataSet.optJSONObject(position).toString());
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
     * Loads the next page when scrolling stops with the last item visible and more pages remain.
     */
    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int threshold = 1;
                int count = gvProducts.getCount();
                if (scrollState == SCROLL_STATE_IDLE) {
                    // With threshold 1 this fires only when the very last loaded item is on
                    // screen: for 20 items, last visible position 19 is at least 20 - 1.
                    if (gvProducts.getLastVisiblePosition() >= count - threshold) {
                        // (sumProduct + 9) / 10 rounds up to the page count: a total of 25 gives 3
                        // pages, so loading continues while pageCount is 3 or less and stops once
                        // it reaches 4.
                        if ((sumProduct + 9) / 10 >= pageCount) {
                            Log.i("loading more", "loading more data");
                            new AsyncTaskProductList().execute();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        };
    }

    /**
     * List adapter for the category picker dialog; it marks the row whose name equals the label
     * currently shown in tvCategories.
     */
    public class AdapterCategoryDialog extends BaseAdapter {
        private Context context;
        private JSONArray dataSet;
        private String cateName;

        public AdapterCategoryDialog(Context context, JSONArray dataSet, String cateName) {
            this.context = context;
            this.dataSet = dataSet;
            this.cateName = cateName;
        }

        /**
         * Returns the chosen category as a two-item list, its id first and its name second;
         * CategoryDialog reads them by those positions.
         */
        public ArrayList<String> getItemSelected(int position) {
            String name = dataSet.optJSONObject(position).optString("name"), cateId;
            if (dataSet.optJSONObject(position).has("parentId")) {
                if (!dataSet.optJSONObject(position).optString("parentId").equals("null")) {
                    cateId = dataSet.optJSONObject(position).optString("id");
                } else {
                    cateId = dataSet.optJSONObject(position).optString("id");
                }
            } else {
                cateId = dataSet.optJSONObject(position).optString("id");
            }

            ArrayList<String> arrData = new ArrayList<>();
            arrData.add(cateId);
            arrData.add(name);
            return arrData;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            View myView = LayoutInflater.from(context).inflate(R.layout.item_dialog_category, parent, false);
            TextView tvName = (TextView) myView.findViewById(R.id.tvName);
            ImageView ivCheck = (ImageView) myView.findViewById(R.id.ivCheck);

            String name = dataSet.optJSONObject(position).optString("name");
            // Rows are matched by display name, so the check mark goes on every row with that
            // name, and the synthetic All row is marked by default.
            if (cateName.equals(name)) {
                ivCheck.setVisibility(View.VISIBLE);
            } else {
                ivCheck.setVisibility(View.GONE);
            }
            tvName.setText(name);

            return myView;
        }
    }

    /**
     * Shows every category, top-level and child alike, in one list headed by a synthetic All entry
     * with an empty id. Picking a row sets the category filter and reloads products.
     */
    private void CategoryDialog(Context context) {

        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_category);
        dialog.setCancelable(true);

        final Button btnBack = (Button) dialog.findViewById(R.id.btnBack);
        final TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText("Categories");

        final ListView lvCategory = (ListView) dialog.findViewById(R.id.lvCategory);
        // The All entry has an empty id, so choosing it sends an empty categoryId and clears the
        // category filter.
        JSONArray jsonCate = new JSONArray();
        JSONObject jsonAll = new JSONObject();
        try {
            jsonAll.put("name", "All");
            jsonAll.put("id", "");
            jsonCate.put(jsonAll);
            for (int i = 0; i < jsonCategory.length(); i++) {
                jsonCate.put(jsonCategory.optJSONObject(i));
            }
        } catch (Exception e) {

        }
        final AdapterCategoryDialog adtCate = new AdapterCategoryDialog(getActivity(), jsonCate, tvCategories.getText().toString());
        lvCategory.setAdapter(adtCate);
        lvCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Apply the label and id before reload, because the product task reads cateID when
                // it runs.
                ArrayList<String> value = adtCate.getItemSelected(i);
                tvCategories.setText(value.get(1));
                cateID = value.get(0);
                reload();
                dialog.cancel();
            }
        });

        View.OnClickListener event = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog's own back button only closes the dialog; the filters stay as they
                // were.
                if (view == btnBack)
                    dialog.cancel();
            }
        };

        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        };

        btnBack.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);
        dialog.show();
    }

    /**
     * Lets the user edit the price filter. Both fields must be non-empty, parse as numbers and
     * satisfy From not above To before the values are stored and products reloaded.
     */
    private void PriceRangeDialog(Context context) {

        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_price_range);
        dialog.setCancelable(true);

        final Button btnBack = (Button) dialog.findViewById(R.id.btnBack);
        final Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
        final TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText("Price Range");

        final EditText edtPriceFrom = (EditText) dialog.findViewById(R.id.edtPriceFrom);
        final EditText edtPriceTo = (EditText) dialog.findViewById(R.id.edtPriceTo);
        edtPriceFrom.setText(priceFrom);
        edtPriceTo.setText(priceTo);

        View.OnClickListener event = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button has an empty branch, so it reaches the cancel at the end and
                // closes the dialog without changes.
                if (view == btnBack) {

                } else if (view == btnOK) {
                    // Each empty field gets an inline error and keeps the dialog open; the error
                    // is cleared once the field has text.
                    if (edtPriceFrom.getText().toString().trim().equals("")) {
                        edtPriceFrom.setError("Required Field");
                        return;
                    } else {
                        edtPriceFrom.setError(null);
                    }

                    if (edtPriceTo.getText().toString().trim().equals("")) {
                        edtPriceTo.setError("Required Field");
                        return;
                    } else {
                        edtPriceTo.setError(null);
                    }
                    // For example, From 50 and To 20 is refused with a toast, and text that does
                    // not parse gives Invalid Data; in both cases the dialog stays open.
                    try {
                        double dPriceFrom = Double.parseDouble(edtPriceFrom.getText().toString());
                        double dPriceTo = Double.parseDouble(edtPriceTo.getText().toString());
                        if (dPriceFrom > dPriceTo) {
                            Helper.showToastMsg(getContext(), "To Price must higher than From Price");
                            return;
                        }
                    } catch (Exception e) {
                        Helper.showToastMsg(getContext(), "Invalid Data");
                        return;
                    }

                    // The raw strings are stored rather than the parsed doubles, so the fields
                    // reopen showing exactly what was typed.
                    priceFrom = edtPriceFrom.getText().toString();
                    priceTo = edtPriceTo.getText().toString();

                    tvPriceRange.setText(currency + Helper.formatPrice(Double.valueOf(priceFrom)) + " - " + currency + Helper.formatPrice(Double.valueOf(priceTo)));

                    reload();
                }
                // Reached only after the back button or a valid OK; every failed check returns
                // before this line.
                dialog.cancel();
            }
        };

        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        };

        btnBack.setOnClickListener(event);
        btnOK.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);
        dialog.show();
    }

    /**
     * Paired with onResume: the receiver exists only while the fragment is resumed, so a
     * HOME_REFRESH sent while paused is not handled.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh receiver is made on each resume, and onPause unregisters the same instance.
        receiver = new MyReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                receiver,
                new IntentFilter("HOME_REFRESH")
        );
    }

    /**
     * Checks whether the device's location settings meet a high-accuracy request. If they do, the
     * map picker opens; if they can be fixed, the system dialog is shown, whose result arrives in
     * onActivityResult with REQUEST_CODE_CHECK_SETTINGS.
     */
    private void displayLocationSettingsRequest(Context context) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Requests updates every 10000 ms, at most every 5000 ms; these values only describe the
        // request whose settings are being checked.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(10000 / 2);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // Asks the settings dialog to appear without the option to skip it.
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                // The client is needed only for this single check, so it is disconnected as soon
                // as the result arrives.
                googleApiClient.disconnect();
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Log.i("", "All location settings are satisfied.");
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), SearchMaps.class);
                        startActivityForResult(intent, REQUEST_CODE_SEARCH_MAPS);
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Log.i("", "Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            // in onActivityResult().
                            status.startResolutionForResult(getActivity(), REQUEST_CODE_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException e) {
                            Log.i("", "PendingIntent unable to execute request.");
                        }
                        break;
                    // When the settings cannot be fixed from here, the event is only logged and
                    // the map picker is not opened.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        Log.i("", "Location settings are inadequate, and cannot be fixed here. Dialog not created.");
                        break;
                }
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }


    /**
     * Forwards each matching local broadcast to refresh, which resets filters and reloads
     * categories.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    }
}
