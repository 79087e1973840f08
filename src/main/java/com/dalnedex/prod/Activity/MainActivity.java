/*
 * Hosts the five-tab main screen and keeps a socket.io connection open while it is in front.
 * onCreate saves the last known location, then fills the pager with Home, Chat, Sell,
 * Notifications and Account. onResume connects when a login token is stored and onPause
 * disconnects. Each NEW_MESSAGE event shows the red chat badge and broadcasts CHAT_REFRESH within
 * the app. reloadGroup and logout let other code rebuild the login-dependent tabs by detaching and
 * reattaching their fragments.
 */
package com.dalnedex.prod.Activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dalnedex.prod.Fragment.AddProduct;
import com.dalnedex.prod.Fragment.Chat;
import com.dalnedex.prod.Fragment.Home;
import com.dalnedex.prod.Fragment.Notification;
import com.dalnedex.prod.Fragment.OtherTabs;
import com.dalnedex.prod.R;
import com.dalnedex.prod.Utils.Constant;
import com.dalnedex.prod.Utils.SharedPref;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

public class MainActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ImageView ivChatRedIcon;
    /**
     * These are the instances given to the pager adapter, so reloadGroup, logout and
     * onActivityResult reach the pages in use. Account is not kept in a field, so neither method
     * rebuilds it.
     */
    private Home home;
    private Chat chat;
    private AddProduct addProduct;
    private Notification notification;
    private int REQUEST_CODE_LOCATION = 1;
    /**
     * Null until the first connect with a stored token; each later connect replaces it.
     */
    private Socket mSocket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);
        ivChatRedIcon = findViewById(R.id.ivChatRedIcon);
        saveLastLocation();
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupViewPager(ViewPager viewPager) {
        home = new Home();
        chat = new Chat();
        addProduct = new AddProduct();
        notification = new Notification();
        MyProfile.ViewPagerAdapter adapter = new MyProfile.ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(home, "Home");
        adapter.addFragment(chat, "Chat");
        adapter.addFragment(addProduct, "Sell");
        adapter.addFragment(notification, "Notifications");
        adapter.addFragment(new OtherTabs(), "Account");
        viewPager.setAdapter(adapter);
    }

    /**
     * Stores the first non-null last known fix among the enabled providers. For example, if the
     * first provider listed has no fix and the second has one, the second's values are stored.
     * Without the permission it only asks for it, and if every provider gives null, older values
     * stay.
     */
    private void saveLastLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
            return;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                SharedPref.putKey(this, "LATITUDE", String.valueOf(location.getLatitude()));
                SharedPref.putKey(this, "LONGITUDE", String.valueOf(location.getLongitude()));
                return;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Empty arrays mean the request was interrupted; a denial leaves the stored location
        // unchanged.
        if (requestCode == REQUEST_CODE_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveLastLocation();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // FragmentActivity routes a result to a fragment only when its request code carries a
        // fragment number in the upper 16 bits. A result started under the activity with this code
        // therefore reaches Home only through this call.
        if (requestCode == Home.REQUEST_CODE_CHECK_SETTINGS) {
            home.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume builds a new socket instead of reusing the old one, and onPause closes it
        // again.
        connectSocket();
    }

    @Override
    public void onPause() {
        super.onPause();
        disconnectSocket();
    }

    // Listens for new chat messages as ChatDetail does, while a user is logged in.
    private void connectSocket() {
        // A missing key reads as an empty string, so with no token no socket is made and mSocket
        // keeps its old value.
        if (SharedPref.getKey(this, "TOKEN").length() == 0) return;
        try {
            IO.Options opts = new IO.Options();
            // Without forceNew, IO.socket could reuse a cached manager for this URL, and that
            // connection would still carry an earlier token's query.
            opts.forceNew = true;
            opts.path = "/socket.io";
            opts.query = "token=" + SharedPref.getKey(this, "TOKEN");
            mSocket = IO.socket(Constant.baseSocket, opts);
            mSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    mSocket.emit("context", "login");
                }
            }).on("NEW_MESSAGE", onNewMessage);
            mSocket.connect();
        } catch (Exception e) {
            Log.e("Init Socket", e.toString());
        }
    }

    private void disconnectSocket() {
        if (mSocket != null) {
            mSocket.disconnect();
            // The EVENT_CONNECT listener stays on this socket, but connectSocket never reuses it.
            mSocket.off("NEW_MESSAGE", onNewMessage);
        }
    }

    /**
     * Events arrive on the socket library's own thread, so the badge change and the broadcast are
     * posted to the UI thread. The broadcast reaches only receivers in this process.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ivChatRedIcon.setVisibility(View.VISIBLE);
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent("CHAT_REFRESH"));
                }
            });
        }
    };

    public void reloadGroup() {
        disconnectSocket();
        connectSocket();
        getSupportFragmentManager().beginTransaction()
                .detach(chat).attach(chat)
                .detach(addProduct).attach(addProduct)
                .detach(notification).attach(notification)
                .commit();
    }

    // The Sell tab is rebuilt at the next login: rebuilt now, it would fetch and cache the old token's profile.
    public void logout() {
        // Unlike reloadGroup this does not reconnect; the socket stays closed until onResume runs
        // connectSocket with whatever token is then stored.
        disconnectSocket();
        getSupportFragmentManager().beginTransaction()
                .detach(chat).attach(chat)
                .detach(notification).attach(notification)
                .commit();
    }

    public void hideChatRedIcon() {
        ivChatRedIcon.setVisibility(View.GONE);
    }
}
