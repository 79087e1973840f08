/*
 * Shows the signed-in user's group chats in a list and opens a conversation when a row is tapped.
 * loadData decides the path: with no stored EMAIL it shows a login message; with a cached profile
 * it fetches groups directly; otherwise, if a token exists, it fetches the profile first and then
 * chains into the group fetch. The profile held in jsonProfile is shared with the adapter, which
 * uses its _id to pick the other participant in each group. The list reloads when a "CHAT_REFRESH"
 * local broadcast arrives while the fragment is resumed, and again when ChatDetail returns.
 */
package com.dalnedex.prod.Fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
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
import com.dalnedex.prod.Activity.ChatDetail;
import com.dalnedex.prod.Activity.MainActivity;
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

public class Chat extends Fragment {
    private ListView lvData;
    private TextView tvMessage;
    /**
     * Request code passed to startActivityForResult when opening ChatDetail; onActivityResult
     * reloads only when the returned code matches it.
     */
    private int REQUEST_CODE_CHAT = 0;
    private Button btnBack;
    /**
     * Starts empty and is replaced from the cached JSON_PROFILE or from the profile response; rows
     * compare user ids against its _id, so until it is filled no user counts as the current one.
     */
    private JSONObject jsonProfile = new JSONObject();
    /**
     * A new instance is created in each onResume and the same instance is unregistered in onPause,
     * so the two calls must stay paired.
     */
    private MyReceiver receiver;

