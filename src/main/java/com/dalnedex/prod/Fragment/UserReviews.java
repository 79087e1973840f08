/*
 * Shows a paged list of reviews for the seller whose id comes from the host activity's intent
 * extra "SellerID", and lets a logged-in user add a review. onCreateView reads that id, binds the
 * views and calls loadData, which resets the paging state and starts the first list fetch. A
 * scroll listener then fetches later pages when the list comes to rest at its end. Each page is
 * appended to the shared jsonReview array, and a new AdapterReviews is set over that array.
 * Writing a review first asks the server whether the user has an order from this seller, then
 * opens a dialog whose submission posts the review; on success the host activity is refreshed and
 * the list reloads from page one.
 */
package com.dalnedex.prod.Fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalnedex.prod.Activity.UserProfile;
import com.dalnedex.prod.R;
import com.dalnedex.prod.Utils.Constant;
import com.dalnedex.prod.Utils.CustomProgressBar;
import com.dalnedex.prod.Utils.Helper;
import com.dalnedex.prod.Utils.SharedPref;
import com.dalnedex.prod.Utils.Webservice;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

public class UserReviews extends Fragment implements View.OnClickListener {

    private Button btnWriteReview;
    private ListView lvReview;
    private TextView tvMessage;
    /**
     * Filled by getIntentData and substituted into every request URL, so it must be set before any
     * task runs.
     */
    private String sellerId = "";
    /**
     * Request body built by the dialog's submit handler and read by AsyncTaskAddReview; it is set
     * back to null when the dialog opens and when responses arrive.
     */
    private JSONObject jsonAddReview = null;
    /**
     * Total review count reported by the server. loadData seeds it with 100 so the scroll listener
     * can allow paging before the first response replaces it.
     */
    private int sumReview;
    /**
     * Next page to request, starting at 1; it advances only after a non-empty page arrives.
     */
    private int pageCount;
    /**
     * Accumulates the items of every loaded page; the adapter reads this same array, so appending
     * to it and resetting the adapter is how new rows appear.
     */
    private JSONArray jsonReview;
    /**
     * Holds only fetches started by the scroll listener, so it can refuse to start another while
     * one is unfinished. The fetch started by loadData is not stored here.
     */
    private AsyncTaskReviewList loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_reviews, container, false);
        // Keeps the soft keyboard hidden while the review list is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Order matters: the id must be known before loadData builds a URL, and the views must be
        // bound before loadData touches tvMessage and lvReview.
        getIntentData();
        getComponents(view);
        loadData();
        return view;
    }

    private void getComponents(View view) {
        btnWriteReview = (Button) view.findViewById(R.id.btnWriteReview);
        lvReview = (ListView) view.findViewById(R.id.lvReview);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        btnWriteReview.setOnClickListener(this);
    }

    private void getIntentData() {
        sellerId = getActivity().getIntent().getStringExtra("SellerID");
    }

    /**
     * Restarts paging from scratch. Replacing jsonReview drops any previously loaded rows, which
     * is why a successful post can call this to show the fresh list.
     */
    private void loadData() {
        tvMessage.setVisibility(View.GONE);
        sumReview = 100;
        pageCount = 1;
        jsonReview = new JSONArray();
        lvReview.setOnScrollListener(onScrollListener());
        new AsyncTaskReviewList().execute();
    }

    @Override
    public void onClick(View v) {
        // Network is checked before login, so an offline user gets the network toast even when not
        // logged in.
        if (Helper.isConnectingToInternet(getActivity())) {
            if (v == btnWriteReview) {
                // A non-empty stored "EMAIL" value is what counts as being logged in here.
                if (!SharedPref.getKey(getActivity(), "EMAIL").equals("")) {
                    new AsyncTaskCheckHasOrder().execute();
                } else {
                    Helper.showToastMsg(getActivity(), "Please login to continue.");
                }
            }
        } else {
            Helper.showToast(getActivity(), R.string.check_network);
        }
    }

    /**
     * Gatekeeper for writing a review: only a server reply with "hasOrder" true opens the dialog.
     */
    public class AsyncTaskCheckHasOrder extends AsyncTask<String, Void, JSONObject> {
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
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject object = null;
            try {
                // The literal text "sellerId" in the URL template is the placeholder replaced by
                // the current seller's id.
                String sURL = Constant.checkHasOrder.replace("sellerId", sellerId);
                object = Webservice.Get(sURL, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception ex) {

            }
            // Any exception during the request leaves this null, and onPostExecute treats null as
            // a timeout.
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing())
                progressBar.dismiss();
            try {
                if (object != null) {
                    jsonAddReview = null;
                    Log.i("AsyncTaskAddReview", object.toString());
                    // optBoolean yields false when the key is missing, so a reply without
                    // "hasOrder" is handled like no purchase.
                    if (object.optBoolean("hasOrder"))
                        AddReviewDialog(getActivity());
                    else
                        Helper.showToastMsg(getActivity(), "You have not purchased this seller's product yet!");
                } else {
                    // A failed check is only logged, so the user sees no message here.
                    Log.e("AddReview-ERROR", "Connection Time Out");
                }
            } catch (Exception ex) {
                Log.e("AddReview-ERROR", ex.toString());
            }
        }
    }

    /**
     * Builds the review dialog. Validation order is rating first, then comment text; each failure
     * returns early so the dialog stays open for correction.
     */
    private void AddReviewDialog(Context context) {
        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_user_add_review);
        dialog.setCancelable(true);
        final Button btnBack = (Button) dialog.findViewById(R.id.btnBack);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText("Write a review");
        final EditText edtReview = (EditText) dialog.findViewById(R.id.edtReview);
        final RatingBar rtbUser = (RatingBar) dialog.findViewById(R.id.rtbUser);
        final Button btnSubmit = (Button) dialog.findViewById(R.id.btnSubmit);
        jsonAddReview = null;
        View.OnClickListener event = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == btnBack) {
                    dialog.cancel();
                } else if (v == btnSubmit) {
                    if (Helper.isConnectingToInternet(getActivity())) {
                        try {
                            // A rating bar left untouched reads 0.0, which counts as no rating.
                            if (rtbUser.getRating() != 0.0) {
                                if (edtReview.getText().toString().length() != 0) {
                                    edtReview.setError(null);
                                    jsonAddReview = new JSONObject();
                                    jsonAddReview.put("rate", rtbUser.getRating());
                                    jsonAddReview.put("comment", edtReview.getText().toString());
                                    jsonAddReview.put("objectId", sellerId);
                                    jsonAddReview.put("objectName", "User");
                                    // The post runs in the background; the dialog is cancelled
                                    // right after it starts, without waiting for the result.
                                    new AsyncTaskAddReview().execute();
                                } else {
                                    edtReview.setError("Required Field");
                                    return;
                                }
                            } else {
                                Helper.showToastMsg(getActivity(), "Rating is required!");
                                return;
                            }
                        } catch (Exception e) {

                        }
                        // Also reached if building the JSON throws, because the catch is empty; in
                        // that case the dialog closes without anything being posted.
                        dialog.cancel();
                    } else {
                        // Without a connection the dialog stays open so the typed review is not
                        // lost.
                        Helper.showToast(getActivity(), R.string.check_network);
                    }
                }
            }
        };
        // Cancelling the dialog needs no cleanup, so this listener is empty.
        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        };
        btnBack.setOnClickListener(event);
        btnSubmit.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);
        dialog.show();
    }

    /**
     * Posts jsonAddReview with the stored token. This relies on the dialog having filled that
     * object before execute is called.
     */
    public class AsyncTaskAddReview extends AsyncTask<String, Void, JSONObject> {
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
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject object = null;
            try {
                object = Webservice.Post(Constant.createReview, jsonAddReview.toString(), SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception ex) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing())
                progressBar.dismiss();
            try {
                if (object != null) {
                    jsonAddReview = null;
                    Log.i("AsyncTaskAddReview", object.toString());
                    // Success is judged by the reply echoing back non-empty "rate" and "comment"
                    // values, not by a status field.
                    if (object.optString("rate").length() > 0 && object.optString("comment").length() > 0) {
                        Helper.showToastMsg(getActivity(), "Add review successfully!");
                        // refreshActivity casts the host to UserProfile; if that throws, the catch
                        // below logs it and loadData is skipped.
                        refreshActivity();
                        loadData();
                    } else {
                        Helper.showToastMsg(getActivity(), "Submit failed!");
                    }
                } else {
                    Log.e("AddReview-ERROR", "Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            } catch (Exception ex) {
                Log.e("AddReview-ERROR", ex.toString());
            }
        }
    }

    /**
     * Fetches page pageCount of the seller's reviews and appends it to jsonReview.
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
            JSONObject object = null;
            try {
                String sUrl = Constant.getListReviewOfAnObject;
                // The literal placeholders "objectId" and "objectName" in the template are
                // replaced with the seller id and the type name "User".
                sUrl = sUrl.replace("objectId", sellerId).replace("objectName", "User");
                // The template is expected to end ready for query parameters. For pageCount 2 this
                // appends "page=2&take=", with take left empty.
                sUrl += "page=" + pageCount + "&take=";
                object = Webservice.Get(sUrl, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception ex) {
            }
            return object;
        }

        @Override
        protected void onPostExecute(JSONObject object) {
            if (progressBar.isShowing())
                progressBar.dismiss();
            try {
                if (object != null) {
                    Log.i("ReviewList", object.toString());
                    // A missing "count" gives an empty string, which makes Integer.valueOf throw;
                    // the catch below then only logs it.
                    int count = Integer.valueOf(object.optString("count"));
                    // An empty page shows the message but keeps rows already loaded and leaves
                    // pageCount unchanged.
                    if (count > 0) {
                        JSONArray arrayTemp = object.optJSONArray("items");
                        for (int i = 0; i < arrayTemp.length(); i++) {
                            jsonReview.put(arrayTemp.getJSONObject(i));
                        }
                        // A new adapter resets the list's scroll position, which is why a
                        // selection is restored just after.
                        AdapterReviews adtData = new AdapterReviews(getActivity(), jsonReview);
                        lvReview.setAdapter(adtData);
                        // Assumes pages of ten rows and puts the view a few rows before the newly
                        // added items. For pageCount 2 this selects position 7, near the end of
                        // the first page; for page 1 the value is -3.
                        int lvPosition = ((pageCount - 1) * 10) - 3;
                        lvReview.setSelection(lvPosition);
                        // The server's total replaces the seed of 100 and caps further paging in
                        // the scroll listener.
                        sumReview = count;
                        pageCount++;
                        tvMessage.setVisibility(View.GONE);
                    } else {
                        tvMessage.setVisibility(View.VISIBLE);
                    }
                } else {
                    Log.e("ReviewList-ERROR", "Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            } catch (Exception ex) {
                Log.e("ReviewList-ERROR", ex.toString());
            }
        }
    }

    /**
     * Presents each review object in jsonReview as one row. getItem and getItemId are placeholders
     * returning null and 0, so callers cannot look items up through the adapter.
     */
    public class AdapterReviews extends BaseAdapter {
        private Context context;
        private JSONArray dataSet;

        public AdapterReviews(Context context, JSONArray array) {
            this.context = context;
            this.dataSet = array;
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
        public View getView(int index, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view is ignored, so nothing
            // from a previous row carries over.
            View myView = LayoutInflater.from(context).inflate(R.layout.item_user_review, viewGroup, false);
            TextView tvTime = (TextView) myView.findViewById(R.id.tvTime);
            TextView tvUserName = (TextView) myView.findViewById(R.id.tvUserName);
            TextView tvContent = (TextView) myView.findViewById(R.id.tvContent);
            ImageView ivAvatar = (ImageView) myView.findViewById(R.id.ivAvatar);
            RatingBar rtbRate = (RatingBar) myView.findViewById(R.id.rtbRate);

            // Each item must contain an "owner" object; without it optJSONObject returns null and
            // the chained call throws.
            tvUserName.setText(dataSet.optJSONObject(index).optJSONObject("owner").optString("name"));
            tvContent.setText(dataSet.optJSONObject(index).optString("comment"));
            // "rate" must be a numeric string; an empty value makes Float.valueOf throw.
            rtbRate.setRating(Float.valueOf(dataSet.optJSONObject(index).optString("rate")));
            // updatedAt is parsed as a UTC ISO-8601 timestamp with milliseconds and shown as
            // month/day/year.
            Date date = Helper.convertStringToDate(dataSet.optJSONObject(index).optString("updatedAt"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            tvTime.setText(Helper.convertDateToString(date, "MM/dd/yyyy"));

            String urlImage = dataSet.optJSONObject(index).optJSONObject("owner").optString("avatarUrl");
            // An empty "avatarUrl" falls back to the default user icon as the background instead
            // of loading an image.
            if (!urlImage.equals("")) {
                Glide.with(context).load(urlImage).into(ivAvatar);
            } else {
                ivAvatar.setBackgroundResource(R.drawable.ic_username);
            }
            return myView;
        }
    }

    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // With a threshold of 1, loading starts only when the last row itself is visible.
                int threshold = 1;
                int count = lvReview.getCount();

                // Load the next page once the list stops at its end and more pages remain
                if (scrollState == SCROLL_STATE_IDLE) {
                    // (sumReview + 9) / 10 rounds the total up to a page count. With sumReview 23
                    // that is 32 / 10 = 3, so pages up to 3 are requested; with the initial seed
                    // of 100 it allows 10. The task check prevents a second fetch while one is
                    // still running.
                    if (lvReview.getLastVisiblePosition() >= count - threshold && (sumReview + 9) / 10 >= pageCount
                            && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
                        Log.i("loading more", "loading more data");
                        loadTask = new AsyncTaskReviewList();
                        loadTask.execute();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Won't do anything here
                // Method required
            }
        };
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Only passes the hint to the base class; visibility changes do not trigger reloading.
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Requires the host activity to be UserProfile; it asks that activity to reload its own data
     * after a review is added.
     */
    public void refreshActivity() {
        ((UserProfile) getActivity()).refreshMyData();
    }
}
