/*
 * Shows one point on an OpenStreetMap page in a WebView, with the sAddress extra as caption and a
 * back button that closes the screen.
 */
package com.dalnedex.prod.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.dalnedex.prod.R;

public class Maps extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        String sLat = getIntent().getStringExtra("sLat");
        String sLng = getIntent().getStringExtra("sLng");
        ((TextView) findViewById(R.id.tvAddress)).setText(getIntent().getStringExtra("sAddress"));
        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView wvMap = findViewById(R.id.wvMap);
        wvMap.getSettings().setJavaScriptEnabled(true);
        // The sLat and sLng strings go into the URL unparsed: mlat and mlon set the marker, and
        // #map=15/lat/lng centres zoom 15 on it, e.g. sLat "1.5" and sLng "2.5" give
        // #map=15/1.5/2.5. A missing extra is written as null.
        wvMap.loadUrl("https://www.openstreetmap.org/?mlat=" + sLat + "&mlon=" + sLng + "#map=15/" + sLat + "/" + sLng);
    }
}
