/*
 * Checks that the home screen, once created, has a wallet, and that its first five buttons,
 * clicked in order, each start the expected screen. After each test, Stubs.quiesce waits for the
 * app's worker threads.
 */
package com.misatix.android.get2coin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void quiesce() throws InterruptedException {
        Stubs.quiesce();
    }

    @Test
    public void homeScreenOpensEachFunction() {
        FunctionChoiceActivity home = Robolectric.buildActivity(FunctionChoiceActivity.class).setup().get();
        assertNotNull(App.wallet);
        // The layout's root is the first child of the content frame. The test takes its first five
        // children to be the buttons, in the order of expected.
        LinearLayout root = (LinearLayout) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        Class<?>[] expected = {OmegaActivity.class, FindServiceActivity.class, SellerActivity.class, TipActivity.class,
                MoreSettingsActivity.class};
        for (int i = 0; i < expected.length; i++) {
            ((Button) root.getChildAt(i)).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(expected[i].getName(), started.getComponent().getClassName());
        }
    }
}
