/*
 * Keeps the player's score data in sync with Google Play cloud save, if the player has opted in.
 * connect starts the client, or syncs right away if it is already connected. onConnected loads the
 * saved state and then pushes local scores. onStateLoaded and onStateConflict hand the received
 * bytes to the level manager and tell the listener whether levels changed. The activity and
 * listener kept from connect are the only way callbacks reach the UI.
 */
package com.beltarex.pharaohslock;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.appstate.OnStateLoadedListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

public class PlayClientManager implements GooglePlayServicesClient.ConnectionCallbacks,
                                          GooglePlayServicesClient.OnConnectionFailedListener,
                                          OnStateLoadedListener {
    private AppStateClient stateClient;
    private boolean playerWantsToConnect;
    private Activity activity;
    private PlayClientStateListener levelsUpdatedListener;

    /**
     * The single cloud-save slot used for every load, save and conflict.
     */
    private static final int STATE_KEY = 0;

    /**
     * Request code passed with the resolution intent, so the activity can pick out its result.
     */
    public static final int REQUEST_RESOLUTION = 1;

    public interface PlayClientStateListener {
        void onConnectionFailed(String reason);
        void onLevelsUpdated(boolean levelsChanged);
    }

    public PlayClientManager(Context context) {
        stateClient = new AppStateClient.Builder(context, this, this).create();
        activity = null;
        levelsUpdatedListener = null;

        //  Read user preference
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so nothing connects until the player opts in.
        playerWantsToConnect = preferences.getBoolean("play_services_connect", false);
    }

    /**
     * Stores the choice, connects or disconnects at once, and persists the flag so the constructor
     * restores it on the next launch.
     */
    public void setWantsToConnect(Activity activity, PlayClientStateListener listener, boolean flag) {
        playerWantsToConnect = flag;

        if (flag)
            connect(activity, listener);
        else
            disconnect();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("play_services_connect", flag);
        editor.commit();
    }

    public Boolean getWantsToConnect() {
        return playerWantsToConnect;
    }

    public void connect(Activity activity, PlayClientStateListener listener) {
        this.activity = activity;
        this.levelsUpdatedListener = listener;

        // With no opt-in this only records the activity and listener; when not yet connected, the
        // sync happens later in onConnected.
        if (playerWantsToConnect) {
            if (!stateClient.isConnected()) {
                stateClient.connect();
            } else {
                load();
                save();
            }
        }
    }

    /**
     * Clearing the activity and listener means callbacks after this reach no UI.
     */
    public void disconnect() {
        activity = null;
        levelsUpdatedListener = null;
        stateClient.disconnect();
    }

    /**
     * The result arrives asynchronously in onStateLoaded.
     */
    private void load() {
        if (stateClient.isConnected()) {
            stateClient.loadState(this, STATE_KEY);
        }
    }

    /**
     * Does nothing while disconnected, so scores written offline are only uploaded on the next
     * connection.
     */
    public void save() {
        if (stateClient.isConnected()) {
            stateClient.updateState(STATE_KEY, Puzzle.levelManager.serializeScores());
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Util.debug("Connected to google play services");
        load();
        save();
    }

    @Override
    public void onDisconnected() {
        Util.debug("Disconnected from google play services");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Util.warning("Failed to connect to google play services: " + connectionResult.toString());

        //  On failed connections we can try to prompt the user
        if (activity != null && connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(activity, REQUEST_RESOLUTION);

            } catch (IntentSender.SendIntentException ex) {
                Util.error(ex.getMessage());
                if (levelsUpdatedListener != null)
                    levelsUpdatedListener.onConnectionFailed(ex.getMessage());
            }
        }
        else if (levelsUpdatedListener != null)
            levelsUpdatedListener.onConnectionFailed(connectionResult.toString());
    }

    @Override
    public void onStateLoaded(int statusCode, int stateKey, byte[] localData) {
        //  Handle failure where we get existing loaded data rather than server data
        if (statusCode == AppStateClient.STATUS_NETWORK_ERROR_STALE_DATA) {
            Util.warning("Stale data loaded from google cloud save");
        }
        //  Handle failure cases
        else if (statusCode != AppStateClient.STATUS_OK) {
            Util.error("Cloud save data failed to load: error " + statusCode);
            if (levelsUpdatedListener != null)
                levelsUpdatedListener.onConnectionFailed(Integer.toString(statusCode));
            return;
        }

        //  Make sure our key is correct then handle our data
        if (stateKey == STATE_KEY) {
            Util.debug("State received");
            boolean levelsChanged = Puzzle.levelManager.deserializeAndPopulateScores(localData);
            if (levelsUpdatedListener != null)
                levelsUpdatedListener.onLevelsUpdated(levelsChanged);
        }
    }

    @Override
    public void onStateConflict(int stateKey, String resolvedVersion,
            byte[] localData, byte[] serverData) {
        if (stateKey == STATE_KEY) {
            // The server copy is applied first, and the level manager's resulting scores are sent
            // back as the resolved version.
            boolean levelsChanged = Puzzle.levelManager.deserializeAndPopulateScores(serverData);
            stateClient.resolveState(this, STATE_KEY, resolvedVersion, Puzzle.levelManager.serializeScores());
            if (levelsUpdatedListener != null)
                levelsUpdatedListener.onLevelsUpdated(levelsChanged);
        }
    }
}
