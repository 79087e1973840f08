// Plain stand-in for Google Play services' GoogleApiClient, written for this project.
// No Play services connection is made: the client keeps its Context and its connected state.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder enableAutoManage(Activity activity, OnConnectionFailedListener listener) {
            failedListener = listener;
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, failedListener);
        }
    }

    private final Context context;
    private OnConnectionFailedListener failedListener;
    private boolean connected;

    private GoogleApiClient(Context context, OnConnectionFailedListener failedListener) {
        this.context = context;
        this.failedListener = failedListener;
    }

    /** The Context given to the Builder (the location settings check reads it). */
    public Context getContext() {
        return context;
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void stopAutoManage(Activity activity) {
        failedListener = null;
    }
}
