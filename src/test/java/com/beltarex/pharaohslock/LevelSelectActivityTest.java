/*
 * These Robolectric tests open the level list with the extras the gate screen sends, then read its
 * rows of buttons back: each button's background and icon drawables, its label and the hint line.
 * Small helpers flatten the rows into one list in screen order and turn drawables into resource
 * ids through Robolectric shadows, so each assertion compares against an R.drawable id. The level
 * stats each test sets go through Puzzle.levelManager before the list opens, because the list
 * reads them when it builds its buttons. setUp resets the game's static state and the story-board
 * flag so every test starts like a first launch.
 */
package com.beltarex.pharaohslock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The level list of a gate (LevelSelectActivity) and the story board it opens. */
@RunWith(RobolectricTestRunner.class)
public class LevelSelectActivityTest {

    @Before
    public void setUp() {
        // resetGame clears the splash and purchase flags and unloads any puzzle level, so no level
        // from an earlier test shows as the one in play.
        PuzzleTestSupport.resetGame();
        // a new process starts with no story board seen
        ReflectionHelpers.setStaticField(LevelSelectActivity.class, "ignoreStoryBoard", 0);
    }

    /** Opens a gate's list with the extras the gate screen gives it. */
    static ActivityController<LevelSelectActivity> open(int gate) {
        // setup() runs create, start and resume, so the rows are built and laid out before a test
        // reads them.
        Intent i = new Intent(Intent.ACTION_MAIN).setClassName("com.beltarex.pharaohslock", LevelSelectActivity.class.getName());
        i.putExtra("gate", gate).putExtra("title", "Gate " + gate);
        return Robolectric.buildActivity(LevelSelectActivity.class, i).setup();
    }

    /**
     * layout_levels holds rows, and each row holds buttons, so the flat list runs row by row; in a
     * gate's list index 0 is the sound button and index i is level i.
     */
    static List<View> buttons(Activity a) {
        List<View> list = new ArrayList<View>();
        LinearLayout rows = a.findViewById(R.id.layout_levels);
        for (int r = 0; r < rows.getChildCount(); r++)
            for (int b = 0; b < ((ViewGroup) rows.getChildAt(r)).getChildCount(); b++)
                list.add(((ViewGroup) rows.getChildAt(r)).getChildAt(b));
        return list;
    }

    /**
     * Returns the drawable resource id that the inner ImageButton's background was created from,
     * so it can be compared with R.drawable ids.
     */
    static int bg(View b) {
        return shadowOf(((ImageButton) b.findViewById(R.id.button)).getBackground()).getCreatedFromResId();
    }

