// Plain stand-in for Firebase Cloud Messaging's FirebaseMessagingService, written for this project.
// No push service is rebuilt here: a Service that binds to nothing and is handed a token through onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
