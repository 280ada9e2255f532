package com.misatix.android.get2coin;

/**
 * A row of the contact picker. Contacts sort by their name.
 */
public class Contact implements Comparable<Contact> {
    public String displayName;
    public String phoneNumber;
    public String userId;
    public boolean blocked;
    public boolean isGroup;
    /** The rating: the sum of the ratings divided by their number, 0 when there is none. */
    public float secondsRating;
    public boolean checked;
    public int sharedCloudState;

    public Contact(String displayName, String phoneNumber, String userId, boolean blocked, boolean isGroup, float secondsRating) {
        this.displayName = displayName;
        this.phoneNumber = phoneNumber;
        this.userId = userId;
        this.blocked = blocked;
        this.isGroup = isGroup;
        this.secondsRating = secondsRating;
    }

    @Override
    public int compareTo(Contact other) {
        String a = displayName == null ? "" : displayName, b = other.displayName == null ? "" : other.displayName;
        return a.compareToIgnoreCase(b);
    }
}
