/*
 * Tests the settings screen. It is reached from the last button in the gate list's last row, shows
 * the app name, developer and version, opens the credits story board and closes by Cancel or Back.
 * Its sound box switches music and effects together and is stored, so a fresh Puzzle.onCreate
 * reads it back, and it agrees with the sound row of the level list. The fullscreen box is stored
 * under FULLSCREEN_KEY and is read by PuzzleActivity when it resumes. settings() builds a new
 * activity on each call, so each box state is checked as reloaded from preferences.
 */
package com.beltarex.pharaohslock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewConfiguration;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The application context, used for package info, media URIs, preferences and for restarting
     * Puzzle.
     */
    private Application app;

    @Before
    public void setUp() {
        PuzzleTestSupport.resetGame();
        app = RuntimeEnvironment.getApplication();
    }

    private SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private LevelInfo firstLevelOfGate1() {
        // Walks the levels map in its iteration order and returns the first gate 1 entry, which
        // need not be index 1.
        for (LevelInfo li : Puzzle.levelManager.levels.values())
            if (li.gate == 1) return li;
        throw new AssertionError("no level in gate 1");
    }

    @Test
    public void opensFromGateShowsVersionOpensCreditsAndCloses() throws Exception {
        GateSelectActivity gate = Robolectric.buildActivity(GateSelectActivity.class).setup().get();
        LinearLayout rows = gate.findViewById(R.id.layout_levels);
        // The settings button sits in the last child of the last row of layout_levels.
        LinearLayout lastRow = (LinearLayout) rows.getChildAt(rows.getChildCount() - 1);
        lastRow.getChildAt(lastRow.getChildCount() - 1).findViewById(R.id.button).performClick();
        Intent open = shadowOf(gate).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());

        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        // The version text must contain the package's versionName as well as the app and developer
        // names.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        String about = ((TextView) s.findViewById(R.id.settings_version)).getText().toString();
        assertTrue(about, version != null && about.contains(version)
                && about.contains(s.getString(R.string.app_name)) && about.contains(s.getString(R.string.developer_name)));

        s.findViewById(R.id.settings_version).performClick();
        Intent credits = shadowOf(s).getNextStartedActivity();
        assertEquals(StoryBoardActivity.class.getName(), credits.getComponent().getClassName());
        assertTrue(credits.getBooleanExtra("credits", false));
        // A board opened with the credits extra must stay open after setup.
        assertFalse(Robolectric.buildActivity(StoryBoardActivity.class, credits).setup().get().isFinishing());

        s.findViewById(R.id.button_cancel).performClick();
        assertTrue(s.isFinishing());
        SettingsActivity back = settings();
        back.onBackPressed();
        assertTrue(back.isFinishing());
    }

    @Test
    public void soundBoxSwitchesBothIsRememberedAndAgreesWithLevelList() {
        // ShadowMediaPlayer needs media info for each data source before a player can use it; the
        // effect and the music are each given a 500 ms duration and no preparation delay.
        for (int res : new int[] {R.raw.snd_twist, R.raw.snd_background})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                    Uri.parse("android.resource://" + app.getPackageName() + "/" + res)),
                    new ShadowMediaPlayer.MediaInfo(500, 0));
        // The counter is held in an array so the lambda can increment it; each created MediaPlayer
        // adds one.
        final int[] players = {0};
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);

        CheckBox box = settings().findViewById(R.id.enable_sound);
        assertTrue(box.isChecked());
        // One click turns off both music and effects.
        box.performClick();
        assertFalse(Puzzle.soundManager.getMusicEnabled() || Puzzle.soundManager.getSoundEnabled());
        Puzzle.soundManager.play(R.raw.snd_twist);
        assertEquals("no effect while sound is off", 0, players[0]);

        ((Puzzle) app).onCreate(); // restart of the game: new managers from the preferences
        // The new managers read the stored off state, so the box comes up unchecked.
        assertFalse(((CheckBox) settings().findViewById(R.id.enable_sound)).isChecked());
        LevelSelectActivity list = Robolectric.buildActivity(LevelSelectActivity.class,
                new Intent(app, LevelSelectActivity.class).putExtra("gate", 1)).setup().get();
        // The first text in the gate 1 level list is the sound row, and it shows the disabled
        // label.
        TextView label = list.findViewById(R.id.layout_levels).findViewById(R.id.text);
        assertEquals(list.getString(R.string.option_sound_disabled), label.getText().toString());

        ((View) label.getParent()).findViewById(R.id.button).performClick();
        // Clicking that row turns both back on, and the settings box agrees; playing an effect
        // then creates exactly one player.
        assertTrue(Puzzle.soundManager.getMusicEnabled() && Puzzle.soundManager.getSoundEnabled());
        assertTrue(((CheckBox) settings().findViewById(R.id.enable_sound)).isChecked());
        Puzzle.soundManager.play(R.raw.snd_twist);
        assertEquals(1, players[0]);
    }

    @Test
    public void fullscreenBoxIsRememberedAndReadByHideUI() {
        // With no permanent menu key the fullscreen box must be visible.
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        CheckBox box = settings().findViewById(R.id.fullscreen);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertFalse(box.isChecked());
        box.performClick();
        assertTrue(((CheckBox) settings().findViewById(R.id.fullscreen)).isChecked());

        LevelInfo li = firstLevelOfGate1();
        ActivityController<PuzzleActivity> puzzle = Robolectric.buildActivity(PuzzleActivity.class,
                new Intent(app, PuzzleActivity.class).putExtra("gate", li.gate).putExtra("index", li.index)).setup();
        View view = puzzle.get().findViewById(R.id.puzzle_view);
        // With the box checked, the puzzle view gets the immersive sticky flag.
        assertTrue((view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);

        // The setting is changed while the puzzle is paused. Resuming re-reads it and leaves only
        // the low profile flag.
        puzzle.pause();
        settings().findViewById(R.id.fullscreen).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(SettingsActivity.FULLSCREEN_KEY, true));
        puzzle.resume();
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, view.getSystemUiVisibility());
        puzzle.pause();
    }
}
