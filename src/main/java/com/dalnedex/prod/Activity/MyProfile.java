/*
 * Shows the user's profile. Avatar and name come straight from SharedPref, and two tabs hold the
 * product and review fragments. AsyncTaskGetProfile fetches the current profile to fill in the
 * rating and subscription line, and keeps the JSON that is passed to the edit screen. The caller
 * learns the outcome through the result code: RESULT_OK on back when the profile was edited here,
 * and RESULT_FIRST_USER when the log-out icon is tapped.
 */
package com.dalnedex.prod.Activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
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
import com.dalnedex.prod.Fragment.MyProduct;
import com.dalnedex.prod.Fragment.MyReviews;
import com.dalnedex.prod.R;
import com.dalnedex.prod.Utils.Constant;
import com.dalnedex.prod.Utils.CustomProgressBar;
import com.dalnedex.prod.Utils.Helper;
import com.dalnedex.prod.Utils.SharedPref;
import com.dalnedex.prod.Utils.Webservice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyProfile extends AppCompatActivity implements View.OnClickListener{

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ImageView ivAvatar, ivLogOut, ivUpdate;
    private TextView tvName, tvSubscribed;
    private RatingBar rtbUser;
    private Button btnBack;
    /**
     * Set once UpdateProfile returns RESULT_OK, so that leaving the screen reports the change to
     * the caller.
     */
    private boolean isChange;
    private int REQUEST_CODE_UPDATE_PROFILE=0;
    /**
     * Starts as an empty object, so the edit screen receives {} if opened before a profile fetch
     * succeeds. Each valid fetch result replaces it.
     */
    private JSONObject jsonProfile = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_my_profile);
        getComponent();
        loadData();
    }

    private void getComponent(){
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);
        ivAvatar = findViewById(R.id.ivAvatar);
        tvName = findViewById(R.id.tvName);
        tvSubscribed = findViewById(R.id.tvSubscribed);
        rtbUser = findViewById(R.id.rtbUser);
        ivLogOut = findViewById(R.id.ivLogOut);
        ivUpdate = findViewById(R.id.ivUpdate);
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        ivLogOut.setOnClickListener(this);
        ivUpdate.setOnClickListener(this);
    }

    private void loadData(){

        String urlImage = SharedPref.getKey(this,"PICTURE");
        if(!urlImage.equals("")){
            Glide.with(this).load(urlImage).into(ivAvatar);
        }

        tvName.setText(SharedPref.getKey(this,"NAME"));
        // The adapter must be on the pager before setupWithViewPager runs, because that call
        // builds the tabs from the adapter's page titles.
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        new AsyncTaskGetProfile().execute();
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new MyProduct(), "My Products");
        adapter.addFragment(new MyReviews(), "My Reviews");
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onBackPressed(){
        // Without a change no result is set, so the caller gets the default cancelled result.
        if(isChange){
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void onClick(View v) {

        // Back works offline. Log-out and edit need connectivity; without it only a network toast
        // is shown.
        if(v == btnBack || Helper.isConnectingToInternet(MyProfile.this)){
            if(v == btnBack){
                onBackPressed();
            }else if(v == ivLogOut){
                // Log-out is signalled to the starting activity through RESULT_FIRST_USER instead
                // of being handled here.
                setResult(RESULT_FIRST_USER);
                finish();
            }else if(v == ivUpdate){
                Intent intent = new Intent();
                intent.putExtra("JsonProfile", jsonProfile.toString());
                intent.setClass(this, UpdateProfile.class);
                startActivityForResult(intent, REQUEST_CODE_UPDATE_PROFILE);
            }
        }else{
            Helper.showToast(MyProfile.this, R.string.check_network);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful edit refreshes the screen. Avatar and name are reread from SharedPref,
        // and the profile is fetched again for the rating and subscription line.
        if(requestCode == REQUEST_CODE_UPDATE_PROFILE && resultCode == RESULT_OK) {
            isChange = true;
            String urlImage = SharedPref.getKey(this,"PICTURE");
            if(!urlImage.equals("")){
                Glide.with(this).load(urlImage).into(ivAvatar);
            }
            tvName.setText(SharedPref.getKey(this,"NAME"));

            new AsyncTaskGetProfile().execute();
        }
    }

    public class AsyncTaskGetProfile extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(MyProfile.this);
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
                json = Webservice.Get(Constant.getCurrentProfile, SharedPref.getKey(MyProfile.this, "TOKEN"));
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
                    Log.i("AsyncTaskGetProfile", json.toString());

                    // A response counts as a profile only when both name and email are non-empty.
                    // Otherwise its message field is shown as a toast and jsonProfile keeps its
                    // earlier value.
                    if(json.optString("name").length() > 0 && json.optString("email").length() > 0){
                        jsonProfile = json;

                        // reviewRateAvg falls back to 0 when it is missing or not a number.
                        rtbUser.setRating((float) jsonProfile.optDouble("reviewRateAvg", 0));
                        Boolean isSubscribing = json.optBoolean("isSubscribing", false);
                        if(isSubscribing){
                            // The subscribeTo timestamp is reformatted from the ISO-style pattern
                            // to MM/dd/yyyy. The line is hidden when isSubscribing is false or
                            // absent.
                            String expires = Helper.convertStringDateToStringDateNew(jsonProfile.optString("subscribeTo"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "MM/dd/yyyy");
                            tvSubscribed.setText("Subscribed to "+expires);
                            tvSubscribed.setVisibility(View.VISIBLE);
                        }else{
                            tvSubscribed.setVisibility(View.GONE);
                        }
                    }else{
                        Helper.showToastMsg(MyProfile.this, json.optString("message"));
                    }

                } else {
                    Log.e("GetProfile-ERROR", "Connection Time Out");
                    Helper.showToast(MyProfile.this, R.string.connection_failed);
                }
            } catch (final Exception ex) {
                Log.e("GetProfile-ERROR", ex.toString());
            }
        }
    }

    /**
     * Keeps fragments and tab titles in two parallel lists. addFragment appends to both, so
     * position i gives the fragment and its matching title.
     */
    static class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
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

}