    /**
     * Reloads the group list whenever a matching local broadcast arrives.
     */
    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    }

    /**
     * Public entry point for reloading, used by the broadcast receiver; it just logs and reruns
     * loadData.
     */
    public void refresh() {
        Log.e("Refresh", "YES");
        loadData();
    }

    public Chat() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        // Keeps the soft keyboard hidden while this screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getComponents(view);
        loadData();

        return view;
    }

    private void getComponents(View view) {
        // btnBack is looked up in the host activity's layout, not this fragment's view, so the
        // activity must contain it; it is hidden while the chat list is shown.
        btnBack = (Button) getActivity().findViewById(R.id.btnBack);
        btnBack.setVisibility(View.GONE);

        lvData = (ListView) view.findViewById(R.id.lvData);

        tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        tvMessage.setVisibility(View.GONE);
    }

    private void loadData() {
        String email = SharedPref.getKey(getActivity(), "EMAIL");
        // Login here means a non-empty stored EMAIL; the row click handler checks TOKEN instead.
        boolean isLogin = (email.equals("")) ? false : true;
        if (!isLogin) {
            tvMessage.setText("Please login to continue.");
            tvMessage.setVisibility(View.VISIBLE);
            // Clearing the adapter removes any rows left over from a previous signed-in load.
            lvData.setAdapter(null);
        } else {
            tvMessage.setVisibility(View.GONE);

            String strProfile = SharedPref.getKey(getActivity(), "JSON_PROFILE");
            if (strProfile.length() > 0) {
                try {
                    // A cached profile skips the profile request; if the cached string fails to
                    // parse, the exception is swallowed and no groups are fetched.
                    jsonProfile = new JSONObject(strProfile);
                    new AsyncTaskGetGroups().execute();
                } catch (Exception e) {

                }
            } else {
                // With no cached profile and no token nothing is requested, leaving the message
                // hidden and the list unchanged.
                String token = SharedPref.getKey(getActivity(), "TOKEN");
                if (token.length() > 0) {
                    new AsyncTaskGetUserProfile().execute();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked, so returning from ChatDetail by any means reloads the list
        // and clears the chat indicator.
        if (requestCode == REQUEST_CODE_CHAT) {
            loadData();
            hideRedIconMainActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering here means refresh broadcasts are only handled between onResume and
        // onPause.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        receiver = new MyReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("CHAT_REFRESH"));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * The cast requires this fragment to be hosted by MainActivity; any other host throws
     * ClassCastException.
     */
    public void hideRedIconMainActivity() {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.hideChatRedIcon();
    }

    /**
     * Fetches the current user's profile, caches it under JSON_PROFILE, then starts the group
     * fetch.
     */
    public class AsyncTaskGetUserProfile extends AsyncTask<String, Void, JSONObject> {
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
                // Any exception leaves json null, which onPostExecute reports as a connection
                // failure.
                json = Webservice.Get(Constant.getCurrentProfile, token);
            } catch (Exception e) {

            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            if (progressBar.isShowing()) progressBar.dismiss();

            try {
                if (json != null) {
                    Log.i("GetUserProfile", json.toString());

                    // A non-empty name is treated as success; otherwise the server's message field
                    // is shown as a toast and groups are not loaded.
                    if (json.optString("name").length() > 0) {
                        jsonProfile = json;
                        SharedPref.putKey(getActivity(), "JSON_PROFILE", json.toString());

                        // Runs only after jsonProfile is set, so the adapter can tell which user
                        // is the current one.
                        new AsyncTaskGetGroups().execute();
                    } else {
                        Helper.showToastMsg(getActivity(), json.optString("message"));
                    }
                } else {
                    Log.e("GetUserProfile-ERROR", "Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            } catch (Exception e) {
                Log.e("GetUserProfile-ERROR", e.toString());
            }
        }
    }

    /**
     * Fetches the raw group list as a string and parses it as a JSON array.
     */
    public class AsyncTaskGetGroups extends AsyncTask<String, Void, JSONArray> {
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
        protected JSONArray doInBackground(String... params) {
            JSONArray json = null;
            try {
                String token = SharedPref.getKey(getActivity(), "TOKEN");
                String result = Webservice.GetString(Constant.getListGroups, token);
                // A response that is not a JSON array throws here, returns null, and is reported
                // the same way as a network failure.
                json = new JSONArray(result);
            } catch (Exception e) {

            }

            return json;
        }

        @Override
        protected void onPostExecute(JSONArray json) {
            if (progressBar.isShowing()) progressBar.dismiss();

            try {
                if (json != null) {
                    Log.i("GetGroups", json.toString());

                    String email = SharedPref.getKey(getActivity(), "EMAIL");
                    // Caches the groups under a key built from the email followed by
                    // "_JSON_GROUP_CHAT", so each account keeps a separate copy.
                    SharedPref.putKey(getActivity(), email + "_JSON_GROUP_CHAT", json.toString());

                    if (json.length() > 0) {
                        AdapterGetGroups adapterGetGroups = new AdapterGetGroups(getActivity(), json);
                        lvData.setAdapter(adapterGetGroups);

                        tvMessage.setText("Please login to continue.");
                        tvMessage.setVisibility(View.GONE);
                    } else {
                        // An empty array shows the "No group chat yet." message instead of rows.
                        lvData.setAdapter(null);
                        tvMessage.setText("No group chat yet.");
                        tvMessage.setVisibility(View.VISIBLE);
                    }
                } else {
                    Log.e("GetGroups-ERROR", "Connection Time Out");
                    Helper.showToast(getActivity(), R.string.connection_failed);
                }
            } catch (Exception e) {
                Log.e("GetGroups-ERROR", e.toString());
            }
        }
    }

    /**
     * Builds one row per group from the JSON array; rows are read straight from dataSet by
     * position, so getItem and getItemId are not relied on.
     */
    public class AdapterGetGroups extends BaseAdapter {
        private Context context;
        private JSONArray dataSet;

        public AdapterGetGroups(Context context, JSONArray dataSet) {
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
            // A new row is inflated on every call; convertView is not reused.
            View view = inflater.inflate(R.layout.item_chat, parent, false);

            TextView tvSellerName = (TextView) view.findViewById(R.id.tvSellerName);
            TextView tvLastMessage = (TextView) view.findViewById(R.id.tvLastMessage);
            TextView tvDateTime = (TextView) view.findViewById(R.id.tvDateTime);
            ImageView ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);

            String lastContent = dataSet.optJSONObject(position).optString("lastContent");
            final String updatedAt = dataSet.optJSONObject(position).optString("updatedAt");
            Date now = new Date();
            Date updatedDate = Helper.convertStringToDate(updatedAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // Adds the device zone's offset at that instant to the parsed time, so with a zone
            // seven hours ahead a stored 10:00 displays as 17:00.
            int gmtOffset = TimeZone.getDefault().getOffset(updatedDate.getTime());
            long timeFix = updatedDate.getTime() + gmtOffset;
            updatedDate = new Date(timeFix);
            String lastDate = Helper.convertDateToString(updatedDate, "MM/dd/yyyy HH:mm");
            // 86400000 ms is 24 hours; updates newer than that show only HH:mm, older ones the
            // full MM/dd/yyyy HH:mm.
            if (now.getTime() - updatedDate.getTime() < 86400000) {
                lastDate = Helper.convertDateToString(updatedDate, "HH:mm");
            }

            JSONArray jsonUsers = dataSet.optJSONObject(position).optJSONArray("users");
            // Each user whose _id differs from the profile's overwrites the avatar and name, so
            // with several other users the last one in the array is shown.
            for (int i = 0; i < jsonUsers.length(); i++) {
                if (!jsonUsers.optJSONObject(i).optString("_id").equals(jsonProfile.optString("_id"))) {
                    Glide.with(getActivity()).load(jsonUsers.optJSONObject(i).optString("avatarUrl")).into(ivAvatar);
                    tvSellerName.setText(jsonUsers.optJSONObject(i).optString("name"));
                }
            }
            tvLastMessage.setText(lastContent);
            tvDateTime.setText(lastDate);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String token = SharedPref.getKey(getActivity(), "TOKEN");
                    // Checks TOKEN rather than EMAIL, so a row can exist but refuse to open when
                    // no token is stored.
                    boolean isLogin = (token.equals("")) ? false : true;
                    if (isLogin) {
                        JSONArray userIds = dataSet.optJSONObject(position).optJSONArray("userIds");
                        String sellerId = "";
                        // Picks the last id in userIds that is not the current user's; if every id
                        // matches, sellerId stays empty.
                        for (int i = 0; i < userIds.length(); i++) {
                            if (!userIds.optString(i).equals(jsonProfile.optString("_id")))
                                sellerId = userIds.optString(i);
                        }

                        Intent i = new Intent();
                        i.putExtra("SellerId", sellerId);
                        i.setClass(getActivity(), ChatDetail.class);
                        // Using this fragment's startActivityForResult routes the result back to
                        // its own onActivityResult.
                        startActivityForResult(i, REQUEST_CODE_CHAT);
                    } else {
                        Helper.showToastMsg(getActivity(), "Please login to continue!");
                    }
                }
            });

            return view;
        }
    }
}
