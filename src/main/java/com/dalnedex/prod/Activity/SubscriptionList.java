/*
 * Shows a Subscriptions screen with two tabbed pages, Subscriptions and Featured Products. It
 * reuses OrderHistory.setupTabs for the title, back button and tabs, so its layout needs the same
 * view ids.
 */
package com.dalnedex.prod.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dalnedex.prod.Fragment.FeaturedProduct;
import com.dalnedex.prod.Fragment.Subscribe;
import com.dalnedex.prod.R;

public class SubscriptionList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_list);
        MyProfile.ViewPagerAdapter adapter = new MyProfile.ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new Subscribe(), "Subscriptions");
        adapter.addFragment(new FeaturedProduct(), "Featured Products");
        OrderHistory.setupTabs(this, "Subscriptions", adapter);
    }
}
