/*
 * Builds the order history screen from three tabbed pages, All, Bought and Sold. It also provides
 * setupTabs, the title, back-button and tab setup that SubscriptionList shares.
 */
package com.dalnedex.prod.Activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalnedex.prod.Fragment.HistoryAll;
import com.dalnedex.prod.Fragment.HistoryBuy;
import com.dalnedex.prod.Fragment.HistorySell;
import com.dalnedex.prod.R;

public class OrderHistory extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);
        MyProfile.ViewPagerAdapter adapter = new MyProfile.ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new HistoryAll(), "All");
        adapter.addFragment(new HistoryBuy(), "Bought");
        adapter.addFragment(new HistorySell(), "Sold");
        setupTabs(this, "Order history", adapter);
    }

    /**
     * Needs tvTitle, btnBack, viewpager and tabs in the activity's layout; findViewById gives null
     * for a missing one, which ends in a NullPointerException. It is static and package-private so
     * activities in this package can share it without extending this class.
     */
    static void setupTabs(final AppCompatActivity activity, String title, MyProfile.ViewPagerAdapter adapter) {
        ((TextView) activity.findViewById(R.id.tvTitle)).setText(title);
        Button btnBack = activity.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        ViewPager viewPager = activity.findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        ((TabLayout) activity.findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }
}
