/*
 * Tests gate 0. Opening a gate 0 level in PuzzleActivity starts a TutorialActivity with the same
 * gate and index. Each tutorial is a series of pages, each with a text and an image shown in one
 * of two crossfaded image views. Pages move by buttons, by taps on the text or image and by keys,
 * and they survive recreation; some basics pages change their image on a timer. solve, info and
 * text come from ScoreActivityTest.
 */
package com.beltarex.pharaohslock;

import static com.beltarex.pharaohslock.ScoreActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Gate 0: each level opens its tutorial pages, and a solved level goes straight on to the next. */
@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Before
    public void setUp() {
        PuzzleTestSupport.resetGame();
        PuzzleTestSupport.setUpSounds();
    }

    @After
    public void tearDown() { PuzzleTestSupport.closeAll(); }

    /**
     * This static open hides PuzzleTestSupport.open, so the puzzle is opened through the qualified
     * name.
     */
    static ActivityController<TutorialActivity> open(Intent intent) {
        assertEquals(TutorialActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(TutorialActivity.class, intent).setup();
    }

    static ActivityController<TutorialActivity> tutorial(int index) {
        return open(new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class)
            .putExtra("gate", 0).putExtra("index", index));
    }

    /** Checks the page text and the image of the one image view shown, once the crossfade has run. */
    static void assertPage(Activity a, int string, int image) {
        // Running the pending main looper tasks lets the crossfade finish, so exactly one image
        // view should be visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(string), text(a, R.id.tutorial_text));
        String shown = "";
        for (int id : new int[] {R.id.tutorial_image1, R.id.tutorial_image2}) {
            ImageView v = a.findViewById(id);
            if (v.getVisibility() == View.VISIBLE) shown += shadowOf(v.getDrawable()).getCreatedFromResId() + " ";
        }
        // Each visible view adds its resource id and a space. If both views are visible, the
        // string holds two ids and fails the match against the one expected id.
        assertEquals(image + " ", shown);
    }

    @Test
    public void gate0LevelsOpenTheirTutorialAndGoStraightOn() throws Exception {
        // These arrays list the first page text and the page count for tutorial levels 1 to 5;
        // level 1 has 13 pages.
        int[] firstPages = {R.string.tutorial_basics_a, R.string.tutorial_move, R.string.tutorial_type_normal,
            R.string.tutorial_type_pair, R.string.tutorial_path_a};
        int[] pages = {13, 2, 2, 1, 4};
        assertEquals(pages.length, Puzzle.levelManager.getMaxIndexInGate(0));
        ActivityController<PuzzleActivity> c = PuzzleTestSupport.open(0, 1);
        // Opening level 1 starts its tutorial right away.
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        for (int i = 1; i <= pages.length; i++) {
            assertEquals(i, PuzzleTestSupport.loadedLevel().info.index);
            assertEquals("0 " + i, next.getIntExtra("gate", -1) + " " + next.getIntExtra("index", -1));
            TutorialActivity t = open(next).get();
            assertEquals(t.getString(firstPages[i - 1]), text(t, R.id.tutorial_text));
            // After pages minus one Next clicks the tutorial is on its last page and still open;
            // one more click closes it.
            for (int p = 1; p < pages[i - 1]; p++) t.findViewById(R.id.button_next).performClick();
            assertFalse(t.isFinishing());
            t.findViewById(R.id.button_next).performClick();
            assertTrue(t.isFinishing());

            // A solved gate 0 level skips the score screen. The returned Intent is the next
            // level's tutorial, and nothing else is queued. After level 5 it is null, and the
            // puzzle finishes with RESULT_OK.
            next = solve(c, 0);
            assertNull(shadowOf(c.get()).getNextStartedActivity());
            assertTrue(info(0, i).complete);
        }
        assertNull(next);
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
    }

    @Test
    public void pagesFollowButtonsTapsAndKeys() {
        ActivityController<TutorialActivity> c = tutorial(1);
        TutorialActivity t = c.get();
        assertPage(t, R.string.tutorial_basics_a, R.drawable.tutorial_basics_a);
        t.findViewById(R.id.button_next).performClick();
        assertPage(t, R.string.tutorial_basics_b, R.drawable.tutorial_basics_b);
        // From page b, the first Previous goes back to a and the second stays on a.
        for (int p = 0; p < 2; p++) t.findViewById(R.id.button_previous).performClick();
        assertPage(t, R.string.tutorial_basics_a, R.drawable.tutorial_basics_a);
        // Tapping the text advances to b, and tapping the visible image advances to c.
        t.findViewById(R.id.tutorial_text).performClick();
        assertPage(t, R.string.tutorial_basics_b, R.drawable.tutorial_basics_b);
        for (int id : new int[] {R.id.tutorial_image1, R.id.tutorial_image2})
            if (t.findViewById(id).getVisibility() == View.VISIBLE) t.findViewById(id).performClick();
        assertPage(t, R.string.tutorial_basics_c, R.drawable.tutorial_basics_c);

        // onKeyDown returns true for a handled key; DPAD_RIGHT moves from c to d.
        assertTrue(t.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null));
        assertPage(t, R.string.tutorial_basics_d, R.drawable.tutorial_basics_d);
        t.onKeyDown(KeyEvent.KEYCODE_BUTTON_B, null);
        // BUTTON_B and then DPAD_LEFT go from d back to b, one page each.
        t.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
        assertPage(t, R.string.tutorial_basics_b, R.drawable.tutorial_basics_b);
        // Together the three keys move the tutorial from b to d, and each one is reported as
        // handled.
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_UP})
            assertTrue(t.onKeyDown(key, null));
        assertPage(t, R.string.tutorial_basics_d, R.drawable.tutorial_basics_d);

        // Turning the device keeps the page.
        t = c.recreate().get();
        assertPage(t, R.string.tutorial_basics_d, R.drawable.tutorial_basics_d);
        // START closes the tutorial.
        t.onKeyDown(KeyEvent.KEYCODE_BUTTON_START, null);
        assertTrue(t.isFinishing());

        t = tutorial(4).get();
        t.onBackPressed();
        assertTrue(t.isFinishing());
    }

    @Test
    public void basicsPagesFiveToNineTurnByThemselves() throws Exception {
        TutorialActivity t = tutorial(1).get();
        // Five Next clicks go from page a to page f.
        for (int p = 0; p < 5; p++) t.findViewById(R.id.button_next).performClick();
        assertPage(t, R.string.tutorial_basics_f, R.drawable.tutorial_basics_f);
        // After 1.1 s only the image has moved on to g, and the text stays on f; Next then shows h
        // under the same text.
        Thread.sleep(1100);
        assertPage(t, R.string.tutorial_basics_f, R.drawable.tutorial_basics_g);
        t.findViewById(R.id.button_next).performClick();
        assertPage(t, R.string.tutorial_basics_f, R.drawable.tutorial_basics_h);

        // Back steps over the pages that turn by themselves, and none turns after it.
        t.findViewById(R.id.button_previous).performClick();
        assertPage(t, R.string.tutorial_basics_e, R.drawable.tutorial_basics_e);
        Thread.sleep(1100);
        assertPage(t, R.string.tutorial_basics_e, R.drawable.tutorial_basics_e);
    }
}