    /**
     * Gives 0 when the ImageView has no drawable, so a test can assert that an icon is absent with
     * a plain 0.
     */
    static int img(View b, int id) {
        ImageView v = b.findViewById(id);
        return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    static String text(View b) {
        return ((TextView) b.findViewById(R.id.text)).getText().toString();
    }

    static void click(View b) {
        b.findViewById(R.id.button).performClick();
    }

    /**
     * Reads the message from the TextView at child position 1 of the HintView.
     */
    static String hint(Activity a) {
        HintView hint = a.findViewById(R.id.hint_view);
        return ((TextView) hint.getChildAt(1)).getText().toString();
    }

    @Test
    public void gateListShowsLevelStatesSoundBackAndOpensPuzzle() {
        LevelManager lm = Puzzle.levelManager;
        lm.setLevelStats(lm.getLevelInfo(1, 1), 1, 10);   // swaps 1: perfect
        lm.setLevelStats(lm.getLevelInfo(1, 2), 9, 10);   // swaps 2: complete only
        ActivityController<LevelSelectActivity> c = open(1);
        LevelSelectActivity a = c.get();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Gate 1", ((TextView) a.findViewById(R.id.label_title)).getText().toString());

        List<View> b = buttons(a);
        // Gate 1 shows the sound button and its three levels.
        assertEquals(4, b.size());
        assertEquals("Sound on", text(b.get(0)));
        assertEquals(R.drawable.sound_enabled_button, bg(b.get(0)));
        // One click turns music and sound effects off together, and a second click turns both back
        // on, with the label and background following each time.
        click(b.get(0));
        assertEquals("Sound off", text(b.get(0)));
        assertEquals(R.drawable.sound_disabled_button, bg(b.get(0)));
        assertFalse(Puzzle.soundManager.getMusicEnabled() || Puzzle.soundManager.getSoundEnabled());
        click(b.get(0));
        assertEquals("Sound on", text(b.get(0)));
        assertTrue(Puzzle.soundManager.getMusicEnabled() && Puzzle.soundManager.getSoundEnabled());

        // Expected backgrounds by level: level 1 done in 1 swap is perfect, level 2 done in 9 is
        // only complete, and level 3 has no stats, so it is incomplete.
        int[] states = {R.drawable.perfect_button, R.drawable.complete_button, R.drawable.incomplete_button};
        for (int i = 1; i <= 3; i++) {
            LevelInfo li = lm.getLevelInfo(1, i);
            assertEquals(li.name, text(b.get(i)));
            assertEquals(states[i - 1], bg(b.get(i)));
            assertEquals(0, img(b.get(i), R.id.image_overlay2));
            assertEquals(0, img(b.get(i), R.id.image_right));
            // The preview holds the very LevelInfo object of its level, checked by identity
            // through its private "level" field.
            assertSame(li, ReflectionHelpers.getField(b.get(i).findViewById(R.id.preview), "level"));
        }

        // Clicking level 3 starts PuzzleActivity for a result, carrying gate 1 and index 3;
        // creating that activity from the recorded intent loads the level as a device would.
        click(b.get(3));
        ShadowActivity.IntentForResult play = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PuzzleActivity.class.getName(), play.intent.getComponent().getClassName());
        assertEquals(LevelSelectActivity.REQUEST_LEVEL_COMPLETED, play.requestCode);
        assertEquals(1, play.intent.getIntExtra("gate", -1));
        assertEquals(3, play.intent.getIntExtra("index", -1));
        Robolectric.buildActivity(PuzzleActivity.class, play.intent).create();
        assertTrue(PuzzleActivity.isLevelLoaded(1, 3));
        // After a pause and resume the list shows the play overlay on the button of the loaded
        // level.
        c.pause().resume();
        assertEquals(R.drawable.level_play, img(buttons(a).get(3), R.id.image_overlay2));

        // The back button finishes the list.
        a.findViewById(R.id.back_button).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void listClosesWhenItsLastLevelIsCompleted() {
        LevelManager lm = Puzzle.levelManager;
        lm.setLevelStats(lm.getLevelInfo(1, 1), 9, 10);
        lm.setLevelStats(lm.getLevelInfo(1, 2), 9, 10);
        ActivityController<LevelSelectActivity> c = open(1);
        click(buttons(c.get()).get(3));
        ShadowActivity.IntentForResult play = shadowOf(c.get()).getNextStartedActivityForResult();
        // The stats are written while the list is stopped, just as a puzzle would save them before
        // returning.
        c.pause().stop();
        lm.setLevelStats(lm.getLevelInfo(1, 3), 9, 10);
        // Back from the level: onRestart and onStart, then the result, then onResume.
        c.restart();
        // receiveResult matches the intent against the recorded start-for-result to find the
        // request code, so the list sees REQUEST_LEVEL_COMPLETED.
        shadowOf(c.get()).receiveResult(play.intent, Activity.RESULT_OK, null);
        c.resume();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void lockedLevelsShowLockTypeIconsAndLockedHint() {
        LevelSelectActivity a = open(2).get();
        // The story board that opens on a first entry is taken off the queue, so the later null
        // check sees only what the click started.
        shadowOf(a).getNextStartedActivity();   // the story board of a first entry
        List<View> b = buttons(a);
        assertEquals(4, b.size());
        // Type icon by level: none for level 1, path for level 2, twist for level 3.
        int[] types = {0, R.drawable.type_path_alt, R.drawable.type_twist_alt};
        for (int i = 1; i <= 3; i++) {
            assertEquals(R.drawable.incomplete_button, bg(b.get(i)));
            assertEquals(R.drawable.level_anubis_lock, img(b.get(i), R.id.image_overlay2));
            assertEquals(types[i - 1], img(b.get(i), R.id.image_right));
        }
        // A locked level shows the level_locked hint instead of starting the puzzle.
        click(b.get(2));
        assertEquals(a.getString(R.string.level_locked), hint(a));
        assertNull(shadowOf(a).getNextStartedActivity());

        // the player's own levels carry the edit icon, with no sound button and a new-level button
        Puzzle.levelManager.saveLevel(LevelInfo.parseLevelInfo(null, "begin level\ngate 14\nindex 1\n"
            + "name Mine\ntype matching\nrows 2\ncols 2\nswaps 1\nend level\n").get(LevelInfo.getId(14, 1)));
        // parseLevelInfo returns levels keyed by id, so the saved level is looked up with
        // getId(14, 1); gate 14's list then holds only that level and the new-level button.
        b = buttons(open(14).get());
        assertEquals(2, b.size());
        assertEquals("Mine", text(b.get(0)));
        assertEquals(R.drawable.level_edit, img(b.get(0), R.id.image_left));
        assertEquals(0, img(b.get(0), R.id.image_overlay2));
        assertEquals(R.drawable.new_level_button, bg(b.get(1)));
    }

    @Test
    public void bonusGateShowsPerfectScoresStillNeeded() {
        LevelManager lm = Puzzle.levelManager;
        // This first open only fetches the format string; each later open builds a new activity
        // that reads the current stats.
        String need = ((LevelSelectActivity) open(13).get()).getString(R.string.level_unlock_bonus);
        // Worked count: no perfect scores yet gives 3, and a perfect level 1-1 brings it down to
        // 2.
        assertEquals(String.format(need, 3), hint(open(13).get()));
        lm.setLevelStats(lm.getLevelInfo(1, 1), 1, 10);
        assertEquals(String.format(need, 2), hint(open(13).get()));

        // Two more perfect levels leave none needed, so the hint is empty and the first bonus
        // level is unlocked.
        lm.setLevelStats(lm.getLevelInfo(1, 2), 2, 10);
        lm.setLevelStats(lm.getLevelInfo(1, 3), 2, 10);
        LevelSelectActivity a = open(13).get();
        assertEquals("", hint(a));   // bonus level 1 is open and not yet played
        List<View> b = buttons(a);
        assertEquals(5, b.size());
        assertEquals(0, img(b.get(1), R.id.image_overlay2));
        assertEquals(R.drawable.level_anubis_lock, img(b.get(2), R.id.image_overlay2));
        // Clicking the still-locked second bonus level shows the hint again, now with 3, and
        // starts nothing.
        click(b.get(2));
        assertEquals(String.format(need, 3), hint(a));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void storyBoardOpensOnceOnFirstEntryAndClosesOnTap() {
        // Button 1 on the gate screen opens the list for gate 1 through the real intent, and the
        // list's first entry then starts the story board.
        GateSelectActivity gates = Robolectric.buildActivity(GateSelectActivity.class).setup().get();
        click(buttons(gates).get(1));
        Intent list = shadowOf(gates).getNextStartedActivity();
        assertEquals(LevelSelectActivity.class.getName(), list.getComponent().getClassName());
        // The first entry shows the board only because setUp reset ignoreStoryBoard to 0.
        ActivityController<LevelSelectActivity> c = Robolectric.buildActivity(LevelSelectActivity.class, list).setup();

        Intent story = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(StoryBoardActivity.class.getName(), story.getComponent().getClassName());
        assertEquals(1, story.getIntExtra("gate", -1));
        StoryBoardActivity board = Robolectric.buildActivity(StoryBoardActivity.class, story).setup().get();
        TextView text = board.findViewById(R.id.story_board_text);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(board.getString(R.string.story_gate1), text.getText().toString());
        ImageView panel = board.findViewById(R.id.story_board_image);
        // The gate 1 panel fills the screen width, and its height is set to a positive value.
        assertEquals(R.drawable.story_panel_pyramids, shadowOf(panel.getDrawable()).getCreatedFromResId());
        assertEquals(board.getResources().getDisplayMetrics().widthPixels, panel.getLayoutParams().width);
        assertTrue(panel.getLayoutParams().height > 0);
        // A tap on the panel closes the board.
        panel.performClick();
        assertTrue(board.isFinishing());

        // back on the list: no second story board
        c.pause().stop().restart().start().resume();
        // A full stop and restart of the list starts no second board, because the flag set on the
        // first entry stays in the static field.
        assertNull(shadowOf(c.get()).getNextStartedActivity());

        // the credits form shows only the image, and Back closes it
        Intent i = new Intent(board, StoryBoardActivity.class).putExtra("credits", true);
        // With the credits extra, the story text is hidden, the credits image shows, and Back
        // closes the board.
        StoryBoardActivity credits = Robolectric.buildActivity(StoryBoardActivity.class, i).setup().get();
        assertEquals(View.GONE, credits.findViewById(R.id.story_board_text).getVisibility());
        ImageView image = credits.findViewById(R.id.story_board_image);
        assertEquals(R.drawable.credits, shadowOf(image.getDrawable()).getCreatedFromResId());
        credits.onBackPressed();
        assertTrue(credits.isFinishing());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void storyTextCanBeScrolledIntoViewInLandscape() {
        Intent story = new Intent().putExtra("gate", 1);
        StoryBoardActivity board = Robolectric.buildActivity(StoryBoardActivity.class, story).setup().get();
        View text = board.findViewById(R.id.story_board_text);
        // Idling the main looper lets the layout passes run before visibility is measured.
        shadowOf(Looper.getMainLooper()).idle();
        // getGlobalVisibleRect returns false while the text is clipped out entirely, and true once
        // scrolling to its bottom brings it on screen.
        assertFalse(text.getGlobalVisibleRect(new Rect()));
        ((ScrollView) board.findViewById(R.id.story_board_frame)).scrollTo(0, text.getBottom());
        assertTrue(text.getGlobalVisibleRect(new Rect()));
    }
}
