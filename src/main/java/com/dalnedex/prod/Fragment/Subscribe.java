/*
 * Lists the user's subscriptions in a list that loads more pages as the user scrolls to its end.
 * The currency symbol comes from the cached system config, or from a config request that caches it
 * and then starts the first page. Each finished history request appends its items to one shared
 * JSONArray, rebuilds the adapter over it and advances pageCount. Returning from the subscription
 * screen resets paging and reloads from page 1.
 */
package com.dalnedex.prod.Fragment;

import android.content.Context;
import android.content.Intent;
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
import android.widget.ListView;
import android.widget.TextView;

import com.dalnedex.prod.Activity.Subscription;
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

public class Subscribe extends Fragment implements View.OnClickListener {

    private ListView lvData;
    private TextView tvMessage;
    private Button btnAdd;

    /**
     * onActivityResult checks only this code and ignores the result code, so any return from the
     * subscription screen triggers a reload.
     */
    private int REQUEST_CODE_SUBSCRIPTION = 0;
    /**
     * sumTransaction is the total count from the last reply, seeded with 100 so scrolling can
     * request more before any reply arrives; pageCount is the next page to request.
     */
    private int sumTransaction, pageCount;
    /**
     * The adapter reads this same array, so appending to it and then resetting the adapter is how
     * new rows appear.
     */
    private JSONArray jsonSubs;
    private JSONObject jsonSystem;
    private String currency = "$";
    /**
     * Only the scroll listener assigns this, so it tracks scroll-started loads; the first load and
     * the reload after onActivityResult run without it.
     */
    private AsyncTaskGetListHistory loadTask;

