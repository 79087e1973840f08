/*
 * Shows a single product passed in as a JSON string, with its price, seller, stock-limited
 * quantity picker, an image gallery dialog and a grid of related products. onCreate parses the
 * intent extra into jsonData, binds the views and calls loadData, which fills the static fields
 * and starts background fetches. The currency symbol comes from a cached system config or, when
 * none is cached, from a config request; either way the related-product request starts only after
 * currency is set, so grid prices carry the symbol. Images arrive in jsonImages asynchronously and
 * the gallery opens only once that array is non-empty.
 */
package com.dalnedex.prod.Activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalnedex.prod.R;
import com.dalnedex.prod.Utils.Constant;
import com.dalnedex.prod.Utils.CustomProgressBar;
import com.dalnedex.prod.Utils.Helper;
import com.dalnedex.prod.Utils.SharedPref;
import com.dalnedex.prod.Utils.Webservice;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Acts as the click listener for every tappable view it binds, and routes each tap by comparing
 * the clicked view against the stored fields.
 */
public class ProductDetail extends AppCompatActivity implements View.OnClickListener {
    private TextView tvTitle, tvCreatedDate, tvUserName, tvProductName,tvPriceDiscount, tvPrice, tvCondition, tvQuantity, tvDescription, tvAddress;
    private ImageView ivProduct, ivAvatar, ivPhone, ivChat, ivShare;
    private Button btnBack, btnAddCart, btnIncrease, btnDecrease;
    private GridView gvRelatedProduct;
    /**
     * Cached login profile; its _id is compared with the product's ownerId to stop users from
     * messaging or calling themselves.
     */
    private JSONObject jsonObjectProfile = new JSONObject();
    /**
     * Starts empty and is replaced only when the images request returns a positive count, so
     * gallery taps before then do nothing.
     */
    private JSONArray jsonImages = new JSONArray();
    /**
     * Parsed product from the intent; it keeps this empty default if the extra is missing or
     * unparsable, so every opt* read then yields its default value.
     */
    private JSONObject jsonData = new JSONObject();
    /**
     * currency stays empty until a system config is read, and it is shared by the price labels,
     * the related-product adapter and the Order intents.
     */
    private String currency = "", phoneNumber;
    /**
     * Upper bound for the quantity picker, read from stockQuantity; -1 means no limit, and a
     * missing value reads as 0, which blocks any increase.
     */
    private int maxQuantity;

