/*
 * Lists the user's featured-product subscriptions ten per page, loading further pages as the list
 * is scrolled to its end. loadData resets the paging state and makes sure the system config, which
 * supplies the currency symbol, is available, either from the JSON_SYSTEM cache or by fetching it
 * first. Each page response is appended to jsonSubs and the list is rebound over the whole
 * accumulated array. The scroll listener, the page task and the adapter share pageCount,
 * sumTransaction, jsonSubs and currency. The add button opens MyProductActivity, and returning
 * from it reloads from page one.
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

import com.dalnedex.prod.Activity.MyProductActivity;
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

public class FeaturedProduct extends Fragment implements View.OnClickListener {
    private ListView lvData;
    private TextView tvMessage;
    /**
     * Request code for MyProductActivity; a matching result restarts paging from the first page.
     */
    private int REQUEST_CODE_ADD_FEATURED = 0;
    private Button btnAdd;
    /**
     * All subscription items loaded so far, in page order; the adapter reads this same array.
     */
    private JSONArray jsonSubs;
    /**
     * The next page number to request; it is incremented only after a page with a positive count
     * arrives.
     */
    private int pageCount;
    /**
     * Total item count reported by the server; the scroll listener turns it into a page limit.
     */
    private int sumTransaction;
    private JSONObject jsonSystem;
    /**
     * Prefixed to each row's amount; it is replaced by the config's currencySymbol once the config
     * is loaded.
     */
    private String currency = "$";
    /**
     * Tracks only the pages started from the scroll listener, so a new one starts only when none
     * is running.
     */
    private AsyncTaskGetListHistory loadTask;

    public FeaturedProduct() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_featured_product, container, false);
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

    private void loadData() {
        // Starting at 100 lets the scroll check pass until the first response replaces it with the
        // server's count.
        sumTransaction = 100;
        pageCount = 1;
        jsonSubs = new JSONArray();

        // The listener is attached again on every reload; it reads the fields reset above.
        lvData.setOnScrollListener(onScrollListener());

        String strSystem = SharedPref.getKey(getActivity(), "JSON_SYSTEM");
        if (strSystem.length() > 0) {
            try {
                // A cached config skips the config request; if parsing fails, nothing is loaded
                // and no error is shown.
                jsonSystem = new JSONObject(strSystem);
                currency = jsonSystem.optString("currencySymbol");

                new AsyncTaskGetListHistory().execute();
            } catch (Exception e) {

            }
        } else {
            new AsyncTaskSystemsConfigs().execute();
        }
    }

    @Override
    public void onClick(View v) {
        // Without connectivity, any click shows a network toast instead of opening the product
        // picker.
        if (Helper.isConnectingToInternet(getActivity())) {
            if (v == btnAdd) {
                Intent i = new Intent();
                i.setClass(getActivity(), MyProductActivity.class);
                startActivityForResult(i, REQUEST_CODE_ADD_FEATURED);
            }
        } else {
            Helper.showToast(getActivity(), R.string.check_network);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so returning from MyProductActivity always reloads from page
        // one.
        if (requestCode == REQUEST_CODE_ADD_FEATURED)
            loadData();
    }

    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                final int lastItem = 1;
                // Load the next page once the list rests at its last item, more pages remain, and
                // no scroll-started load is running. With count 25, (25 + 9) / 10 = 3 pages, so
                // pages up to 3 load and the check fails once pageCount reaches 4.
                int count = lvData.getCount();

                // load the next page once the list rests at its last item
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lvData.getLastVisiblePosition() >= count - lastItem
                        && (sumTransaction + 9) / 10 >= pageCount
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

    /**
     * Requests one page of featuredProduct subscriptions and appends it to jsonSubs.
     */
    public class AsyncTaskGetListHistory extends AsyncTask<String, Void, JSONObject> {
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
        protected JSONObject doInBackground(String... params) {
            JSONObject json = null;
            try {
                // take is left empty; the paging arithmetic elsewhere assumes the server returns
                // ten items per page.
                String sURL = Constant.getListSubscription + "page=" + pageCount + "&take=&type=featuredProduct";
                Log.i("sURL-ListHistory", sURL);

                String token = SharedPref.getKey(getActivity(), "TOKEN");
                json = Webservice.Get(sURL, token);
            } catch (Exception e) {

            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            if (progressBar.isShowing()) progressBar.dismiss();

            try {
                if (json != null) {
                    Log.i("ListHistory", json.toString());

                    // A missing or non-numeric count throws here and is only logged, so the page
                    // is dropped and pageCount stays unchanged.
                    int count = Integer.valueOf(json.optString("count"));
                    if (count > 0) {

                        JSONArray arrayTemp = json.optJSONArray("items");
                        for (int i = 0; i < arrayTemp.length(); i++) {
                            // Appends rather than replaces, so earlier pages stay in the list.
                            jsonSubs.put(arrayTemp.getJSONObject(i));
                        }
                        // A new adapter is bound over the whole accumulated array on every page.
                        AdapterListHistory adapterListHistory = new AdapterListHistory(getActivity(), jsonSubs);
                        lvData.setAdapter(adapterListHistory);
                        // pageCount is still the page just loaded, so after page 2 this selects
                        // position 9, the last row of page 1, keeping the view near where the user
                        // was scrolling.
                        int lvPosition = ((pageCount - 1) * 10) - 1;
                        lvData.setSelection(lvPosition);

                        sumTransaction = count;
                        // Advancing only here means a failed or empty response leaves the same
                        // page to be requested again.
                        pageCount = pageCount + 1;
                        tvMessage.setVisibility(View.GONE);

                        if (jsonSubs.length() == 0) {
                            tvMessage.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A zero count shows the empty-state message and leaves existing rows and
                        // paging state untouched.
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
     * Builds a row per subscription from the shared jsonSubs array, inflating a new view each
     * time.
     */
    public class AdapterListHistory extends BaseAdapter {
        private Context context;
        private JSONArray dataSet;

        public AdapterListHistory(Context context, JSONArray dataSet) {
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
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.item_subscription_list, parent, false);

            TextView tvName = (TextView) view.findViewById(R.id.tvName);
            TextView tvAmount = (TextView) view.findViewById(R.id.tvAmount);
            TextView tvCreatedDate = (TextView) view.findViewById(R.id.tvCreatedDate);
            TextView tvStatus = (TextView) view.findViewById(R.id.tvStatus);

            String name = dataSet.optJSONObject(position).optString("packageName");
            // For example, with currency "$", amount "9.99" and packageDuration "30", this gives
            // "$9.99 due Every 30 day(s)".
            String amount = currency + dataSet.optJSONObject(position).optString("amount") + " due Every " + dataSet.optJSONObject(position).optString("packageDuration") + " day(s)";
            String status = dataSet.optJSONObject(position).optString("status");

            String createdAt = dataSet.optJSONObject(position).optString("createdAt");
            Date createDate = Helper.convertStringToDate(createdAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // Shifts the parsed time by the device zone's offset at that instant before
            // formatting, in the same way as the chat list's timestamps.
            int gmtOffset = TimeZone.getDefault().getOffset(createDate.getTime());
            long timeFix = createDate.getTime() + gmtOffset;
            createDate = new Date(timeFix);

            String timeData = "Buy at " + Helper.convertDateToString(createDate, "MM/dd/yyyy HH:mm");

            tvName.setText(name);
            tvAmount.setText(amount);
            tvCreatedDate.setText(timeData);
            tvStatus.setText(status);

            return view;
        }
    }

    /**
     * Fetches the system config, caches it under JSON_SYSTEM, sets the currency, and then starts
     * the first page load.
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
        protected JSONObject doInBackground(String... params) {
            JSONObject json = null;
            try {
                String token = SharedPref.getKey(getActivity(), "TOKEN");
                json = Webservice.Get(Constant.systemsConfigs, token);
            } catch (Exception e) {
            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            if (progressBar.isShowing()) progressBar.dismiss();

            try {
                if (json != null) {
                    Log.i("SystemsConfigs", json.toString());

                    jsonSystem = json;
                    SharedPref.putKey(getActivity(), "JSON_SYSTEM", json.toString());

                    // Set before the history task starts so the first rows already use the
                    // server's currency symbol.
                    currency = json.optString("currencySymbol");

                    // Runs only on success; if the config request fails, no subscriptions are
                    // loaded until loadData runs again.
                    new AsyncTaskGetListHistory().execute();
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
