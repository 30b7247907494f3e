// Stand-in for Google Play services' cloud save client (AppStateClient). It signs in at once on
// connect and keeps the bytes stored per state key in memory for the life of the process, so a
// load answers with what was last stored by updateState or resolveState.
package com.google.android.gms.appstate;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class AppStateClient {
    public static final int STATUS_OK = 0;
    public static final int STATUS_NETWORK_ERROR_STALE_DATA = 3;

    private static final Map<Integer, byte[]> STORE = new HashMap<Integer, byte[]>();

    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private boolean connected;

    public static class Builder {
        private final GooglePlayServicesClient.ConnectionCallbacks callbacks;

        public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                       GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
            this.callbacks = callbacks;
        }

        public AppStateClient create() {
            return new AppStateClient(callbacks);
        }
    }

    private AppStateClient(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void connect() {
        if (!connected) {
            connected = true;
            callbacks.onConnected(null);
        }
    }

    public void disconnect() {
        if (connected) {
            connected = false;
            callbacks.onDisconnected();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void loadState(OnStateLoadedListener listener, int stateKey) {
        byte[] data;
        synchronized (STORE) {
            data = STORE.get(stateKey);
        }
        listener.onStateLoaded(STATUS_OK, stateKey, data == null ? null : data.clone());
    }

    public void updateState(int stateKey, byte[] data) {
        synchronized (STORE) {
            STORE.put(stateKey, data.clone());
        }
    }

    public void resolveState(OnStateLoadedListener listener, int stateKey, String resolvedVersion, byte[] resolvedData) {
        updateState(stateKey, resolvedData);
        listener.onStateLoaded(STATUS_OK, stateKey, resolvedData.clone());
    }
}
