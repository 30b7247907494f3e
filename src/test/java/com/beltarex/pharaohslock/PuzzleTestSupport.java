package com.beltarex.pharaohslock;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Plays a level in PuzzleActivity as a device would: this side does the GL thread's part on the
 * renderer, touches and keys go to the PuzzleView, sounds are known to ShadowMediaPlayer.
 */
public class PuzzleTestSupport {
    /** A move: {SWAP, cell, cell}, {TURN, cell, quarter turns} or {TWIST, top-left cell, 0}. */
    public static final int SWAP = 0, TURN = 1, TWIST = 2;

    public final ActivityController<PuzzleActivity> controller;
    public final PuzzleActivity activity;
    public final PuzzleView view;
    public final PuzzleRenderer renderer;
    public final Level level;
    public final Grid grid;
    /** The cell each tile started in, to mirror the live board on a scratch copy. */
    private final Map<Tile, Integer> startCell = new HashMap<>();
    private static final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
    private static final List<ActivityController<PuzzleActivity>> opened = new ArrayList<>();

    /** Puts back the static state a new process starts with; the Application and preferences are new each test. */
    public static void resetGame() {
        Puzzle.showSplashScreen = false;
        Puzzle.purchasedLevels = false;
        Puzzle.purchasedEditor = false;
        PuzzleActivity.unloadLevel();
    }

