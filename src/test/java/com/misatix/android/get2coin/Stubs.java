package com.misatix.android.get2coin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.URL;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

/** Test helpers: the stub server's controls, and waiting for the app's worker threads. */
class Stubs {

    /** Bitcoin arrived for the wallet, as the stub server's blockchain side reports it. */
    static void deposit(byte[] walletPubKey, long sat) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : walletPubKey)
            hex.append(String.format("%02x", b));
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://payserver.example/stub/deposit?wallet=" + hex
                + "&sat=" + sat).openConnection();
        if (c.getResponseCode() != 200)
            throw new IllegalStateException("deposit refused");
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    static void await(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the app's worker threads to end, so none of them runs on into the next test's
     * application (which a process would never see).
     */
    static void quiesce() throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            boolean busy = false;
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
                if (e.getKey() != Thread.currentThread())
                    for (StackTraceElement f : e.getValue())
                        if (f.getClassName().startsWith("com.misatix.android.get2coin"))
                            busy = true;
            if (!busy)
                return;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** The phone's network reaches the internet (Robolectric's default network does not). */
    static void online() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) App.getContext()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The next activity the given one started of that class; the others it started before are passed over. */
    static android.content.Intent started(android.app.Activity from, Class<?> screen) {
        android.content.Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName()))
                return intent;
        throw new AssertionError(screen.getSimpleName() + " was not started");
    }

    /** A registered user: his XMPP userid, as the number registration stores it. */
    static void registerUser(String userid) throws InterruptedException {
        App.XMPPGlobals.setMyXmppUserid(userid);
        await("the server's keys", 20000, () -> App.coinagePubkey != null && App.coinagePubkey.length == 32);
    }
}
