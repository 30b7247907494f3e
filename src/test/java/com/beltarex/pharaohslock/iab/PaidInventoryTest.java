package com.beltarex.pharaohslock.iab;

import static org.junit.Assert.*;

import android.view.View;

import com.beltarex.pharaohslock.GateSelectActivity;
import com.beltarex.pharaohslock.GateSelectActivityTest;
import com.beltarex.pharaohslock.Puzzle;
import com.beltarex.pharaohslock.PuzzleTestSupport;
import com.beltarex.pharaohslock.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Test code alone makes the billing stand-in answer paid, through the store's record of owned SKUs. */
@RunWith(RobolectricTestRunner.class)
public class PaidInventoryTest {
    @Before
    public void setUp() {
        PuzzleTestSupport.resetGame();
        // OWNED_SKUS is static, so this entry lasts across activities until tearDown clears it.
        IabHelper.OWNED_SKUS.add("levels");
    }

    @After
    public void tearDown() {
        // Cleared so no later test in the same process sees the owned SKU.
        IabHelper.OWNED_SKUS.clear();
        PuzzleTestSupport.resetGame();
    }

    @Test
    public void ownedLevelsTakeThePurchaseStateOffGatesFourToTwelve() {
        GateSelectActivity activity = Robolectric.buildActivity(GateSelectActivity.class).setup().get();
        assertTrue(Puzzle.purchasedLevels);
        assertTrue(Puzzle.purchasedEditor);
        List<View> buttons = GateSelectActivityTest.buttons(activity);
        // Gates 4 through 12 inclusive is nine buttons, and reading index 12 needs the list to
        // hold at least 13 entries.
        for (int gate = 4; gate <= 12; gate++)
            assertEquals(R.drawable.gate_button_closed, GateSelectActivityTest.background(buttons.get(gate)));
    }
}
