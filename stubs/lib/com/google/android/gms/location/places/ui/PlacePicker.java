// Plain stand-in for Google Play services' PlacePicker, written for this project.
// No place service is rebuilt here: the picker is an intent with PICK_PLACE_ACTION, and its
// result carries the place as extras "name", "address", "latitude" and "longitude" (doubles).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {
    /** Action of the intent IntentBuilder.build returns. */
    public static final String PICK_PLACE_ACTION = "com.google.android.gms.stub.action.PICK_PLACE";

    public static class IntentBuilder {
        public IntentBuilder() {
        }

        public Intent build(Activity activity) {
            return new Intent(PICK_PLACE_ACTION);
        }
    }

    /** The picked place, or null when the result carries no position. */
    public static Place getPlace(Intent data, Context context) {
        if (data == null || !data.hasExtra("latitude") || !data.hasExtra("longitude")) {
            return null;
        }
        LatLng latLng = new LatLng(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0));
        return new Place(data.getCharSequenceExtra("name"), data.getCharSequenceExtra("address"), latLng);
    }
}
