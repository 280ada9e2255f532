/*
 * Stand-in for the Jitsi Meet SDK's conference options (the SDK is not served here): the server,
 * room, user, token and feature flags of a conference.
 */
package org.jitsi.meet.sdk;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class JitsiMeetConferenceOptions {
    /**
     * Public fields here; the SDK keeps them private behind getters such as getRoom().
     */
    public final URL serverURL;
    public final String room;
    public final JitsiMeetUserInfo userInfo;
    public final String token;
    /**
     * Only boolean flags here; the SDK also accepts int and string flags.
     */
    public final Map<String, Boolean> featureFlags;

    private JitsiMeetConferenceOptions(Builder b) {
        serverURL = b.serverURL;
        room = b.room;
        userInfo = b.userInfo;
        token = b.token;
        featureFlags = b.featureFlags;
    }

    public static class Builder {
        private URL serverURL;
        private String room;
        private JitsiMeetUserInfo userInfo;
        private String token;
        private final Map<String, Boolean> featureFlags = new HashMap<>();

        public Builder setServerURL(URL url) {
            serverURL = url;
            return this;
        }

        public Builder setFeatureFlag(String flag, boolean value) {
            featureFlags.put(flag, value);
            return this;
        }

        public Builder setRoom(String room) {
            this.room = room;
            return this;
        }

        public Builder setUserInfo(JitsiMeetUserInfo userInfo) {
            this.userInfo = userInfo;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public JitsiMeetConferenceOptions build() {
            return new JitsiMeetConferenceOptions(this);
        }
    }
}
