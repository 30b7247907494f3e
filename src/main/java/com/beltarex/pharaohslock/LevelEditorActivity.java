/*
 * Edits one puzzle level and saves it through Puzzle.levelManager. onCreate loads the level named
 * by the "gate" and "index" extras, or builds defaults, into static fields, so the edit in
 * progress outlives a recreated activity instance. updateGrid redraws the whole board as a table
 * of tiles, adding start and end pin markers for path levels, and then re-validates the level.
 * Each numeric, tile-type or pin change made through a dialog updates the statics and calls
 * updateGrid again. Saving turns the statics into a LevelInfo that replaces the level's old slot,
 * and testing saves first and then opens PuzzleActivity on that slot.
 */
package com.beltarex.pharaohslock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Vector;

public class LevelEditorActivity extends Activity {
    /**
     * Each row is a title format resource with one integer placeholder, the button id that also
     * keys values, an inclusive min and max for the picker, and a shown flag where 0 hides the
     * button. For example, rows runs from 1 to 8, so its picker offers the eight choices "1" to
     * "8".
     */
    private static final int[][] FIELDS = {
        //  Title                    ID                         Min  Max Shown
        {   R.string.editor_gate,      R.id.number_gate,          0,  14,  0 },
        {   R.string.editor_index,     R.id.number_index,         1,  20,  0 },
        {   R.string.editor_rows,      R.id.number_rows,          1,   8,  1 },
        {   R.string.editor_cols,      R.id.number_cols,          1,   8,  1 },
        {   R.string.editor_swaps,     R.id.number_swaps,         0,  20,  1 },
        {   R.string.editor_rotations, R.id.number_rotations,     0,  20,  1 },
        {   R.string.editor_segments,  R.id.number_segments,      1,   4,  1 },
        {   R.string.editor_seed,      R.id.number_seed,          1,  10,  1 },
    };

    /**
     * Kept parallel by position with SELECTION_LABELS and TILE_IMAGES. The key is the string
     * stored in grid, except that "start" and "end" are never stored: choosing them opens the pin
     * dialog instead.
     */
    private static final String[] SELECTION_KEYS = {
        "empty",    "fixed",    "move",     "rotate",
        "normal",   "pair1",    "pair2",    "pair3",
        "pair4",    "trap",     "start",    "end",
    };

    private static final int[] SELECTION_LABELS = {
        R.string.editor_tile_empty,     R.string.editor_tile_fixed,     R.string.editor_tile_move,  R.string.editor_tile_rotate,
        R.string.editor_tile_normal,    R.string.editor_tile_set1,      R.string.editor_tile_set2,  R.string.editor_tile_set3,
        R.string.editor_tile_set4,      R.string.editor_path_trap,      R.string.editor_path_start, R.string.editor_path_end

    };

    /**
     * Icons drawn above each option button in the tile dialog; the four pair entries share one
     * image.
     */
    private static final int[] TILE_IMAGES = {
        R.drawable.background_seat,       R.drawable.background_fixed,
        R.drawable.background_move,       R.drawable.background_rotate,
        R.drawable.background_normal,     R.drawable.background_twin,
        R.drawable.background_twin,       R.drawable.background_twin,
        R.drawable.background_twin,       R.drawable.background_trap,
        R.drawable.path_point_active,     R.drawable.path_point
    };

    /**
     * The slot the level held when it was loaded or last saved. saveLevel removes this slot before
     * writing, so moving a level to a new gate or index does not leave a copy behind.
     */
    private static int oldLevelGate;
    private static int oldLevelIndex;
    private static String levelName;
    private static String levelHint;
    private static String levelType;
    /**
     * Maps every FIELDS button id to its current number. Callers unbox get() directly, so every id
     * must be present.
     */
    private static HashMap<Integer, Integer> values;
    /**
     * Keyed by (col, row), and a missing cell counts as "normal". Cells outside the current size
     * are not pruned, so shrinking and then growing the board brings their types back.
     */
    private static HashMap<Pair<Integer, Integer>, String> grid;

