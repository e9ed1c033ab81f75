// Stand-in for Google Play services' GoogleApiClient (play-services-base). There is no Play
// services app to bind to: connect() reports onConnected on the main looper (the stand-in cannot
// fail), and disconnect() ends what was started through the client (location updates).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /**
         * Accepted for the real API's sake; the stand-in connection never fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * The stand-in serves its APIs without set-up, so the name is not needed.
         */
        public Builder addApi(Api api) {
            return this;
        }

        /**
         * The SDK's build() fails when no API was added; this stub does not check.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> disconnectActions = new ArrayList<>();
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = new ArrayList<>(callbacks);
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                connected = true;
                for (ConnectionCallbacks callback : callbacks) {
                    // The hint is always null here, and onConnectionSuspended is never called by
                    // this stub.
                    callback.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
        List<Runnable> actions = new ArrayList<>(disconnectActions);
        disconnectActions.clear();
        for (Runnable action : actions) {
            action.run();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Stand-in plumbing, not part of the real API: lets an API served through this client (the
     * fused location stand-in) stop its work when the client disconnects.
     */
    public void addDisconnectAction(Runnable action) {
        disconnectActions.add(action);
    }
}
