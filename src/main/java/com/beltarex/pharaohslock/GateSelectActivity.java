/*
 * Shows the gate menu: one button per gate from GATE_TUTORIAL to GATE_CUSTOM plus a settings
 * button, laid out in rows sized to the screen width. The buttons are rebuilt on every resume and
 * whenever purchases or synced levels change. Billing starts in onCreate; a successful setup
 * queries the inventory, and the purchase callbacks set the Puzzle.purchasedLevels and
 * purchasedEditor flags that isGatePurchased reads. Purchase results travel through
 * onActivityResult to the helper and then to onIabPurchaseFinished. The play client connects on
 * resume and disconnects in onDestroy, reporting back through onLevelsUpdated and
 * onConnectionFailed.
 */
package com.beltarex.pharaohslock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;

import com.beltarex.pharaohslock.iab.IabHelper;
import com.beltarex.pharaohslock.iab.IabResult;
import com.beltarex.pharaohslock.iab.Inventory;
import com.beltarex.pharaohslock.iab.Purchase;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

public class GateSelectActivity
		extends Activity
		implements
			PlayClientManager.PlayClientStateListener,
			IabHelper.OnIabSetupFinishedListener,
			IabHelper.QueryInventoryFinishedListener,
			IabHelper.OnIabPurchaseFinishedListener {

	private static final String IAB_KEY = "YOUR_IAB_PUBLIC_KEY";
	private static final String IAB_LEVEL_SKU = "levels";
	private static final String IAB_EDITOR_SKU = "editor";
	private static final String IAB_PAYLOAD = "42";
	/**
	 * onActivityResult dispatches on these request codes, so they must stay distinct from each
	 * other and from PlayClientManager.REQUEST_RESOLUTION.
	 */
	private static final int PURCHASE_ACTIVITY_REQUEST = 7238;
	private static final int IAB_PURCHASE_REQUEST = 7239;
	/**
	 * Indexed directly by gate number in createButtons, so it needs an entry for every gate in the
	 * loop's range. The first entry and the last two hold 0.
	 */
	private static final int GATE_NUMBER_RESOURCES[] = {
		0,
        R.drawable.gate_1,
        R.drawable.gate_2,
        R.drawable.gate_3,
        R.drawable.gate_4,
        R.drawable.gate_5,
        R.drawable.gate_6,
        R.drawable.gate_7,
        R.drawable.gate_8,
        R.drawable.gate_9,
        R.drawable.gate_10,
        R.drawable.gate_11,
        R.drawable.gate_12,
        0,
        0,
	};

    /**
     * Becomes true only after setup succeeds. It gates startPurchase and the dispose call in
     * onDestroy.
     */
    private boolean iabAvailable;
    /**
     * Set to null in onDestroy, so any billing callback that arrives later takes its failure
     * branch.
     */
    private IabHelper iabHelper;

	/**
	 * Gates up to 3 and gate 13 are free. Gates 4 to 12 need purchasedLevels, and gate 14 needs
	 * purchasedEditor. For example, gate 7 without the levels purchase returns false, and anything
	 * above 14 is false.
	 */
	private static boolean isGatePurchased(int gate) {
		return (
			gate == 0 ||
			gate <= 3 ||
			(gate <= 12 && Puzzle.purchasedLevels) ||
			gate == 13 ||
			(gate == 14 && Puzzle.purchasedEditor)
		);
	}

	/**
	 * When setup has not finished, has failed, or the activity is gone, the user gets a hint
	 * instead of the purchase flow.
	 */
	private void startPurchase(String productId) {
		if (iabAvailable && iabHelper != null) {
	        // The result comes back through onActivityResult under IAB_PURCHASE_REQUEST, which
	        // hands it to the helper.
	        iabHelper.launchPurchaseFlow(this, productId, IAB_PURCHASE_REQUEST, this, IAB_PAYLOAD);
		} else {
			showHint(0, R.string.purchase_unavailable);
		}
	}

	private void openGate(final int gate) {
		final String title;

		if (gate == LevelInfo.GATE_TUTORIAL)
			title = getString(R.string.level_tutorial);
		else if (gate == LevelInfo.GATE_BONUS)
			title = getString(R.string.level_bonus);
		else if (gate == LevelInfo.GATE_CUSTOM)
			title = getString(R.string.level_custom);
		else
			title = String.format(getString(R.string.level_gate_n), gate);

		// Purchase is checked before progress, so an unpaid gate always leads to the purchase
		// screen, even if it is still locked by progress.
		if (isGatePurchased(gate)) {
			if (Puzzle.levelManager.isGateAvailable(gate)) {
				Intent i = new Intent(this, LevelSelectActivity.class);
				i.putExtra("title", title);
				i.putExtra("gate", gate);
				startActivity(i);
				overridePendingTransition(R.anim.fade_in, R.anim.zoom_into);
			} else {
				showHint(0, R.string.level_locked_gate);
			}
		} else {
			Intent i = new Intent(this, PurchaseActivity.class);
			// The result returns to onActivityResult, where a PURCHASE answer starts buying the
			// levels SKU.
			startActivityForResult(i, PURCHASE_ACTIVITY_REQUEST);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}

	private void createButtons() {
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Each button is budgeted 144 dp, and the count is then rounded down to 6, 4, 3, 2 or 1. A
		// 1080 px screen at density 3 gives 2.5, then 2, then 2 per row; a count of 5 drops to 4.
		int levelsPerRow = (int)(metrics.widthPixels / (144.0f * metrics.density));
        if (levelsPerRow >= 6)
            levelsPerRow = 6;
        else if (levelsPerRow >= 4)
            levelsPerRow = 4;
        else if (levelsPerRow >= 3)
            levelsPerRow = 3;
        else if (levelsPerRow >= 2)
            levelsPerRow = 2;
        else
            levelsPerRow = 1;

		LinearLayout levelListLayout = (LinearLayout)findViewById(R.id.layout_levels);
		// Cleared first because this method runs again on every resume and every purchase or sync
		// update.
		levelListLayout.removeAllViews();
		LinearLayout currentLevelRowLayout = null;

		for (int i = LevelInfo.GATE_TUTORIAL; i <= LevelInfo.GATE_CUSTOM; i++) {
			// A final copy, so each click listener keeps its own gate number.
			final int gate = i;

			// A new row starts when there is none yet or the current one already holds
			// levelsPerRow buttons.
			if (currentLevelRowLayout == null || currentLevelRowLayout.getChildCount() >= levelsPerRow) {
				currentLevelRowLayout = new LinearLayout(this);
				levelListLayout.addView(
					currentLevelRowLayout,
					new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT
					)
				);
			}

			int gateButtonResource, starsResource, shadowResource;

			// Order matters: the unpurchased check comes before the completion and availability
			// checks, so an unpaid gate always shows the purchase button.
			if (gate == LevelInfo.GATE_TUTORIAL) {
				// tutorial
				gateButtonResource = R.drawable.tutorial_button;
			} else if (gate == LevelInfo.GATE_BONUS) {
				// the bonus gate is only open when the bonus level is avialble for play.
				if (Puzzle.levelManager.isAnIncompleteLevelUnlocked(gate)) {
					gateButtonResource = R.drawable.bonus_button_active;
				} else {
					gateButtonResource = R.drawable.bonus_button_closed;
				}
			} else if (gate == LevelInfo.GATE_CUSTOM) {
				// the editor button is always open. the user will be asked
				// to purchase the editor if it's locked.
				gateButtonResource = R.drawable.level_editor_button;
			} else if (!isGatePurchased(gate)) {
				// the default button for a gate that is locked because it needs to
				// be purchased.
				gateButtonResource = R.drawable.gate_button_purchase;
			} else if (Puzzle.levelManager.allLevelsInGateComplete(gate)) {
				// all the levels are complete, show the gate lock button
				gateButtonResource = R.drawable.gate_button_closed;
			} else if (Puzzle.levelManager.isGateAvailable(gate)) {
				// the gate is available.
				if (PuzzleActivity.isLevelLoadedInGate(gate)) {
					// a level in this gate is loaded.
					gateButtonResource = R.drawable.gate_button_bright;
				} else if (Puzzle.levelManager.haveIncompleteLevelsAvailable(gate)) {
					// there are some incomplete levels available in this gate.
					gateButtonResource = R.drawable.gate_button_open;
				} else {
					// no incomplete levels are available in this gate.
					gateButtonResource = R.drawable.gate_button_closed;
				}
			} else {
				// the gate isn't available yet.
				gateButtonResource = R.drawable.gate_button_closed;
			}

			// Gates that are not yet available get the lock overlay, even if they are purchased.
			if (Puzzle.levelManager.isGateAvailable(gate))
				shadowResource = 0;
			else
				shadowResource = R.drawable.level_anubis_lock;

			// The first else pairs with the inner if and picks the complete border; the second
			// else pairs with this if, so gates outside GATE_1..GATE_BONUS or not fully complete
			// get no border.
			if (gate >= LevelInfo.GATE_1 && gate <= LevelInfo.GATE_BONUS && Puzzle.levelManager.allLevelsInGateComplete(gate))
				// this gate was cleared.
				if (Puzzle.levelManager.allLevelsInGatePerfect(gate))
					// the gate was cleared and all the levels were perfectly beaten.
					starsResource = R.drawable.gate_border_perfect;
				else
					starsResource = R.drawable.gate_border_complete;
			else
				starsResource = 0;

			MenuButton.create(
				this,
				currentLevelRowLayout,
				null,
				gateButtonResource,
				starsResource,
				GATE_NUMBER_RESOURCES[i],
				0,
				0,
				shadowResource,
				new View.OnClickListener() {
					public void onClick(View view) {
						openGate(gate);
					}
				}
			);
		}
		
		// settings button
		if (currentLevelRowLayout == null || currentLevelRowLayout.getChildCount() >= levelsPerRow) {
			currentLevelRowLayout = new LinearLayout(this);
			levelListLayout.addView(
				currentLevelRowLayout,
				new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT
				)
			);
		}
		MenuButton.create(
			this,
			currentLevelRowLayout,
			null,
			R.drawable.settings_button,
			0,
			0,
			0,
			0,
			0,
			new View.OnClickListener() {
				public void onClick(View view) {
					// go to to settings
					Intent i = new Intent(GateSelectActivity.this, SettingsActivity.class);
					startActivity(i);
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				}
			}
		);
	}

	private void showHint(int titleTextResource, int descriptionTextResource) {
		final HintView hintView = (HintView)findViewById(R.id.hint_view);
		hintView.show(titleTextResource, descriptionTextResource);
	}

	/**
	 * Runs only while the levels are unpurchased. It stores the current last unlocked gate on
	 * every call, so each newly unlocked gate nags once.
	 */
	private void showNag() {
		// Show the purchase screen when a new gate has been unlocked
		// since the last nag.
		if (!Puzzle.purchasedLevels) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			final int lastUnlockedGate = prefs.getInt("last_nag", 0);
			final int newUnlockedGate = Puzzle.levelManager.getLastUnlockedGate();
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("last_nag", newUnlockedGate);
			editor.commit();
			// A stored 0 means no earlier value, so the first run never nags. With a stored 2 and
			// a new 3, the purchase screen opens and 3 is kept.
			if (newUnlockedGate > lastUnlockedGate && lastUnlockedGate != 0) {
				Intent i = new Intent(this, PurchaseActivity.class);
				startActivityForResult(i, PURCHASE_ACTIVITY_REQUEST);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// display the splash screen on first startup
		if (Puzzle.showSplashScreen) {
			Intent i = new Intent(this, SplashScreenActivity.class);
			startActivity(i);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			// The shared flag is cleared so later creations of this activity skip the splash.
			Puzzle.showSplashScreen = false;
		}

		setContentView(R.layout.gate_select);

		GLSurfaceView glSurfaceView = (GLSurfaceView)findViewById(R.id.gl_surface);
		// GLSurfaceView requires the client version to be set before setRenderer, and
		// PuzzleRenderer needs an OpenGL ES 2 context.
		glSurfaceView.setEGLContextClientVersion(2);
		glSurfaceView.setRenderer(
			new PuzzleRenderer(
				Puzzle.textureManager,
				null,
				getResources().getDisplayMetrics().densityDpi
			)
		);

		// disable glow effects if we can on this phone. (Eg, Gingerbread and higher)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// setOverScrollMode exists only from Gingerbread on, hence the version check.
			ScrollView scrollView = (ScrollView)findViewById(R.id.scroll_view);
			scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}

		Button devButton = (Button)findViewById(R.id.button_development);
		devButton.setVisibility(View.GONE);
		devButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PopupMenu menu = new PopupMenu(GateSelectActivity.this, view);
				menu.inflate(R.menu.developer_menu);
				menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						return GateSelectActivity.this.onMenuItemClick(item);
					}
				});
				menu.show();
			}
		});

		// Setup IAB billing connection.
		iabAvailable = false;
		iabHelper = new IabHelper(this, IAB_KEY);
		iabHelper.enableDebugLogging(false);
		// The result arrives in onIabSetupFinished; until then iabAvailable stays false and
		// purchases show a hint.
		iabHelper.startSetup(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		((GLSurfaceView)findViewById(R.id.gl_surface)).onResume();

		showNag();
		// Rebuilt on each resume so returns from level play show current progress and unlocks.
		createButtons();

		// Volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Connect the client when the activity resumes.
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
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (iabHelper != null) {
			if (iabAvailable) {
				// Only a helper whose setup succeeded is disposed.
				iabHelper.dispose();
			}
			iabHelper = null;
		}

		// Disconnect the client when the activity is destroyed.
		Puzzle.playClientManager.disconnect();
	}

	private boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.level_reset_scores:
				Puzzle.levelManager.resetScores();
				// After the reset, a fresh LevelManager is built so the buttons below read the
				// reset state.
				Puzzle.levelManager = new LevelManager(getBaseContext());
				createButtons();
				return true;
			case R.id.level_cheat:
				Puzzle.levelManager.unlockAllLevels();
				createButtons();
				return true;
			case R.id.level_export_custom:
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				// Shares the level data as plain text through the system send chooser.
				sendIntent.putExtra(Intent.EXTRA_TEXT, Puzzle.levelManager.getLevelData());
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
				createButtons();
				return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A connection problem of the play client was resolved, reconnect.
		if (requestCode == PlayClientManager.REQUEST_RESOLUTION && resultCode == RESULT_OK) {
			Puzzle.playClientManager.connect(this, this);
		} else if (requestCode == PURCHASE_ACTIVITY_REQUEST) {
			// The purchase screen's result code is compared with the ordinal of
			// PurchaseResult.PURCHASE; any other result does nothing.
			if (resultCode == PurchaseActivity.PurchaseResult.PURCHASE.ordinal()) {
				startPurchase(IAB_LEVEL_SKU);
			}
		} else if (requestCode == IAB_PURCHASE_REQUEST) {
			// The helper turns this result into a call to onIabPurchaseFinished.
			if (iabHelper != null)
				iabHelper.handleActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onIabSetupFinished(IabResult result) {
		if (iabHelper == null || result.isFailure()) {
			Util.warning("failed to setup IAB");
		} else {
			ArrayList<String> skuList = new ArrayList<String>();
			skuList.add(IAB_LEVEL_SKU);
			skuList.add(IAB_EDITOR_SKU);
			// Owned purchases are requested for both SKUs; the answer arrives in
			// onQueryInventoryFinished.
			iabHelper.queryInventoryAsync(true, skuList, this);
			// Set after the query is queued, so purchase flows are allowed from now on.
			iabAvailable = true;
		}
	}

	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		if (iabHelper == null || result.isFailure()) {
			Util.warning("failed to get IAB inventory: " + result.getMessage());
		} else {
			// The levels SKU grants both flags, while the editor SKU grants only the editor.
			if (inventory.hasPurchase(IAB_LEVEL_SKU)) {
				Puzzle.purchasedLevels = true;
				Puzzle.purchasedEditor = true;
			}
			if (inventory.hasPurchase(IAB_EDITOR_SKU)) {
				Puzzle.purchasedEditor = true;
			}
			// Rebuilt so the purchase buttons reflect what the inventory reports.
			createButtons();
		}
	}

	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		if (iabHelper == null || result.isFailure()) {
			Util.warning("IAB purchase failed: " + result.getMessage());
			// Setup failure, a destroyed activity and a failed purchase all end in the same
			// warning and hint.
			showHint(0, R.string.purchase_failed);
		} else {
			// Matches isGatePurchased: buying the levels also unlocks the editor gate.
			if (purchase.getSku().equals(IAB_LEVEL_SKU)) {
				Puzzle.purchasedLevels = true;
				Puzzle.purchasedEditor = true;
			}
			if (purchase.getSku().equals(IAB_EDITOR_SKU)) {
				Puzzle.purchasedEditor = true;
			}
			createButtons();
		}
	}

	public void onLevelsUpdated(boolean levelsChanged) {
		// The buttons are rebuilt and the sync hint shown only when the sync actually changed
		// level data.
		if (levelsChanged) {
			createButtons();
			showHint(
				R.string.play_services_title,
				R.string.play_services_synced
			);
		}
	}

	public void onConnectionFailed(String errorText) {
		// A fixed failure hint is shown under the play services title.
		showHint(R.string.play_services_title, R.string.play_services_failed);
	}
}
