/*
 * Looks up camera names and facing for a WebRTC capturer by checking whether it is a Camera1 or
 * Camera2 capturer and asking the matching enumerator; other capturer types get fixed fallback
 * values.
 */
package org.webrtc;

import com.misatix.android.get2coin.App;

public class CamName {

    public static String getName(CameraVideoCapturer capturer) {
        if (capturer instanceof Camera1Capturer) return ((Camera1Capturer)capturer).getCameraName();
        if (capturer instanceof Camera2Capturer) return ((Camera2Capturer)capturer).getCameraName();
        // Other capturer types get the placeholder "?".
        return "?";
    }

    public static String[] getAllNames(CameraVideoCapturer capturer) {
        if (capturer instanceof Camera1Capturer) return new Camera1Enumerator(false).getDeviceNames();
        // The Camera2 enumerator needs an Android context, which comes from the app's static
        // getter.
        if (capturer instanceof Camera2Capturer) return new Camera2Enumerator(App.getContext()).getDeviceNames();
        return new String[0];
    }

    public static boolean isFrontFacing(CameraVideoCapturer capturer, String name) {
        if (capturer instanceof Camera1Capturer) return new Camera1Enumerator(false).isFrontFacing(name);
        if (capturer instanceof Camera2Capturer) return new Camera2Enumerator(App.getContext()).isFrontFacing(name);
        // Unknown capturer types are reported as front-facing.
        return true;
    }
}
