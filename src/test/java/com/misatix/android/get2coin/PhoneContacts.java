/*
 * Answers queries for phone numbers with a list that tests fill, registering itself under the
 * contacts authority so app code querying phone numbers gets these rows. Tests call add, which
 * registers the provider while the list is still empty and then appends a row. Every query for the
 * phone content URI reads the same static list, in insertion order. Inserts, updates and deletes
 * change nothing.
 */
package com.misatix.android.get2coin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts app, which Robolectric does not have: its numbers with their names, as
 * the contacts provider answers a query for phone numbers. A phone's user fills it; here a test.
 */
public class PhoneContacts extends ContentProvider {
    /**
     * Each row holds number, display name and a raw contact id, in the column order that query
     * declares.
     */
    static final List<Object[]> phones = new ArrayList<>();

    static void add(String number, String name) {
        // Registration happens only while the list is empty, so the first add sets the provider up
        // and later adds reuse it.
        if (phones.isEmpty())
            Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        // The raw contact id is one more than the size before adding: the first entry gets 1, the
        // second 2.
        phones.add(new Object[]{number, name, (long) phones.size() + 1});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID});
        // Any other URI gets an empty cursor with the same three columns, not null.
        if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
            for (Object[] phone : phones)
                c.addRow(phone);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
