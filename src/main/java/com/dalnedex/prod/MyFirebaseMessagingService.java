/*
 * Stores each new Firebase messaging token under FIRE_BASE_ID in SharedPref, overwriting the
 * previous one.
 */
package com.dalnedex.prod;

import com.dalnedex.prod.Utils.SharedPref;
import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        SharedPref.putKey(this, "FIRE_BASE_ID", token);
    }
}
