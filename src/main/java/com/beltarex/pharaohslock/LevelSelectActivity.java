/*
 * Lists the levels of one gate, taken from the "gate" extra, as preview buttons in rows that fit
 * the screen width, and routes taps to play, edit, delete or a locked hint. createButtons rebuilds
 * the rows on every resume, after a custom level is deleted and after a sync reports changes.
 * onResume records whether the gate was already complete. onActivityResult uses that record to
 * close the list when a normal level, started for result, has just finished the gate. On start the
 * screen may also show the gate's storyboard once or a bonus-unlock hint.
 */
package com.beltarex.pharaohslock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

/**
 * The activity registers itself with the shared play client in onResume, so sync results arrive
 * through onLevelsUpdated and onConnectionFailed.
 */
public class LevelSelectActivity extends Activity implements PlayClientManager.PlayClientStateListener {

    // action command
    public static final int REQUEST_LEVEL_COMPLETED = 0;

    // initialization
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Puzzle.showSplashScreen = false;
        setContentView(R.layout.level_select);
        Bundle extras = getIntent().getExtras();
        // A missing "gate" extra reads as 0. The value filters which levels are listed and which
        // extra buttons appear.
        gate = extras.getInt("gate");
        String title = extras.getString("title");
        // The title is optional; without it the layout's own label text stays.
        if (title != null) {
            TextView text = (TextView)findViewById(R.id.label_title);
            text.setText(title);
        }

        // create a drawing surface for hardware acceleration
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        GLSurfaceView glSurfaceView = (GLSurfaceView)findViewById(R.id.gl_surface);
        // The surface gets an OpenGL ES 2.0 context and a renderer built on the shared texture
        // manager and the screen density.
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setRenderer(new PuzzleRenderer(Puzzle.textureManager, null, metrics.densityDpi));

