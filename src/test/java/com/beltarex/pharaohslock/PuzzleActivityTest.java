/*
 * These Robolectric tests play shipped levels through PuzzleTestSupport, which opens
 * PuzzleActivity, draws renderer frames itself, idles the UI looper, sends touches and keys, and
 * finds solutions by search on a copy of the level. setUp resets static state and registers every
 * sound so each MediaPlayer made is recorded, and tearDown closes the puzzles opened, so their
 * timers do not change the next test's level. The tests cover turn gestures and keys, swaps,
 * solving with scoring and saved stats, path and trap levels, the countdown, twists, the restart
 * inputs, leaving and reopening a level, and the life of the music and effect players.
 */
package com.beltarex.pharaohslock;

import static com.beltarex.pharaohslock.PuzzleTestSupport.players;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PuzzleActivityTest {
    @Before
    public void setUp() {
        PuzzleTestSupport.resetGame();
        PuzzleTestSupport.setUpSounds();
    }

    @After
    public void tearDown() {
        PuzzleTestSupport.closeAll();
    }

    private static LevelInfo matching() {
        // A level without a countdown, so no timeout restarts the board in the middle of a test.
        return PuzzleTestSupport.find(l -> l.type.equals("matching") && l.countdown == 0);
    }

    /**
     * The newest player for a sound; the test fails and names the resource when no player was
     * made.
     */
    private static ShadowMediaPlayer last(int res) {
        List<ShadowMediaPlayer> list = players(res);
        assertFalse("no player for " + res, list.isEmpty());
        return list.get(list.size() - 1);
    }

    private static String text(PuzzleTestSupport p, int id) {
        return ((TextView) p.activity.findViewById(id)).getText().toString();
    }

    /** The tiles cell by cell, each followed by its angle. */
    private static List<Object> board(PuzzleTestSupport p) {
        List<Object> b = new ArrayList<>();
        for (Tile t : p.grid.getTiles()) {
            b.add(t);
            // An empty cell is recorded as null with angle 0, so two snapshots compare cell by
            // cell with List.equals.
            b.add(t == null ? 0 : t.angle);
        }
        return b;
    }

    /**
     * Minutes and zero-padded seconds: 75 gives "1:15" and 5 gives "0:05".
     */
    private static String clock(int seconds) {
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    private static int visibility(PuzzleTestSupport p, int id) {
        return p.activity.findViewById(id).getVisibility();
    }

    @Test
    public void matchingLevelIsTurnedSwappedSolvedAndScored() {
        LevelInfo li = matching();
        PuzzleTestSupport p = new PuzzleTestSupport(li);
        // The placeholder textures have sizes, so the backdrop and the board get laid out.
        for (int res : new int[]{R.drawable.column, R.drawable.torch, R.drawable.brick_tile, R.drawable.smoke_black, R.drawable.flame_red})
            assertTrue(Puzzle.textureManager.getWidth(res) > 0 && Puzzle.textureManager.getHeight(res) > 0);
        // The tile size is positive only because the support constructor called onSurfaceChanged
        // with the view's size.
        assertTrue(p.grid.getTileSize() > 0);
        // With no countdown the score is shown and the clock is hidden.
        assertEquals(View.VISIBLE, visibility(p, R.id.status_score));
        assertEquals(View.GONE, visibility(p, R.id.status_time));

        // Tap +90, double tap +180, long press -90 twice, Y +90 twice, X -90: a half turn in all
        // (a turn the wrong way would end elsewhere).
        int cell = 0;
        while (!p.tile(cell).canRotate) cell++;
        Tile t = p.tile(cell);
        int angle = t.angle;
        p.tap(p.at(cell));
        p.doubleTap(p.at(cell));
        p.longPress(p.at(cell));
        p.longPress(p.at(cell));
        p.highlight(cell);
        for (int key : new int[]{KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_X})
            assertTrue(p.key(key));
        // 600 ms of frames let the turn animations finish before the angle is read; the net turn
        // is +90 +180 -90 -90 +90 +90 -90 = 180.
        p.run(600);
        assertEquals((angle + 180) % 360, t.angle);
        // Seven turn inputs (tap, double tap, two long presses, three keys) each made a new twist
        // sound player.
        assertEquals(7, players(R.raw.snd_twist).size());
        // Turning a tile does not count as a move.
        assertEquals(0, p.level.getMoves());

        // A tile dropped where nothing can swap with it goes back to its cell.
        Tile first = p.tile(0);
        // The drop point is near the view's top-left corner, so tile 0 goes back to its cell and
        // no move is counted.
        p.drag(p.at(0), new float[]{1, 1});
        assertSame(first, p.tile(0));
        assertEquals(0, p.level.getMoves());

        // The search tries up to 4 moves on a copy of the level; only swaps are counted, and the
        // score label shows them before the par in brackets, for example 2 swaps on a par of 3
        // gives "2 (3)".
        List<int[]> moves = p.solve(l -> l.complete, 4);
        int swaps = 0;
        for (int[] m : moves) if (m[0] == PuzzleTestSupport.SWAP) swaps++;
        assertTrue(swaps > 0);
        p.play(moves);
        assertTrue(p.runUntil(p.level::isComplete, 2000));
        assertEquals(swaps + " (" + li.swaps + ")", text(p, R.id.status_score));
        assertEquals(State.STARTED, last(R.raw.snd_drop).getState());
        // The drop sound plays on the solve, but the fade-out is still running.
        assertFalse(p.renderer.isFadeOutDone());

        // After the fade the stats are saved and the score screen opens.
        assertTrue(p.runUntil(() -> shadowOf(p.activity).peekNextStartedActivity() != null, PuzzleRenderer.FADE_DURATION + 1000));
        p.run(300);
        assertTrue(p.renderer.isFadeOutDone());
        Intent score = shadowOf(p.activity).getNextStartedActivity();
        assertEquals(ScoreActivity.class.getName(), score.getComponent().getClassName());
        assertEquals(swaps, score.getIntExtra("moves", -1));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(p.activity);
        // Stats keys join gate and index, for example gate 1 index 3 gives "level_1_3_complete"
        // and "level_1_3_moves".
        String key = "level_" + li.gate + "_" + li.index;
        assertEquals(1, prefs.getInt(key + "_complete", 0));
        assertEquals(swaps, prefs.getInt(key + "_moves", 0));
        assertTrue(li.complete);
        assertEquals(State.STARTED, last(R.raw.snd_win).getState());
        // The background music is paused while the win sound plays.
        assertEquals(State.PAUSED, last(R.raw.snd_background).getState());
    }

    @Test
    public void pathLevelIsSolvedWhenThePathJoinsStartAndEnd() {
        PuzzleTestSupport p = new PuzzleTestSupport(PuzzleTestSupport.find(
                l -> l.type.equals("path") && l.countdown == 0 && !l.tiles.contains("trap")));
        assertFalse(p.level.isComplete());
        assertEquals(0, p.level.endTime); // the end point blinks from the solve on
        long solving = System.currentTimeMillis();
        // The goal rules out a board where the trap is active, so the path found joins start and
        // end without setting off a trap.
        p.play(p.solve(l -> l.complete && !l.isTrapActive(), 3));
        assertTrue(p.runUntil(p.level::isComplete, 2000));
        assertTrue(p.level.endTime >= solving);
        // Back is ignored while the solved level fades out.
        p.key(KeyEvent.KEYCODE_BACK);
        assertFalse(p.activity.isFinishing());

        // To the scramble, a tile turned a quarter turn is the same tile.
        PathTile a = new PathTile(1), b = new PathTile(1), c = new PathTile(1);
        // b's path is a's path with each end moved on by two, while c's path has one end moved on
        // by three, so only b counts as the same tile.
        a.addPath(0, 1);
        b.addPath(2, 3);
        c.addPath(2, 4);
        assertTrue(a.equivalentTo(b));
        assertFalse(a.equivalentTo(c));
    }

    @Test
    public void trapOnThePathRestartsTheLevelAfterItsFlash() {
        PuzzleTestSupport p = new PuzzleTestSupport(PuzzleTestSupport.find(
                l -> l.type.equals("path") && l.tiles.contains("trap") && l.countdown == 0));
        List<Object> start = board(p);
        // This searches for a board that sets off the trap, within two moves.
        p.play(p.solve(Level::isTrapActive, 2));
        assertTrue(p.runUntil(p.level::isTrapActive, 2000));
        // Halfway through TRAP_DURATION the trap is still active and the played board still
        // stands.
        p.run(PuzzleRenderer.TRAP_DURATION / 2);
        assertTrue(p.level.isTrapActive()); // the trap flashes before the restart
        assertNotEquals(start, board(p));

        // Once the flash plus a margin has passed, the level has restarted: no moves, and the
        // board is back in its starting cells and angles.
        p.run(PuzzleRenderer.TRAP_DURATION + 800);
        assertFalse(p.level.isTrapActive());
        assertEquals(0, p.level.getMoves());
        assertEquals(start, board(p));
    }

    @Test
    public void countdownShowsTimeLeftAndRestartsWhenItRunsOut() {
        LevelInfo li = PuzzleTestSupport.find(l -> l.countdown > 0);
        PuzzleTestSupport p = new PuzzleTestSupport(li);
        assertEquals(View.VISIBLE, visibility(p, R.id.status_time));
        assertEquals(View.GONE, visibility(p, R.id.status_score));
        p.run(200);
        // The label may trail the level's clock by a second, so both values pass; with a 60 s
        // countdown at time 0, "1:00" and "1:01" are accepted.
        int left = li.countdown - p.level.getTime();
        String shown = text(p, R.id.status_time);
        assertTrue(shown, shown.equals(clock(left)) || shown.equals(clock(left + 1)));

        List<Object> start = board(p);
        p.drag(p.at(0), p.at(1));
        assertEquals(1, p.level.getMoves());
        li.countdown = 1; // the sand runs out after a second rather than a minute
        // 1300 ms is past the shortened one-second countdown, so the level restarts, with the move
        // undone and the moves reset to 0.
        p.run(1300);
        assertEquals(0, p.level.getMoves());
        assertEquals(start, board(p));
    }

    @Test
    public void twistLevelTurnsFourTilesUntilThePictureIsWhole() {
        LevelInfo li = PuzzleTestSupport.find(l -> l.type.equals("twist"));
        PuzzleTestSupport p = new PuzzleTestSupport(li);
        List<int[]> moves = p.solve(l -> l.complete, li.swaps);
        // The first move of the solution is a twist at top-left cell c; with 4 columns and c = 0,
        // the four cells are 0, 1, 5 and 4, in clockwise order.
        int c = moves.get(0)[1], cols = p.grid.cols;
        Tile[] v = {p.tile(c), p.tile(c + 1), p.tile(c + cols + 1), p.tile(c + cols)};
        // A single tap on the point where the four cells meet twists them and counts as one move.
        p.tap(p.vertex(c));
        // Clockwise: top left to top right, on to bottom right, bottom left and back to top left.
        assertSame(v[0], p.tile(c + 1));
        assertSame(v[1], p.tile(c + cols + 1));
        assertSame(v[2], p.tile(c + cols));
        assertSame(v[3], p.tile(c));
        assertEquals(1, p.level.getMoves());
        assertEquals(State.STARTED, last(R.raw.snd_twist).getState());

        // play runs 600 ms of frames before each twist, so the earlier twist settles before the
        // next tap.
        p.play(moves.subList(1, moves.size()));
        assertTrue(p.runUntil(p.level::isComplete, 2000));
        // Each twist counted one move, so the total equals the length of the solution.
        assertEquals(moves.size(), p.level.getMoves());
    }

    @Test
    public void restartButtonAndEnterAndStartKeysRestart() {
        PuzzleTestSupport p = new PuzzleTestSupport(matching());
        Tile first = p.tile(0);
        List<Object> start = board(p);

        // Picked up with A on the d-pad highlight, dropped with A on a tile it can swap with.
        p.highlight(0);
        // A on the highlighted tile picks it up, and A on a neighbour it can swap with drops it
        // there.
        p.key(KeyEvent.KEYCODE_BUTTON_A);
        p.highlight(1);
        p.key(KeyEvent.KEYCODE_BUTTON_A);
        assertSame(first, p.tile(1));
        assertEquals(1, p.level.getMoves());
        // The restart button puts every tile back and clears the move count.
        p.activity.findViewById(R.id.restart_button).performClick();
        assertEquals(start, board(p));
        assertEquals(0, p.level.getMoves());

        p.drag(p.at(0), p.at(1));
        assertSame(first, p.tile(1));
        // ENTER is consumed, as its true return shows, and it restarts the board; DPAD_CENTER then
        // picks up and drops like A, and START restarts too.
        assertTrue(p.key(KeyEvent.KEYCODE_ENTER));
        assertEquals(start, board(p));

        p.highlight(0);
        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        p.highlight(1);
        p.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertSame(first, p.tile(1));
        assertTrue(p.key(KeyEvent.KEYCODE_BUTTON_START));
        assertEquals(start, board(p));
        assertEquals(0, p.level.getMoves());
    }

    @Test
    public void backIconAndBackLeaveWithMusicFadingAndReopeningResumes() {
        LevelInfo li = matching();
        PuzzleTestSupport p = new PuzzleTestSupport(li);
        ShadowMediaPlayer music = last(R.raw.snd_background);
        // Over 400 ms the music volume rises, because the track fades in from the level's start.
        float volume = music.getLeftVolume();
        p.run(400);
        assertTrue(music.getLeftVolume() > volume);
        assertEquals(State.STARTED, music.getState());

        p.drag(p.at(0), p.at(1));
        List<Object> played = board(p);
        // The icon in the status bar leaves the level with RESULT_CANCELED, so the list does not
        // treat it as completed.
        p.activity.findViewById(R.id.icon).performClick();
        assertTrue(p.activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(p.activity).getResultCode());
        // The music keeps fading out after the activity is destroyed, so its volume falls between
        // the two readings.
        p.controller.pause().stop().destroy();
        p.run(300);
        float leaving = music.getLeftVolume();
        p.run(400);
        assertTrue(music.getLeftVolume() < leaving);

        // Reopening the level reuses the same static Level, so the move and the board played
        // before are kept.
        PuzzleTestSupport q = new PuzzleTestSupport(li);
        assertSame(p.level, q.level);
        assertEquals(1, q.level.getMoves());
        assertEquals(played, board(q));
        // The Back key also leaves with RESULT_CANCELED.
        q.key(KeyEvent.KEYCODE_BACK);
        assertTrue(q.activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(q.activity).getResultCode());
    }

    @Test
    public void musicFollowsItsOwnSwitchAndPlayersAndTimersEndOncePlayed() throws InterruptedException {
        // With sound effects off, the background music still starts, because it has its own
        // switch.
        Puzzle.soundManager.setSoundEnabled(false);
        PuzzleTestSupport p = new PuzzleTestSupport(matching());
        ShadowMediaPlayer music = last(R.raw.snd_background);
        assertEquals(State.STARTED, music.getState());
        p.controller.pause().stop().destroy();

        // The next level releases the old track, and with music off starts none.
        Puzzle.soundManager.setSoundEnabled(true);
        Puzzle.soundManager.setMusicEnabled(false);
        // Unloading the level makes the next support object build a new level, and with it new
        // music.
        PuzzleActivity.unloadLevel();
        new PuzzleTestSupport(matching());
        // The old track's player has been released, and no second background player exists,
        // because music is off.
        assertEquals(State.END, music.getState());
        assertEquals(1, players(R.raw.snd_background).size());

        // A delayed effect's timer thread ends once the effect starts; the effect is released
        // once played.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Puzzle.soundManager.play(R.raw.snd_win, 10);
        // Only threads made by the delayed play are checked; java.util.Timer names its threads
        // "Timer-" followed by a number.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (before.contains(t) || !t.getName().startsWith("Timer")) continue;
            t.join(2000);
            assertFalse(t.isAlive());
        }
        ShadowMediaPlayer win = last(R.raw.snd_win);
        assertEquals(State.STARTED, win.getState());
        // Idling 61 seconds runs past the 60000 ms duration registered in setUpSounds, so the
        // effect completes and its player is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(State.END, win.getState());
    }
}
