package com.misatix.android.get2coin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void quiesce() throws InterruptedException {
        Stubs.quiesce();
    }

    @Test
    public void emptyHiddenValuesStayEmpty() {
        assertEquals("", App.xor(new char[]{}, 20, new char[]{}));
        assertEquals("", App.ENCRYPT_NOTE_PW);
    }

    @Test
    public void preferenceHelpersGiveTheirDefaultsThenTheStoredValues() {
        assertEquals(-1, FileTransferActivity.getSharedPreferencesLong("none"));
        assertEquals("", FileTransferActivity.getSharedPreferencesString("none"));
        assertTrue(FileTransferActivity.getSharedPreferencesInt("none") < 0);
        assertNull(FileTransferActivity.getSharedPreferences("none"));
        FileTransferActivity.putSharedPreferences("key", new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, FileTransferActivity.getSharedPreferences("key"));
        // the app counted this start
        assertEquals(1, FileTransferActivity.getSharedPreferencesLong("numberOfAppStarts"));

        assertEquals("", XMPPTransfer.getSharedPreferencesString_Cached("none"));
        assertEquals(0, XMPPTransfer.getSharedPreferencesLong_Cached("none"));
        assertFalse(XMPPTransfer.getSharedPreferencesBoolean_Cached("none"));
        XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNr", "0049301234567");
        assertEquals("0049301234567", XMPPPhonenumber.ReadPhonenumber());
        // the cache writes through to the preferences file
        assertEquals("0049301234567", App.getContext().getSharedPreferences(XMPPTransfer.XMPP_PREFS, 0)
                .getString("XmppPhoneNr", null));
    }

    @Test
    public void logLinesAreWrittenOnlyWhenTheirSwitchIsOnOrForced() throws Exception {
        File log = App.getContext().getFileStreamPath(XMPPTransfer.LOG_FILE);
        log.delete();
        XMPPTransfer.enableWriteToLogFile = false;
        XMPPTransfer.enableWriteFCMToLogFile = true;
        XMPPTransfer.writeToLogFile("general off");
        XMPPTransfer.writeToLogFile("forced", true);
        XMPPTransfer.writeFCMToLogFile("push on");
        XMPPTransfer.writeMsgStatToLogFile("status off");
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertFalse(text.contains("general off"));
        assertTrue(text.contains("forced"));
        assertTrue(text.contains("push on"));
        assertFalse(text.contains("status off"));
    }

    @Test
    public void categoriesHoldBothLevelsInFileOrder() {
        Category first = FunctionChoiceActivity.categories.children.get(0);
        assertEquals("1", first.key);
        assertEquals("1/1", first.children.get(0).key);
        assertEquals(first.children.get(0).val, FunctionChoiceActivity.catNames.get("1/1"));
        assertEquals(0, FunctionChoiceActivity.sellerProfile.length());
    }

    @Test
    public void notificationExtrasOpenTheChatOrTheWallet() {
        Intent chat = new Intent(App.getContext(), FunctionChoiceActivity.class).putExtra("EXTRA_CHAT_WITH", "abc")
                .putExtra("EXTRA_ID", 6);
        FunctionChoiceActivity home = Robolectric.buildActivity(FunctionChoiceActivity.class, chat).setup().get();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("abc", started.getStringExtra("EXTRA_CHAT_WITH"));

        home.onNewIntent(new Intent().putExtra("clearance", true));
        started = shadowOf(home).getNextStartedActivity();
        assertEquals(OmegaActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("currency", -1));
    }
}
