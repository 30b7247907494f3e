/*
 * Tests the gate screen as Android would launch it: the splash screen that shows only once, the 16
 * menu buttons and their images by lock state, buttons that open level lists or settings, the
 * purchase screen and its results, and the one-time nag when a gate opens. Static helpers flatten
 * the button rows, read the drawable resource a view was created from, click a button and read the
 * hint. purchaseScreenResult runs the purchase screen and passes its result code back through
 * receiveResult, which the other tests reuse.
 */
package com.beltarex.pharaohslock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The game's start, the splash screen, the gate buttons and the purchase screen. */
@RunWith(RobolectricTestRunner.class)
public class GateSelectActivityTest {

    @Before
    public void setUp() {
        PuzzleTestSupport.resetGame();
    }

    /** Starts the manifest's launcher activity, as Android does. */
    static GateSelectActivity launch() {
        // Takes the launch intent from the package manager and checks that it names
        // GateSelectActivity, so the test starts the same activity the launcher would.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.beltarex.pharaohslock");
        assertEquals(GateSelectActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(GateSelectActivity.class, launcher).setup().get();
    }

    /** The 16 menu buttons in order: tutorial, gates 1-12, bonus, editor, settings. */
    public static List<View> buttons(Activity activity) {
        // layout_levels holds rows, and each row's children are menu buttons, so flattening the
        // two levels gives the buttons in screen order.
        List<View> buttons = new ArrayList<View>();
        LinearLayout rows = activity.findViewById(R.id.layout_levels);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int b = 0; b < row.getChildCount(); b++)
                buttons.add(row.getChildAt(b));
        }
        return buttons;
    }

    public static int background(View menuButton) {
        ImageButton button = menuButton.findViewById(R.id.button);
        // getCreatedFromResId gives the drawable resource id the background was loaded from, which
        // the tests compare with R.drawable ids.
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    static int image(View menuButton, int id) {
        ImageView view = menuButton.findViewById(id);
        // Returns 0 for an empty image, so an assertion of 0 means nothing is drawn there.
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static void click(View menuButton) {
        menuButton.findViewById(R.id.button).performClick();
    }

    static String hint(Activity activity) {
        HintView hint = activity.findViewById(R.id.hint_view);
        return ((TextView) hint.getChildAt(1)).getText().toString();
    }

    /**
     * Iterates over a copy of the level map's values, so the loop does not depend on the map while
     * scores are set.
     */
    static void completeGate(int gate) {
        for (LevelInfo li : new ArrayList<LevelInfo>(Puzzle.levelManager.levels.values()))
            if (li.gate == gate)
                Puzzle.levelManager.setLevelStats(li, li.swaps, 1);
    }

    @Test
    public void startOpensSplashOnceAndShowsGateButtons() {
        // Forces the splash on; the first start opens it and clears the flag.
        Puzzle.showSplashScreen = true;
        GateSelectActivity activity = launch();
        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        assertFalse(Puzzle.showSplashScreen);
        System.out.println("The game came up: " + activity.getClass().getSimpleName() + " with "
            + buttons(activity).size() + " buttons");

        List<View> buttons = buttons(activity);
        assertEquals(16, buttons.size());
        assertEquals(R.drawable.tutorial_button, background(buttons.get(0)));
        assertEquals(R.drawable.gate_button_open, background(buttons.get(1)));
        assertEquals(R.drawable.gate_1, image(buttons.get(1), R.id.image_overlay2));
        assertEquals(0, image(buttons.get(1), R.id.image_center));
        assertEquals(R.drawable.gate_button_closed, background(buttons.get(2)));
        assertEquals(R.drawable.level_anubis_lock, image(buttons.get(2), R.id.image_center));
        // Button index equals gate number here because button 0 is the tutorial, so buttons 4 to
        // 12 are gates 4 to 12.
        for (int gate = 4; gate <= 12; gate++)
            assertEquals(R.drawable.gate_button_purchase, background(buttons.get(gate)));
        assertEquals(R.drawable.bonus_button_closed, background(buttons.get(13)));
        assertEquals(R.drawable.level_editor_button, background(buttons.get(14)));
        assertEquals(R.drawable.settings_button, background(buttons.get(15)));

        // A second start of the gate screen shows no splash.
        GateSelectActivity again = launch();
        // The flag was cleared by the first launch, so no activity starts.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void completedGateShowsBorderAndOpensNextGate() {
        // Completing gate 1 closes its button behind a perfect border and opens gate 2 without a
        // lock image.
        completeGate(1);
        List<View> buttons = buttons(launch());
        assertEquals(R.drawable.gate_button_closed, background(buttons.get(1)));
        assertEquals(R.drawable.gate_border_perfect, image(buttons.get(1), R.id.image_overlay1));
        assertEquals(R.drawable.gate_button_open, background(buttons.get(2)));
        assertEquals(0, image(buttons.get(2), R.id.image_center));
    }

    @Test
    public void splashClosesOnTapBackAndDelay() throws Exception {
        SplashScreenActivity tapped = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Tapping the image finishes the splash.
        tapped.findViewById(R.id.splash_img).performClick();
        assertTrue(tapped.isFinishing());

        ActivityController<SplashScreenActivity> back = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        back.get().onBackPressed();
        assertTrue(back.get().isFinishing());

        SplashScreenActivity waited = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Idling before any real time has passed leaves the splash open; after 2800 ms of wall
        // time the delayed close has run, so the splash delay must be shorter than that.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(waited.isFinishing());
        Thread.sleep(2800);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(waited.isFinishing());
    }

    @Test
    public void gatesOpenTheirLevelListsOrSayTheyAreLocked() {
        GateSelectActivity activity = launch();
        List<View> buttons = buttons(activity);

        // A locked gate starts nothing and explains itself in the hint.
        click(buttons.get(2));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.level_locked_gate), hint(activity));

        click(buttons.get(1));
        // Gate 1 opens its level list with the gate number and title as extras.
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(LevelSelectActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(1, list.getIntExtra("gate", -1));
        assertEquals("Gate 1", list.getStringExtra("title"));

        click(buttons.get(15));
        assertEquals(SettingsActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the purchase screen from the gate button, presses a button and hands its result back. */
    static void purchaseScreenResult(GateSelectActivity activity, int gateButton, int purchaseButton) {
        // Gate buttons that need buying start PurchaseActivity for a result.
        click(buttons(activity).get(gateButton));
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PurchaseActivity.class.getName(), intent.getComponent().getClassName());
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        // A button id of 0 means pressing Back instead of a button.
        if (purchaseButton != 0)
            purchase.findViewById(purchaseButton).performClick();
        else
            purchase.onBackPressed();
        assertTrue(purchase.isFinishing());
        // Passes the purchase screen's result code, a PurchaseResult ordinal, back to the gate
        // screen.
        shadowOf(activity).receiveResult(intent, shadowOf(purchase).getResultCode(), null);
    }

    @Test
    public void buyingAGateEndsInThePurchaseFailedHint() {
        GateSelectActivity activity = launch();
        // Choosing purchase ends with the purchase_failed hint; purchasedLevels stays false and
        // gate 4 keeps its purchase background.
        purchaseScreenResult(activity, 4, R.id.button_purchase);
        assertEquals(activity.getString(R.string.purchase_failed), hint(activity));
        assertFalse(Puzzle.purchasedLevels);
        assertEquals(R.drawable.gate_button_purchase, background(buttons(activity).get(4)));

        // The editor gate needs buying too.
        click(buttons(activity).get(14));
        assertEquals(PurchaseActivity.class.getName(),
            shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void cancelAndBackOnThePurchaseScreenStartNoPurchase() {
        GateSelectActivity activity = launch();
        // Both cancel and Back return ordinal 0, and neither starts a purchase or shows a hint.
        purchaseScreenResult(activity, 5, R.id.button_cancel);
        assertEquals("", hint(activity));
        purchaseScreenResult(activity, 6, 0);
        assertEquals("", hint(activity));
    }

    @Test
    public void newlyUnlockedGateNagsOnce() {
        // The controller keeps one activity alive, so pause and resume re-run its resume logic on
        // the same instance.
        ActivityController<GateSelectActivity> controller =
            Robolectric.buildActivity(GateSelectActivity.class).setup();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        completeGate(1);
        // The resume after gate 1 is completed starts the purchase screen as a nag; the next
        // resume starts nothing, so the nag shows once.
        controller.pause().resume();
        Intent nag = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), nag.getComponent().getClassName());

        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
