/*
 * Shows another user's public profile, identified by the SellerID intent extra, with tabs for
 * their products and their reviews. onCreate reads the extras, binds the views, builds the two-tab
 * pager and starts a background GET. That GET fills the header and stores the seller JSON. The
 * chat and call buttons compare the viewer's own _id, taken from the ObjectUser extra, with the
 * seller ID to block contacting oneself. Calling uses the phone number from the fetched seller
 * JSON, so it does nothing until that fetch succeeds.
 */
package com.dalnedex.prod.Activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalnedex.prod.Fragment.UserProduct;
import com.dalnedex.prod.Fragment.UserReviews;
import com.dalnedex.prod.R;
import com.dalnedex.prod.Utils.Constant;
import com.dalnedex.prod.Utils.CustomProgressBar;
import com.dalnedex.prod.Utils.Helper;
import com.dalnedex.prod.Utils.SharedPref;
import com.dalnedex.prod.Utils.Webservice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserProfile extends AppCompatActivity implements View.OnClickListener {

    private Button btnBack;
    private ImageView ivAvatar, ivChat, ivCall;
    private TextView tvName;
    private RatingBar rtbUser;
    /**
     * Read from the intent, placed into the profile URL, and compared with the viewer's _id.
     */
    private String sellerID;
    /**
     * jsonSellerProfile is replaced by each successful fetch, while jsonUserProfile describes the
     * viewer. Both start empty, so opt lookups return "" when data is missing.
     */
    private JSONObject jsonSellerProfile = new JSONObject(), jsonUserProfile = new JSONObject();
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_user_profile);

        getIntentData();
        getComponent();
        loadData();
    }

    /**
     * A missing or malformed ObjectUser extra leaves jsonUserProfile empty, so its _id reads as ""
     * and the self-contact checks compare "" with the seller ID.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        sellerID = intent.getStringExtra("SellerID");
        String objectUser = intent.getStringExtra("ObjectUser");
        try {
            jsonUserProfile = new JSONObject(objectUser);
        } catch (Exception e) {

        }
    }

    private void getComponent() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
        tvName = (TextView) findViewById(R.id.tvName);
        rtbUser = (RatingBar) findViewById(R.id.rtbUser);
        ivChat = (ImageView) findViewById(R.id.ivChat);
        ivCall = (ImageView) findViewById(R.id.ivCall);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        ivChat.setOnClickListener(this);
        ivCall.setOnClickListener(this);
    }

    /**
     * The pager is set up right away; only the header waits for the network.
     */
    private void loadData() {
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        new AsyncTaskGetProfile().execute();
    }

    /**
     * Tabs follow the order they are added in: products first, reviews second.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new UserProduct(), "User Products");
        adapter.addFragment(new UserReviews(), "User Reviews");
        viewPager.setAdapter(adapter);
    }

    /**
     * Keeps fragments and titles in two parallel lists indexed by page position. addFragment must
     * add to both together and must run before the adapter is attached, since getCount reads the
     * list size.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the same instance that was added, not a new one on each call.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == btnBack || Helper.isConnectingToInternet(this)) {
            if (v == btnBack) {
                onBackPressed();
            } else if (v == ivChat) {
                // Both contact buttons refuse to act when the viewer's _id equals the seller ID.
                if (jsonUserProfile.optString("_id").equals(sellerID)) {
                    Helper.showToastMsg(this, "You can't message yourself");
                } else {
                    // A non-empty saved EMAIL is taken to mean the user is logged in.
                    if (!SharedPref.getKey(this, "EMAIL").equals("")) {
                        Intent intent = new Intent();
                        intent.putExtra("SellerId", sellerID);
                        intent.setClass(this, ChatDetail.class);
                        startActivity(intent);
                    } else {
                        Helper.showToastMsg(this, "Please login to continue.");
                    }
                }
            } else if (v == ivCall) {
                if (jsonUserProfile.optString("_id").equals(sellerID)) {
                    Helper.showToastMsg(this, "You can't call yourself");
                } else {
                    // This stays empty until the profile fetch succeeds, so taps before then do
                    // nothing.
                    String phoneNumber = jsonSellerProfile.optString("phoneNumber");
                    if (phoneNumber.length() > 0) {
                        Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));
                        // Without CALL_PHONE the call is not placed; the tap only requests the
                        // permission (request code 0), and a tap after the grant goes through the
                        // first branch.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            startActivity(intentCall);
                        } else {
                            ActivityCompat.requestPermissions(UserProfile.this, new String[]{Manifest.permission.CALL_PHONE}, 0);
                        }
                    }
                }
            }
        } else {
            Helper.showToast(this, R.string.check_network);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Reloads the seller profile
     */
    public void refreshMyData() {
        Log.i("User Profile", "-- Refresh profile --");
        // Each call starts a new task with its own progress dialog; overlapping calls each update
        // the header when they finish.
        new AsyncTaskGetProfile().execute();
    }

    /**
     * AsyncTask Get profile
     */
    public class AsyncTaskGetProfile extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(UserProfile.this);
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
            JSONObject json = null;
            try {
                String sUrl = Constant.getProfileById;
                // The URL template holds the literal placeholder "userId", which is replaced here
                // by the seller ID.
                sUrl = sUrl.replace("userId", sellerID);
                // Any exception leaves json null, and onPostExecute reports that as a connection
                // failure.
                json = Webservice.Get(sUrl, SharedPref.getKey(UserProfile.this, "TOKEN"));
            } catch (Exception e) {

            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            if (progressBar.isShowing())
                progressBar.dismiss();

            try {
                if (json != null) {
                    Log.i("AsyncTaskGetProfile", json.toString());
                    // A non-empty name marks a valid profile, and only then is the stored seller
                    // JSON replaced, so a failed refresh keeps the previous one and its phone
                    // number.
                    if (json.optString("name").length() > 0) {
                        jsonSellerProfile = json;
                        rtbUser.setRating((float) jsonSellerProfile.optDouble("reviewRateAvg", 0));
                        String urlImage = jsonSellerProfile.optString("avatarUrl");
                        if (!urlImage.equals("")) {
                            Glide.with(UserProfile.this).load(urlImage)
                                    .into(ivAvatar);
                        }
                        String name = jsonSellerProfile.optString("name");
                        tvName.setText(name);
                    } else {
                        // Error responses carry their text in msg, which is shown as a toast.
                        Helper.showToastMsg(UserProfile.this, json.optString("msg"));
                    }
                } else {
                    Log.e("GetProfile-ERROR", "Connection Time Out");
                    Helper.showToast(UserProfile.this, R.string.connection_failed);
                }
            } catch (Exception e) {
                Log.e("GetProfile-ERROR", e.toString());
            }
        }
    }
}
