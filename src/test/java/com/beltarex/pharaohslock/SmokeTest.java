package com.beltarex.pharaohslock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        GateSelectActivity a = Robolectric.buildActivity(GateSelectActivity.class).setup().get();
        LinearLayout levels = a.findViewById(R.id.layout_levels);
        assertTrue(levels.getChildCount() > 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), next.getComponent().getClassName());
    }
}
