package com.misatix.android.get2coin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app under Robolectric as a phone does: the Application, then the launcher Activity.
 * With the system property "taps" (comma-separated) it goes on from screen to screen: a click
 * handler (or a view's id) taps that button, "id=text" types into a field, "id@position" chooses
 * in a list, "menu@position" in the menu shown, "row@position" in the screen's list, "pick=file"
 * returns a file from the picker or camera the screen started, "register=number" registers the
 * own number as the settings screen does, "push=key:value;…" delivers a push message. Prints the
 * texts that the last screen shows, the notifications and a screen started from outside one, and
 * writes a PNG of it
 * (system property "screen", target/screen.png by default). Run by tools/start.sh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Stubs.online();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        String name = launchers.get(0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + RuntimeEnvironment.getApplication().getClass().getSimpleName() + " and " + name);
        // Each tap calls the screen's click handler of that name, as the button does, and opens
        // the screen it starts.
        Intent external = null;
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty())
                continue;
            if (tap.startsWith("register=")) {
                register(tap.substring("register=".length()));
                continue;
            }
            if (tap.startsWith("push=")) {
                // a push message as Google Play services hands it to the app: "key:value;key:value"
                Stubs.push(java.util.Arrays.stream(tap.substring(5).split(";")).flatMap(pair -> java.util.Arrays.stream(pair.split(":", 2)))
                        .toArray(String[]::new));
                Thread.sleep(Long.getLong("settle", 3000));
                shadowOf(Looper.getMainLooper()).idle();
                // a stored note starts the service that notifies it
                for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
                    if (NotificationServiceNew.class.getName().equals(service.getComponent().getClassName()))
                        Robolectric.buildService(NotificationServiceNew.class, service).create().startCommand(0, 1);
                System.out.println("Pushed " + tap.substring(5));
                // a screen the push opens (an incoming call) is the one the next taps reach
                Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (opened != null && opened.getComponent() != null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(opened.getComponent().getClassName());
                    // Robolectric's keyguard answers the call screen's dismiss request on an unlocked
                    // phone through a callback that the app leaves out (a phone accepts none), so the
                    // screen comes up over a locked keyguard
                    org.robolectric.shadows.ShadowKeyguardManager keyguard = shadowOf((android.app.KeyguardManager)
                            RuntimeEnvironment.getApplication().getSystemService(android.content.Context.KEYGUARD_SERVICE));
                    keyguard.setKeyguardLocked(true);
                    activity = Robolectric.buildActivity(screen, opened).setup().get();
                    keyguard.setKeyguardLocked(false);
                    System.out.println("Opened " + screen.getSimpleName());
                }
                continue;
            }
            if (tap.startsWith("pick=")) {
                // the picker or camera the screen started returns this file, as the system does
                shadowOf(activity).receiveResult(external, Activity.RESULT_OK,
                        new Intent().setData(android.net.Uri.fromFile(new java.io.File(tap.substring(5)).getAbsoluteFile())));
                Thread.sleep(Long.getLong("settle", 3000));
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("Picked " + tap.substring(5) + " for " + (external == null ? null : external.getAction()));
                continue;
            }
            if (tap.startsWith("row@")) {
                // a row of the screen's list
                android.widget.ListView list = activity.findViewById(R.id.list);
                list.performItemClick(list.getAdapter().getView(Integer.parseInt(tap.substring(4)), null, list),
                        Integer.parseInt(tap.substring(4)), 0);
                Thread.sleep(Long.getLong("settle", 3000));
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                    activity = Robolectric.buildActivity(screen, next).setup().get();
                    System.out.println("Chose row " + tap.substring(4) + ": " + screen.getSimpleName());
                } else
                    System.out.println("Chose row " + tap.substring(4));
                continue;
            }
            if (tap.startsWith("menu@")) {
                // an entry of the menu the screen shows
                android.widget.ListView menu = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
                menu.performItemClick(null, Integer.parseInt(tap.substring(5)), 0);
                shadowOf(Looper.getMainLooper()).idle();
                Intent started = shadowOf(activity).getNextStartedActivity();
                if (started != null)
                    external = started;
                System.out.println("Chose menu entry " + tap.substring(5));
                continue;
            }
            if (tap.contains("@")) {
                // choosing in a drop-down list of the screen: its id, then the position
                android.widget.Spinner list = activity.findViewById(activity.getResources().getIdentifier(tap.substring(0, tap.indexOf('@')),
                        "id", activity.getPackageName()));
                list.setSelection(Integer.parseInt(tap.substring(tap.indexOf('@') + 1)));
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("Chose " + list.getSelectedItem() + " in " + tap.substring(0, tap.indexOf('@')));
                continue;
            }
            if (tap.contains("=")) {
                // typing into a field of the screen: its id, then the text
                TextView field = activity.findViewById(activity.getResources().getIdentifier(tap.substring(0, tap.indexOf('=')), "id",
                        activity.getPackageName()));
                field.setText(tap.substring(tap.indexOf('=') + 1));
                System.out.println("Typed into " + tap.substring(0, tap.indexOf('=')));
                continue;
            }
            int id = activity.getResources().getIdentifier(tap, "id", activity.getPackageName());
            View button = id != 0 ? activity.findViewById(id) : withHandler(activity.getWindow().getDecorView(), tap);
            if (button != null)
                button.performClick();  // the view that has the handler, or a view by its id (a check box)
            else
                activity.getClass().getMethod(tap, View.class).invoke(activity, (View) null);
            Thread.sleep(Long.getLong("settle", 3000));
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                // another app's screen (a picker, the camera) stands for the result it gives
                if (next != null)
                    external = next;
                System.out.println("Tapped " + tap + (next == null ? "" : ": " + next.getAction()));
                continue;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(screen, next).setup().get();
            System.out.println("Tapped " + tap + ": " + screen.getSimpleName());
        }
        // the screen's worker threads get a moment, then what they posted runs
        Thread.sleep(Long.getLong("settle", 3000));
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        for (android.app.Notification n : shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications())
            System.out.println("  [Notification] " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (started != null && started.getComponent() != null)
            System.out.println("  [Started] " + started.getComponent().getShortClassName());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("screen", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file);
    }

    /**
     * Registers the own number as the settings screen does: a self-generated 555 number at once,
     * a real one after the SMS that the app sends to itself comes back to this phone.
     */
    static void register(String number) throws Exception {
        new XMPPPhonenumber(RuntimeEnvironment.getApplication()).StartPhonenumberverification(number, false,
                number.startsWith("555"), false, false);
        org.robolectric.shadows.ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
        Thread.sleep(200);
        for (int i = 0; i < 300 && App.mPhonenumberVerificationIsRunning; i++) {
            if (sms.getLastSentTextMessageParams() != null) {
                NumberTest.deliverSms(sms.getLastSentTextMessageParams().getDestinationAddress(), sms.getLastSentTextMessageParams().getText());
                sms.clearLastSentTextMessageParams();
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // the screen that the registration opens in a task of its own (the phone's account of the app) runs as on a phone
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null && started.getComponent() != null)
            Robolectric.buildActivity(XMPPAddAccountActivity.class, started).setup();
        System.out.println("Registered " + number + " as userid " + App.XMPPGlobals.getMyXmppUserid());
    }

    /** The view whose android:onClick names the handler, null when none shows it. */
    static View withHandler(View view, String handler) {
        try {
            Object info = org.robolectric.util.ReflectionHelpers.getField(view, "mListenerInfo");
            Object listener = info == null ? null : org.robolectric.util.ReflectionHelpers.getField(info, "mOnClickListener");
            if (listener != null && listener.getClass().getSimpleName().equals("DeclaredOnClickListener")
                    && handler.equals(org.robolectric.util.ReflectionHelpers.getField(listener, "mMethodName")))
                return view;
        } catch (RuntimeException e) {
            // a view without these fields has no declared handler
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withHandler(((ViewGroup) view).getChildAt(i), handler);
                if (found != null)
                    return found;
            }
        return null;
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
