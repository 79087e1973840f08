/*
 * Shows the reviews written about the current user in a paged list. loadData resets paging and
 * reads the cached profile, whose _id picks the user; when none is cached, AsyncTaskGetProfile
 * fetches it, caches it and then starts the list. AsyncTaskReviewList fetches one page at a time,
 * appends it to jsonReview and rebinds AdapterReviews, and the scroll listener asks for the next
 * page when the list stops at its end.
 */
package com.dalnedex.prod.Fragment;

import android.content.Context;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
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

public class MyReviews extends Fragment implements View.OnClickListener {
    private TextView tvMessage;
    /**
     * pageCount is the next page to request, starting at 1; sumReview is the server's total once
     * the first page arrives.
     */
    private int pageCount;
    private int sumReview;
    private ListView lvReview;
    private JSONObject jsonMyProfile;
    private JSONArray jsonReview;
    /**
     * Holds the last page load started from the scroll listener, so a new one starts only after it
     * has finished.
     */
    private AsyncTaskReviewList loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View main = inflater.inflate(R.layout.fragment_my_reviews, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.getComponents(main);
        this.loadData();
        return main;
    }

    private void getComponents(View view) {
        lvReview = (ListView) view.findViewById(R.id.lvReview);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);

    }

    /**
     * Restarts from page one with an empty list; 100 as the total allows up to 10 pages of 10
     * until the server reports the real count.
     */
    private void loadData() {
        tvMessage.setVisibility(View.GONE);
        sumReview = 100; //Default value for the first time getting data from server.
        pageCount = 1;
        jsonReview = new JSONArray();

        lvReview.setOnScrollListener(onScrollListener());
        //Get profile from preference, or from server if not stored yet.
        String profile = SharedPref.getKey(getActivity(), "JSON_PROFILE");
        // The review request needs the profile id, so the list is fetched only after a profile is
        // read from the cache or from the server.
        if (profile.length() > 0) {
            try {
                jsonMyProfile = new JSONObject(profile);
                new AsyncTaskReviewList().execute();
            } catch (Exception err) {
            }
        } else {
            new AsyncTaskGetProfile().execute();
        }
    }

    @Override
    public void onClick(View v) {
        if (Helper.isConnectingToInternet(getActivity())) {
        }
    }

    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int threshold = 1;
                int count = lvReview.getCount();

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Loads more once the last item is visible; for example, with sumReview 14,
                    // (14 + 9) / 10 = 2, so only pages 1 and 2 are fetched.
                    if (lvReview.getLastVisiblePosition() >= count - threshold) {
                        // Load the next page while pages of 10 items remain on the server.
                        if ((sumReview + 9) / 10 >= pageCount
                                && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
                            Log.i("loading more", "loading more data");
                            loadTask = new AsyncTaskReviewList();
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
     * Fetches the current user's profile, caches it under JSON_PROFILE and then starts the review
     * list.
     */
    public class AsyncTaskGetProfile extends AsyncTask<String, Void, JSONObject> {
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
                json = Webservice.Get(Constant.getCurrentProfile, token);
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
                    Log.i("AsyncTaskGetProfile", json.toString());

                    // A profile counts as valid only when both name and email are non-empty;
                    // otherwise the server's message field is shown.
                    if (json.optString("name").length() > 0 && json.optString("email").length() > 0) {
                        jsonMyProfile = json;
                        SharedPref.putKey(getActivity(), "JSON_PROFILE", json.toString());
                        //Get list of my reviews.
                        new AsyncTaskReviewList().execute();
                    } else {
                        String message = json.optString("message");
                        Helper.showToastMsg(getActivity(), message);
                    }
                } else {
                    Log.e("GetProfile-ERROR", "Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            } catch (Exception e) {
                Log.e("GetProfile-ERROR", e.toString());
            }
        }
    }

    /**
     * Fetches the page given by pageCount of reviews about the profile's user, appends them and
     * rebinds the list.
     */
    public class AsyncTaskReviewList extends AsyncTask<String, Void, JSONObject> {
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
                // Runs only after jsonMyProfile is set, either from the cache or by
                // AsyncTaskGetProfile.
                String id = jsonMyProfile.optString("_id");
                String url = Constant.getListReviewOfAnObject.replace("objectId", id);
                url = url.replace("objectName", "User");
                // The endpoint template has its objectId and objectName placeholders replaced with
                // the user's id and the type User, and then the page number is appended.
                url = url + "page=" + pageCount + "&take=";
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
                    Log.i("ReviewList", json.toString());

                    // A missing or non-numeric count makes Integer.valueOf throw; the catch logs
                    // it and the list stays unchanged.
                    int count = Integer.valueOf(json.optString("count"));
                    if (count > 0) {
                        JSONArray arrayTemp = json.optJSONArray("items");
                        for (int index = 0; index < arrayTemp.length(); index++) {
                            jsonReview.put(arrayTemp.getJSONObject(index));
                        }
                        AdapterReviews adtData = new AdapterReviews(getActivity(), jsonReview);
                        lvReview.setAdapter(adtData);
                        // Scrolls to three rows before the first new review; on page 2 that is (2
                        // - 1) * 10 - 3 = 7.
                        int lvPosition = (pageCount - 1) * 10 - 3;
                        lvReview.setSelection(lvPosition);
                        //Set sum of items from server.
                        sumReview = count;
                        // Incremented only after a page with reviews, so a failed request retries
                        // the same page on the next scroll.
                        pageCount++;
                        tvMessage.setVisibility(View.GONE);
                    } else {
                        //Show message no data.
                        tvMessage.setVisibility(View.VISIBLE);
                    }
                } else {
                    Log.e("ReviewList-ERROR", "Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            } catch (Exception e) {
                Log.e("ReviewList-ERROR", e.toString());
            }
        }
    }

    /**
     * Binds collected review JSON to list rows: reviewer name and avatar from the nested owner
     * object, comment, rating and update date.
     */
    public class AdapterReviews extends BaseAdapter {
        private Context context;
        private JSONArray dataSet;

        public AdapterReviews(Context context, JSONArray dataSet) {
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

        @Override
        public View getView(final int index, View item, ViewGroup parent) {
            View myView = LayoutInflater.from(context).inflate(R.layout.item_user_review,
                    parent, false);

            TextView tvTime = (TextView) myView.findViewById(R.id.tvTime);
            TextView tvUserName = (TextView) myView.findViewById(R.id.tvUserName);
            TextView tvContent = (TextView) myView.findViewById(R.id.tvContent);
            ImageView ivAvatar = (ImageView) myView.findViewById(R.id.ivAvatar);
            RatingBar rtbRate = (RatingBar) myView.findViewById(R.id.rtbRate);
            //Set reviewer name, comment and rating.
            tvUserName.setText(dataSet.optJSONObject(index).optJSONObject("owner").optString("name"));
            tvContent.setText(dataSet.optJSONObject(index).optString("comment"));
            // The rate is read as a string and parsed to a float for the rating bar.
            rtbRate.setRating(Float.valueOf(dataSet.optJSONObject(index).optString("rate")));
            //Set updated time.
            String time = dataSet.optJSONObject(index).optString("updatedAt");
            // The server timestamp is parsed with a literal Z suffix and shown as MM/dd/yyyy.
            Date dateMessage = Helper.convertStringToDate(time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            time = Helper.convertDateToString(dateMessage, "MM/dd/yyyy");
            tvTime.setText(time);
            //Set avatar.
            String urlImage = dataSet.optJSONObject(index).optJSONObject("owner").optString("avatarUrl");
            // An empty avatar URL falls back to the default user icon.
            if (!urlImage.equals("")) {
                Glide.with(context).load(urlImage).into(ivAvatar);
            } else {
                ivAvatar.setBackgroundResource(R.drawable.ic_username);
            }
            return myView;
        }
    }
}
