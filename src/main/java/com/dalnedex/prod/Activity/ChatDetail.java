/*
 * Shows a chat between the logged-in user and the user whose id arrives as the "SellerId" intent
 * extra. Loading runs as a chain of AsyncTasks. The user's own profile comes from the cached
 * "JSON_PROFILE" or is fetched, then the other party's profile is fetched, then a message group is
 * created, then the group's messages are fetched. Each message page is appended to
 * jsonArrayAllMessage and the list is redrawn from it. A Socket.IO connection opened in onResume
 * and a successful send both restart the fetch from page 1. Swipe-to-refresh requests further
 * pages until one comes back empty.
 */
package com.dalnedex.prod.Activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.dalnedex.prod.R;
import com.dalnedex.prod.Utils.Constant;
import com.dalnedex.prod.Utils.CustomProgressBar;
import com.dalnedex.prod.Utils.Helper;
import com.dalnedex.prod.Utils.SharedPref;
import com.dalnedex.prod.Utils.Webservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatDetail extends AppCompatActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener  {
    private Button btnBack, btnSend;
    private TextView tvTitle, edtTextMessage;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView lvData;
    /**
     * jsonObjectGroup is replaced by the CreateGroup response, and its "_id" keys both message
     * fetches and sends. The two profiles decide which layout and avatar each row uses.
     */
    private JSONObject jsonObjectGroup = new JSONObject(), jsonUserProfile, jsonSellerProfile;
    private String sellerId = "";
    /**
     * Holds the next page number to request. It is reset to 1 for a full reload and incremented
     * after each non-empty page. It becomes -1 once a page returns no items, which stops
     * swipe-to-refresh from asking for more.
     */
    private int pageCount = 1;
    /**
     * Holds every fetched message across pages, in the order received. The adapter shows it
     * reversed.
     */
    private JSONArray jsonArrayAllMessage = new JSONArray();
    private Socket mSocket;
    /**
     * Keeps the most recent message fetch so a reload can cancel it before starting a new one.
     */
    private AsyncTask<String, Void, JSONObject> loadTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_chat_detail);

        // Runs in this order because the tasks started by loadData read sellerId and touch
        // tvTitle, lvData and swipeRefreshLayout.
        getIntentData();
        getComponents();
        loadData();
    }

    private void getIntentData(){
        sellerId = getIntent().getStringExtra("SellerId");
    }

    private void getComponents(){
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("Chat");

        lvData = (ListView) findViewById(R.id.lvData);
        edtTextMessage = (TextView) findViewById(R.id.edtTextMessage);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        btnSend = (Button) findViewById(R.id.btnSend);
        btnBack = (Button) findViewById(R.id.btnBack);

        btnBack.setOnClickListener(this);
        btnSend.setOnClickListener(this);
    }

    private void loadData(){
        // A cached profile lets the chain start directly at the seller lookup. A parse failure is
        // swallowed and nothing loads.
        String profile = SharedPref.getKey(this, "JSON_PROFILE");
        if(profile.length() > 0){
            try{
                jsonUserProfile = new JSONObject(profile);
                new AsyncTaskGetSellerProfile().execute();
            }catch(Exception e){}
        }else{
            // With no cached profile, only a stored token starts the profile fetch. With neither,
            // the screen stays empty.
            boolean isLoggedIn = false;
            String token = SharedPref.getKey(this, "TOKEN");
            if(token.length() > 0) {
                isLoggedIn = true;
            }
            if (isLoggedIn) {
                new AsyncTaskGetUserProfile().execute();
            }
        }
    }

    @Override
    public void onRefresh() {
        // -1 means the last page was empty, so this only stops the spinner.
        if(pageCount == -1){
            swipeRefreshLayout.setRefreshing(false);
        }else{
            swipeRefreshLayout.setRefreshing(true);
            Log.e("onRefresh", "refresh");
            // Fetches the page after the last one loaded and appends it to the list.
            loadTask = new AsyncTaskGetMessagesGroup().execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            IO.Options opts = new IO.Options();
            // forceNew opens a fresh connection on each resume. The stored token travels as a
            // query parameter.
            opts.forceNew = true;
            opts.path = "/socket.io";
            opts.query = "token=" + SharedPref.getKey(this, "TOKEN");
            mSocket = IO.socket(Constant.baseSocket, opts);

            mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("Socket Connect: ", "Connected");
                    // Once connected, the client announces itself by emitting "context" with
                    // "login".
                    mSocket.emit("context", "login");
                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Log.e("Socket Disconnect: ", "Disconnected");
                }
            }).on("NEW_MESSAGE", onNewMessage);

            mSocket.connect();

        } catch (Exception e) {
            Log.e("Init Socket", e.toString());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mSocket != null) {
            // Pairs with the connect in onResume, so the socket is only live while the screen is
            // in the foreground.
            mSocket.disconnect();
            mSocket.off("NEW_MESSAGE", onNewMessage);
        }
    }

    /**
     * Runs on the socket's thread and expects the payload as a JSONObject in args[0]. The reload
     * is posted to the UI thread because it replaces shared fields and AsyncTask.execute must be
     * called on the main thread.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            JSONObject data = (JSONObject) args[0];
            Log.e("onNewMessage", data.toString());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cancels any fetch in flight and clears the accumulated list before
                    // restarting at page 1. Without this, a reload would append a second copy of
                    // the messages.
                    if (loadTask != null) loadTask.cancel(true);
                    pageCount = 1;
                    jsonArrayAllMessage = new JSONArray();
                    loadTask = new AsyncTaskGetMessagesGroup().execute();
                }
            });
        }
    };

    @Override
    public void onClick(View v) {

        // Back works offline. Send needs connectivity, and without it a toast is shown instead.
        if (v == btnBack || Helper.isConnectingToInternet(this)) {
            if (v == btnBack) {
                finish();
            }else if(v == btnSend) {
                // Whitespace-only input is ignored, but the text actually sent is the untrimmed
                // value captured by the task.
                if (edtTextMessage.getText().toString().trim().length() > 0) {
                    new AsyncTaskSendMessage().execute();
                }
            }
        }else{
            Helper.showToast(this, R.string.check_network);
        }
    }

    /**
     * Fetches the other party's profile. sellerId replaces the "userId" placeholder in the URL
     * template.
     */
    public class AsyncTaskGetSellerProfile extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {

            progressBar = new CustomProgressBar(ChatDetail.this);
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
            JSONObject result = null;
            try{

                String sUrl = Constant.getProfileById;
                sUrl = sUrl.replace("userId", sellerId);

                result = Webservice.Get(sUrl, SharedPref.getKey(ChatDetail.this, "TOKEN"));
            }catch(Exception e){}

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject json){
            if(progressBar.isShowing()){
                progressBar.dismiss();
            }
            try{
                if(json != null){
                    Log.i("GetSellerProfile", json.toString());
                    // A non-empty "name" counts as success. It sets the title, e.g. "Chat with
                    // Anna", and continues the chain by creating the group.
                    if(json.optString("name").length() > 0){
                        jsonSellerProfile = json;
                        tvTitle.setText("Chat with " + jsonSellerProfile.optString("name"));
                        new AsyncTaskCreateGroup().execute();
                    }else{
                        Log.e("GetSellerProfile-ERROR", "Connection Time Out");
                    }
                }else{
                    Log.e("GetSellerProfile-ERROR", "Connection Time Out");
                }

            }catch (Exception e){
                Log.e("GetSellerProfile-ERROR", e.toString());
            }
        }
    }

    /**
     * Fetches the logged-in user's profile and caches it under "JSON_PROFILE", so later openings
     * skip this step. It then continues to the seller lookup.
     */
    public class AsyncTaskGetUserProfile extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {

            progressBar = new CustomProgressBar(ChatDetail.this);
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
            JSONObject result = null;
            try{

                result = Webservice.Get(Constant.getCurrentProfile, SharedPref.getKey(ChatDetail.this, "TOKEN"));
            }catch(Exception e){}

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject json){
            if(progressBar.isShowing()){
                progressBar.dismiss();
            }
            try{
                if(json != null){
                    Log.i("GetUserProfile", json.toString());
                    if(json.optString("name").length() > 0){
                        jsonUserProfile = json;
                        SharedPref.putKey(ChatDetail.this, "JSON_PROFILE", json.toString());

                        new AsyncTaskGetSellerProfile().execute();
                    }else{
                        Log.e("GetUserProfile-ERROR", "Connection Time Out");
                    }
                }else{
                    Log.e("GetUserProfile-ERROR", "Connection Time Out");
                }

            }catch (Exception e){
                Log.e("GetUserProfile-ERROR", e.toString());
            }
        }
    }

    /**
     * Posts the recipient id to get the conversation's group. Any non-null response is taken as
     * the group object.
     */
    public class AsyncTaskCreateGroup extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {

            progressBar = new CustomProgressBar(ChatDetail.this);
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
            JSONObject result = null;
            try{
                JSONObject object = new JSONObject();
                object.put("recipientId", sellerId);

                result = Webservice.Post(Constant.createGroup, object.toString(), SharedPref.getKey(ChatDetail.this, "TOKEN"));
            }catch(Exception e){}

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject json){
            if(progressBar.isShowing()){
                progressBar.dismiss();
            }
            try{
                if(json != null){
                    Log.i("CreateGroup", json.toString());
                    jsonObjectGroup = json;
                    // Stored in loadTask so a later reload can cancel it.
                    loadTask = new AsyncTaskGetMessagesGroup().execute();
                }else{
                    Log.e("CreateGroup-ERROR", "Connection Time Out");
                }

            }catch (Exception e){
                Log.e("CreateGroup-ERROR", e.toString());
            }
        }
    }

    public class AsyncTaskGetMessagesGroup extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;

        @Override
        protected void onPreExecute() {

            progressBar = new CustomProgressBar(ChatDetail.this);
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
            JSONObject result = null;
            try{
                // Builds the URL from the group id and page, e.g. page 2 yields
                // "...<groupId>?page=2&take=".
                String sURL = Constant.getMessagesGroup + jsonObjectGroup.optString("_id") + "?page=" + pageCount + "&take=";

                Log.e("URL", sURL);
                result = Webservice.Get(sURL, SharedPref.getKey(ChatDetail.this, "TOKEN"));
            }catch(Exception e){}

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject json){
            if(progressBar.isShowing()){
                progressBar.dismiss();
            }
            // Stops the swipe spinner whether or not the fetch succeeded.
            swipeRefreshLayout.setRefreshing(false);
            try{
                if(json != null){
                    Log.i("GetMessagesGroup", json.toString());
                    // If the response has no "items" array, arrayTemp is null and the length call
                    // throws, which lands in the catch below.
                    JSONArray arrayTemp = json.optJSONArray("items");

                    if(arrayTemp.length() > 0){
                        for(int i = 0; i < arrayTemp.length(); i++){
                            jsonArrayAllMessage.put(arrayTemp.getJSONObject(i));
                        }
                        // A new adapter is built over the whole accumulated list after every page,
                        // not just the new items.
                        AdapterGetMessagesGroup adapter = new AdapterGetMessagesGroup(ChatDetail.this, jsonArrayAllMessage);
                        lvData.setAdapter(adapter);
                        // Scrolls to the last row only on the first page. After reversal, that row
                        // is the first item the server returned. Later pages leave the position
                        // alone.
                        if(pageCount == 1){
                            lvData.setSelection(lvData.getCount() - 1);
                        }
                        // Advances only after a non-empty page, so a failed request retries the
                        // same page on the next refresh.
                        pageCount++;
                    }else{
                        pageCount = -1;
                    }
                }else{
                    Log.e("GetMessagesGroup-ERROR", "Connection Time Out");
                }

            }catch (Exception e){
                Log.e("GetMessagesGroup-ERROR", e.toString());
            }
        }
    }

    /**
     * Shows messages in reverse of the order fetched. Each row's side and avatar depend on whether
     * the sender is the logged-in user.
     */
    public class AdapterGetMessagesGroup extends BaseAdapter {
        private JSONArray dataSet;
        private Context context;

        public AdapterGetMessagesGroup(Context context, JSONArray data) {
            this.context = context;
            dataSet = reverseData(data);
        }

        /**
         * Copies the items into a list, reverses it and wraps it in a new JSONArray. For example,
         * [a, b, c] becomes [c, b, a], and the passed array is left untouched.
         */
        private JSONArray reverseData(JSONArray jsonArray){
            List<JSONObject> jsonValues = new ArrayList<JSONObject>();
            for(int i = 0; i < jsonArray.length(); i++){
                try{
                    jsonValues.add(jsonArray.optJSONObject(i));
                }catch(Exception e){}
            }
            Collections.reverse(jsonValues);

            JSONArray toReturn = new JSONArray(jsonValues);
            return toReturn;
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
            // The user's own "_id" is compared with each message's senderId to pick the row style.
            String userId = jsonUserProfile.optString("_id");

            String content = dataSet.optJSONObject(position).optString("content");
            String createdAt = dataSet.optJSONObject(position).optString("createdAt");
            String senderId = dataSet.optJSONObject(position).optString("senderId");
            String imageUrl = "";
            String timeData = "";

            Date nowDate = new Date();
            // Parses createdAt with a literal 'Z', then adds the device zone's offset for that
            // instant. With a +2h zone, 10:00 becomes 12:00.
            Date createDate = Helper.convertStringToDate(createdAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            int offset = TimeZone.getDefault().getOffset(createDate.getTime());
            long realDateTime = createDate.getTime() + offset;
            createDate = new Date(realDateTime);
            timeData = Helper.convertDateToString(createDate, "MM/dd/yyyy HH:mm");

            // Messages less than 24 hours (86,400,000 ms) old show only HH:mm. Older ones keep the
            // full MM/dd/yyyy HH:mm stamp.
            long diff = nowDate.getTime() - createDate.getTime();
            if(diff < (60*60*24*1000)){
                timeData = Helper.convertDateToString(createDate, "HH:mm");
            }

            int layoutId;

            // The user's own messages use the left layout with the user's avatar. All others use
            // the right layout with the seller's avatar.
            if (userId.equals(senderId)){
                layoutId = R.layout.item_chat_detail_left;
                imageUrl = jsonUserProfile.optString("avatarUrl");
            }else{
                layoutId = R.layout.item_chat_detail_right;
                imageUrl = jsonSellerProfile.optString("avatarUrl");
            }

            // Inflates a new view on every call, and convertView is not reused.
            View myView = LayoutInflater.from(context).inflate(layoutId, parent, false);

            TextView tvMessage = (TextView) myView.findViewById(R.id.tvMessage);
            TextView tvDateTime = (TextView) myView.findViewById(R.id.tvDateTime);
            ImageView ivAvatar = (ImageView) myView.findViewById(R.id.ivAvatar);

            Glide.with(ChatDetail.this).load(imageUrl).into(ivAvatar);

            tvMessage.setText(content);
            tvDateTime.setText(timeData);

            return myView;
        }
    }

    public class AsyncTaskSendMessage extends AsyncTask<String, Void, JSONObject> {
        private CustomProgressBar progressBar;
        /**
         * Captured when the task is constructed on click, so later edits to the field do not
         * change what gets sent.
         */
        private String message = edtTextMessage.getText().toString();

        @Override
        protected void onPreExecute() {

            progressBar = new CustomProgressBar(ChatDetail.this);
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
            JSONObject result = null;
            try{
                JSONObject object = new JSONObject();
                // Uses the group id from CreateGroup, so sending depends on that step having
                // succeeded.
                object.put("messageGroupId", jsonObjectGroup.optString("_id"));
                object.put("content", message);

                result = Webservice.Post(Constant.sendMessage, object.toString(), SharedPref.getKey(ChatDetail.this, "TOKEN"));
            }catch(Exception e){}

            return result;
        }

        @Override
        protected void onPostExecute(JSONObject json){
            if(progressBar.isShowing()){
                progressBar.dismiss();
            }
            try{
                if(json != null){
                    Log.i("SendMessage", json.toString());
                    // On success, clears the input and reloads from page 1 the same way a
                    // NEW_MESSAGE event does, so the sent message appears.
                    edtTextMessage.setText("");
                    if (loadTask != null) loadTask.cancel(true);
                    pageCount = 1;
                    jsonArrayAllMessage = new JSONArray();
                    loadTask = new AsyncTaskGetMessagesGroup().execute();
                }else{
                    Log.e("SendMessage-ERROR", "Connection Time Out");
                }

            }catch (Exception e){
                Log.e("SendMessage-ERROR", e.toString());
            }
        }
    }
}