        // Turn off overscroll on gingerbread onwards
        ScrollView scroll = (ScrollView)findViewById(R.id.scroll_view);
        // setOverScrollMode exists only from API level 9, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }
    @Override
    public void onStart() {
        super.onStart();

        // show introductory storyboard on first entry
        if (ignoreStoryBoard != gate && Puzzle.levelManager.noLevelsInGateComplete(gate) && StoryBoardActivity.haveStoryBoard(gate) && gate <= LevelInfo.GATE_12) {
            // The storyboard opens only for a gate up to GATE_12 that has one and has no completed
            // level. Storing the gate in the static ignoreStoryBoard afterwards stops it reopening
            // when onStart runs again on return from the storyboard.
            Intent intent = new Intent(this, StoryBoardActivity.class);
            intent.putExtra("gate", gate);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            ignoreStoryBoard = gate;
        }

        // display message on way to bonus level
        if (gate == LevelInfo.GATE_BONUS) {
            // The hint appears only while more perfect scores are needed and no unlocked bonus
            // level is left unfinished; e.g. a required value of 3 puts 3 into the unlock message.
            int required = Puzzle.levelManager.perfectScoresRequiredForNextBonus();
            if (required > 0 && !Puzzle.levelManager.isAnIncompleteLevelUnlocked(LevelInfo.GATE_BONUS)) {
                String message = String.format(getString(R.string.level_unlock_bonus), required);
                HintView hint = (HintView) findViewById(R.id.hint_view);
                hint.show(null, message);
            }
        }
        
        // enable analytics
        EasyTracker.getInstance(this).activityStart(this);
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onResume() {
        // Each resume refreshes the GL surface, the completion record, the buttons and the play
        // client connection, so anything changed inside a level shows on return.
        super.onResume();
        ((GLSurfaceView)findViewById(R.id.gl_surface)).onResume();
        // keep original lock state. Snapshotted on every resume, which comes after
        // onActivityResult, so that can tell whether the gate became complete during a level.
        allLevelsInitiallyComplete = Puzzle.levelManager.allLevelsInGateComplete(gate);
        createButtons();
        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Puzzle.playClientManager.connect(this, this);
    }
    @Override
    public void onPause() {
        super.onPause();
        ((GLSurfaceView)findViewById(R.id.gl_surface)).onPause();
    }
    @Override
    public void onStop() {
        super.onStop();
        // This pairs with the activityStart call in onStart.
        EasyTracker.getInstance(this).activityStop(this);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // handle back key
    @Override
    public void onBackPressed() {
        // Back uses the same fade transition as the on-screen back button.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    // process return
    @Override
    public void onActivityResult(int request, int result, Intent extras) {
        // Leaves the gate only when a normal level returned OK and the gate was not complete at
        // the last onResume. Replaying levels in a finished gate keeps the list open.
        if (request == REQUEST_LEVEL_COMPLETED && result == RESULT_OK && !allLevelsInitiallyComplete && Puzzle.levelManager.allLevelsInGateComplete(gate)) {
            finish(); // if the gate was just completed
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    // build tiles for each level
    private void createButtons() {

        // determine number of buttons per row
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Each button takes 128dp plus 8dp of inset on both sides; e.g. density 2.0 on a 1080px
        // wide screen gives a span of 288 and 3 buttons per row. If perRow is 0, every row check
        // passes and each button gets its own row.
        final int inset = (int)(8 * metrics.density);
        final int side = (int)(128 * metrics.density);
        final int span = inset*2 + side;
        final int perRow = metrics.widthPixels / span;

        // reset all the buttons
        final LinearLayout layout = (LinearLayout)findViewById(R.id.layout_levels);
        // Clearing first lets createButtons run repeatedly without duplicating buttons.
        layout.removeAllViews();
        LinearLayout current = new LinearLayout(this);
        layout.addView(current, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // back button should finish activity
        ImageButton back = (ImageButton)findViewById(R.id.back_button);
        // The listener is set again on every rebuild and closes the list the same way the back key
        // does.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    finish();
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
        });

        // add misc options on world map
        if (gate != LevelInfo.GATE_CUSTOM) {

            // create option buttons
            if (current.getChildCount() >= perRow) {
                // A new row starts whenever the current one holds perRow buttons; the same check
                // guards every button added below.
                current = new LinearLayout(this);
                layout.addView(current, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            // The option shows as enabled when either music or sound effects are on.
            boolean audible = Puzzle.soundManager.getMusicEnabled() || Puzzle.soundManager.getSoundEnabled();
            MenuButton.create(this, current,
                    getString(audible ? R.string.option_sound_enabled : R.string.option_sound_disabled), audible ? R.drawable.sound_enabled_button : R.drawable.sound_disabled_button, 0, 0, 0, 0, 0,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Music and sound toggle together: both turn on only when both were
                            // off, otherwise both go off; e.g. music on with sound off switches
                            // both off.
                            boolean enabled = !Puzzle.soundManager.getMusicEnabled() && !Puzzle.soundManager.getSoundEnabled();
                            Puzzle.soundManager.setMusicEnabled(enabled);
                            Puzzle.soundManager.setSoundEnabled(enabled);
                            // The label and icon are found through the clicked view's parent and
                            // updated in place, without rebuilding the list.
                            TextView text = (TextView)((View)v.getParent()).findViewById(R.id.text);
                            text.setText(getString(enabled ? R.string.option_sound_enabled : R.string.option_sound_disabled));
                            ImageButton button = (ImageButton)((View)v.getParent()).findViewById(R.id.button);
                            button.setBackgroundResource(enabled ? R.drawable.sound_enabled_button : R.drawable.sound_disabled_button);
                        }
                    }
            );
        }

        // fill the current level
        for (final LevelInfo level : Puzzle.levelManager.levels.values()) {
            // Levels of other gates are skipped, and buttons follow the iteration order of the
            // level map.
            if (level.gate == gate) {

                // create level tiles
                if (current.getChildCount() >= perRow) {
                    current = new LinearLayout(this);
                    layout.addView(current, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                // select button action text
                int background = R.drawable.incomplete_button;
                // Zero means no extra icon; only path and twist levels get a type badge.
                int bottomLeft = 0;
                int topLeft = 0;
                int overlay = 0;
                if (level.type.equals("path")) {
                    topLeft = R.drawable.type_path_alt;
                }
                else if (level.type.equals("twist")) {
                    topLeft = R.drawable.type_twist_alt;
                }

                // add edit button for custom levels
                if (level.custom) {
                    bottomLeft = R.drawable.level_edit;
                }
                else {

                    // show play icon if the level is already loaded
                    if (PuzzleActivity.isLevelLoaded(level.gate, level.index)) {
                        // A non-custom level that PuzzleActivity reports as already loaded gets a
                        // play overlay.
                        overlay = R.drawable.level_play;
                    }
                }

                // indicate status
                if (level.complete) {
                    // A complete level gets a perfect or complete background. An incomplete locked
                    // level gets the lock overlay, which replaces any play overlay chosen above.
                    background = level.isPerfect() ? R.drawable.perfect_button : R.drawable.complete_button;
                }
                else if (!level.unlocked){
                    overlay = R.drawable.level_anubis_lock;
                }

                // select the level
                MenuButton.create(this, current,
                        level.name, background, 0, overlay, bottomLeft, topLeft, 0,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                clickLevel(level);
                            }
                        }
                );

                // draw level on previews
                LevelPreviewView preview = (LevelPreviewView)current.getChildAt(current.getChildCount()-1).findViewById(R.id.preview);
                preview.setLevel(level);
            }
        }

        // add new level creation button for level editor
        if (gate == LevelInfo.GATE_CUSTOM) {

            // create button
            if (current.getChildCount() >= perRow) {
                current = new LinearLayout(this);
                layout.addView(current, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            MenuButton.create(this, current,
                    getString(R.string.editor_new), R.drawable.new_level_button, 0, 0, 0, 0, 0,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The editor opens without gate or index extras, unlike the edit
                            // action for an existing level.
                            startActivity(new Intent(LevelSelectActivity.this, LevelEditorActivity.class));
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        }
            });
        }
    }

    // defines the action for clicking on a level
    private void clickLevel(final LevelInfo level) {
        // A locked level only shows a hint; for bonus levels the hint includes the number of
        // perfect scores still needed.
        if (!level.unlocked) {
            if (level.gate == LevelInfo.GATE_BONUS) { // unlock message for bonus levels
                showHint(null, String.format(getString(R.string.level_unlock_bonus), Puzzle.levelManager.perfectScoresRequiredForNextBonus()));
            }
            else { // unlock message for normal levels
                showHint(0, R.string.level_locked);
            }
        }
        else if (level.custom) { // sub menu for custom levels
            // The order of these labels gives the which values 0 to 3 handled below. Cancel (3)
            // matches no case and only dismisses.
            String[] actions = {getString(R.string.editor_play), getString(R.string.editor_edit), getString(R.string.editor_delete), getString(R.string.editor_cancel)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(actions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    switch (which) {
                        case 0: { // play
                            // Custom levels start without a result, so finishing one never
                            // triggers the gate-closing check in onActivityResult.
                            Intent intent = getLevelIntent(level);
                            if (intent != null) {
                                startActivity(intent);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            }
                            break;
                        }
                        case 1: { // edit
                            Intent intent = new Intent(LevelSelectActivity.this, LevelEditorActivity.class);
                            intent.putExtra("gate", level.gate);
                            intent.putExtra("index", level.index);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            break;
                        }
                        case 2: { // delete
                            // After removal the whole list is rebuilt, so the deleted level's
                            // button disappears.
                            Puzzle.levelManager.removeLevel(level.gate, level.index);
                            createButtons();
                            break;
                        }
                    }
                    // This runs for every choice, including cancel.
                    dialog.dismiss();
                }
            });
            builder.show();
        }
        else { // select normal levels
            Intent intent = getLevelIntent(level);
            if (intent != null) {
                // Normal levels start for result so their return can close a newly completed gate.
                startActivityForResult(intent, REQUEST_LEVEL_COMPLETED);
                overridePendingTransition(R.anim.fade_in, R.anim.zoom_into);
            }
        }
    }

    // gets an intent for starting an activity from a level
    private Intent getLevelIntent(final LevelInfo level) {
        Intent intent = null;
        // For a null level, or one that is neither unlocked nor custom, this shows the locked hint
        // and returns null; callers then start nothing.
        if (level != null && (level.unlocked || level.custom)) {
            intent = new Intent(this, PuzzleActivity.class);
            intent.putExtra("gate", level.gate);
            intent.putExtra("index", level.index);
        }
        else {
            showHint(0, R.string.level_locked);
        }
        return intent;
    }

    // updates the given hint
    private void showHint(int title, int text) {
        // This overload takes string resource ids; the one below takes ready strings.
        HintView hint = (HintView) findViewById(R.id.hint_view);
        hint.show(title, text);

    }
    private void showHint(String title, String text) {
        HintView hint = (HintView) findViewById(R.id.hint_view);
        hint.show(title, text);
    }

    // determine if updates were retrieved
    @Override
    public void onLevelsUpdated(boolean updated) {
        // Only a sync that changed levels rebuilds the buttons and shows the synced hint.
        if (updated) {
            createButtons();
            showHint(R.string.play_services_title, R.string.play_services_synced);
        }
    }

    // report communication failure
    @Override
    public void onConnectionFailed(String reason) {
        // The reason text is not shown; a fixed failure message is used instead.
        showHint(R.string.play_services_title, R.string.play_services_failed);
    }

    // store variables from extras
    private int gate;
    /**
     * Written in onResume and read in onActivityResult.
     */
    private boolean allLevelsInitiallyComplete;

    // keep track of if storyboard was ignore to prevent loops
    private static int ignoreStoryBoard = 0;

}
