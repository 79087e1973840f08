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
        ((TextView) findViewById(R.id.tvTitle)).setText("Order history");
        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ViewPager viewPager = findViewById(R.id.viewpager);
        MyProfile.ViewPagerAdapter adapter = new MyProfile.ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new HistoryAll(), "All");
        adapter.addFragment(new HistoryBuy(), "Bought");
        adapter.addFragment(new HistorySell(), "Sold");
        viewPager.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }
}
