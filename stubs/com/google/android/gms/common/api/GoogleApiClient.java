// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api), whose
// client libraries only talk to the Google Play services app, which these machines lack.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/**
 * A client of the (always available) services: connect answers on the main thread with
 * onConnected.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final ConnectionCallbacks connectionCallbacks;
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = builder.connectionCallbacks;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        if (connecting || connected)
            return;
        connecting = true;
        handler.post(() -> {
            connecting = false;
            connected = true;
            if (connectionCallbacks != null)
                connectionCallbacks.onConnected(null);
        });
    }

    public void disconnect() {
        handler.removeCallbacksAndMessages(null);
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public static class Builder {

        private final Context context;
        private ConnectionCallbacks connectionCallbacks;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            // Here a second call replaces the earlier callbacks, unlike Google Play services,
            // whose builder keeps every callbacks object added.
            connectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            // The stand-in never fails to connect.
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        /**
         * The stub ignores any API passed to addApi and builds even when none was added, unlike
         * Google Play services, which throws IllegalArgumentException then.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
