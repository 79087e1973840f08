/*
 * Lets the user pick a place with Google's PlacePicker and type a radius, then returns both to the
 * caller. Tapping the location text opens the picker, and its result is kept in place and shown in
 * that text. OK finishes with RESULT_OK and Name, Lat, Lng and Radius string extras only when a
 * place is chosen and the radius is not empty. Otherwise OK shows a toast or a field error and the
 * screen stays open. Back finishes without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.dalnedex.prod.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnedex.prod.R;
import com.dalnedex.prod.Utils.Helper;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;

public class SearchMaps extends AppCompatActivity implements View.OnClickListener {

    private Button btnBack, btnOK;
    private TextView tvLocation;
    private EditText edtRadius;
    /**
     * Null until the picker returns RESULT_OK.
     */
    private Place place;
    private int REQUEST_CODE_PLACE_PICKER = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_maps);
        btnBack = findViewById(R.id.btnBack);
        btnOK = findViewById(R.id.btnOK);
        tvLocation = findViewById(R.id.tvLocation);
        edtRadius = findViewById(R.id.edtRadius);
        btnBack.setOnClickListener(this);
        btnOK.setOnClickListener(this);
        tvLocation.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == btnBack) {
            finish();
        } else if (v == tvLocation) {
            try {
                PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                startActivityForResult(builder.build(this), REQUEST_CODE_PLACE_PICKER);
            } catch (Exception ex) {
                Log.e("PLACE PICKER ERROR", ex.toString());
            }
        } else if (v == btnOK) {
            if (place == null) {
                Helper.showToastMsg(this, "Please choose a place.");
            } else if (edtRadius.getText().toString().length() == 0) {
                edtRadius.setError("Required Field");
            } else {
                Intent intent = new Intent();
                intent.putExtra("Name", place.getName().toString());
                intent.putExtra("Lat", String.valueOf(place.getLatLng().latitude));
                intent.putExtra("Lng", String.valueOf(place.getLatLng().longitude));
                intent.putExtra("Radius", edtRadius.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_PLACE_PICKER && resultCode == RESULT_OK) {
            // A cancelled picker leaves any earlier choice in place.
            place = PlacePicker.getPlace(data, this);
            tvLocation.setText(place.getName());
        }
    }
}
