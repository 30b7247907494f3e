/*
 * Tests the score screen that a solved puzzle opens, and the answers it sends back to the puzzle.
 * The helpers drive a PuzzleActivity through a solve: they add moves to the loaded level, mark it
 * complete and pause and resume the activity. They then capture the Intent it starts, build the
 * ScoreActivity from that Intent and feed the result code of the pressed button back into the
 * puzzle. Each test starts from a reset game with sounds set up and closes all activities
 * afterwards, so saved stats and loaded levels do not carry over between tests.
 */
package com.beltarex.pharaohslock;

import static com.beltarex.pharaohslock.PuzzleTestSupport.loadedLevel;
import static com.beltarex.pharaohslock.PuzzleTestSupport.open;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The score screen, as PuzzleActivity.completeLevel opens it, and its answers back to the puzzle. */
@RunWith(RobolectricTestRunner.class)
public class ScoreActivityTest {

    @Before
    public void setUp() {
        PuzzleTestSupport.resetGame();
        PuzzleTestSupport.setUpSounds();
    }

    @After
    public void tearDown() { PuzzleTestSupport.closeAll(); }

    /** Marks the loaded level solved after the given moves; resuming runs completeLevel, as after a pause. */
    static Intent solve(ActivityController<PuzzleActivity> c, int moves) throws Exception {
        // Moves go to the level held by PuzzleTestSupport.loadedLevel, which is the one the
        // controller's activity plays; solve(c, 0) finishes the level with no moves at all.
        for (int m = 0; m < moves; m++) loadedLevel().addMove();
        loadedLevel().complete = true;
        // A controller that is already resumed has to be paused before it can be resumed again.
        // The returned Intent is whatever the puzzle started, and it is null when it started
        // nothing, which the gate 0 test relies on.
        c.pause().resume();
        return shadowOf(c.get()).getNextStartedActivity();
    }

    static LevelInfo info(int gate, int index) { return Puzzle.levelManager.getLevelInfo(gate, index); }

    static ScoreActivity score(Intent intent) {
        // Fails at once if the puzzle started something other than the score screen, such as a
        // story board or a tutorial.
        assertEquals(ScoreActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ScoreActivity.class, intent).setup().get();
    }

