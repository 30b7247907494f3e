/*
 * Turns touch gestures and key presses on a GL puzzle view into tile moves: picking up, dragging
 * and swapping tiles, rotating a tile and its linked set, and twisting four tiles around a grid
 * vertex. Raw touch-down and touch-up events drive selection and the swap-or-release decision. A
 * GestureDetector fed the same events reports scrolls as drags, taps and double taps as rotations,
 * and long presses as reverse rotations. Each move queues timed animations on the shared
 * AnimationQueue, then updates the Grid, counts a move on the Level and plays a sound. setLevel
 * and setAnimationQueue must both be called before input arrives, since the handlers read level,
 * grid and queue.
 */
package com.beltarex.pharaohslock;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Iterator;

public class PuzzleView extends GLSurfaceView implements GestureDetector.OnGestureListener,
                                                  GestureDetector.OnDoubleTapListener
{

    /**
     * Stays null until setAnimationQueue is called; cancel checks for that so setLevel can run
     * first.
     */
    private AnimationQueue   queue = null;
    /**
     * Null until setLevel is called; onKeyDown and onTouchEvent call level.isComplete() without a
     * check, so a level must be set before any input.
     */
    private Level            level = null;
    private Grid             grid;
    /**
     * Tile held by touch-down or the select key; it is lifted and shrunk while held and sent back
     * to its grid cell when cleared.
     */
    private Tile             selected;
    /**
     * Tile flagged as the current target: the d-pad cursor, or the swap candidate under a drag.
     */
    private Tile             hilighted;
    private PuzzleRenderer   renderer;
    private GestureDetector  detector;
    private SoundManager     sounds;


    public PuzzleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        detector = new GestureDetector(context, this);
        selected = null;
        hilighted = null;
        sounds = Puzzle.soundManager;
    }


    public void setAnimationQueue(AnimationQueue q)
    {
        queue = q;
    }


    public void setLevel(Level l)
    {
        // Clears selection, highlight and queued animations against the old level before its grid
        // is replaced.
        cancel();
        level = l;
        grid = level.getGrid();
    }


    public void reset()
    {
        cancel();
        level.reset(false);

        grid.forEachTile(new Grid.TileRunnable() {
            public void run(Tile t)
            {
                float x = grid.getTileX(t);
                float y = grid.getTileY(t);
                queue.moveTo(t, 200, 500, x, y, t.z);

                // Angle still needed to reach the home angle, with +360 keeping the sum
                // non-negative for differences down to -360; e.g. initial 90, grid rotation 0 and
                // current 270 give (90 + 0 - 270 + 360) % 360 = 180.
                int a = (t.getInitialAngle() + grid.getRotationAngle(t) - t.angle + 360) % 360;

                if (a != 0)
                    queue.rotateBy(t, 300, 200, a);
            }
        });
    }


    public void cancel()
    {
        setHilighted(null);
        setSelected(null);

        // queue can still be null here when setLevel runs before setAnimationQueue.
        if (queue != null)
            queue.flush();
    }


    public Tile getSelected()
    {
        return selected;
    }


    public boolean haveSelected()
    {
        return (selected != null);
    }


    public void setRenderer(GLSurfaceView.Renderer r)
    {
        super.setRenderer(r);
        // The renderer must be a PuzzleRenderer, or the cast throws; the typed reference is kept
        // for the fade calls made on a reset key.
        renderer = (PuzzleRenderer)r;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e)
    {
        // Keys are consumed only while the level is unfinished; after completion every key returns
        // false.
        boolean result = false;

        if (!level.isComplete())
        {
            switch (keyCode)
            {
            case KeyEvent.KEYCODE_DPAD_UP:
                setHilighted(grid.getAbove(hilighted));
                result = true;
                break;
                
            case KeyEvent.KEYCODE_DPAD_DOWN:
                setHilighted(grid.getBelow(hilighted));
                result = true;
                break;
                
            case KeyEvent.KEYCODE_DPAD_LEFT:
                setHilighted(grid.getLeft(hilighted));
                result = true;
                break;
                
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                setHilighted(grid.getRight(hilighted));
                result = true;
                break;
                
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                // Three cases: pressing with no highlight or on the held tile drops the selection;
                // with nothing held, a movable highlighted tile is picked up; otherwise the held
                // tile is swapped with, or released from, the highlighted one.
                if (hilighted == null || hilighted == selected)
                    setSelected(null);
                else if (selected == null)
                {
                    if (hilighted.canMove)
                        setSelected(hilighted);
                }
                else
                {
                    // Keeps the held tile so the cursor follows it to wherever it lands.
                    Tile t = selected;
                    doSwapOrRelease(selected, hilighted);
                    setHilighted(t);
                    // Cleared directly rather than through setSelected, since doSwapOrRelease has
                    // already queued this tile's animation and setSelected would queue a second
                    // return to its cell.
                    selected = null;
                }

                result = true;
                break;
                
            case KeyEvent.KEYCODE_BUTTON_B:
                setSelected(null);
                result = true;
                break;
                
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_BUTTON_R2:
                doRotate(hilighted, +90);
                setSelected(null);
                result = true;
                break;
                
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_L2:
                doRotate(hilighted, -90);
                setSelected(null);
                result = true;
                break;
                
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_Z:
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                reset();
                renderer.cancelFadeOut();
                renderer.startFadeIn();
                result = true;
                break;
            }
        }

        return result;
    }


    public boolean onDown(MotionEvent e1)
    {
        // Returning true makes onTouchEvent return true for the touch-down, so the view keeps
        // receiving the rest of the gesture and the detector can report scrolls, taps and long
        // presses.
        return true;
    }


    public boolean onFling(MotionEvent e1, MotionEvent e2,
                           float velocityX, float velocityY)
    {
        return false;
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void hideUI()
    {
        // The setting is read on every call, so a change made on the settings screen applies at
        // the next touch.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean fullscreen = prefs.getBoolean(SettingsActivity.FULLSCREEN_KEY, false);

        // On KitKat and later with fullscreen on, navigation is hidden in sticky immersive mode;
        // otherwise, from Ice Cream Sandwich on, the system bars are only dimmed, and older
        // versions are left unchanged.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && fullscreen)
        {
            setSystemUiVisibility(SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
                                  SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | 
                                  SYSTEM_UI_FLAG_IMMERSIVE_STICKY );
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            setSystemUiVisibility(SYSTEM_UI_FLAG_LOW_PROFILE);
    }


    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean onTouchEvent(MotionEvent e)
    {
        boolean result = false;

        // Any negative pointer id drops the whole event, returning false before the UI is hidden
        // or the detector sees it.
        int n = e.getPointerCount();

        // Ignore events with invalid pointer ids
        for (int i = 0; i < n; ++i)
        {
            if (e.getPointerId(i) < 0)
                return result;
        }

        hideUI();
    
        if (!level.isComplete())
        {
            // Only the exact ACTION_DOWN and ACTION_UP codes match; every other action goes
            // straight to the detector.
            if (e.getAction() == MotionEvent.ACTION_DOWN)
            {
                Tile t = grid.getTileAtPixel(e.getX(), e.getY());

                // Touch-down on empty space drops any selection; on a tile that can neither move
                // nor rotate the current selection stays.
                if (t == null)
                    setSelected(null);
                else if (t.canMove || t.canRotate)
                    setSelected(t);

                setHilighted(null);
            }
            else if (e.getAction() == MotionEvent.ACTION_UP)
            {
                Tile t = grid.getTileAtPixel(e.getX(), e.getY());
                // Touch-up settles the drag: a swap if the finger ends on a tile the level allows,
                // otherwise the held tile animates back to its cell.
                doSwapOrRelease(selected, t);

                selected = null;
                setHilighted(null);
            }

            // The detector sees the event after the handling above, so the tap and long-press
            // callbacks find a selection already set and clear it themselves.
            result = detector.onTouchEvent(e);
        }

        return result;
    }


    public void onShowPress(MotionEvent e)
    {
    }


    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }


    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                            float distanceX, float distanceY)
    {
        // Drag tile
        boolean result = false;

        if (selected != null && selected.canMove)
        {
            // The tile follows the finger at depth 2 and scale 1.1 with zero timing; touch y
            // counts from the top edge, and getHeight() minus it gives a y counted from the
            // bottom.
            queue.moveTo(selected, 0, 0, (int)e2.getX(), getHeight() - (int)e2.getY(), 2);
            queue.scaleTo(selected, 0, 0, 1.1f);

            Tile t = grid.getTileAtPixel(e2.getX(), e2.getY());

            // Passing over a tile the held one cannot swap with leaves the previous highlight in
            // place.
            if (t == null || t == selected)
                setHilighted(null);
            else if (Level.canSwap(selected, t))
                setHilighted(t);

            level.updateProgress(selected);
            result = true;
        }

        return result;
    }


    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        // Rotate tile by 90 degrees, or twist around a vertex
        setSelected(null);

        Tile t = grid.getTileAtPixel(e.getX(), e.getY());
        // A tap turns the touched tile by +90; if there is no tile or it cannot rotate, the tiles
        // around the touched vertex are twisted instead.
        boolean result = doRotate(t, +90);

        if (!result)
        {
            Tile[] v = grid.getTilesAroundVertex(e.getX(), e.getY());
            result = doTwist(v);
        }

        return result;
    }


    public boolean onDoubleTap(MotionEvent e)
    {
        setSelected(null);

        Tile t = grid.getTileAtPixel(e.getX(), e.getY());
        // A double tap turns the tile by 180, with the same fallback to a twist.
        boolean result = doRotate(t, 180);

        if (!result)
        {
            Tile[] v = grid.getTilesAroundVertex(e.getX(), e.getY());
            result = doTwist(v);
        }

        return result;
    }


    public void onLongPress(MotionEvent e)
    {
        // Rotate tile by -90 degrees, or twist around a vertex
        setSelected(null);

        Tile t = grid.getTileAtPixel(e.getX(), e.getY());
        // A long press turns the tile by -90, with the same fallback; the result is unused since
        // this callback returns nothing.
        boolean result = doRotate(t, -90);

        if (!result)
        {
            Tile[] v = grid.getTilesAroundVertex(e.getX(), e.getY());
            result = doTwist(v);
        }
    }


    public boolean onDoubleTapEvent(MotionEvent e)
    {
        return false;
    }


    private void setHilighted(Tile t)
    {
        // Setting the same tile again does nothing; otherwise the old flag is cleared before the
        // new one is set.
        if (t != hilighted)
        {
            if (hilighted != null)
                hilighted.setHilighted(false);
            if (t != null)
                t.setHilighted(true);

            hilighted = t;
        }
    }


    private void setSelected(Tile t)
    {
        if (selected != null)
        {
            // The previous selection is scaled back to 1.0 and returned to its grid cell at depth
            // 0.
            queue.scaleTo(selected, 0, 100, 1.0f);
            queue.moveTo(selected, 0, 100, grid.getTileX(selected),
                                           grid.getTileY(selected), 0);
        }

        selected = t;

        if (selected != null)
        {
            if (t.canMove || t.canRotate)
            {
                queue.moveBy(selected, 0, 100, 0, 0, 1);
                queue.scaleTo(selected, 0, 100, 0.9f);
            }
        }
    }


    private boolean doSwapOrRelease(Tile t1, Tile t2)
    {
        boolean result;

        // Returns true only for a completed swap; a null t1 does nothing, and any other refused
        // pair sends t1 back to its own cell.
        if (t1 == null)
            result = false;
        else if(Level.canSwap(t1, t2))
        {
            // Animate swap
            queue.moveBy(t2, 0, 100, 0, 0, 1);
            queue.scaleTo(t2, 0, 100, 1.1f);

            // Grid positions are read here, before grid.swap, so each tile heads for the other's
            // old cell; taking the numbers as start and length, each tile lifts from 0 for 100,
            // travels from 100 for 200 and settles from 300 for 100.
            queue.moveTo(t2, 100, 200, grid.getTileX(t1), grid.getTileY(t1), 1);
            queue.scaleTo(t2, 300, 100, 1.0f);
            queue.moveBy(t2, 300, 100, 0, 0, -1);

            queue.moveBy(t1, 0, 100, 0, 0, 1);
            queue.scaleTo(t1, 0, 100, 1.1f);

            // t1 travels at depth 2 and t2 at depth 1, and the final moveBy of -2 and -1 brings
            // each back to depth 0.
            queue.moveTo(t1, 100, 200, grid.getTileX(t2), grid.getTileY(t2), 2);
            queue.scaleTo(t1, 300, 100, 1.0f);
            queue.moveBy(t1, 300, 100, 0, 0, -2);

            // Swap tiles
            grid.swap(t1, t2);
            level.addMove();

            // Play sound
            sounds.play(R.raw.snd_drop, 300);
            result = true;
        }
        else
        {
            // Release
            queue.moveTo(t1, 0, 200, grid.getTileX(t1), grid.getTileY(t1), 0);
            queue.scaleTo(t1, 0, 200, 1.0f);
            result = false;
        }

        return result;
    }


    private void doRotateTile(Tile t, int angle)
    {
        // Lift, turn, settle: with the numbers as start and length, 0 + 100 = 100 starts the turn
        // and 100 + 300 = 400 starts the settle, for 500 in all.
        queue.moveBy(t, 0, 100, 0, 0, 1);
        queue.scaleTo(t, 0, 100, 1.1f);
        queue.rotateBy(t, 100, 300, angle);
        queue.scaleTo(t, 400, 100, 1.0f);
        queue.moveBy(t, 400, 100, 0, 0, -1);
    }


    private boolean doRotate(Tile t, int angle)
    {
        boolean result;

        // Returns false for a null or non-rotating tile, which is what lets the gesture callbacks
        // fall back to a twist.
        if (t != null && t.canRotate)
        {
            // A null iterator means the tile has no linked set and turns alone.
            Iterator<Tile> iter = level.getRotationSet(t);

            // Rotate all linked tiles
            if (iter != null)
            {
                while (iter.hasNext())
                    doRotateTile(iter.next(), angle);
            }
            else
                doRotateTile(t, angle);

            // Play sound
            sounds.play(R.raw.snd_twist);
            result = true;
        }
        else
            result = false;

        return result;
    }


    private boolean doTwist(Tile[] v)
    {
        // dx and dy below are read from the tiles' current x and y, so a twist is refused while
        // any animation is still queued.
        if (!queue.isEmpty())
            return false;

        // Check if we can twist
        for (Tile t: v)
        {
            if (t == null || !t.canTwist)
                return false;
        }

        // Verify all tiles are different
        for (int i = 0; i < v.length; ++i)
        {
            // The same tile appearing twice among the four also refuses the twist.
            for (int j = i + 1; j < v.length; ++j)
            {
                if (v[i] == v[j])
                    return false;
            }
        }

        // Animate twist
        float dx = v[1].x - v[0].x;
        // Each tile moves one place around the square: with tiles at (0,0), (10,0), (10,10) and
        // (0,10), dx and dy are both 10, so v[0] moves onto v[1]'s spot, v[1] onto v[2]'s, v[2]
        // onto v[3]'s and v[3] onto v[0]'s.
        float dy = v[2].y - v[0].y;

        queue.moveBy(v[0], 100, 300, dx, 0, 0);
        queue.moveBy(v[1], 100, 300, 0, dy, 0);
        queue.moveBy(v[2], 100, 300, -dx, 0, 0);
        queue.moveBy(v[3], 100, 300, 0, -dy, 0);

        for (Tile t: v)
        {
            // Each tile lifts and shrinks from 0 and settles from 400, bracketing the travel that
            // runs from 100 to 400.
            queue.moveBy(t, 0, 100, 0, 0, 1);
            queue.scaleTo(t, 0, 100, 0.9f);
            queue.scaleTo(t, 400, 100, 1.0f);
            queue.moveBy(t, 400, 100, 0, 0, -1);
        }

        ((TwistLevel)level).twist(v[0].index);
        // The cast on the line above needs level to be a TwistLevel, or it throws; after the level
        // records the twist, the grid moves the four tiles and one move is counted.
        grid.twist(v[0], v[1], v[2], v[3]);
        level.addMove();

        // Play sound
        sounds.play(R.raw.snd_twist);
        return true;
    }
}
