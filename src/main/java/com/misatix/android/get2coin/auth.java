package com.misatix.android.get2coin;

/**
 * Sign-in to the cloud storages that file transfers use.
 */
public class auth {

    /** Set while a sign-in runs. */
    public static boolean mAuthIsRunning = false;

    /** Exchanges the code in the redirect URL for an access token of the Box cloud. */
    public static void Box_GetAccessToken(String redirectUrl, boolean silent) {
        throw new UnsupportedOperationException("issue 12");
    }
}
