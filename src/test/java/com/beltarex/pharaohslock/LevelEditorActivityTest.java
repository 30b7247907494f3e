/*
 * Tests the custom-level editor from start to finish. It opens the editor from the New level
 * button of gate 14's list and works its number pickers, type radios and tile-picker dialogs
 * through Robolectric shadows. It then checks saving, discarding, generation errors, restoring
 * after the process is killed, the test button, and the Play/Edit/Delete menu of a saved level.
 * choose() and dialog() act on the most recent alert dialog, so each call works on whatever dialog
 * the previous click opened.
 */
package com.beltarex.pharaohslock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LevelEditorActivityTest {
    @Before
    public void setUp() {
        PuzzleTestSupport.resetGame();
    }

    // MenuButton roots of a gate or level list, in order
    private static List<View> menuButtons(Activity a) {
        List<View> out = new ArrayList<>();
        ViewGroup rows = a.findViewById(R.id.layout_levels);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) out.add(row.getChildAt(c));
        }
        return out;
    }

    private static void press(View menuButton) {
        menuButton.findViewById(R.id.button).performClick();
    }

    private static String label(View menuButton) {
        return ((TextView) menuButton.findViewById(R.id.text)).getText().toString();
    }

    private static <T extends Activity> T start(Activity from, Class<T> cls) {
        // Checks that the next started intent targets cls, then builds the activity from that same
        // intent so its extras carry over.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    private static LevelSelectActivity gate14List() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LevelSelectActivity.class).putExtra("gate", 14);
        return Robolectric.buildActivity(LevelSelectActivity.class, i).setup().get();
    }

    private static LevelEditorActivity newEditor() {
        // Without this flag the editor gate opens the purchase screen instead, as the first test
        // shows.
        Puzzle.purchasedEditor = true;
        LevelSelectActivity list = gate14List();
        List<View> buttons = menuButtons(list);
        // The New level button comes last in gate 14's list, after any saved levels.
        press(buttons.get(buttons.size() - 1));
        return start(list, LevelEditorActivity.class);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void choose(int item) {
        shadowOf(dialog()).clickOnItem(item);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static TableRow gridRow(Activity a, int row) {
        return (TableRow) ((TableLayout) a.findViewById(R.id.table)).getChildAt(row);
    }

    // tile picker of cell (x, y): its option buttons, then the flood check box
    private static List<View> pickTile(Activity a, int x, int y) {
        View cell = gridRow(a, y).getChildAt(x);
        (cell instanceof ImageView ? cell : ((ViewGroup) cell).getChildAt(0)).performClick();
        // The picker dialog's view is a ScrollView around a LinearLayout: first the table of tile
        // options, then the flood check box, which ends up last in the returned list.
        LinearLayout content = (LinearLayout) ((ScrollView) shadowOf(dialog()).getView()).getChildAt(0);
        TableLayout table = (TableLayout) content.getChildAt(0);
        List<View> out = new ArrayList<>();
        for (int r = 0; r < table.getChildCount(); r++)
            for (int c = 0; c < ((TableRow) table.getChildAt(r)).getChildCount(); c++)
                out.add(((TableRow) table.getChildAt(r)).getChildAt(c));
        out.add(content.getChildAt(1));
        return out;
    }

    private static void done(Activity a, int choice) {
        a.findViewById(R.id.button_done).performClick();
        // The menu items sit at positions 0, 1 and 2, which the tests pass to done as save,
        // discard and cancel.
        assertEquals(Arrays.asList("Save", "Discard", "Cancel"), Arrays.asList(shadowOf(dialog()).getItems()).stream().map(Object::toString).toList());
        choose(choice);
    }

    @Test
    public void newLevelButtonOfPaidEditorGateOpensTwoByThreeMatchingLevel() {
        GateSelectActivity gates = Robolectric.buildActivity(GateSelectActivity.class).setup().get();
        // The first press only reaches the purchase screen; after the flag is set, the same button
        // opens a list holding just New level.
        press(menuButtons(gates).get(14));
        start(gates, PurchaseActivity.class);
        Puzzle.purchasedEditor = true;
        press(menuButtons(gates).get(14));
        LevelSelectActivity list = start(gates, LevelSelectActivity.class);
        List<View> buttons = menuButtons(list);
        assertEquals(1, buttons.size());
        assertEquals("New level", label(buttons.get(0)));
        press(buttons.get(0));
        LevelEditorActivity e = start(list, LevelEditorActivity.class);

        assertEquals("Index: 1", text(e, R.id.number_index));
        assertEquals("Gate: 14", text(e, R.id.number_gate));
        assertEquals(View.GONE, e.findViewById(R.id.number_gate).getVisibility());
        assertEquals(View.GONE, e.findViewById(R.id.text_hint).getVisibility());
        assertEquals(View.GONE, e.findViewById(R.id.hint_label).getVisibility());
        assertTrue(((Checkable) e.findViewById(R.id.radio_matching)).isChecked());
        assertEquals(View.GONE, e.findViewById(R.id.number_segments).getVisibility());
        assertEquals(2, ((TableLayout) e.findViewById(R.id.table)).getChildCount());
        assertEquals(3, gridRow(e, 0).getChildCount());
        assertEquals(View.GONE, e.findViewById(R.id.error).getVisibility());
    }

    @Test
    public void fieldButtonsListTheirRangeAndTypeRadiosSwitchPath() {
        LevelEditorActivity e = newEditor();
        e.findViewById(R.id.number_rows).performClick();
        // Row choices start at 1, so the checked position 1 means 2 rows, matching the default
        // table.
        assertEquals(1, dialog().getListView().getCheckedItemPosition());
        // Each entry holds a view id, its lowest value and its highest value. The dialog lists
        // highest - lowest + 1 numbers starting at the lowest, and item 2 picks lowest + 2; for
        // example, rows 1 to 8 give 8 items, and item 2 sets 3 rows.
        int[][] fields = {
            {R.id.number_rows, 1, 8}, {R.id.number_cols, 1, 8}, {R.id.number_swaps, 0, 20},
            {R.id.number_rotations, 0, 20}, {R.id.number_segments, 1, 4}, {R.id.number_seed, 1, 10}};
        for (int[] f : fields) {
            e.findViewById(f[0]).performClick();
            assertEquals(f[2] - f[1] + 1, dialog().getListView().getCount());
            assertEquals("" + f[1], dialog().getListView().getItemAtPosition(0));
            choose(2);
            assertTrue(text(e, f[0]).endsWith(": " + (f[1] + 2)));
        }
        assertEquals(3, ((TableLayout) e.findViewById(R.id.table)).getChildCount());
        assertEquals(3, gridRow(e, 2).getChildCount());

        e.findViewById(R.id.radio_path).performClick();
        assertEquals(View.VISIBLE, e.findViewById(R.id.number_segments).getVisibility());
        // Path levels offer 12 tile options and matching levels 9; the extra list entry is the
        // flood check box.
        assertEquals(12, pickTile(e, 0, 0).size() - 1);
        dialog().dismiss();
        e.findViewById(R.id.radio_matching).performClick();
        assertEquals(View.GONE, e.findViewById(R.id.number_segments).getVisibility());
        assertEquals(9, pickTile(e, 0, 0).size() - 1);
    }

    @Test
    public void lastOfEightColumnsCanBeScrolledIntoViewOnAPhone() {
        LevelEditorActivity e = newEditor();
        e.findViewById(R.id.number_cols).performClick();
        // Item 7 of the 1 to 8 range gives 8 columns; idling runs layout so the visibility checks
        // see real positions.
        choose(7);
        shadowOf(Looper.getMainLooper()).idle();
        View last = gridRow(e, 0).getChildAt(7);
        assertFalse(last.getGlobalVisibleRect(new Rect()));
        ((HorizontalScrollView) e.findViewById(R.id.table).getParent()).scrollTo(last.getRight(), 0);
        assertTrue(last.getGlobalVisibleRect(new Rect()));
    }

    @Test
    public void tilePickerSetsTilesFloodsAndPlacesPins() {
        LevelEditorActivity e = newEditor();
        List<View> picker = pickTile(e, 0, 0);
        assertEquals("Move", ((Button) picker.get(2)).getText().toString());
        ((CheckBox) picker.get(9)).setChecked(true);
        picker.get(2).performClick();
        pickTile(e, 1, 0).get(1).performClick();
        e.findViewById(R.id.radio_path).performClick();
        picker = pickTile(e, 2, 1);
        assertEquals("Start", ((Button) picker.get(10)).getText().toString());
        // On a path level, option 10 sets the start and option 11 the end; each asks for one of 8
        // pins. Choices 2 and 6 give start (2,1) pin 2 and end (0,1) pin 6.
        picker.get(10).performClick();
        assertEquals(8, dialog().getListView().getCount());
        choose(2);
        pickTile(e, 0, 1).get(11).performClick();
        choose(6);
        done(e, 0);

        LevelInfo saved = Puzzle.levelManager.getLevelInfo(14, 1);
        assertEquals("path", saved.type);
        assertEquals(Arrays.asList("move", "fixed", "move", "move", "move", "move"), saved.tiles);
        assertEquals(Arrays.asList(2, 1, 2, 0, 1, 6), Arrays.asList(saved.startX, saved.startY, saved.startPin, saved.endX, saved.endY, saved.endPin));
        assertTrue(e.isFinishing());
    }

    @Test
    public void levelThatCannotBeGeneratedShowsErrorAndIsStillSaved() {
        LevelEditorActivity e = newEditor();
        // Choosing item 0 sets swaps and rotations to 0, the bottom of their 0 to 20 range. The
        // level then cannot be generated, so the error line shows, saving raises the editor_error
        // toast, and the level is stored anyway.
        e.findViewById(R.id.number_swaps).performClick();
        choose(0);
        e.findViewById(R.id.number_rotations).performClick();
        choose(0);
        assertEquals(View.VISIBLE, e.findViewById(R.id.error).getVisibility());
        done(e, 0);
        assertEquals(e.getString(R.string.editor_error), ShadowToast.getTextOfLatestToast());
        assertNotNull(Puzzle.levelManager.getLevelInfo(14, 1));
    }

    @Test
    public void editorOpensAgainWhenItsProcessWasKilledInTheBackground() {
        LevelEditorActivity e = newEditor();
        Bundle saved = new Bundle();
        // Clearing the static fields after saving the instance state mimics a new process, so the
        // restored index and 3 columns must come from the bundle alone.
        e.onSaveInstanceState(saved);
        // a new process starts with the editor's static state empty
        for (String name : new String[] {"levelName", "levelHint", "levelType", "values", "grid"})
            ReflectionHelpers.setStaticField(LevelEditorActivity.class, name, null);
        e = Robolectric.buildActivity(LevelEditorActivity.class, e.getIntent()).setup(saved).get();
        assertEquals("Index: 1", text(e, R.id.number_index));
        assertEquals(3, gridRow(e, 0).getChildCount());
    }

    @Test
    public void doneCancelsDiscardsOrSavesIntoGate14ListAlsoAfterRestart() {
        LevelEditorActivity e = newEditor();
        // Cancel keeps the editor open, and Discard closes it without storing level 1.
        done(e, 2);
        assertFalse(e.isFinishing());
        done(e, 1);
        assertTrue(e.isFinishing());
        assertNull(Puzzle.levelManager.getLevelInfo(14, 1));

        e = newEditor();
        ((EditText) e.findViewById(R.id.text_name)).setText("Mine");
        done(e, 0);
        assertTrue(e.isFinishing());
        ((Puzzle) RuntimeEnvironment.getApplication()).onCreate();
        List<View> buttons = menuButtons(gate14List());
        assertEquals(2, buttons.size());
        assertEquals("Mine", label(buttons.get(0)));
    }

    @Test
    public void testButtonSavesAndOpensPuzzle() {
        LevelEditorActivity e = newEditor();
        // The test button stores the level before starting PuzzleActivity, which finds that level
        // loaded.
        e.findViewById(R.id.button_test).performClick();
        assertNotNull(Puzzle.levelManager.getLevelInfo(14, 1));
        Intent next = shadowOf(e).getNextStartedActivity();
        assertEquals(PuzzleActivity.class.getName(), next.getComponent().getClassName());
        PuzzleActivity p = Robolectric.buildActivity(PuzzleActivity.class, next).setup().pause().get();
        assertFalse(p.isFinishing());
        assertTrue(PuzzleActivity.isLevelLoaded(14, 1));
    }

    @Test
    public void customLevelOffersPlayEditDelete() {
        Puzzle.purchasedEditor = true;
        // A one-row level with index 3 whose tiles are fixed and rotate, so the editor can be
        // checked against known contents.
        LevelInfo li = LevelInfo.parseLevelInfo(null, "begin level\ngate 14\nindex 3\nname Old\ntype matching\n"
            + "rows 1\ncols 2\nswaps 1\nrotations 1\nseed 1\nbegin tiles\nfixed rotate\nend tiles\nend level\n").get(LevelInfo.getId(14, 3));
        Puzzle.levelManager.saveLevel(li);
        LevelSelectActivity list = gate14List();
        View level = menuButtons(list).get(0);
        press(level);
        // The items Play, Edit, Delete and Cancel sit at positions 0 to 3; Play starts the puzzle
        // with index 3 in its extras.
        assertEquals(Arrays.asList("Play", "Edit", "Delete", "Cancel"), Arrays.asList(shadowOf(dialog()).getItems()).stream().map(Object::toString).toList());
        choose(0);
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(PuzzleActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(3, play.getIntExtra("index", 0));

        press(level);
        choose(1);
        LevelEditorActivity e = start(list, LevelEditorActivity.class);
        assertEquals("Old", text(e, R.id.text_name));
        assertEquals("Index: 3", text(e, R.id.number_index));
        // Edit loads the saved contents: the name, the index, and rotate as the second cell's
        // image.
        assertEquals(R.drawable.background_rotate, shadowOf(((ImageView) gridRow(e, 0).getChildAt(1)).getDrawable()).getCreatedFromResId());

        press(level);
        // Delete removes the level and rebuilds the list, leaving only New level.
        choose(2);
        assertNull(Puzzle.levelManager.getLevelInfo(14, 3));
        assertEquals(1, menuButtons(list).size());
    }
}
