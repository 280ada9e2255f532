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

    /** Bitcoin arrived at a deposit address, as the stub server's blockchain side reports it. */
    static void depositTo(String address, long sat) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://payserver.example/stub/deposit?address=" + address
                + "&sat=" + sat).openConnection();
        if (c.getResponseCode() != 200)
            throw new IllegalStateException("deposit refused");
    }

    /** The stub server's chain mines n blocks. */
    static void mine(int n) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://blockchain.info/stub/mine?n=" + n).openConnection();
        if (c.getResponseCode() != 200)
            throw new IllegalStateException("mining refused");
    }

    /** Delivers the push messages the payment server has for the wallet, as the push service does. */
    static void deliverPushes(byte[] walletPubKey) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : walletPubKey)
            hex.append(String.format("%02x", b));
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://payserver.example/stub/push?wallet=" + hex).openConnection();
        String lines = new String(c.getInputStream().readAllBytes(), "UTF-8");
        for (String body : lines.split("\n"))
            if (!body.isEmpty())
                push("sender", "0", "body", body);
    }

    /**
     * A push message as Google Play services hands it to the app: a RECEIVE intent whose string
     * extras are the message's data, given to the app's Firebase messaging service.
     */
    static void push(String... keysAndValues) {
        android.content.Intent message = new android.content.Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "get2coin");
        for (int i = 0; i < keysAndValues.length; i += 2)
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        org.robolectric.Robolectric.buildService(MyFirebaseMessagingService.class).create().get().handleIntent(message);
    }

    /** Runs the notification service that a received note started, as Android does; the notification it posts. */
    static android.app.Notification noteNotification() {
        android.content.Intent started = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        org.junit.Assert.assertEquals(NotificationServiceNew.class.getName(), started.getComponent().getClassName());
        org.robolectric.Robolectric.buildService(NotificationServiceNew.class, started).create().startCommand(0, 1);
        return PushTest.notification((int) started.getLongExtra("EXTRA_ID", -1) + 13372344);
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
        long end = System.currentTimeMillis() + 120000;
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            boolean busy = false;
            for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
                if (e.getKey() != Thread.currentThread())
                    for (StackTraceElement f : e.getValue())
                        if (f.getClassName().startsWith("com.misatix.android.get2coin"))
                            busy = true;
            // what the threads posted to the main thread runs too
            shadowOf(Looper.getMainLooper()).idle();
            // quiet twice in a row: a thread that the main thread just started is running its code by then
            quiet = busy ? 0 : quiet + 1;
            if (quiet == 2)
                return;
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

    /**
     * The phone loses its connection: every HTTPS request fails as with no network, until the
     * returned Runnable brings the network back.
     */
    static Runnable networkDown() {
        javax.net.ssl.SSLSocketFactory real = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new javax.net.ssl.SSLSocketFactory() {
            java.net.Socket down() throws java.net.SocketException {
                throw new java.net.SocketException("Network is unreachable");
            }
            public java.net.Socket createSocket() throws java.io.IOException { return down(); }
            public java.net.Socket createSocket(java.net.Socket s, String host, int port, boolean close) throws java.io.IOException { return down(); }
            public java.net.Socket createSocket(String host, int port) throws java.io.IOException { return down(); }
            public java.net.Socket createSocket(String host, int port, java.net.InetAddress local, int localPort) throws java.io.IOException { return down(); }
            public java.net.Socket createSocket(java.net.InetAddress host, int port) throws java.io.IOException { return down(); }
            public java.net.Socket createSocket(java.net.InetAddress host, int port, java.net.InetAddress local, int localPort) throws java.io.IOException { return down(); }
            public String[] getDefaultCipherSuites() { return new String[0]; }
            public String[] getSupportedCipherSuites() { return new String[0]; }
        });
        return () -> HttpsURLConnection.setDefaultSSLSocketFactory(real);
    }

    /** The phone's network does not reach the internet. */
    static void offline() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) App.getContext()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), org.robolectric.shadows.ShadowNetworkCapabilities.newInstance());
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
        // The app's crash handler ends the process, which here would end every later test too:
        // a worker thread's exception is logged, and the test that waits on that thread fails.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            System.err.println("CRASH in " + thread.getName());
            e.printStackTrace();
        });
        await("the server's keys", 20000, () -> App.coinagePubkey != null && App.coinagePubkey.length == 32);
        App.XMPPGlobals.setMyXmppUserid(userid);
    }

    /** A number registered at the registration server: {userid, jid, password, access key}, its XMPP account made. */
    static String[] account(String number) {
        String code = XMPPPhonenumber.SendHttpsRequest(XMPPPhonenumber.registryUrl("get_authcode.php", number), null, true);
        String[] account = XMPPPhonenumber.SendHttpsRequest(XMPPPhonenumber.registryUrl("register.php", number)
                + "&authcode=" + code, null, true).split("#");
        org.junit.Assert.assertEquals(4, account.length);
        return account;
    }

    /** This phone is now the user of the account (as its registration stores it), logged out of any other. */
    static void become(String[] account, String number) throws InterruptedException {
        XMPPTransfer.CloseConnection(number);
        registerUser(account[0]);
        App.XMPPGlobals.setMyXmppJid(account[1]);
        App.XMPPGlobals.setMyXmppPW(account[2]);
        XMPPTransfer.putSharedPreferencesString_Cached("accesskey", account[3]);
        XMPPTransfer.putSharedPreferencesString_Cached("XmppPhoneNr", number);
    }

    /** The text of a QR code the app drew. */
    static String decodeQr(android.widget.ImageView view) throws Exception {
        android.graphics.Bitmap qr = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        return new com.google.zxing.qrcode.QRCodeReader().decode(new com.google.zxing.BinaryBitmap(
                new com.google.zxing.common.HybridBinarizer(new com.google.zxing.RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                java.util.Map.of(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