    public Subscribe() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscribe, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        getComponents(view);
        loadData();
        return view;
    }

    private void getComponents(View view) {
        lvData = (ListView) view.findViewById(R.id.lvData);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        tvMessage.setVisibility(View.GONE);
        btnAdd = (Button) view.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);
    }

    /**
     * Resets paging, attaches the scroll listener and starts the first load once currency is
     * known, either from the cache or after AsyncTaskSystemsConfigs finishes.
     */
    private void loadData() {
        sumTransaction = 100;
        pageCount = 1;
        jsonSubs = new JSONArray();
        lvData.setOnScrollListener(onScrollListener());

        String system = SharedPref.getKey(getActivity(), "JSON_SYSTEM");
        if (system.length() > 0) {
            // If the cached string does not parse, the exception is swallowed and no history
            // request starts.
            try {
                jsonSystem = new JSONObject(system);
                currency = jsonSystem.optString("currencySymbol");
                new AsyncTaskGetListHistory().execute();
            } catch (Exception ignored) {
            }
        } else {
            new AsyncTaskSystemsConfigs().execute();
        }
    }

    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                final int lastItem = 1;
                int count = lvData.getCount();
                // With ten items per page, a reply with count 23 allows (23 + 9) / 10 = 3 pages,
                // so page 3 is fetched and nothing after it. Waiting for SCROLL_STATE_IDLE and a
                // finished task keeps one scroll from starting several requests for the same page.
                if (scrollState == SCROLL_STATE_IDLE)
                    if (lvData.getLastVisiblePosition() >= count - lastItem)
                        if ((sumTransaction + 9) / 10 >= pageCount
                                && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
                            Log.i("loading more", "loading more data");
                            loadTask = new AsyncTaskGetListHistory();
                            loadTask.execute();
                        }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

        };
    }

    @Override
    public void onClick(View v) {
        if (Helper.isConnectingToInternet(getActivity())) {
            if (v == btnAdd) {
                Intent intent = new Intent();
                intent.putExtra("PackageType", "subscription");
                intent.putExtra("ProductID", "");
                intent.setClass(getActivity(), Subscription.class);
                // Started for a result so that onActivityResult can refresh the list when the user
                // comes back.
                startActivityForResult(intent, REQUEST_CODE_SUBSCRIPTION);
            }
        } else {
            Helper.showToast(getActivity(), R.string.check_network);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SUBSCRIPTION) {
            sumTransaction = 100;
            pageCount = 1;
            // Without this reset, page 1 would be appended after the rows already shown.
            jsonSubs = new JSONArray();
            new AsyncTaskGetListHistory().execute();
        }
    }

    /**
     * Fetches page pageCount on a background thread and merges it into jsonSubs on the UI thread,
     * showing a cancelable progress dialog meanwhile.
     */
    public class AsyncTaskGetListHistory extends AsyncTask<String, Void, JSONObject> {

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
                String sURL = Constant.getListSubscription;
                // take is sent empty and type restricts the list to subscriptions.
                sURL += "page=" + pageCount + "&take=&type=subscription";
                Log.i("sURL-ListHistory", sURL);
                jsonObj = Webservice.Get(sURL, SharedPref.getKey(getActivity(), "TOKEN"));
            } catch (Exception ignored) {
            }
            return jsonObj;
        }

        protected void onPostExecute(final JSONObject json) {
            if (progressBar.isShowing())
                progressBar.dismiss();
            try {
                if (json != null) {
                    Log.i("ListHistory", json.toString());
                    // A missing count makes optString return an empty string, so Integer.valueOf
                    // throws and the catch below only logs, leaving the list and paging unchanged.
                    int count = Integer.valueOf(json.optString("count"));
                    if (count > 0) {
                        JSONArray arrayTemp = json.optJSONArray("items");
                        for (int i = 0; i < arrayTemp.length(); ++i) {
                            jsonSubs.put(arrayTemp.getJSONObject(i));
                        }

                        // A new adapter over the whole accumulated array is set for each page, so
                        // the next line restores a scroll position.
                        AdapterListHistory adapter = new AdapterListHistory(getActivity(), jsonSubs);
                        lvData.setAdapter(adapter);
                        // Points at the last row of the previous page: for page 2 this gives (2 -
                        // 1) * 10 - 1 = 9; for page 1 it gives -1.
                        int lvPosition = (pageCount - 1) * 10 - 1;
                        lvData.setSelection(lvPosition);

                        sumTransaction = count;
                        pageCount++;
                        tvMessage.setVisibility(View.GONE);

                        // Covers a positive count with an empty items array, where nothing was
                        // added.
                        if (jsonSubs.length() == 0)
                            tvMessage.setVisibility(View.VISIBLE);
                    } else {
                        tvMessage.setVisibility(View.VISIBLE);
                    }
                } else {
                    Log.e("ListHistory-ERROR", "Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            } catch (Exception e) {
                Log.e("ListHistory-ERROR", e.toString());
            }
        }
    }

    /**
     * Binds each subscription object to a row of package name, amount with duration, purchase time
     * and status; getItem and getItemId return fixed values.
     */
    public class AdapterListHistory extends BaseAdapter {
        private JSONArray dataSet;
        private Context context;

        public AdapterListHistory(Context context, JSONArray data) {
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

            LayoutInflater mInflater = LayoutInflater.from(context);
            View myView = mInflater.inflate(R.layout.item_subscription_list, parent, false);

            TextView tvName = myView.findViewById(R.id.tvName);
            TextView tvAmount = myView.findViewById(R.id.tvAmount);
            TextView tvCreatedDate = myView.findViewById(R.id.tvCreatedDate);
            TextView tvStatus = myView.findViewById(R.id.tvStatus);

            String name = dataSet.optJSONObject(index).optString("packageName");
            // With currency $, amount 10 and duration 30 this reads "$10 due Every 30 day(s)".
            String amount = currency + dataSet.optJSONObject(index).optString("amount") + " due Every "
                    + dataSet.optJSONObject(index).optString("packageDuration") + " day(s)";
            String status = dataSet.optJSONObject(index).optString("status");
            String createdAt = dataSet.optJSONObject(index).optString("createdAt");
            Date createDate = Helper.convertStringToDate(createdAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // The default zone's offset at that instant is added to the parsed milliseconds before
            // formatting; in a zone at UTC+2 this adds 7,200,000 ms.
            int gmtOffset = TimeZone.getDefault().getOffset(createDate.getTime());
            long realDateTime = createDate.getTime() + gmtOffset;
            createDate = new Date(realDateTime);
            String timeData = "Buy at " + Helper.convertDateToString(createDate, "MM/dd/yyyy HH:mm");

            tvName.setText(name);
            tvAmount.setText(amount);
            tvCreatedDate.setText(timeData);
            tvStatus.setText(status);
            return myView;
        }
    }

    /**
     * Runs when no config is cached: stores the reply under JSON_SYSTEM, takes currencySymbol from
     * it, then starts the first history request.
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
                    new AsyncTaskGetListHistory().execute();
                } else {
                    // On failure only an error is logged; no toast appears and the history request
                    // is not started.
                    Log.e("SystemsConfigs-ERROR", "Connection Time Out");
                }
            } catch (Exception e) {
                Log.e("SystemsConfigs-ERROR", e.toString());
            }
        }
    }
}
