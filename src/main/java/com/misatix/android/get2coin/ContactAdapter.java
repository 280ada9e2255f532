/*
 * Fills Android's built-in two-line rows from Contact objects and reuses recycled rows when the
 * list passes them in. A check mark, a star rating and dimming for blocked contacts all show in
 * the first line.
 */
package com.misatix.android.get2coin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The contact picker's list: name (with a check mark when marked, and the rating) over the number.
 * Each row is tagged with its contact.
 */
public class ContactAdapter extends ArrayAdapter<Contact> {

    public ContactAdapter(Context context, int resource, List<Contact> contacts) {
        super(context, resource, contacts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old text, which is why every field below is set again on each
        // call.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        Contact contact = getItem(position);
        TextView name = row.findViewById(android.R.id.text1);
        TextView number = row.findViewById(android.R.id.text2);
        String title = (contact.checked ? "\u2713 " : "") + contact.displayName;
        // The rating appears only when it is positive, with one decimal in the default locale; for
        // example, 4.0 shows as " ★ 4.0".
        if (contact.secondsRating > 0)
            title += String.format(" \u2605 %.1f", contact.secondsRating);
        name.setText(title);
        name.setAlpha(contact.blocked ? 0.4f : 1f);
        // A group's number line is set to empty rather than left alone, so a reused row does not
        // keep the last contact's number.
        number.setText(contact.isGroup ? "" : contact.phoneNumber);
        // The tag lets click handlers get the Contact straight from the row view.
        row.setTag(contact);
        return row;
    }
}
