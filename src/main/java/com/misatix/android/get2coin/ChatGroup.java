/*
 * Holds what one chat list row needs: display name, partner id, last-note and picture URIs, a
 * styled subtitle, an unseen count, and flags for a blocked partner and a group chat. The
 * constructor stores all eight values.
 */
package com.misatix.android.get2coin;

import android.net.Uri;
import android.text.Spannable;

class ChatGroup
{
    String displayName;
    String partnerId;
    Spannable subtitle;
    Uri contactPic;
    Uri lastNote;
    int unseenCount;
    boolean partnerBlocked;
    boolean isGroup;
    public ChatGroup(String displayName, String partnerId, Uri lastNote, Spannable subtitle, Uri contactPic, int unseenCount, boolean partnerBlocked, boolean isGroup)
    {
        this.displayName = displayName;
        this.partnerId = partnerId;
        this.lastNote = lastNote;
        this.subtitle = subtitle;
        this.contactPic = contactPic;
        this.unseenCount = unseenCount;
        this.partnerBlocked = partnerBlocked;
        this.isGroup = isGroup;
    }
}
