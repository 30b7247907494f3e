/*
 * Tests the game's cloud save with Robolectric: scores travel as lines of the form
 * level_<gate>_<index>_<stat>=<value>, and they are exchanged with an AppStateClient under key 0.
 * setUp resets the game, takes two gate-1 levels as a and b, and empties the cloud state. Helpers
 * build such lines, read the cloud state back, read the hint text and simulate a restart. The
 * tests cover sign-in and sign-out from the settings screen, loading on the gate and level screens
 * after a restart, failed, stale and malformed loads, and conflict merging.
 */
package com.beltarex.pharaohslock;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.appstate.OnStateLoadedListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudSaveTest {
    private Application app;
    /**
     * Default preferences; they hold the remembered sign-in choice under play_services_connect, as
     * the tests check.
     */
    private SharedPreferences prefs;
    private int gate, a, b; // two levels of gate 1 (indices)

    @Before
    public void setUp() {
        PuzzleTestSupport.resetGame();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The first two gate-1 levels in the map's iteration order become a and b, so gate 1 must
        // have at least two levels.
        List<LevelInfo> gate1 = new ArrayList<LevelInfo>();
        for (LevelInfo li : Puzzle.levelManager.levels.values())
            if (li.gate == 1) gate1.add(li);
        gate = 1;
        a = gate1.get(0).index;
        b = gate1.get(1).index;
        // Only key 0 is used in these tests, so writing empty data there means no test sees what
        // an earlier one saved.
        client().updateState(0, new byte[0]); // the stand-in keeps state across tests
    }

    /**
     * Each call builds a new client, so the tests rely on state written through one client being
     * readable through another.
     */
    private AppStateClient client() {
        return new AppStateClient.Builder(app, null, null).create();
    }

    /**
     * A one-element array lets the anonymous listener hand back the data; the method returns null
     * if loadState does not call the listener before it returns.
     */
    private String cloud() {
        final String[] out = {null};
        client().loadState(new OnStateLoadedListener() {
            public void onStateLoaded(int status, int key, byte[] data) { out[0] = new String(data); }
            public void onStateConflict(int key, String version, byte[] local, byte[] server) { }
        }, 0);
        return out[0];
    }

    private LevelInfo info(int index) {
        return Puzzle.levelManager.getLevelInfo(gate, index);
    }

    /**
     * For example, gate 1, index 2, stat "moves" and value 7 give "level_1_2_moves=7\n"; the
     * trailing newline lets lines be concatenated and lets contains match whole entries.
     */
    private String line(int index, String stat, int value) {
        return "level_" + gate + "_" + index + "_" + stat + "=" + value + "\n";
    }

    private String hint(Activity activity) {
        // The hint view's text sits in its second child.
        ViewGroup hint = activity.findViewById(R.id.hint_view);
        return ((TextView) hint.getChildAt(1)).getText().toString();
    }

    /** A new run of the game; wantsCloud is the remembered sign-in choice, local scores are lost. */
    private void restart(boolean wantsCloud) {
        // clear() drops every local score, so after the restart the cloud is the only source of
        // scores; commit() writes synchronously, so onCreate sees the new choice.
        prefs.edit().clear().putBoolean("play_services_connect", wantsCloud).commit();
        ((Puzzle) app).onCreate();
    }

    @Test
    public void signInSyncsBothWaysAndSignOutStopsSaving() {
        client().updateState(0, (line(b, "complete", 1) + line(b, "moves", 7)).getBytes());
        // The cloud holds b (complete, 7 moves) and local storage holds a with 5 moves, so a sync
        // has to carry data both ways.
        Puzzle.levelManager.setLevelStats(info(a), 5, 30);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View signIn = s.findViewById(R.id.button_connect), signOut = s.findViewById(R.id.button_signout);
        assertEquals("Sign in", ((TextView) signIn).getText().toString());
        assertEquals(View.GONE, signOut.getVisibility());

        // Signing in swaps which button is visible, remembers the choice, brings b's cloud stats
        // into local storage and uploads a, so the saved text contains both move counts.
        signIn.performClick();
        assertEquals(View.GONE, signIn.getVisibility());
        assertEquals(View.VISIBLE, signOut.getVisibility());
        assertTrue(prefs.getBoolean("play_services_connect", false));
        assertTrue(info(b).complete);
        assertEquals(7, info(b).leastMoves);
        String saved = cloud();
        assertTrue(saved, saved.contains(line(a, "moves", 5)) && saved.contains(line(b, "moves", 7)));

        // Signing out forgets the choice. A later record of 1 move for a still updates local
        // stats, but the cloud keeps exactly the text saved while signed in.
        signOut.performClick();
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertEquals(View.GONE, signOut.getVisibility());
        assertFalse(prefs.getBoolean("play_services_connect", true));
        Level level = Level.create(info(a));
        level.addMove();
        level.recordStats();
        assertEquals(1, info(a).leastMoves);
        assertEquals(saved, cloud());
    }

    @Test
    public void levelCompletedWhileSignedInComesBackToGateAndLevelScreens() {
        // The remembered choice makes the gate screen connect in setup, so recordStats below
        // uploads a's completion.
        restart(true);
        Robolectric.buildActivity(GateSelectActivity.class).setup(); // connects
        Level level = Level.create(info(a));
        level.addMove();
        level.addMove();
        level.recordStats();
        assertTrue(cloud().contains(line(a, "complete", 1)));
        // a return with the cloud state unchanged shows no hint
        assertEquals("", hint(Robolectric.buildActivity(GateSelectActivity.class).setup().get()));

        // The restart wipes local scores, so a is incomplete until the gate screen's load restores
        // it and reports the sync in its hint.
        restart(true);
        assertFalse(info(a).complete);
        GateSelectActivity gates = Robolectric.buildActivity(GateSelectActivity.class).setup().get();
        assertTrue(info(a).complete);
        assertEquals(app.getString(R.string.play_services_synced), hint(gates));

        restart(true);
        // The level list also loads on start and rebuilds a's button with a complete or perfect
        // background.
        LevelSelectActivity levels = Robolectric.buildActivity(LevelSelectActivity.class,
                new Intent(app, LevelSelectActivity.class).putExtra("gate", gate)).setup().get();
        assertEquals(app.getString(R.string.play_services_synced), hint(levels));
        int shown = 0; // the level's button is rebuilt as complete
        ViewGroup rows = levels.findViewById(R.id.layout_levels);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int i = 0; i < row.getChildCount(); i++) {
                View button = row.getChildAt(i);
                if (((TextView) button.findViewById(R.id.text)).getText().toString().equals(info(a).name))
                    shown = Shadows.shadowOf(button.findViewById(R.id.button).getBackground()).getCreatedFromResId();
            }
        }
        assertTrue(shown == R.drawable.complete_button || shown == R.drawable.perfect_button);

        // a better score from the cloud shows it again and opens the next gate
        client().updateState(0, (cloud() + line(a, "moves", 1) + line(b, "complete", 1)).getBytes());
        // Gate 2 stays locked until the load also marks b complete.
        assertFalse(Puzzle.levelManager.isGateAvailable(2));
        gates = Robolectric.buildActivity(GateSelectActivity.class).setup().get();
        assertEquals(app.getString(R.string.play_services_synced), hint(gates));
        assertEquals(1, info(a).leastMoves);
        assertTrue(Puzzle.levelManager.isGateAvailable(2));
    }

    @Test
    public void failedStaleAndMalformedLoads() {
        // The gate screen must exist for the hint assertions.
        GateSelectActivity gates = Robolectric.buildActivity(GateSelectActivity.class).setup().get();
        byte[] data = (line(a, "complete", 1) + line(a, "moves", 4)).getBytes();
        // Status 4 is handled as a failure: the hint says failed and the data is not applied.
        Puzzle.playClientManager.onStateLoaded(4, 0, data);
        assertEquals(app.getString(R.string.play_services_failed), hint(gates));
        assertFalse(info(a).complete);

        // A stale-data status still applies the data and counts as a sync.
        Puzzle.playClientManager.onStateLoaded(AppStateClient.STATUS_NETWORK_ERROR_STALE_DATA, 0, data);
        assertTrue(info(a).complete);
        assertEquals(4, info(a).leastMoves);
        assertEquals(app.getString(R.string.play_services_synced), hint(gates));

        // Lines without the level shape, an unknown gate 99 and the stat "stars" for b are skipped
        // without stopping the parse, so a's moves and time lines after them still apply.
        String junk = "garbage\nlevel_1_1\n=\nlevel_1=2=3\nlevel_99_1_complete=1\n\n"
                + "level_" + gate + "_" + b + "_stars=3\n" + line(a, "moves", 2) + line(a, "time", 9);
        Puzzle.playClientManager.onStateLoaded(AppStateClient.STATUS_OK, 0, junk.getBytes());
        assertFalse(info(b).complete);
        // The loaded 2 moves replace the earlier 4, and time 9 becomes a's best time.
        assertEquals(2, info(a).leastMoves);
        assertEquals(9, info(a).bestTime);
    }

    @Test
    public void conflictMergesServerScoresAndResolvesWithMerged() {
        restart(true);
        GateSelectActivity gates = Robolectric.buildActivity(GateSelectActivity.class).setup().get();
        // Local a has 5 moves; the server side has b complete with 3 moves and a with 6.
        Puzzle.levelManager.setLevelStats(info(a), 5, 30);
        Puzzle.playClientManager.onStateConflict(0, "v2", line(a, "moves", 5).getBytes(),
                (line(b, "complete", 1) + line(b, "moves", 3) + line(a, "moves", 6)).getBytes());
        // After the merge b is taken from the server, a keeps its lower 5 moves, and the merged
        // text is written back, so the cloud then holds both.
        assertTrue(info(b).complete);
        assertEquals(5, info(a).leastMoves);
        String resolved = cloud();
        assertTrue(resolved, resolved.contains(line(a, "moves", 5)) && resolved.contains(line(b, "moves", 3)));
        assertEquals(app.getString(R.string.play_services_synced), hint(gates));
    }
}
