/*
 * Shows the results screen for a finished level, filling its texts and toggling its boxes from the
 * launching intent's extras and the level's LevelInfo. The next and restart buttons and the back
 * key each set a result code for the caller and close with a fade.
 */
package com.beltarex.pharaohslock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

public class ScoreActivity extends Activity
{
    /**
     * Same value, 0, as the platform's Activity.RESULT_CANCELED, which this field hides; the two
     * custom codes follow at 1 and 2.
     */
    public static final int RESULT_CANCELED = 0;
    public static final int RESULT_NEXT = 1;
    public static final int RESULT_RESTART = 2;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Don't show the splash screen again
        Puzzle.showSplashScreen = false;

        // Get data from intent
        Bundle extras = getIntent().getExtras();
        // The intent must carry extras; a missing int key reads as 0 and the unlock flags default
        // to false.
        int gate = extras.getInt("gate");
        int index = extras.getInt("index");
        int moves = extras.getInt("moves");
        int time = extras.getInt("time");
        boolean unlockedGate = extras.getBoolean("unlocked_gate", false);
        boolean unlockedBonus = extras.getBoolean("unlocked_bonus", false);

        // Convert time to minutes and seconds
        String strTime = String.format("%d:%02d", time / 60, time % 60);

        // Get level info
        LevelInfo info = Puzzle.levelManager.getLevelInfo(gate, index);
        int lastGate = Puzzle.levelManager.getLastUnlockedGate();

        // See if there is a next level
        LevelInfo next = Puzzle.levelManager.getNextLevelInGate(info);
        // With no later level in the gate, or one already complete, the button is relabelled as a
        // return button but still sends RESULT_NEXT.
        boolean noNext = next == null || next.complete;

        setContentView(R.layout.puzzle_score);
        TextView title = (TextView)findViewById(R.id.text_title);
        TextView numMoves = (TextView)findViewById(R.id.text_complete);
        TextView minMoves = (TextView)findViewById(R.id.text_imperfect);
        TextView timeSpent = (TextView)findViewById(R.id.text_time);
        TextView unlockedGates = (TextView)findViewById(R.id.text_unlocked_gate);

        title.setText(info.name);
        numMoves.setText(String.format(getString(R.string.puzzle_complete), moves));
        minMoves.setText(String.format(getString(R.string.puzzle_imprefect), info.swaps));
        // The time shows as minutes and zero-padded seconds, so 125 seconds becomes "2:05".
        timeSpent.setText(String.format(getString(R.string.puzzle_time), strTime));
        unlockedGates.setText(String.format(getString(R.string.puzzle_unlocked_gate), lastGate));

        View box_complete = findViewById(R.id.box_complete);
        View box_imperfect = findViewById(R.id.box_imperfect);
        View box_time = findViewById(R.id.box_time);
        View box_perfect = findViewById(R.id.box_perfect);
        View box_unlocked_gate = findViewById(R.id.box_unlocked_gate);
        View box_unlocked_bonus = findViewById(R.id.box_unlocked_bonus);

        // A level with 0 swaps hides the move count and both the perfect and imperfect boxes;
        // otherwise exactly one of those two shows, chosen by isPerfect(), and a countdown of 0
        // hides the time box.
        if (info.swaps == 0)
            box_complete.setVisibility(View.GONE);
        if (info.countdown == 0 )
            box_time.setVisibility(View.GONE);
        if (info.isPerfect() || info.swaps == 0)
            box_imperfect.setVisibility(View.GONE);
        if (!info.isPerfect() || info.swaps == 0)
            box_perfect.setVisibility(View.GONE);
        if (!unlockedGate)
            box_unlocked_gate.setVisibility(View.GONE);
        if (!unlockedBonus)
            box_unlocked_bonus.setVisibility(View.GONE);

        Button button_next = (Button) findViewById(R.id.button_next);

        if (noNext)
            button_next.setText(R.string.puzzle_return);

        button_next.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                setResult(RESULT_NEXT);
                close();
            }
        });

        // Focus starts on the next button, so the first key or controller press lands there.
        button_next.requestFocus();

        Button button_restart = (Button)findViewById(R.id.button_restart);

        button_restart.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                setResult(RESULT_RESTART);
                close();
            }
        });
    }


    @Override
    public void onBackPressed()
    {
        setResult(RESULT_CANCELED);
        close();
    }


    @Override
    public void onStart()
    {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }


    @Override
    public void onStop()
    {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }


    private void close()
    {
        // The fade transition is set after finish() so it applies to this activity's exit.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
