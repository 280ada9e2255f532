/* Stand-in for the Jitsi Meet SDK's broadcast events: their intent actions. */
package org.jitsi.meet.sdk;

public class BroadcastEvent {
    public enum Type {
        CONFERENCE_TERMINATED("org.jitsi.meet.CONFERENCE_TERMINATED"),
        CUSTOM_OVERFLOW_MENU_BUTTON_PRESSED("org.jitsi.meet.CUSTOM_OVERFLOW_MENU_BUTTON_PRESSED");

        private final String action;

        Type(String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }
    }
}
