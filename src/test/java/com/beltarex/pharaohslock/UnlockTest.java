/*
 * Tests unlocking. finish records a level's stats through a Level, without any activity. The tests
 * combine it with solves through PuzzleActivity and check the unlock extras on the score Intent,
 * the unlocked flags of LevelInfo and the count of perfect scores still needed for the next gate
 * 13 bonus level. The game is reset before each test and every activity is closed after it.
 */
package com.beltarex.pharaohslock;

import static com.beltarex.pharaohslock.PuzzleTestSupport.open;
import static com.beltarex.pharaohslock.ScoreActivityTest.*;
import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Gates open at 60 % of the gate before; every 3 perfect levels of gates 1-12 open a bonus level. */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

    @Before
    public void setUp() {
        PuzzleTestSupport.resetGame();
        PuzzleTestSupport.setUpSounds();
    }

    @After
    public void tearDown() { PuzzleTestSupport.closeAll(); }

    /** Records a level finished in the given moves, as a solved Level does. */
    static void finish(LevelInfo li, int moves) {
        // The moves are added first, then recordStats stores them as if the level were solved.
        Level level = Level.create(li);
        for (int m = 0; m < moves; m++) level.addMove();
        level.recordStats();
    }

    static int last(int gate) { return Puzzle.levelManager.getMaxIndexInGate(gate); }

    @Test
    public void sixtyPercentOfAGateOpensTheNextGate() throws Exception {
        // needed is 60 % of the gate, rounded up by adding 4 before dividing by 5: 12 levels give
        // 40 / 5 = 8, and 10 levels give 34 / 5 = 6.
        int needed = (3 * last(1) + 4) / 5;
        // This finishes needed minus one levels, one short, so gate 2 stays closed.
        for (int i = 1; i < needed; i++) finish(info(1, i), 9);
        assertFalse(info(2, 1).unlocked || Puzzle.levelManager.isGateAvailable(2));
        assertEquals(1, Puzzle.levelManager.getLastUnlockedGate());

        // Solving level number needed in the activity crosses the threshold and sets only the gate
        // extra.
        Intent intent = solve(open(1, needed), 0);
        assertTrue(intent.getBooleanExtra("unlocked_gate", false));
        assertFalse(intent.getBooleanExtra("unlocked_bonus", true));
        ScoreActivity s = score(intent);
        assertTrue(shown(s, R.id.box_unlocked_gate));
        assertEquals("Gate 2 is open!", text(s, R.id.text_unlocked_gate));
        // All levels of gate 2 open at once, and gate 3 stays closed.
        for (int i = 1; i <= last(2); i++) assertTrue(info(2, i).unlocked);
        assertFalse(info(3, 1).unlocked);

        // The next start reads the same unlocks from the saved stats.
        LevelManager again = new LevelManager(RuntimeEnvironment.getApplication());
        assertTrue(again.getLevelInfo(2, last(2)).unlocked);
        assertFalse(again.getLevelInfo(3, 1).unlocked);
    }

    @Test
    public void everyThirdPerfectLevelOpensABonusLevel() throws Exception {
        LevelManager lm = Puzzle.levelManager;
        // Gate 0 levels and an imperfect level leave the count at three, so neither counts.
        for (int i = 1; i <= last(0); i++) finish(info(0, i), 0);
        finish(info(1, 1), info(1, 1).swaps + 1);
        assertEquals(3, lm.perfectScoresRequiredForNextBonus());
        finish(info(1, 2), info(1, 2).swaps);
        finish(info(1, 3), info(1, 3).swaps);
        // Two perfect gate 1 levels leave one still needed.
        assertEquals(1, lm.perfectScoresRequiredForNextBonus());
        assertFalse(info(13, 1).unlocked || lm.isAnIncompleteLevelUnlocked(13));

        // Replaying the imperfect level perfectly is the third.
        Intent intent = solve(open(1, 1), info(1, 1).swaps);
        assertTrue(intent.getBooleanExtra("unlocked_bonus", false));
        assertTrue(shown(score(intent), R.id.box_unlocked_bonus));
        assertTrue(info(13, 1).unlocked);
        assertFalse(info(13, 2).unlocked);
        assertEquals(1, lm.numUnlockedBonus);
        assertEquals(3, lm.perfectScoresRequiredForNextBonus());

        // A perfect bonus level does not count; three more perfect gate levels open the next one.
        finish(info(13, 1), info(13, 1).swaps);
        assertEquals(3, lm.perfectScoresRequiredForNextBonus());
        // Three perfect gate 2 levels open 13-2, which brings the unlocked bonus count to two.
        for (int i = 1; i <= 3; i++) finish(info(2, i), info(2, i).swaps);
        assertTrue(info(13, 2).unlocked);
        assertFalse(info(13, 3).unlocked);
        assertEquals(2, lm.numUnlockedBonus);
    }
}