    /** Opens the score screen from the puzzle's Intent, presses a button (0: Back) and hands its result back. */
    static void answer(ActivityController<PuzzleActivity> c, Intent intent, int button) {
        ScoreActivity s = score(intent);
        if (button == 0) s.onBackPressed();
        else s.findViewById(button).performClick();
        assertTrue(s.isFinishing());
        // The puzzle is paused before the result arrives and resumed after it, the order a
        // returning activity goes through. receiveResult matches the result to the original
        // request Intent.
        c.pause();
        shadowOf(c.get()).receiveResult(intent, shadowOf(s).getResultCode(), null);
        // Back, or Next on a gate's last level, makes the puzzle finish itself, and a finishing
        // activity is not resumed.
        if (!c.get().isFinishing()) c.resume();
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static boolean shown(Activity a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    /**
     * Builds the same extras the puzzle puts on its Intent, so the screen can be checked without
     * playing a level; time is in seconds, so 65 is shown as "Time: 1:05".
     */
    static Intent scoreIntent(LevelInfo li, int moves, int time, boolean gate, boolean bonus) {
        return new Intent(RuntimeEnvironment.getApplication(), ScoreActivity.class)
            .putExtra("gate", li.gate).putExtra("index", li.index).putExtra("moves", moves)
            .putExtra("time", time).putExtra("unlocked_gate", gate).putExtra("unlocked_bonus", bonus);
    }

    @Test
    public void showsTitleMovesParTimeAndUnlocks() {
        LevelInfo first = info(1, 1);
        // Records the first level as finished in swaps moves, which is par, before the screen
        // reads it; the text at the "Solve it in" check shows that swaps is the perfect count.
        UnlockTest.finish(first, first.swaps);
        ScoreActivity s = score(scoreIntent(first, first.swaps, 5, false, false));
        assertEquals(first.name, text(s, R.id.text_title));
        assertEquals("Solved in " + first.swaps + " moves", text(s, R.id.text_complete));
        assertTrue(shown(s, R.id.box_complete) && shown(s, R.id.box_perfect));
        assertEquals("Perfect!", text(s, R.id.text_perfect));
        assertFalse(shown(s, R.id.box_imperfect) || shown(s, R.id.box_time));
        assertFalse(shown(s, R.id.box_unlocked_gate) || shown(s, R.id.box_unlocked_bonus));
        assertEquals("Next", text(s, R.id.button_next));

        // A level with a countdown shows the time box, which stayed hidden for the first level.
        // Two moves over par swaps the perfect box for the imperfect one.
        LevelInfo race = PuzzleTestSupport.find(l -> l.countdown > 0);
        UnlockTest.finish(race, race.swaps + 2);
        s = score(scoreIntent(race, race.swaps + 2, 65, true, true));
        assertEquals("Solve it in " + race.swaps + " moves for a perfect score", text(s, R.id.text_imperfect));
        assertTrue(shown(s, R.id.box_imperfect) && !shown(s, R.id.box_perfect) && shown(s, R.id.box_time));
        assertEquals("Time: 1:05", text(s, R.id.text_time));
        assertTrue(shown(s, R.id.box_unlocked_gate) && shown(s, R.id.box_unlocked_bonus));
        assertEquals("Gate " + race.gate + " is open!", text(s, R.id.text_unlocked_gate));
        assertEquals("A bonus level is open!", text(s, R.id.text_unlocked_bonus));

        // No next level, or only a completed one: Next becomes Return.
        LevelInfo last = info(1, Puzzle.levelManager.getMaxIndexInGate(1));
        assertEquals("Return", text(score(scoreIntent(last, 9, 9, false, false)), R.id.button_next));
        // Once level 2 is also completed, the first level's next level is already done, so its
        // button reads Return as well.
        UnlockTest.finish(info(1, 2), 1);
        assertEquals("Return", text(score(scoreIntent(first, 9, 9, false, false)), R.id.button_next));
    }

    @Test
    public void nextRestartAndBackLeadOnThroughTheGate() throws Exception {
        ActivityController<PuzzleActivity> c = open(1, 1);
        // Three moves on level 1, which must be stored as its least moves and must report no
        // unlocks.
        Intent intent = solve(c, 3);
        assertEquals("1 1 3", intent.getIntExtra("gate", -1) + " " + intent.getIntExtra("index", -1)
            + " " + intent.getIntExtra("moves", -1));
        assertFalse(intent.getBooleanExtra("unlocked_gate", true) || intent.getBooleanExtra("unlocked_bonus", true));
        assertEquals(3, info(1, 1).leastMoves);

        // Next loads index 2 into the same puzzle activity, which stays open.
        answer(c, intent, R.id.button_next);
        assertEquals(2, loadedLevel().info.index);
        assertFalse(c.get().isFinishing());

        // Restart keeps index 2 but resets the level, so it is not complete and has no moves.
        answer(c, solve(c, 4), R.id.button_restart);
        assertEquals(2, loadedLevel().info.index);
        assertFalse(loadedLevel().isComplete() || loadedLevel().getMoves() > 0);

        // Back finishes the puzzle with RESULT_CANCELED.
        answer(c, solve(c, 0), 0);
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());

        // Clears the loaded level so that open loads the gate's last level.
        PuzzleActivity.unloadLevel();
        c = open(1, Puzzle.levelManager.getMaxIndexInGate(1));
        // Next on the last level of the gate finishes the puzzle with RESULT_OK.
        answer(c, solve(c, 0), R.id.button_next);
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
    }

    @Test
    public void lastLevelOfGate12OpensTheEndStoryBoard() throws Exception {
        // Finishing every level of gate 11 with one move each opens gate 12.
        for (int i = 1; i <= Puzzle.levelManager.getMaxIndexInGate(11); i++) UnlockTest.finish(info(11, i), 1);
        ActivityController<PuzzleActivity> c = open(12, 1);
        // Solving the first level of gate 12 starts only the score screen and nothing after it.
        score(solve(c, 0));
        assertNull(shadowOf(c.get()).getNextStartedActivity());

        PuzzleActivity.unloadLevel();
        c = open(12, Puzzle.levelManager.getMaxIndexInGate(12));
        // On the gate's last level the story board is started first, and the score screen for gate
        // 12 is queued behind it.
        Intent story = solve(c, 0);
        assertEquals(StoryBoardActivity.class.getName(), story.getComponent().getClassName());
        assertEquals(12, score(shadowOf(c.get()).getNextStartedActivity()).getIntent().getIntExtra("gate", 0));
        StoryBoardActivity board = Robolectric.buildActivity(StoryBoardActivity.class, story).setup().get();
        assertEquals(board.getString(R.string.story_end), text(board, R.id.story_board_text));
        ImageView image = board.findViewById(R.id.story_board_image);
        // The end board shows the sunrise panel, and tapping the image closes it.
        assertEquals(R.drawable.story_panel_sunrise, shadowOf(image.getDrawable()).getCreatedFromResId());
        image.performClick();
        assertTrue(board.isFinishing());
    }
}
