/*
 * Robolectric tests of start-up state: what App yields from empty inputs, the two-level category
 * tree with its name map, and how the home screen routes notification extras. Extras given at
 * creation are handled during setup, and extras given later go through onNewIntent. JUnit runs
 * Stubs.quiesce after every test, failed ones too.
 */
package com.misatix.android.get2coin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void quiesce() throws InterruptedException {
        Stubs.quiesce();
    }

    @Test
    public void emptyHiddenValuesStayEmpty() {
        // App.xor over two empty arrays gives an empty string, whatever the number passed.
        assertEquals("", App.xor(new char[]{}, 20, new char[]{}));
        assertEquals("", App.ENCRYPT_NOTE_PW);
    }

    @Test
    public void categoriesHoldBothLevelsInFileOrder() {
        // A second-level key holds its parent's key before a slash, as "1/1" under "1", and
        // catNames maps that key to the same val the tree holds.
        Category first = FunctionChoiceActivity.categories.children.get(0);
        assertEquals("1", first.key);
        assertEquals("1/1", first.children.get(0).key);
        assertEquals(first.children.get(0).val, FunctionChoiceActivity.catNames.get("1/1"));
        assertEquals(0, FunctionChoiceActivity.sellerProfile.length());
    }

    @Test
    public void notificationExtrasOpenTheChatOrTheWallet() {
        // Both extras together make setup start ChatViewActivity, which gets the chat partner
        // unchanged.
        Intent chat = new Intent(App.getContext(), FunctionChoiceActivity.class).putExtra("EXTRA_CHAT_WITH", "abc")
                .putExtra("EXTRA_ID", 6);
        FunctionChoiceActivity home = Robolectric.buildActivity(FunctionChoiceActivity.class, chat).setup().get();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("abc", started.getStringExtra("EXTRA_CHAT_WITH"));

        // A later intent with clearance set reaches the same activity and opens the wallet screen
        // with currency 0.
        home.onNewIntent(new Intent().putExtra("clearance", true));
        started = shadowOf(home).getNextStartedActivity();
        assertEquals(OmegaActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("currency", -1));
    }
}
