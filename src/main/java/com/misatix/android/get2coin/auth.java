package com.misatix.android.get2coin;

import android.net.Uri;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Sign-in to the cloud storages that file transfers use.
 */
public class auth {

    /** Set while a sign-in runs. */
    public static boolean mAuthIsRunning = false;

    /**
     * Exchanges the code in the redirect URL (…?code=…) for an access token of the Box cloud,
     * kept in the preference "boxAccessToken" (with "boxRefreshToken"). Runs in the background.
     */
    public static void Box_GetAccessToken(final String redirectUrl, boolean silent) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String code = Uri.parse(redirectUrl).getQueryParameter("code");
                    byte[] reply = code == null ? null : FileTransfer.request("https://api.box.com/oauth2/token",
                            ("grant_type=authorization_code&code=" + Uri.encode(code)).getBytes(StandardCharsets.UTF_8));
                    if (reply != null) {
                        JSONObject token = new JSONObject(new String(reply, StandardCharsets.UTF_8));
                        FileTransferActivity.putSharedPreferencesString("boxAccessToken", token.getString("access_token"));
                        FileTransferActivity.putSharedPreferencesString("boxRefreshToken", token.optString("refresh_token"));
                    }
                } catch (Exception e) {
                    XMPPTransfer.writeCloudTransferToLogFile("Box_GetAccessToken: " + e);
                } finally {
                    mAuthIsRunning = false;
                }
            }
        }, "Box_GetAccessToken").start();
    }
}
