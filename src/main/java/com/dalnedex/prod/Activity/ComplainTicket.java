/*
 * Shows the signed-in user's complaint tickets in a paged list and lets them read one ticket or
 * write a new one. onCreate builds the views, then loadData resets the paging state and starts
 * AsyncTaskComplainTicket. Each page that task fetches is appended to the shared jsonData array,
 * and the list is given a fresh AdapterComplainTicket over it. The scroll listener asks for the
 * next page once the last row is visible. Submitting the write dialog puts the text in
 * jsonAddTicket for AsyncTaskAddTicket to post, and a successful post calls loadData to rebuild
 * the list from page one.
 */
package com.dalnedex.prod.Activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

public class ComplainTicket extends AppCompatActivity implements View.OnClickListener {

    private ListView lvData;
    private TextView tvTitle,tvMessage;
    private Button btnBack,btnWriteTicket;
    /**
     * Holds every ticket fetched so far across pages; loadData replaces it with an empty array and
     * each list response appends to it.
     */
    private JSONArray jsonData;
    /**
     * pageCount is the next page to request, starting at 1 and rising by one after each non-empty
     * page; sumProduct is the total ticket count, seeded with 100 so up to ten pages are allowed
     * before the first response replaces it.
     */
    private int pageCount, sumProduct;
    /**
     * Carries the subject and body from the write dialog to AsyncTaskAddTicket; it stays set when
     * the post gets no response, so the next dialog opens with that text.
     */
    private JSONObject jsonAddTicket = null;
    /**
     * Last page task started by scrolling, checked so a new scroll fetch waits until it has
     * finished.
     */
    private AsyncTaskComplainTicket loadTask;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_complain_ticket);
        getComponents();
        loadData();
    }

    private void getComponents(){

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("Complain to admin");

        btnBack = (Button) findViewById(R.id.btnBack);
        btnWriteTicket = (Button) findViewById(R.id.btnWriteTicket);
        tvMessage = (TextView) findViewById(R.id.tvMessage);
        tvMessage.setVisibility(View.GONE);

        btnBack.setOnClickListener(this);
        btnWriteTicket.setOnClickListener(this);

        lvData = (ListView) findViewById(R.id.lvData);

    }

    private void loadData() {
        sumProduct = 100;
        pageCount = 1;
        jsonData = new JSONArray();
        // The listener is installed again on every reload, so it always reads the current paging
        // fields.
        lvData.setOnScrollListener(onScrollListener());
        new AsyncTaskComplainTicket().execute();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {
        // Back is handled without a network check because of the short-circuit; any other button
        // needs a connection or only shows the toast.
        if(v == btnBack || Helper.isConnectingToInternet(this)){

            if (v == btnBack){
                onBackPressed();
            }else if(v == btnWriteTicket){
                AddTicketDialog(this);
            }

        }else{
            Helper.showToast(this, R.string.check_network);
        }
    }

    private AbsListView.OnScrollListener onScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // With a threshold of 1 the fetch fires when the last row of the list is on screen
                // and scrolling has stopped.
                int threshold = 1;
                int count = lvData.getCount();

                if (scrollState == SCROLL_STATE_IDLE) {
                    if (lvData.getLastVisiblePosition() >= count - threshold) {
                        // Rounds the total up to ten-item pages, e.g. sumProduct 23 gives (23 + 9)
                        // / 10 = 3, so pages 1 to 3 load and fetching stops once pageCount reaches
                        // 4.
                        int maxPage = (sumProduct + 9) / 10;
                        if (maxPage >= pageCount && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
                            Log.i("loading more", "loading more data");
                            loadTask = new AsyncTaskComplainTicket();
                            loadTask.execute();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    private void TicketDetailDialog(Context context, JSONObject jsonTicket) {

        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_ticket_detail);
        dialog.setCancelable(true);

        final Button btnBack = (Button) dialog.findViewById(R.id.btnBack);

        final TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText("Ticket Detail");

        final TextView tvSubject = (TextView) dialog.findViewById(R.id.tvSubject);
        final TextView tvContent = (TextView) dialog.findViewById(R.id.tvContent);
        final TextView tvDateTime = (TextView) dialog.findViewById(R.id.tvDateTime);

        // The timestamp is read with a literal Z, then the default zone's offset at that instant
        // is added so local wall time is shown, e.g. an offset of +7 hours turns a parsed 10:00
        // into 17:00.
        Date createDate = Helper.convertStringToDate(jsonTicket.optString("createdAt"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        int gmtOffset = TimeZone.getDefault().getOffset(createDate.getTime());
        long tempTime = createDate.getTime() + gmtOffset;
        Date trueDate = new Date(tempTime);
        String sCreateDate = Helper.convertDateToString(trueDate, "MM/dd/yyyy HH:mm");

        tvSubject.setText(jsonTicket.optString("subject"));
        tvContent.setText(jsonTicket.optString("body"));
        tvDateTime.setText(sCreateDate);

        // Back cancels the dialog; cancelling runs the empty listener below, so the ticket list is
        // left untouched.
        View.OnClickListener event = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v == btnBack) {
                    dialog.cancel();
                }

            }
        };

        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface iDialog) {
            }
        };

        btnBack.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);
        dialog.show();
    }

    private void AddTicketDialog(Context context) {

        final Dialog dialog = new Dialog(context, R.style.CustomDialog);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().getAttributes().windowAnimations = R.style.RightToCenter;
        dialog.setContentView(R.layout.dialog_write_ticket);
        dialog.setCancelable(true);

        final Button btnBack = (Button) dialog.findViewById(R.id.btnBack);

        final TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        tvTitle.setText("Write a ticket");

        final EditText edtSubject = (EditText) dialog.findViewById(R.id.edtSubject);
        final EditText edtContent = (EditText) dialog.findViewById(R.id.edtContent);

        final Button btnSubmit = (Button) dialog.findViewById(R.id.btnSubmit);

        // Restores text from a post that got no response, then clears the field so a later open
        // starts empty unless another post fails.
        edtSubject.setText(jsonAddTicket == null ? "" : jsonAddTicket.optString("subject"));
        edtContent.setText(jsonAddTicket == null ? "" : jsonAddTicket.optString("body"));
        jsonAddTicket = null;

        View.OnClickListener event = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v == btnBack) {
                    dialog.cancel();
                } else if (v == btnSubmit) {

                    if(Helper.isConnectingToInternet(ComplainTicket.this)){

                        try {

                            // Subject is checked before content; each return leaves the dialog
                            // open with the error shown on the empty field.
                            if (edtSubject.getText().toString().length() == 0) {
                                edtSubject.setError("Required Field");
                                return;
                            } else {
                                edtSubject.setError(null);
                            }

                            if (edtContent.getText().toString().length() == 0) {
                                edtContent.setError("Required Field");
                                return;
                            } else {
                                edtContent.setError(null);
                            }

                            // The object must be filled before execute because doInBackground
                            // reads jsonAddTicket rather than a parameter.
                            jsonAddTicket = new JSONObject();
                            jsonAddTicket.put("subject", edtSubject.getText().toString());
                            jsonAddTicket.put("body", edtContent.getText().toString());

                            new AsyncTaskAddTicket().execute();

                        } catch (Exception e) {
                        }

                        // The dialog closes once the post has started or an exception has been
                        // swallowed; the entered text survives only in jsonAddTicket.
                        dialog.cancel();

                    }else{
                        Helper.showToast(ComplainTicket.this, R.string.check_network);
                    }

                }

            }
        };

        DialogInterface.OnCancelListener eventCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface iDialog) {
            }
        };

        btnBack.setOnClickListener(event);
        btnSubmit.setOnClickListener(event);
        dialog.setOnCancelListener(eventCancel);
        dialog.show();
    }

    /**
     * Posts jsonAddTicket to the create-ticket endpoint with the stored TOKEN, showing a
     * cancelable progress dialog while it runs.
     */
    public class AsyncTaskAddTicket extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(ComplainTicket.this);
            progressBar.setCancelable(true);
            progressBar.show();
        }

        @Override
        protected void onCancelled() {
            progressBar.dismiss();
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            JSONObject jsonObject = null;

            try {

                // Any exception from the request leaves the result null, which onPostExecute
                // treats as a connection failure.
                jsonObject = Webservice.Post(Constant.createTicket, jsonAddTicket.toString(), SharedPref.getKey(ComplainTicket.this, "TOKEN"));

            } catch (Exception e) {

            }

            return jsonObject;

        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }

            try {

                if (jsonObject != null) {

                    // Cleared only when some response arrived; on a null result it is kept for the
                    // next write dialog.
                    jsonAddTicket = null;
                    Log.i("AsyncTaskAddTicket", jsonObject.toString());

                    // Success is judged by the response echoing a non-empty subject and body; only
                    // then is the list reloaded from page one through loadData.
                    if (jsonObject.optString("subject").length() > 0 && jsonObject.optString("body").length() > 0) {
                        Helper.showToastMsg(ComplainTicket.this, "Successfully!");
                        loadData();
                    } else {
                        Helper.showToastMsg(ComplainTicket.this, "Submit failed!");
                    }

                } else {
                    Log.e("AddTicket-ERROR", "Connection Time Out");
                    Helper.showToast(ComplainTicket.this, R.string.connection_failed);
                }

            } catch (Exception e) {
                Log.e("AddTicket-ERROR", e.toString());
            }

        }
    }

    /**
     * Reads the same jsonData array the page task appends to, so getCount grows as pages arrive.
     */
    public class AdapterComplainTicket extends BaseAdapter {

        private Context context;
        private JSONArray dataSet;

        public AdapterComplainTicket(Context context, JSONArray dataSet) {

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
        public View getView(final int index, View convertView, ViewGroup parent) {

            LayoutInflater inflater = LayoutInflater.from(context);
            View myView = inflater.inflate(R.layout.item_complain_ticket, parent, false);

            TextView tvSubject = (TextView) myView.findViewById(R.id.tvSubject);
            TextView tvContent = (TextView) myView.findViewById(R.id.tvContent);
            TextView tvDateTime = (TextView) myView.findViewById(R.id.tvDateTime);

            // Uses the same UTC-to-local conversion as the detail dialog before formatting the
            // row's date.
            Date createDate = Helper.convertStringToDate(this.dataSet.optJSONObject(index).optString("createdAt"), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            int gmtOffset = TimeZone.getDefault().getOffset(createDate.getTime());
            long tempTime = createDate.getTime() + gmtOffset;
            Date trueDate = new Date(tempTime);
            String sCreateDate = Helper.convertDateToString(trueDate, "MM/dd/yyyy HH:mm");

            tvSubject.setText(this.dataSet.optJSONObject(index).optString("subject"));
            tvContent.setText(this.dataSet.optJSONObject(index).optString("body"));
            tvDateTime.setText(sCreateDate);

            // The click handler captures this row's index and opens the detail dialog for the
            // ticket stored there.
            myView.setOnClickListener(new View.OnClickListener() {
                @Override
                @SuppressLint("CommitTransaction")
                public void onClick(View view) {
                    TicketDetailDialog(ComplainTicket.this, dataSet.optJSONObject(index));
                }
            });

            return myView;

        }
    }

    /**
     * Fetches page pageCount of the ticket list with the stored TOKEN and appends the items to
     * jsonData.
     */
    public class AsyncTaskComplainTicket extends AsyncTask<String, Void, JSONObject> {

        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {
            progressBar = new CustomProgressBar(ComplainTicket.this);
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

            JSONObject jsonObject = null;

            try {
                // Builds the page query with an empty search term and an empty take value, so the
                // page size comes from the server.
                String sURL = Constant.getListTickets + "q=&page=" + pageCount + "&take=";
                Log.i("sURL-ComplainTicketList", sURL);
                jsonObject = Webservice.Get(sURL, SharedPref.getKey(ComplainTicket.this, "TOKEN"));

            } catch (Exception e) {

            }

            return jsonObject;

        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {

            if (progressBar.isShowing()) {
                progressBar.dismiss();
            }

            try {

                if (jsonObject != null) {

                    Log.i("ComplainTicket", jsonObject.toString());
                    // A missing count gives an empty string here, and Integer.valueOf throws; the
                    // catch below only logs it and the list stays as it was.
                    int count = Integer.valueOf(jsonObject.optString("count"));

                    // A count of zero shows the empty message and leaves jsonData, pageCount and
                    // the adapter unchanged.
                    if (count > 0) {

                        JSONArray arrayTemp = jsonObject.optJSONArray("items");
                        // ข้อมูลชุดเดิม ต่อด้วย ข้อมูลที่เรียกเพิ่ม หลังจบ loop set ข้อมูลใหม่
                        for (int i = 0; i < arrayTemp.length(); i++) {
                            jsonData.put(arrayTemp.getJSONObject(i));
                        }
                        // Setting a new adapter resets the scroll position, which is why the
                        // selection is set again just after.
                        AdapterComplainTicket adapter = new AdapterComplainTicket(ComplainTicket.this, jsonData);
                        lvData.setAdapter(adapter);
                        // Uses the page just loaded, before the increment, to return to the end of
                        // the previous page, e.g. page 3 gives (3 - 1) * 10 - 1 = 19, the last row
                        // of page 2.
                        int gvPosition = (pageCount - 1) * 10 - 1;
                        lvData.setSelection(gvPosition);
                        // Saves the server's total so the scroll listener's page limit tracks it.
                        sumProduct = count;
                        // The increment happens only after a non-empty page, so a failed or empty
                        // response lets the same page be requested again.
                        pageCount++;
                        tvMessage.setVisibility(View.GONE);

                    } else {
                        tvMessage.setVisibility(View.VISIBLE);
                    }

                } else {
                    Log.e("ComplainTicket-ERROR", "Connection Time Out");
                    Helper.showToast(ComplainTicket.this, R.string.connection_failed);
                }

            } catch (Exception e) {
                Log.e("ComplainTicket-ERROR", e.toString());
            }
        }
    }

}