    /**
     * System config from the cache or the network; it is held here, while only its currencySymbol
     * is read in this class.
     */
    private JSONObject jsonSystem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_product_detail);

        //Check permission calling phone
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 0 is used, and no result callback appears in this class; the phone
            // action re-checks the grant at tap time instead.
            ActivityCompat.requestPermissions(ProductDetail.this, new String[]{android.Manifest.permission.CALL_PHONE}, 0);
        }

        // Order matters: jsonData must be parsed and the views bound before loadData writes into
        // them.
        getIntentData();
        getComponents();
        loadData();
    }

    //================= GET DATA INTENT =======================
    private void getIntentData() {
        Intent intent = getIntent();
        try {
            // A null extra makes the JSONObject constructor throw, which the empty catch absorbs.
            String sdata = intent.getStringExtra("sData");
            jsonData = new JSONObject(sdata);
        } catch (Exception e) {
        }
    }

    //================= GET COMPONENTS =======================
    private void getComponents() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("Product Detail");
        ivProduct = (ImageView) findViewById(R.id.ivProduct);
        ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
        ivChat = (ImageView) findViewById(R.id.ivChat);
        ivPhone = (ImageView) findViewById(R.id.ivPhone);
        ivShare = (ImageView) findViewById(R.id.ivShare);

        tvProductName = (TextView) findViewById(R.id.tvProductName);
        tvCreatedDate = (TextView) findViewById(R.id.tvCreatedDate);
        tvUserName = (TextView) findViewById(R.id.tvUserName);
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        tvPriceDiscount = (TextView) findViewById(R.id.tvPriceDiscount);
        tvAddress = (TextView) findViewById(R.id.tvAddress);
        tvQuantity = (TextView) findViewById(R.id.tvQuantity);
        tvDescription = (TextView) findViewById(R.id.tvDescription);
        tvCondition = (TextView) findViewById(R.id.tvCondition);

        btnAddCart = (Button) findViewById(R.id.btnAddCart);
        btnIncrease = (Button) findViewById(R.id.btnIncrease);
        btnDecrease = (Button) findViewById(R.id.btnDecrease);
        btnBack = (Button) findViewById(R.id.btnBack);

        gvRelatedProduct = (GridView) findViewById(R.id.gvRelatedProduct);
        //Setting event components
        btnAddCart.setOnClickListener(this);
        // All these views share onClick, which tells them apart by identity.
        btnBack.setOnClickListener(this);
        btnIncrease.setOnClickListener(this);
        btnDecrease.setOnClickListener(this);
        ivChat.setOnClickListener(this);
        ivPhone.setOnClickListener(this);
        ivProduct.setOnClickListener(this);
        tvUserName.setOnClickListener(this);
        tvAddress.setOnClickListener(this);
        ivShare.setOnClickListener(this);
    }

    /**
     * Sizes the grid so that every row shows inside an outer scroll, using the first child's
     * measured height as the row height. With 5 items and 2 columns, 5/2 is integer-divided to 2,
     * and rows = 5%2 + 2 = 3, giving a height of 3 times the row height plus 8. With 4 items this
     * gives 2 rows. With items at or below the column count, the height is one row plus 8.
     */
    public void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
        ListAdapter listAdapter = gridView.getAdapter();
        if (listAdapter == null)
            return;
        int items = listAdapter.getCount();
        int rows = 0;

        // Measures position 0, so the adapter must have at least one item; the only caller runs
        // this after checking count > 0.
        View listItem = listAdapter.getView(0, null, gridView);
        listItem.measure(0, 0);
        int totalHeight = listItem.getMeasuredHeight();

        float x = 1;
        if (items > columns) {
            x = items / columns;
            rows = (int) (items % columns + x);
            totalHeight *= rows;
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        // The extra 8 pixels are added on top of the computed rows.
        params.height = totalHeight + 8;
        gridView.setLayoutParams(params);
    }

    //================= LOAD DATA DEFAULT =======================
    private void loadData() {
        tvProductName.setText(jsonData.optString("name"));
        String urlImage = jsonData.optString("mainImageUrl");
        // Glide is started only for a non-empty URL, so the layout's default image stays in place
        // otherwise.
        if (!urlImage.equals("")) {
            Glide.with(this).load(urlImage).into(ivProduct);
        }

        tvAddress.setText(jsonData.optString("address"));
        // optInt returns 0 when stockQuantity is absent.
        maxQuantity = jsonData.optInt("stockQuantity");

        tvDescription.setText(jsonData.optString("description"));
        tvCondition.setText(jsonData.optString("productCondition"));

        // owner is read as a nested object holding the seller's display name and avatar URL.
        String userName = jsonData.optJSONObject("owner").optString("name");
        String avatarUrl = jsonData.optJSONObject("owner").optString("avatarUrl");
        tvUserName.setText(userName);
        if (!avatarUrl.equals("")) {
            Glide.with(this).load(avatarUrl).into(ivAvatar);
        }

        // A blank or whitespace-only number hides the phone icon, so the call branch in onClick
        // cannot be reached for it.
        phoneNumber = jsonData.optString("phoneNumber");
        if (phoneNumber.trim().equals("")) {
            ivPhone.setVisibility(View.GONE);
        }

        // Parses updatedAt as an ISO-8601 UTC timestamp with milliseconds and turns it into
        // relative text through Helper.
        Date pastDate = Helper.convertStringToDate(jsonData.optString("updatedAt"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        tvCreatedDate.setText(Helper.calculatorTimeAgo(pastDate));

        //Get data list image of product
        new AsyncTaskImagesOfProduct().execute();

        // A non-empty cached config lets the screen skip the config request; an empty cache
        // triggers AsyncTaskSystemsConfigs, which saves the config under this same key.
        String system = SharedPref.getKey(ProductDetail.this, "JSON_SYSTEM");

        if (system.length() > 0) {

            try {

                jsonSystem = new JSONObject(system);

                currency = jsonSystem.optString("currencySymbol");
                // This same price, discount and related-products block is repeated in
                // AsyncTaskSystemsConfigs.onPostExecute for the uncached path.
                String price = Helper.formatPrice(jsonData.optDouble("price"));
                tvPrice.setText(currency + price);

                boolean discount = jsonData.optBoolean("discount");

                // When discounted, the discount price appears in its own label and the regular
                // price is struck through; otherwise the discount label is hidden.
                if (discount) {
                    String priceDiscount = Helper.formatPrice(jsonData.optDouble("discountPrice"));
                    tvPriceDiscount.setText(currency + priceDiscount);
                    tvPrice.setPaintFlags(tvPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    tvPriceDiscount.setVisibility(View.GONE);
                }

                //Get data list related product
                new AsyncTaskRelatedProduct().execute();



            } catch (Exception ignored) {

            }

            } else

            {
                // Fetches the config, then sets the prices and starts the related-products request
                // once it returns.
                new AsyncTaskSystemsConfigs().execute();
            }


        //SharedPref:JSON_PROFILE
        String profile = SharedPref.getKey(ProductDetail.this, "JSON_PROFILE");
        // An empty cached profile leaves jsonObjectProfile as an empty object, whose
        // optString("_id") yields an empty string.
        if (profile.length() > 0) {
            try {
                jsonObjectProfile = new JSONObject(profile);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sends the product name as subject and its sharedUrl as text through the system chooser.
     */
    private void shareTextUrl() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // This flag keeps the chosen app's screen out of this task when the task is reset from the
        // launcher.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

        // Add data to the intent, the receiving app will decide what to do with it.
        share.putExtra(Intent.EXTRA_SUBJECT, jsonData.optString("name"));
        share.putExtra(Intent.EXTRA_TEXT, jsonData.optString("sharedUrl"));

        startActivity(Intent.createChooser(share, "ShopApp - Share link!"));
    }

    //Set back button
    @Override
    public void onBackPressed() {
        // Also called directly by the back button in onClick.
        super.onBackPressed();
        finish();
    }

    //================= EVENT CLICK BUTTON ACTION =======================
    @Override
    public void onClick(View v) {
        //Handle action button click action
        if (v == btnBack) {
            //Back to previous screen
            onBackPressed();
        } else if (Helper.isConnectingToInternet(this)) {
            // Back works offline; every other action below first requires Helper to report a
            // connection, else the check_network toast is shown.
            if (v == btnIncrease) {
                //Handle increase quantity
                int number = Integer.valueOf(tvQuantity.getText().toString());

                // With a cap of 5 and the label at 5, the tap leaves 5. With -1, the count grows
                // without a bound.
                if (maxQuantity == -1) {
                    number++;
                } else {

                    // Compares against the cap before incrementing, so the shown value never
                    // exceeds maxQuantity once it starts at or below it.
                    if (number < maxQuantity) {
                        number++;
                    }
                }

                tvQuantity.setText("" + number);
            } else if (v == btnDecrease) {
                //Handle decrease quantity
                int number = Integer.valueOf(tvQuantity.getText().toString());
                // The value floors at 1: decreasing from 1 leaves 1.
                if (number > 1) {
                    number--;
                }
                tvQuantity.setText("" + number);
            } else if (v == btnAddCart) {
                //Handle add to cart
                String sEmail = SharedPref.getKey(this, "EMAIL");
                // A non-empty stored EMAIL is taken to mean the user is logged in; this check
                // gates add-to-cart, chat and call.
                if (!sEmail.equals("")) {
                    Intent intent = new Intent();
                    intent.putExtra("jsonObjectProductDetail", jsonData.toString());
                    intent.putExtra("quantity", tvQuantity.getText().toString());
                    intent.putExtra("currency", currency);
                    intent.setClass(ProductDetail.this, Order.class);
                    startActivity(intent);
                } else {
                    Helper.showToastMsg(this, "Please login to continue.");
                }

            } else if (v == ivShare) {
                //Handle share
                shareTextUrl();
            } else if (v == ivChat) {
                //Handle chat with seller

                String sEmail = SharedPref.getKey(this, "EMAIL");
                if (!sEmail.equals("")) {

                    // Blocks chatting when the logged-in profile owns the product.
                    if (jsonObjectProfile.optString("_id").equals(jsonData.optString("ownerId"))) {
                        Helper.showToastMsg(ProductDetail.this, "You can't message yourself");
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("SellerId", jsonData.optString("ownerId"));
                        intent.setClass(ProductDetail.this, ChatDetail.class);
                        startActivity(intent);
                    }

                } else {
                    Helper.showToastMsg(this, "Please login to continue.");
                }

            } else if (v == ivPhone) {
                //handle direct phone
                String sEmail = SharedPref.getKey(this, "EMAIL");
                if (!sEmail.equals("")) {

                    if (jsonObjectProfile.optString("_id").equals(jsonData.optString("ownerId"))) {
                        Helper.showToastMsg(ProductDetail.this, "You can't call yourself");
                    } else {
                        // ACTION_CALL dials directly instead of opening the dialer, which is why
                        // CALL_PHONE is checked before starting it.
                        Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                        //Protect if user not allow access permission
                        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            // If the permission was denied, the tap silently does nothing.
                            startActivity(call);
                        }
                    }
                } else {
                    Helper.showToastMsg(this, "Please login to continue.");
                }
            } else if (v == ivProduct) {
                //Handle click view images of product
                if (jsonImages.length() > 0) {
                    // Opens the zoomable gallery over the image list fetched in the background.
                    SliderImagesDialog(ProductDetail.this, jsonImages);


                }
            } else if (v == tvUserName) {

                Intent intent = new Intent();
                intent.setClass(ProductDetail.this, UserProfile.class);
                // Passes the seller id and the viewer's own profile JSON to the profile screen.
                intent.putExtra("SellerID", jsonData.optString("ownerId"));
                intent.putExtra("ObjectUser", jsonObjectProfile.toString());
                startActivity(intent);
            } else if (v == tvAddress) {

                Intent intent = new Intent();

                intent.setClass(ProductDetail.this, Maps.class);
                // location is read as an array with index 0 passed as longitude and index 1 as
                // latitude.
                intent.putExtra("sLng", jsonData.optJSONArray("location").optString(0));
                intent.putExtra("sLat", jsonData.optJSONArray("location").optString(1));
                intent.putExtra("sAddress", jsonData.optString("address"));
                startActivity(intent);
            }

        } else {
            Helper.showToast(ProductDetail.this, R.string.check_network);
        }
    }

    //List image of product

    int currentPage = 0;
    /**
     * Pager state for the gallery dialog; both values are reset each time a dialog opens.
     */
    int NUM_PAGES = 0;

    /**
     * Builds a cancelable full-screen dialog holding a ViewPager of the given images and a circle
     * indicator bound to it, then shows it.
     */
    private void SliderImagesDialog(Context context, JSONArray jsonArray) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_slider_images);
        dialog.setCancelable(true);
        // Resetting here keeps a reopened gallery from inheriting the previous dialog's page.
        currentPage = 0;
        NUM_PAGES = 0;

        ViewPager mPager = (ViewPager) dialog.findViewById(R.id.pager);
        // The adapter reads each element's url field, one page per array element.
        mPager.setAdapter(new SliderImagesAdapter(this, jsonArray));

        //Bind the indicator to the pager
        CirclePageIndicator indicator = (CirclePageIndicator) dialog.findViewById(R.id.indicator);
        indicator.setViewPager(mPager);
        final float density = getResources().getDisplayMetrics().density;
        indicator.setRadius(5 * density);
        // The indicator radius is scaled by screen density, so 5 means 5dp; on a density-2 screen
        // it is 10 pixels.
        NUM_PAGES = jsonArray.length();

        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int pos) {
                // The indicator sets this listener on itself, so page changes reach both the
                // indicator and currentPage.
                currentPage = pos;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        dialog.show();
    }

    /**
     * Pager adapter that inflates one zoomable ImageView per JSON element and loads its url with
     * Glide.
     */
    private class SliderImagesAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        private Context context;
        private JSONArray dataset;

        public SliderImagesAdapter(Context context, JSONArray dataset) {
            this.context = context;
            this.dataset = dataset;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view returned by instantiateItem, so the pager holds only the pages
            // it keeps alive.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return dataset.length();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // attachToRoot is false because the view is added to the container explicitly below.
            View imageLayout = inflater.inflate(R.layout.item_slider_images, view, false);
            assert imageLayout != null;
            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);

            String urlImage = dataset.optJSONObject(position).optString("url");
            Glide.with(context).load(urlImage).into(imageView);

            // Attaches pinch-zoom and pan handling to the image, and update refreshes the attacher
            // after setup.
            PhotoViewAttacher photo = new PhotoViewAttacher(imageView);
            photo.update();

            // The page view itself is returned as the key object, which isViewFromObject matches
            // by equality.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // Returning null means the pager keeps no adapter state to restore.
            return null;
        }
    }

    //CLASS ASYNC GET DATA
    public class AsyncTaskSystemsConfigs extends AsyncTask<String, Void, JSONObject> {
        /**
         * Fetches the system config, caches it, then fills the price labels and starts the
         * related-products request.
         */
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            // Each task shows its own progress dialog, so overlapping tasks can stack dialogs.
            progressBar = new CustomProgressBar(ProductDetail.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            // Hides the progress dialog if the task is cancelled before onPostExecute runs.
            progressBar.dismiss();
            cancel(true);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // Any failure in the request is swallowed here and returned as null, which
            // onPostExecute logs as a timeout.
            JSONObject result = null;
            try {
                String sUrl = Constant.systemsConfigs;
                result = Webservice.Get(sUrl, SharedPref.getKey(ProductDetail.this, "TOKEN"));
            } catch (Exception ignored) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            // Dismisses only a still-showing dialog, because the user can cancel it.
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }

            try {

                if (jsonObject != null) {
                    //Save system config and show prices
                    Log.i("SystemsConfigs", jsonObject.toString());

                    // Storing the JSON string lets later openings of this screen take the cached
                    // path in loadData.
                    jsonSystem = jsonObject;
                    SharedPref.putKey(ProductDetail.this, "JSON_SYSTEM", jsonObject.toString());

                    // Sets the shared currency before the related-products adapter is built, so
                    // that adapter shows the symbol.
                    currency = jsonObject.optString("currencySymbol");
                    String price = Helper.formatPrice(jsonData.optDouble("price"));
                    tvPrice.setText(currency + price);

                    boolean discount = jsonData.optBoolean("discount");

                    if (discount) {
                        String priceDiscount = Helper.formatPrice(jsonData.optDouble("discountPrice"));
                        tvPriceDiscount.setText(currency + priceDiscount);
                        tvPrice.setPaintFlags(tvPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        tvPriceDiscount.setVisibility(View.GONE);
                    }

                    //Get data list related product
                    new AsyncTaskRelatedProduct().execute();


                } else {
                    // A null result covers every request failure, since doInBackground converts
                    // exceptions into null.
                    Log.e("SystemsConfigs-ERROR", "Connection Time Out");
                }
            } catch (Exception e) {
                Log.e("SystemsConfigs-ERROR", e.toString());
            }

        }
    }

    //CLASS ASYNC GET DATA
    public class AsyncTaskRelatedProduct extends AsyncTask<String, Void, JSONObject> {
        /**
         * Loads products related to this one and fills the two-column grid when the count is
         * positive.
         */
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(ProductDetail.this);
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
            JSONObject result = null;
            try {

                String sUrl = Constant.relatedProduct;
                // Substitutes the product's _id for each occurrence of the text productId in the
                // endpoint template.
                sUrl = sUrl.replace("productId", jsonData.optString("_id"));
                Log.e("URL-RelatedProduct", sUrl);
                result = Webservice.Get(sUrl, SharedPref.getKey(ProductDetail.this, "TOKEN"));
            } catch (Exception ignored) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }

            try {

                if (jsonObject != null) {
                    //Set related product list
                    Log.i("RelatedProduct", jsonObject.toString());
                    // A missing or non-numeric count makes valueOf throw, which is caught and
                    // logged below, leaving the grid empty.
                    int count = Integer.valueOf(jsonObject.optString("count"));
                    if (count > 0) {
                        AdapterRelatedProduct adtProduct = new AdapterRelatedProduct(ProductDetail.this, jsonObject.optJSONArray("items"));
                        gvRelatedProduct.setAdapter(adtProduct);
                        // Run after setAdapter, because the height calculation measures a row from
                        // the adapter.
                        setGridViewHeightBasedOnChildren(gvRelatedProduct, 2);
                    }

                } else {
                    Log.e("RelatedProduct-ERROR", "Connection Time Out");
                }
            } catch (Exception e) {
                Log.e("RelatedProduct-ERROR", e.toString());
            }
        }
    }

    /**
     * Grid adapter over the related-product array; each cell shows name, price, discount and
     * image, and opens either the product or the order screen.
     */
    public class AdapterRelatedProduct extends BaseAdapter {
        private Context context;
        private JSONArray dataSet;

        public AdapterRelatedProduct(Context context, JSONArray jsonArray) {
            this.context = context;
            this.dataSet = jsonArray;
        }

        @Override
        public int getCount() {
            return dataSet.length();
        }

        @Override
        public Object getItem(int position) {
            // Items are read directly from dataSet by index in getView, so these two methods
            // return placeholders.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int index, View convertView, ViewGroup parent) {
            // Inflates a new cell on every call rather than reusing convertView.
            View myView = LayoutInflater.from(context).inflate(R.layout.item_user_product, parent, false);
            TextView tvName = (TextView) myView.findViewById(R.id.tvName);
            TextView tvPrice = (TextView) myView.findViewById(R.id.tvPrice);
            TextView tvPriceDiscount = (TextView) myView.findViewById(R.id.tvPriceDiscount);
            ImageView ivPhoto = (ImageView) myView.findViewById(R.id.ivPhoto);
            Button btnAddCart = (Button) myView.findViewById(R.id.btnAddCart);

            tvName.setText(dataSet.optJSONObject(index).optString("name"));
            String price = Helper.formatPrice(dataSet.optJSONObject(index).optDouble("price"));
            // Uses the activity's currency, which is set before this adapter is created.
            tvPrice.setText(currency + price);
            boolean discount = dataSet.optJSONObject(index).optBoolean("discount");

            if (discount) {
                String priceDiscount = Helper.formatPrice(dataSet.optJSONObject(index).optDouble("discountPrice"));
                tvPriceDiscount.setText(currency + priceDiscount);
                tvPriceDiscount.setVisibility(View.VISIBLE);
                tvPrice.setPaintFlags(tvPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                tvPriceDiscount.setVisibility(View.GONE);
            }

            // Without an image URL the cell falls back to a category drawable as its background.
            String urlImage = dataSet.optJSONObject(index).optString("mainImageUrl");
            if (!urlImage.equals("")) {
                Glide.with(context).load(urlImage).into(ivPhoto);
            } else {
                ivPhoto.setBackgroundResource(R.drawable.img_category);
            }

            myView.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("CommitTransaction")
                @Override
                public void onClick(View v) {
                    if (Helper.isConnectingToInternet(ProductDetail.this)) {
                        Intent intent = new Intent();
                        // Reopens this same screen with the related item's JSON as sData, which is
                        // the shape getIntentData parses.
                        intent.setClass(ProductDetail.this, ProductDetail.class);
                        intent.putExtra("sData", dataSet.optJSONObject(index).toString());
                        startActivity(intent);
                        // Finishing the current screen swaps it for the related product instead of
                        // stacking detail screens.
                        finish();
                    } else {
                        Helper.showToast(ProductDetail.this, R.string.check_network);
                    }
                }
            });

            btnAddCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Handle click add to cart
                    if (Helper.isConnectingToInternet(ProductDetail.this)) {
                        Intent intent = new Intent();
                        intent.putExtra("jsonObjectProductDetail", dataSet.optJSONObject(index).toString());
                        // Quick add from the grid always orders a quantity of 1, and unlike the
                        // main add button it does not check for a login.
                        intent.putExtra("quantity", "1");
                        intent.putExtra("currency", currency);
                        intent.setClass(ProductDetail.this, Order.class);
                        startActivity(intent);

                    } else {
                        Helper.showToast(ProductDetail.this, R.string.check_network);
                    }
                }
            });
            return myView;
        }
    }

    //CLASS ASYNC GET DATA
    public class AsyncTaskImagesOfProduct extends AsyncTask<String, Void, JSONObject> {
        /**
         * Fetches the product's image list into jsonImages for the gallery dialog.
         */
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(ProductDetail.this);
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
            JSONObject result = null;
            try {

                String sUrl = Constant.getImagesOfProduct;
                // Uses the same productId placeholder substitution as the related-products
                // request.
                sUrl = sUrl.replace("productId", jsonData.optString("_id"));
                result = Webservice.Get(sUrl, SharedPref.getKey(ProductDetail.this, "TOKEN"));
            } catch (Exception ignored) {
            }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }

            try {

                if (jsonObject != null) {
                    //Keep list of product images
                    Log.i("ImagesOfProduct", jsonObject.toString());
                    // As with related products, a missing count throws here and is caught below.
                    int count = Integer.valueOf(jsonObject.optString("count"));
                    if (count > 0) {
                        // Replaces jsonImages only for a positive count, so an empty result leaves
                        // the gallery unavailable.
                        jsonImages = jsonObject.optJSONArray("items");
                    }

                } else {
                    Log.e("ImagesOfProduct-ERROR", "Connection Time Out");
                }
            } catch (Exception e) {
                Log.e("ImagesOfProduct-ERROR", e.toString());
            }
        }
    }

}