    /**
     * Pin numbers 0..7 follow the option order in updatePathPin.
     */
    private static int startX;
    private static int startY;
    private static int startPin;
    private static int endX;
    private static int endY;
    private static int endPin;

    private TableLayout table;
    /**
     * The open tile-type dialog. It is held so that the option buttons in its custom view can
     * dismiss it, because clicking them does not close the dialog by itself.
     */
    private AlertDialog dialog;
    private EditText name;
    private EditText hint;

    @Override public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Puzzle.showSplashScreen = false;

        // A bundle carrying "saved" means the statics already hold the edit in progress, so they
        // must not be overwritten, unless a new process has left them empty.
        if (icicle==null || !icicle.containsKey("saved") || values==null) {
            LevelInfo info = null;

            // Fresh maps drop any leftover edit before the level is loaded.
            values = new HashMap<Integer, Integer>();
            grid = new HashMap<Pair<Integer, Integer>, String>();

            Bundle extras = getIntent().getExtras();
            if (extras!=null && extras.containsKey("gate") && extras.containsKey("index")) {
                int gate = extras.getInt("gate");
                int index = extras.getInt("index");

                info = Puzzle.levelManager.getLevelInfo(gate, index);
                for (int row=0; row<info.rows; row++) {
                    for (int col=0; col<info.cols; col++) {
                        // Row-major index, for example col 2, row 1 with 3 cols gives 2 + 3*1 = 5.
                        // Indexes past the end of the tiles list stay unset and show as normal.
                        int tileIndex = col + info.cols * row;
                        if (tileIndex < info.tiles.size()) {
                            Pair<Integer, Integer> key = new Pair<Integer, Integer>(col, row);
                            grid.put(key, info.tiles.get(tileIndex));
                        }
                    }
                }
            }
            // Defaults for a new level: the custom gate, the index after the highest one in that
            // gate, and a 2x3 matching board. endPin 7 is "left side: top".
            if (info==null) {
                info = new LevelInfo();
                info.gate = LevelInfo.GATE_CUSTOM;
                info.index = Puzzle.levelManager.getMaxIndexInGate(info.gate) + 1;
                info.type = "matching";
                info.rows = 2;
                info.cols = 3;
                info.swaps = 2;
                info.rotations = 2;
                info.segments = 2;
                info.seed = 1;
                info.endPin = 7;
            }
            oldLevelGate = info.gate;
            oldLevelIndex = info.index;
            levelName = info.name;
            levelHint = info.hint;
            levelType = info.type;

            startX = info.startX;
            startY = info.startY;
            startPin = info.startPin;
            endX = info.endX;
            endY = info.endY;
            endPin = info.endPin;

            values.put(R.id.number_gate, info.gate);
            values.put(R.id.number_index, info.index);
            values.put(R.id.number_rows, info.rows);
            values.put(R.id.number_cols, info.cols);
            values.put(R.id.number_swaps, info.swaps);
            values.put(R.id.number_rotations, info.rotations);
            values.put(R.id.number_segments, info.segments);
            values.put(R.id.number_seed, info.seed);
        }

        setContentView(R.layout.level_editor);

        name = (EditText) findViewById(R.id.text_name);
        name.setText(levelName);

        // The hint label and field are hidden, but the hint text is still loaded, kept across
        // recreation and saved.
        findViewById(R.id.hint_label).setVisibility(View.GONE);

        hint = (EditText)findViewById(R.id.text_hint);
        hint.setText(levelHint);
        hint.setVisibility(View.GONE);

