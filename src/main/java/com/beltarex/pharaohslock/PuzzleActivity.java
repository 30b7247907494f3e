/*
 * Runs one puzzle level at a time on a GL surface and drives it with a 100 ms Timer whose task
 * hops to the UI thread to refresh the labels, advance level progress and check for completion or
 * traps. The level sits in a static field, so it outlives this activity instance; onCreate reuses
 * it when the intent names the same unsaved level, or rebuilds it from the saved gate and index.
 * On completion the renderer fades out, and FADE_DURATION later completeLevel records stats and
 * then moves to the next tutorial level, closes for custom levels, or opens the score screen,
 * whose result picks next, restart or close. Every place that schedules work cancels the previous
 * Timer before creating a new one.
 */
package com.beltarex.pharaohslock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Timer;
import java.util.TimerTask;

public class PuzzleActivity extends Activity {
	private static final int REQUEST_SCORE_ACTION = 0;
	
	/**
	 * Shared by all instances; null means nothing is loaded, and onCreate only reloads from saved
	 * state while it is null.
	 */
	private static Level level = null;
	
	private AnimationQueue queue;
	private PuzzleRenderer renderer;
	private Timer updateTimer;
	private PuzzleView puzzleView;
	
	/**
	 * A level that reports isSaved() counts as not loaded, so launching it again makes a fresh
	 * Level instead of resuming it.
	 */
	public static boolean isLevelLoaded(int gate, int index) {
		return level != null && level.info.gate == gate && level.info.index == index && !level.isSaved();
	}
	
	public static boolean isLevelLoadedInGate(int gate) {
		return level != null && level.info.gate == gate && !level.isSaved();
	}
	
	public static void unloadLevel() {
		level = null;
	}
	