    /** Opens a level the way the level list does; closeAll closes it after the test. */
    public static ActivityController<PuzzleActivity> open(int gate, int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PuzzleActivity.class)
                .putExtra("gate", gate).putExtra("index", index);
        ActivityController<PuzzleActivity> controller = Robolectric.buildActivity(PuzzleActivity.class, intent).setup();
        opened.add(controller);
        return controller;
    }

    /** Makes the sounds playable (a device decodes them) and records every player made. */
    public static void setUpSounds() {
        players.clear();
        for (int res : new int[]{R.raw.snd_background, R.raw.snd_drop, R.raw.snd_twist, R.raw.snd_win})
            ShadowMediaPlayer.addMediaInfo(source(res), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private static DataSource source(int res) {
        return DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + res);
    }

    /** The players made for one sound, oldest first. */
    public static List<ShadowMediaPlayer> players(int res) {
        List<ShadowMediaPlayer> list = new ArrayList<>();
        synchronized (players) {
            for (ShadowMediaPlayer p : players) if (source(res).equals(p.getDataSource())) list.add(p);
        }
        return list;
    }

    /** The first shipped level (gate 1 and up) that passes the test. */
    public static LevelInfo find(Predicate<LevelInfo> test) {
        for (LevelInfo li : Puzzle.levelManager.levels.values())
            if (li.gate > 0 && test.test(li)) return li;
        throw new AssertionError("no such level");
    }

    /** Opens the level as the level list does, then creates and sizes the surface. */
    public PuzzleTestSupport(LevelInfo li) {
        controller = open(li.gate, li.index);
        activity = controller.get();
        view = activity.findViewById(R.id.puzzle_view);
        renderer = (PuzzleRenderer) field(activity, "renderer");
        level = loadedLevel();
        grid = level.getGrid();
        for (Tile t : grid.getTiles()) if (t != null) startCell.put(t, t.index);
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, view.getWidth(), view.getHeight());
        renderer.onDrawFrame(null);
    }

    /** Call after each test: an open puzzle's timer would go on updating the next test's level. */
    public static void closeAll() {
        for (ActivityController<PuzzleActivity> c : opened) if (!c.get().isDestroyed()) c.pause().stop().destroy();
        opened.clear();
    }

    /** The level PuzzleActivity holds in its static field. */
    public static Level loadedLevel() {
        return (Level) field(null, "level");
    }

    /** The activity keeps its renderer and level to itself. */
    private static Object field(Object owner, String name) {
        try {
            Field f = PuzzleActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** Lets ms of real time pass while frames are drawn and the UI thread runs its messages. */
    public void run(long ms) { runUntil(() -> false, ms); }

    /** Runs the game until done holds, for at most ms; tells whether it holds. */
    public boolean runUntil(BooleanSupplier done, long ms) {
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
            renderer.onDrawFrame(null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    public Tile tile(int cell) { return grid.getTiles().get(cell); }

    /** Where a cell's centre is touched: touch y grows downward, the grid's y upward. */
    public float[] at(int cell) {
        return new float[]{grid.getGridX(cell % grid.cols, cell / grid.cols),
                view.getHeight() - grid.getGridY(cell % grid.cols, cell / grid.cols)};
    }

    /** The point where the four cells with the given top-left cell meet. */
    public float[] vertex(int cell) {
        float[] a = at(cell), b = at(cell + grid.cols + 1);
        return new float[]{(a[0] + b[0]) / 2, (a[1] + b[1]) / 2};
    }

    private void touch(long down, long time, int action, float[] p) {
        view.dispatchTouchEvent(MotionEvent.obtain(down, time, action, p[0], p[1], 0));
    }

    private static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    public void tap(float[] p) { taps(p, 1); }

    public void doubleTap(float[] p) { taps(p, 2); }

    private void taps(float[] p, int n) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < n; i++, t += 150) {
            touch(t, t, MotionEvent.ACTION_DOWN, p);
            touch(t, t + 50, MotionEvent.ACTION_UP, p);
        }
        idleFor(ViewConfiguration.getDoubleTapTimeout() + 100);
    }

    public void longPress(float[] p) {
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, p);
        idleFor(ViewConfiguration.getLongPressTimeout() + 100);
        touch(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p);
    }

    /** Picks the tile up at one point, drags it across and drops it at the other. */
    public void drag(float[] from, float[] to) {
        long t = SystemClock.uptimeMillis();
        touch(t, t, MotionEvent.ACTION_DOWN, from);
        touch(t, t + 50, MotionEvent.ACTION_MOVE, new float[]{(from[0] + to[0]) / 2, (from[1] + to[1]) / 2});
        touch(t, t + 100, MotionEvent.ACTION_MOVE, to);
        touch(t, t + 150, MotionEvent.ACTION_UP, to);
        idleFor(ViewConfiguration.getDoubleTapTimeout() + 100);
    }

    /** Presses and releases a key; tells whether the press was taken. */
    public boolean key(int code) {
        boolean down = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        return down;
    }

    /** Moves the d-pad highlight onto a cell. */
    public void highlight(int cell) {
        for (int i = 0; i < 4 * grid.getTiles().size(); i++) {
            Tile h = null;
            for (Tile t : grid.getTiles()) if (t != null && t.isHilighted()) h = t;
            if (h != null && h.index == cell) return;
            key(h == null || h.index % grid.cols != cell % grid.cols ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_DOWN);
        }
        throw new AssertionError("cannot highlight cell " + cell);
    }

    /** Swaps by touch, turns by taps, twists by a tap on the vertex (after the last move settled). */
    public void play(List<int[]> moves) {
        for (int[] m : moves) {
            if (m[0] == SWAP) drag(at(m[1]), at(m[2]));
            else if (m[0] == TURN) for (int q = 0; q < m[2]; q++) tap(at(m[1]));
            else { run(600); tap(vertex(m[1])); }
        }
    }

    /**
     * Finds at most depth moves after which the level meets goal, trying them on a new copy of the
     * level (same seed, same scramble) set out like the live board. The level must be opened
     * fresh by this helper, not resumed.
     */
    public List<int[]> solve(Predicate<Level> goal, int depth) {
        Level copy = Level.create(level.info);
        Grid g = copy.getGrid();
        g.setup(160, 1000, 1000, 0, 0, 0, 0);
        Vector<Tile> scratch = new Vector<>(g.getTiles());
        for (int i = 0; i < grid.getTiles().size(); i++) {
            Tile live = tile(i);
            if (live == null) continue;
            Tile t = scratch.get(startCell.get(live));
            g.getTiles().set(i, t);
            t.index = i;
            t.angle = live.angle;
        }
        for (int d = 0; d <= depth; d++) {
            List<int[]> moves = new ArrayList<>();
            if (search(copy, goal, d, moves)) return moves;
        }
        throw new AssertionError("no solution within " + depth + " moves");
    }

    /** The level's own rule judges the board; the copy's flags are cleared around it. */
    private static boolean meets(Level l, Predicate<Level> goal) {
        l.complete = l.trapActive = false;
        l.updateProgress(null);
        boolean ok = goal.test(l);
        l.complete = false;
        return ok;
    }

    private static boolean search(Level l, Predicate<Level> goal, int depth, List<int[]> moves) {
        if (depth == 0) return meets(l, goal);
        Grid g = l.getGrid();
        for (int a = 0; a < g.getTiles().size(); a++) {
            Tile ta = g.getTiles().get(a);
            if (ta == null) continue;
            for (int b = a + 1; b < g.getTiles().size(); b++) {
                Tile tb = g.getTiles().get(b);
                if (Level.canSwap(ta, tb) && tried(l, goal, depth, moves, new int[]{SWAP, a, b})) return true;
            }
            for (int q = 1; ta.canRotate && q < 4; q++)
                if (tried(l, goal, depth, moves, new int[]{TURN, a, q})) return true;
            if (twist(g, a, false) && tried(l, goal, depth, moves, new int[]{TWIST, a, 0})) return true;
        }
        return false;
    }

    /** Makes the move, searches on, and undoes it unless that led to the goal. */
    private static boolean tried(Level l, Predicate<Level> goal, int depth, List<int[]> moves, int[] m) {
        Grid g = l.getGrid();
        Tile a = g.getTiles().get(m[1]), b = m[0] == SWAP ? g.getTiles().get(m[2]) : null;
        if (m[0] == SWAP) g.swap(a, b);
        else if (m[0] == TURN) turn(l, a, m[2]);
        else twist(g, m[1], true);
        moves.add(m);
        if (search(l, goal, depth - 1, moves)) return true;
        moves.remove(moves.size() - 1);
        if (m[0] == SWAP) g.swap(a, b);
        else if (m[0] == TURN) turn(l, a, 4 - m[2]);
        else for (int k = 0; k < 3; k++) twist(g, m[1], true);
        return false;
    }

    /** Whether the four tiles with top-left cell a can be twisted; if so and doIt, twists them. */
    private static boolean twist(Grid g, int a, boolean doIt) {
        if (a % g.cols == g.cols - 1 || a / g.cols == g.rows - 1) return false;
        Tile[] v = {g.getTiles().get(a), g.getTiles().get(a + 1), g.getTiles().get(a + g.cols + 1), g.getTiles().get(a + g.cols)};
        for (Tile t : v) if (t == null || !t.canTwist) return false;
        if (doIt) g.twist(v[0], v[1], v[2], v[3]);
        return true;
    }

    private static void turn(Level l, Tile t, int quarters) {
        Iterator<Tile> set = l.getRotationSet(t);
        if (set == null) t.angle = (t.angle + 90 * quarters) % 360;
        else while (set.hasNext()) { Tile s = set.next(); s.angle = (s.angle + 90 * quarters) % 360; }
    }
}
