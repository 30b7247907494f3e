/*
 * Checks the shipped level data as loaded by resetGame. It checks how many levels each gate has,
 * and that indexes, names, types, twists, tile kinds, hints and countdowns cover what the game
 * uses. It also checks that each tutorial level shows its tile kind, and that every level
 * generates through Level.create with no error, no solved board, no seed change and no error log.
 */
package com.beltarex.pharaohslock;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Set;
import java.util.TreeSet;

/** res/raw/puzzle_levels as LevelManager reads it, and every level through Level.create. */
@RunWith(RobolectricTestRunner.class)
public class LevelDataTest {

    @Before
    public void setUp() {
        PuzzleTestSupport.resetGame();
    }

    @Test
    public void levelFileParsesIntoTheGatesAndCoversEveryKind() {
        // Counts are indexed by gate number, so every gate must be below NUM_GATES.
        int[] perGate = new int[LevelManager.NUM_GATES];
        Set<String> types = new TreeSet<String>(), twists = new TreeSet<String>(), kinds = new TreeSet<String>();
        String hints = "";
        boolean countdown = false;
        for (LevelInfo li : Puzzle.levelManager.levels.values()) {
            perGate[li.gate]++;
            assertFalse(li.custom);
            // Each index must fall between 1 and the count seen so far for its gate. This holds
            // only if each gate's levels come out in index order with no gaps: for example,
            // indexes 1, 2, 3 give counts 1, 2, 3.
            assertTrue(li.gate + ":" + li.index, li.index >= 1 && li.index <= perGate[li.gate]);
            assertTrue(li.name.length() > 0);
            types.add(li.type);
            if (li.type.equals("twist")) twists.add(li.twist);
            else assertEquals(li.rows * li.cols, li.tiles.size());
            // Tile names starting with "pair", such as "pair1", count as one kind.
            for (String t : li.tiles) kinds.add(t.startsWith("pair") ? "pair" : t);
            if (li.hint != null) hints += li.hint;
            countdown |= li.countdown > 0;
        }
        assertEquals(5, perGate[LevelInfo.GATE_TUTORIAL]);
        for (int g = LevelInfo.GATE_1; g <= LevelInfo.GATE_12; g++) assertEquals(3, perGate[g]);
        assertEquals(4, perGate[LevelInfo.GATE_BONUS]);
        assertEquals(0, perGate[LevelInfo.GATE_CUSTOM]);
        assertEquals("[matching, path, twist]", types.toString());
        assertEquals("[anubis, scarab]", twists.toString());
        assertEquals("[empty, fixed, move, nomove, normal, norotate, pair, rotate, trap]", kinds.toString());
        assertTrue(countdown);
        // Hints from all levels are joined, so each tag only has to appear in some level.
        for (String tag : new String[] {"SCARAB", "ANKH", "ANUBIS", "EYE"}) assertTrue(tag, hints.contains(tag));

        // one tutorial level per tutorial: basics, move tiles, fixed and normal, twin tiles, paths
        String[] shows = {"normal", "move", "fixed", "pair1", null};
        // Tutorial levels 1 to 4 are matching levels containing the tile they teach; level 5 is a
        // path level with no tile to check.
        for (int i = 1; i <= 5; i++) {
            LevelInfo li = Puzzle.levelManager.getLevelInfo(0, i);
            assertTrue(TutorialActivity.haveTutorial(0, i));
            assertEquals(i == 5 ? "path" : "matching", li.type);
            if (shows[i - 1] != null) assertTrue(li.tiles.contains(shows[i - 1]));
        }
        assertTrue(Puzzle.levelManager.getLevelInfo(0, 3).tiles.contains("normal"));
    }

    @Test
    public void everyLevelGeneratesUnsolvedWithoutErrors() {
        for (LevelInfo li : Puzzle.levelManager.levels.values()) {
            // The seed is read before Level.create, which can change it; comparing afterwards
            // shows the first seed worked.
            int seed = li.seed;
            Level level = Level.create(li);
            String id = li.gate + ":" + li.index;
            assertNotNull(id, level);
            assertFalse(id, level.error);
            assertFalse(id, level.isComplete());
            // the first seed works: no retry, and every swap and rotation was made
            assertEquals(id, seed, li.seed);
        }
        // Any message under the game's error log tag fails the test and is printed as its message.
        assertTrue(ShadowLog.getLogsForTag("Pharaoh's Lock ERROR").toString(),
            ShadowLog.getLogsForTag("Pharaoh's Lock ERROR").isEmpty());
    }
}