	/**
	 * Timer threads must not touch views, so each tick only posts update() to the UI thread.
	 */
	private class UpdateEvent extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					update();
				}
			});
		}
	}
	
	/**
	 * Swaps the static level for the next one in the same gate, rebuilds renderer and view, and
	 * restarts ticking with the first tick 100 ms later; with no next level the activity closes
	 * with RESULT_OK.
	 */
	private void loadNextLevel() {
		LevelInfo next = Puzzle.levelManager.getNextLevelInGate(level.info);
		
		if (next != null) {
			level = Level.create(next);
			
			setup();
			showHint();
			
			if (updateTimer != null) {
				updateTimer.cancel();
			}
			
			updateTimer = new Timer();
			updateTimer.scheduleAtFixedRate(new UpdateEvent(), 100, 100);
			
			String levelString = String.format("gate_%d_level_%d", level.info.gate, level.info.index);
			EasyTracker.getInstance(this).send(MapBuilder.createEvent("puzzle", "start", levelString, null).build());
		}
		else close(Activity.RESULT_OK);
	}
	
	private void completeLevel() {
		if (level.isComplete() && !level.isSaved()) {
			// Read before recordStats so the comparisons below show whether recording this score
			// unlocked a new gate or bonus.
			int numUnlockedGates = Puzzle.levelManager.numUnlockedGates;
			int numUnlockedBonus = Puzzle.levelManager.numUnlockedBonus;
			
			// save the score
			level.recordStats();
			// Kept for the report below: loadNextLevel replaces level.
			Level completed = level;

			// Tutorial levels chain straight into the next one with no score screen, and custom
			// levels just close.
			if (level.info.gate == LevelInfo.GATE_TUTORIAL) loadNextLevel();
			else if (level.info.custom) {
				close(RESULT_OK);
			}
			else {
				// display score
				boolean unlockedGate = Puzzle.levelManager.numUnlockedGates > numUnlockedGates;
				boolean unlockedBonus = Puzzle.levelManager.numUnlockedBonus > numUnlockedBonus;
				
				// The score screen's answer comes back in onActivityResult under
				// REQUEST_SCORE_ACTION.
				Intent scoreIntent = new Intent(PuzzleActivity.this, ScoreActivity.class);
				scoreIntent.putExtra("gate", level.info.gate);
				scoreIntent.putExtra("index", level.info.index);
				scoreIntent.putExtra("moves", level.getMoves());
				scoreIntent.putExtra("time", level.getTime());
				scoreIntent.putExtra("unlocked_gate", unlockedGate);
				scoreIntent.putExtra("unlocked_bonus", unlockedBonus);
				startActivityForResult(scoreIntent, REQUEST_SCORE_ACTION);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				
				
				// After the last level of GATE_12 the bonus story board is also started, right
				// after the score screen.
				if (level.info.gate == LevelInfo.GATE_12 && Puzzle.levelManager.getNextLevelInGate(level.info) == null) {
					Intent storyBoardIntent = new Intent(PuzzleActivity.this, StoryBoardActivity.class);
					storyBoardIntent.putExtra("gate", LevelInfo.GATE_BONUS);
					startActivity(storyBoardIntent);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				} 
			}
			
			// Three events: score and time carry their value, while moves puts the count in the
			// label with value 1, so each move count is tallied on its own.
			String levelString = String.format("gate_%d_level_%d", completed.info.gate, completed.info.index);
			EasyTracker.getInstance(this).send(MapBuilder.createEvent("puzzle", "score", levelString, 
					(long)completed.getMoves()).build());
			EasyTracker.getInstance(this).send(MapBuilder.createEvent("puzzle", "moves", levelString+":"+completed.getMoves(), 
					1L).build());
			EasyTracker.getInstance(this).send(MapBuilder.createEvent("puzzle", "time", levelString, 
					(long)completed.getTime()).build());
		}
	}
	
	/**
	 * Trap restarts pass false, so no black fade-in is drawn over the red trap flash.
	 */
	private void restart(boolean fadeIn) {
		puzzleView.reset();
		renderer.cancelFadeOut();
		
		if (fadeIn) renderer.startFadeIn();
		
		if (updateTimer != null) {
			updateTimer.cancel();
		}
		
		updateTimer = new Timer();
		updateTimer.scheduleAtFixedRate(new UpdateEvent(), 100, 100);
		
		showHint();
		
		String levelString = String.format("gate_%d_level_%d", level.info.gate, level.info.index);
		EasyTracker.getInstance(this).send(MapBuilder.createEvent("puzzle", "restart", levelString, null).build());
	}
	
	/**
	 * The hint is hidden first; a tutorial takes precedence, and otherwise the hint shows only
	 * when the name or hint text is non-empty.
	 */
	private void showHint() {
		HintView hint = (HintView)findViewById(R.id.hint_view);
		hint.setVisibility(View.GONE);
		
		if (TutorialActivity.haveTutorial(level.info.gate, level.info.index)) {
			Intent tutorialIntent = new Intent(this, TutorialActivity.class);
			tutorialIntent.putExtra("gate", level.info.gate);
			tutorialIntent.putExtra("index", level.info.index);
			startActivity(tutorialIntent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
		else if ((level.info.name != null && !level.info.name.equals("")) 
				|| (level.info.hint != null && !level.info.hint.equals("")))
			hint.show(level.info.name, level.info.hint);
	}
	
	public void handleTraps() {
		// A countdown of zero or less means no time limit; otherwise running out restarts at once.
		if (level.info.countdown > 0 && level.getTime() >= level.info.countdown) {
			renderer.startTrap();
			restart(false);
		}
		else if (level.isTrapActive()) {
			// wait a bit then restart
			if (updateTimer != null) {
				updateTimer.cancel();
			}
			
			updateTimer = new Timer();
			updateTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							renderer.startTrap();
							restart(false);
						}
					});
				}
			}, PuzzleRenderer.TRAP_DURATION);
		}
	}
	
	private void update() {
		if (level != null) {
			int seconds = level.getTime();
			
			// With a countdown the label shows time left: countdown 90 and 30 s elapsed gives 60,
			// shown as "1:00".
			if (level.info.countdown > 0) seconds = level.info.countdown - level.getTime();
			
			TextView timeTextView = (TextView)findViewById(R.id.status_time);
			timeTextView.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
			
			TextView scoreTextView = (TextView)findViewById(R.id.status_score);
			scoreTextView.setText(level.getMoves() + " (" + level.getParMoves() + ")");
			
			// Progress is evaluated only once the animation queue has drained.
			if (queue.isEmpty()) level.updateProgress(puzzleView.getSelected());
			
			// Completion pauses the level clock and starts the fade, then swaps the tick timer for
			// a one-shot that calls completeLevel after FADE_DURATION (2000 ms), when the fade-out
			// ends.
			if (level.isComplete()) {
				level.timerPause();
				
				renderer.startFadeOut();
				
				Puzzle.soundManager.play(R.raw.snd_win, 666L);
				Puzzle.soundManager.end();
				
				if (updateTimer != null) {
					updateTimer.cancel();
				}
				
				updateTimer = new Timer();
				updateTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								completeLevel();
							}
						});
					}
				}, PuzzleRenderer.FADE_DURATION);
				
			}
			else handleTraps();
		}
	}
	
	private void close(int resultCode) {
		setResult(resultCode);
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	/**
	 * Binds the current static level to renderer and view.
	 */
	private void setup() {
		renderer.setLevel(level);
		renderer.cancelFadeOut();
		renderer.startFadeIn();
		
		// An already complete level gets the finished fade-out at once, so the screen stays black.
		if (level.isComplete()) renderer.setFadeOut();
		
		puzzleView.setLevel(level);
		
		TextView scoreTextView = (TextView)findViewById(R.id.status_score);
		TextView timeTextView = (TextView)findViewById(R.id.status_time);
		
		// The moves label appears only for non-tutorial levels with a par and no countdown; the
		// time label appears only with a countdown.
		if (level.info.gate != LevelInfo.GATE_TUTORIAL && level.getParMoves() > 0 && level.info.countdown <= 0) scoreTextView.setVisibility(View.VISIBLE);
		else scoreTextView.setVisibility(View.GONE);
		
		timeTextView.setVisibility(level.info.countdown > 0 ? View.VISIBLE : View.GONE);
		
		puzzleView.hideUI();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Puzzle.showSplashScreen = false;
		
		setContentView(R.layout.puzzle);
		
		queue = new AnimationQueue();
		renderer = new PuzzleRenderer(
				Puzzle.textureManager,
				queue,
				getResources().getDisplayMetrics().densityDpi);
		
		puzzleView = (PuzzleView)findViewById(R.id.puzzle_view);
		puzzleView.setEGLContextClientVersion(2);
		puzzleView.setRenderer(renderer);
		puzzleView.setAnimationQueue(queue);
		
		ImageView icon = (ImageView)findViewById(R.id.icon);
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close(RESULT_CANCELED);
			}
		});
		
		ImageButton restartButton = (ImageButton)findViewById(R.id.restart_button);
		restartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				restart(true);
			}
		});
		
		// Saved state takes precedence over the intent, and restart marks a newly created level,
		// which gets the next track and hint and logs "start" instead of "resume".
		Bundle intentBundle = getIntent().getExtras();
		
		boolean restart = false;
		
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("gate") && savedInstanceState.containsKey("index") && level == null) {
				Util.warning("reloading level");
				int gate = savedInstanceState.getInt("gate");
				int index = savedInstanceState.getInt("index");
				level = Level.create(Puzzle.levelManager.getLevelInfo(gate, index));
				restart = true;
			}
		}
		else if (intentBundle != null) {
			if (intentBundle.containsKey("gate") && intentBundle.containsKey("index")) {
				int gate = intentBundle.getInt("gate");
				int index = intentBundle.getInt("index");
				if (!isLevelLoaded(gate, index)) {
					level = Level.create(Puzzle.levelManager.getLevelInfo(gate, index));
					restart = true;
				}
			}
		}
		
		// Still null when neither source supplied a level and none was kept from before.
		if (level == null) {
			Util.error("failed to load level");
			close(RESULT_CANCELED);
		}
		else {
			setup();
			if (restart) {
				if (level.info.gate != LevelInfo.GATE_TUTORIAL) Puzzle.soundManager.next();
				showHint();
			}
			
			String levelString = String.format("gate_%d_level_%d", level.info.gate, level.info.index);
			EasyTracker.getInstance(this).send(MapBuilder.createEvent("puzzle", (restart ? "start" : "resume"), levelString, null).build());
		}
	}

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onResume() {
		super.onResume();
		puzzleView.onResume();
		
		puzzleView.requestFocus();
		
		// Returning to a completed level, for instance from the score screen, goes to
		// completeLevel instead of resuming ticks.
		if (level.isComplete()) {
			completeLevel();
		}
		else {
			if (updateTimer != null) {
				updateTimer.cancel();
			}
			
			updateTimer = new Timer();
			updateTimer.scheduleAtFixedRate(new UpdateEvent(), 100, 100);
			
			level.timerResume();
			
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			
			if (level.info.gate != LevelInfo.GATE_TUTORIAL) Puzzle.soundManager.begin();
		}
		
		puzzleView.hideUI();
	}
	
	/**
	 * Stops ticking, animations and sound, and pauses the level clock so time off screen is not
	 * counted.
	 */
	@Override
	public void onPause() {
		super.onPause();
		puzzleView.onPause();
		puzzleView.cancel();
		queue.flush();
		
		if (updateTimer != null) {
			updateTimer.cancel();
		}
		
		level.timerPause();
		
		Puzzle.soundManager.end();
	}

	@Override
	public void onStop() {
		super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The puzzle view gets the first chance at every key event.
		return puzzleView.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
	}
	
	/**
	 * Only gate and index are stored; onCreate rebuilds the level from them only when the static
	 * level has been lost.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt("gate", level.info.gate);
		bundle.putInt("index", level.info.index);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SCORE_ACTION) {
			// next level
			if (resultCode == ScoreActivity.RESULT_NEXT) {
				// Advances only to a next level that exists and is not yet complete; otherwise
				// closes with RESULT_OK.
				LevelInfo next = Puzzle.levelManager.getNextLevelInGate(level.info);
				
				if (next != null && !next.complete) loadNextLevel();
				else close(RESULT_OK);
			}
			// retry
			else if (resultCode == ScoreActivity.RESULT_RESTART) restart(true);
			else if (resultCode == RESULT_CANCELED) close(RESULT_CANCELED);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored while the level is complete, i.e. during the fade and score steps.
		if (!level.isComplete()) {
			super.onBackPressed();
			close(RESULT_CANCELED);
		}
	}
}