        RadioButton radio = (RadioButton)findViewById(R.id.radio_matching);
        radio.setChecked(levelType.equals("matching"));
        radio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View entry) {
                levelType = "matching";
                findViewById(R.id.number_segments).setVisibility(View.GONE);
                updateGrid();
            }
        });
        radio = (RadioButton)findViewById(R.id.radio_path);
        radio.setChecked(levelType.equals("path"));
        radio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View entry) {
                levelType = "path";
                // A segments count of 0 can only come from loaded data, because the picker's
                // minimum is 1. It is raised to 2 so the picker's current position stays in range.
                if (values.get(R.id.number_segments)==0)
                    values.put(R.id.number_segments, 2);
                findViewById(R.id.number_segments).setVisibility(View.VISIBLE);
                updateGrid();
            }
        });
        // Segments only matters for path levels, so its button starts hidden for matching levels.
        if (levelType.equals("matching"))
            findViewById(R.id.number_segments).setVisibility(View.GONE);

        Button done = (Button)findViewById(R.id.button_done);
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                cancel();
            }
        });

        Button test = (Button)findViewById(R.id.button_test);
        test.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                saveAndTest();
            }
        });

        // Builds one picker button per FIELDS row, and the finals are captured by the listeners
        // below.
        for (int i=0; i<FIELDS.length; i++) {
            final int title = FIELDS[i][0];
            final int field = FIELDS[i][1];
            final int min = FIELDS[i][2];
            final int max = FIELDS[i][3];
            final boolean hidden = (FIELDS[i][4]==0);

            final Button button = (Button)findViewById(field);
            button.setText(String.format(getString(title), values.get(field)));
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View entry) {
                    // Dialog position k stands for value min + k. With seed's min of 1, a current
                    // value of 3 checks position 2.
                    String[] options = new String[max - min + 1];
                    for (int k=0; k<options.length; k++) {
                        options[k] = Integer.toString(min + k);
                    }
                    int current = values.get(field) - min;

                    AlertDialog.Builder builder = new AlertDialog.Builder(LevelEditorActivity.this);
                    builder.setTitle(String.format(getString(title), values.get(field)));
                    builder.setSingleChoiceItems(options, current, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int index) {
                            // Converts the chosen position back to a value, stores it, relabels
                            // the button and redraws, since rows or cols may have changed.
                            values.put(field, index + min);
                            button.setText(String.format(getString(title), index + min));
                            updateGrid();
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });
            if (hidden)
                button.setVisibility(View.GONE);
        }
        table = (TableLayout)findViewById(R.id.table);

        // The first render also runs testLevel, so the error indicator is correct from the start.
        updateGrid();

        // Over-scroll mode only exists from API 9 onward.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD) {
            ScrollView scroll = (ScrollView)findViewById(R.id.scroll_view);
            scroll.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        }
    }

    /**
     * Name and hint live only in the EditTexts, so they are copied into the statics here. The
     * "saved" flag tells onCreate to keep the statics.
     */
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        icicle.putBoolean("saved", true);
        levelName = name.getText().toString();
        levelHint = hint.getText().toString();
    }

    /**
     * Back goes through the same save, discard or cancel choice as the Done button.
     */
    public void onBackPressed() {
        cancel();
    }

    /**
     * Rebuilds every tile view on each call. Each cell is 96dp square, pins are a third of that,
     * and the tile inset is a twelfth. At density 2.0 this gives 192px cells, 64px pins, a 16px
     * inset and a 32px pin inset.
     */
    private void updateGrid() {
        int rows = values.get(R.id.number_rows);
        int cols = values.get(R.id.number_cols);

        int scale = (int) (96.0f * getResources().getDisplayMetrics().density);
        int pinscale = scale / 3;
        int inset = scale / 12;
        int pinInset = inset * 2;

        table.removeAllViews();
        for (int row=0; row<rows; row++) {
            TableRow tableRow = new TableRow(this);
            table.addView(tableRow);

            for (int col=0; col<cols; col++) {
                final int x = col;
                final int y = row;

                ImageView tile = new ImageView(this);
                tile.setScaleType(ImageView.ScaleType.FIT_XY);
                tile.setBackgroundColor(0xFF000000);
                tile.setPadding(inset, inset, inset, inset);

                // "norotate" and "nomove" draw like "move" and "rotate". A type matching none of
                // these branches leaves the tile with no image on its black background.
                String type = grid.get(new Pair<Integer, Integer>(x, y));
                if (type==null || type.equals("normal")) {
                    tile.setImageResource(R.drawable.background_normal);
                } else {
                    if (type.equals("fixed")) {
                        tile.setImageResource(R.drawable.background_fixed);
                    } else if (type.equals("trap")) {
                        tile.setImageResource(R.drawable.background_trap);
                    } else if (type.equals("norotate") || type.equals("move")) {
                        tile.setImageResource(R.drawable.background_move);
                    } else if (type.equals("nomove") || type.equals("rotate")) {
                        tile.setImageResource(R.drawable.background_rotate);
                    } else if (type.startsWith("pair")) {
                        tile.setImageResource(R.drawable.background_twin);
                    } else if (type.equals("empty")) {
                        tile.setImageResource(R.drawable.background_seat);
                    }
                }
                tile.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View entry) {
                        updateTile(x, y);
                    }
                });

                // Path levels wrap each tile in a FrameLayout so pin markers can sit on top of it.
                // Matching levels add the tile directly.
                if (levelType.equals("path")) {
                    FrameLayout layout = new FrameLayout(this);
                    layout.addView(tile, scale, scale);

                    if (startX==x && startY==y) {
                        // Pins 0-1 (top side) rotate 0°, 2-3 (right) 90°, 4-5 (bottom) 180° and
                        // 6-7 (left) 270°. Pin 3 "right side: bottom" gets 90°, gravity
                        // BOTTOM|RIGHT and top and bottom padding, which pulls it off the corner
                        // along the right edge.
                        final int rotation = (startPin / 2) * 90;
                        Matrix matrix = new Matrix();
                        matrix.setRotate(rotation);

                        Bitmap original = BitmapFactory.decodeResource(getResources(), R.drawable.path_point_active);
                        Bitmap scaled = Bitmap.createScaledBitmap(original, pinscale, pinscale, false);
                        Bitmap rotated = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, false);

                        ImageView pin = new ImageView(this);
                        pin.setImageBitmap(rotated);
                        // Horizontal sides (0°/180°) are padded left and right, and vertical sides
                        // (90°/270°) top and bottom, so the marker is inset along the edge it sits
                        // on.
                        pin.setPadding((rotation % 180 == 0) ? pinInset : 0, (rotation % 180 == 90) ? pinInset : 0, (rotation % 180 == 0) ? pinInset : 0, (rotation % 180 == 90) ? pinInset : 0);

                        // Bottom for pins 3-6 and right for pins 1-4. Pin 7 therefore lands
                        // TOP|LEFT, matching "left side: top".
                        int gravity = (startPin >= 3 && startPin != 7) ? Gravity.BOTTOM : Gravity.TOP;
                        gravity |= (startPin != 0 && startPin <= 4) ? Gravity.RIGHT : Gravity.LEFT;
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity);
                        layout.addView(pin, params);
                    }
                    // Same placement as the start pin but with the plain marker image. When start
                    // and end share a cell, both markers are drawn.
                    if (endX==x && endY==y) {
                        final int rotation = (endPin / 2) * 90;
                        Matrix matrix = new Matrix();
                        matrix.setRotate(rotation);

                        Bitmap original = BitmapFactory.decodeResource(getResources(), R.drawable.path_point);
                        Bitmap scaled = Bitmap.createScaledBitmap(original, pinscale, pinscale, false);
                        Bitmap rotated = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, false);

                        ImageView pin = new ImageView(this);
                        pin.setImageBitmap(rotated);
                        pin.setPadding((rotation % 180 == 0) ? pinInset : 0, (rotation % 180 == 90) ? pinInset : 0, (rotation % 180 == 0) ? pinInset : 0, (rotation % 180 == 90) ? pinInset : 0);

                        int gravity = (endPin >= 3 && endPin != 7) ? Gravity.BOTTOM : Gravity.TOP;
                        gravity |= (endPin != 0 && endPin <= 4) ? Gravity.RIGHT : Gravity.LEFT;
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, gravity);
                        layout.addView(pin, params);
                    }
                    tableRow.addView(layout);
                } else {
                    tableRow.addView(tile, scale, scale);
                }
            }
        }
        // Re-validates after every redraw so the error view tracks each edit.
        testLevel();
    }

    private void updateTile(final int x, final int y) {
        String key = grid.get(new Pair<Integer, Integer>(x, y));
        // An unset cell is "normal" (position 4). If the tile's key is not found in
        // SELECTION_KEYS, the entry at position 1 is shown as current.
        int current = key==null ? 4 : 1;
        if (key!=null) {
            for (int i=0; i<SELECTION_KEYS.length; i++) {
                if (SELECTION_KEYS[i].equals(key))
                    current = i;
            }
        }

        // The last three entries (trap, start, end) only apply to path levels
        final String[] options = new String[SELECTION_LABELS.length - (levelType.equals("path") ? 0 : 3)];
        // When checked, the chosen type goes to every cell within the current rows and cols
        // instead of just this cell.
        final CheckBox flood = new CheckBox(this);
        flood.setText(getString(R.string.editor_flood));

        TableRow currentRow = null;
        TableLayout table = new TableLayout(this);
        // Only the first options.length entries are shown, so matching levels get no trap, start
        // or end buttons.
        for (int i=0; i<options.length; i++) {
            final int label = SELECTION_LABELS[i];
            final String code = SELECTION_KEYS[i];
            SpannableString string = new SpannableString(getString(label));
            if (i==current)
                string.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, string.length(), 0);

            Button option = new Button(this);
            option.setText(string);
            option.setCompoundDrawablesWithIntrinsicBounds(0, TILE_IMAGES[i], 0, 0);
            option.setOnClickListener(new View.OnClickListener() {
                public void onClick(View entry) {
                    // Start and end do not change the tile type. They open the pin dialog, which
                    // records this cell as the new start or end.
                    if (label==R.string.editor_path_start || label==R.string.editor_path_end) {
                        updatePathPin(x, y, label==R.string.editor_path_start);
                    } else {
                        if (flood.isChecked()) {
                            for (int row=0; row<values.get(R.id.number_rows); row++) {
                                for (int col=0; col<values.get(R.id.number_cols); col++) {
                                    grid.put(new Pair<Integer, Integer>(col, row), code);
                                }
                            }
                        } else {
                            grid.put(new Pair<Integer, Integer>(x, y), code);
                        }
                    }
                    // Redraw first, then close the tile dialog through the stored field.
                    updateGrid();
                    dialog.dismiss();
                }
            });
            // Three buttons per row, so 12 options fill 4 rows and 9 fill 3. Position 0 always
            // creates the first row before currentRow is used.
            if (i % 3 == 0) {
                currentRow = new TableRow(this);
                table.addView(currentRow);
            }
            currentRow.addView(option);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(table);
        layout.addView(flood);

        // The option table can be taller than the dialog, so it is wrapped in a scroll view and
        // centered horizontally.
        ScrollView scroll = new ScrollView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        scroll.addView(layout, params);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.editor_tile_type);
        builder.setView(scroll);
        builder.setNegativeButton(R.string.editor_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                dialog.dismiss();
            }
        });

        // Stored in the field before showing so the option listeners created above can dismiss it.
        dialog = builder.create();
        dialog.show();
	}

    /**
     * Pin numbers are option positions, going clockwise from the top-left corner. Choosing one
     * sets both the cell and the pin, so the start or end marker moves to this cell.
     */
    private void updatePathPin(final int x, final int y, final boolean start) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.editor_pin_location);
        int current = (start) ? startPin : endPin;

        String[] options = {
            "top side: left",     "top side: right",
            "right side: top",    "right side: bottom",
            "bottom side: right", "bottom side: left",
            "left side: bottom",  "left side: top",
        };
        builder.setSingleChoiceItems(options, current, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                if (start) {
                    startX = x;
                    startY = y;
                    startPin = index;
                } else {
                    endX = x;
                    endY = y;
                    endPin = index;
                }
                updateGrid();
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * PuzzleActivity opens only after a successful save, on the gate and index just written.
     */
    private void saveAndTest() {
        if (saveLevel()) {
            Intent intent = new Intent(this, PuzzleActivity.class);
            intent.putExtra("gate", values.get(R.id.number_gate));
            intent.putExtra("index", values.get(R.id.number_index));
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Saving is allowed when the slot is unchanged or the target slot is empty; otherwise it shows
     * the "exists" toast and returns false. An invalid level is still saved, with a warning toast.
     */
    private boolean saveLevel() {
        int gate = values.get(R.id.number_gate);
        int index = values.get(R.id.number_index);
        boolean success;

        if ((gate==oldLevelGate && index==oldLevelIndex) || Puzzle.levelManager.getLevelInfo(gate, index)==null) {
            // Drops the level PuzzleActivity has loaded when it is this target slot.
            if (PuzzleActivity.isLevelLoaded(gate, index))
                PuzzleActivity.unloadLevel();
            // The old slot is removed before the new info is saved. Updating old* afterwards makes
            // later saves replace this same slot.
            Puzzle.levelManager.removeLevel(oldLevelGate, oldLevelIndex);

            LevelInfo info = createLevel();
            Puzzle.levelManager.saveLevel(info);
            oldLevelGate = info.gate;
            oldLevelIndex = info.index;

            if (!testLevel())
                Toast.makeText(LevelEditorActivity.this, getString(R.string.editor_error), Toast.LENGTH_LONG).show();

            success = true;
        } else {
            Toast.makeText(LevelEditorActivity.this, getString(R.string.editor_exists), Toast.LENGTH_LONG).show();
            success = false;
        }

        return success;
    }

    /**
     * Takes a snapshot of the current edit, reading name and hint straight from the EditTexts.
     * Tiles are written row-major within the current size, the inverse of the loading loop in
     * onCreate, and unset cells are written as "normal".
     */
    private LevelInfo createLevel() {
        LevelInfo info = new LevelInfo();

        info.name = name.getText().toString();
        info.hint = hint.getText().toString();
        info.type = levelType;

        info.gate = values.get(R.id.number_gate);
        info.index = values.get(R.id.number_index);
        info.rows = values.get(R.id.number_rows);
        info.cols = values.get(R.id.number_cols);
        info.swaps = values.get(R.id.number_swaps);
        info.rotations = values.get(R.id.number_rotations);
        info.segments = values.get(R.id.number_segments);
        info.seed = values.get(R.id.number_seed);

        info.startX = startX;
        info.startY = startY;
        info.startPin = startPin;
        info.endX = endX;
        info.endY = endY;
        info.endPin = endPin;

        info.tiles = new Vector<String>();
        for (int row=0; row<info.rows; row++) {
            for (int col=0; col<info.cols; col++) {
                String tile = grid.get(new Pair<Integer, Integer>(col, row));
                if (tile==null)
                    tile = "normal";
                info.tiles.add(tile);
            }
        }

        return info;
    }

    /**
     * Builds a throwaway Level from the current state only to read its error flag. It shows or
     * hides the error view and saves nothing.
     */
    private boolean testLevel() {
        LevelInfo info = createLevel();
        Level level = Level.create(info);

        findViewById(R.id.error).setVisibility(level.error ? View.VISIBLE : View.GONE);

        return level.error==false;
    }

    /**
     * Save finishes only if saveLevel succeeds, Discard finishes without saving, and Cancel just
     * closes the menu. Finishing leaves the statics set, but the next onCreate without a "saved"
     * bundle reloads them.
     */
    private void cancel() {
        String[] options = {
            getString(R.string.editor_save),
            getString(R.string.editor_discard),
            getString(R.string.editor_cancel)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                switch (index) {
                case 0:
                    if (saveLevel()) {
                        finish();
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                    break;
                case 1:
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    break;
                case 2:
                    break;
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
