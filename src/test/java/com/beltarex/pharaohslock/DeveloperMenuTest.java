/*
 * Tests the developer popup menu on the gate screen. Each test saves a custom level, opens the
 * menu from its button, checks its three items and runs one of them. The checks confirm that reset
 * swaps in a new level manager with cleared scores, that the cheat unlocks every level, and that
 * export sends the level data as plain text.
 */
package com.beltarex.pharaohslock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class DeveloperMenuTest {
    private GateSelectActivity gates;

    @Before
    public void setUp() {
        PuzzleTestSupport.resetGame();
        gates = Robolectric.buildActivity(GateSelectActivity.class).setup().get();
    }

    private static LevelInfo custom(int gate, String name) {
        // Parses a minimal level text with index 7 in the given gate, picks the result out by its
        // id and saves it into the level manager.
        LevelInfo li = LevelInfo.parseLevelInfo(null, "begin level\ngate " + gate + "\nindex 7\nname " + name
            + "\ntype matching\nrows 2\ncols 2\nswaps 1\nrotations 1\nend level\n").get(LevelInfo.getId(gate, 7));
        Puzzle.levelManager.saveLevel(li);
        return li;
    }

    // opens the developer menu with its button and picks an item
    private void pick(int id) {
        // The click opens the popup, and ShadowPopupMenu hands back the most recently shown one.
        gates.findViewById(R.id.button_development).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        assertEquals(3, menu.size());
        assertEquals("Reset scores", menu.findItem(R.id.level_reset_scores).getTitle().toString());
        assertEquals("Unlock all levels", menu.findItem(R.id.level_cheat).getTitle().toString());
        assertEquals("Export custom levels", menu.findItem(R.id.level_export_custom).getTitle().toString());
        // performIdentifierAction returns true only when an item with that id exists and its
        // action ran.
        assertTrue(menu.performIdentifierAction(id, 0));
    }

    @Test
    public void resetClearsAllScores() {
        LevelInfo li = custom(14, "Done");
        Puzzle.levelManager.setLevelStats(li, 3, 40);
        LevelManager before = Puzzle.levelManager;
        pick(R.id.level_reset_scores);
        // Reset installs a new LevelManager, so references held from before it still see the old
        // scores.
        assertNotSame(before, Puzzle.levelManager);
        LevelInfo after = Puzzle.levelManager.getLevelInfo(14, 7);
        assertFalse(after.complete);
        assertEquals(0, after.leastMoves + after.bestTime);
        // The default of -1 tells a missing key apart, so this shows the completion flag is stored
        // as 0 rather than removed.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(gates).getInt("level_14_7_complete", -1));
    }

    @Test
    public void cheatUnlocksEveryLevel() {
        LevelInfo bonus = custom(13, "Locked");
        // A new level in gate 13 starts locked, so the cheat has something to unlock.
        assertFalse(bonus.unlocked);
        pick(R.id.level_cheat);
        for (LevelInfo li : Puzzle.levelManager.levels.values())
            assertTrue(li.gate + "/" + li.index, li.unlocked);
    }

    @Test
    public void exportSendsCustomLevelText() {
        custom(14, "Mine");
        pick(R.id.level_export_custom);
        Intent send = shadowOf(gates).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is exactly getLevelData(), and it includes the custom level's name line.
        assertEquals(Puzzle.levelManager.getLevelData(), text);
        assertTrue(text.contains("name Mine"));
    }
}
