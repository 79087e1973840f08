package com.dalnedex.prod.Activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalnedex.prod.Fragment.FeaturedProduct;
import com.dalnedex.prod.Fragment.Subscribe;
import com.dalnedex.prod.R;

public class SubscriptionList extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_list);
        ((TextView) findViewById(R.id.tvTitle)).setText("Subscriptions");
        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ViewPager viewPager = findViewById(R.id.viewpager);
        MyProfile.ViewPagerAdapter adapter = new MyProfile.ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new Subscribe(), "Subscriptions");
        adapter.addFragment(new FeaturedProduct(), "Featured Products");
        viewPager.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }
}
