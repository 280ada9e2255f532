/*
 * Binds a list of ChatGroup entries to the rows of a chat picker list. Entries with neither
 * partnerId nor subtitle become a bare padded TextView. All others inflate chatgroup_row and show
 * a picture, a subtitle, an unseen-message eye and three status icons looked up per partner. Row
 * views are recycled through a ViewHolder stored as the view tag, so every property a row shows is
 * set again on each bind. Names are bolded where they contain the search text held in
 * ChatPickerActivity.mSearchText. A long press on the translate icon opens a menu that stores the
 * chosen target language in default shared preferences, under "lang" plus the partner id.
 */
package com.misatix.android.get2coin;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

class ChatGroupAdapter extends ArrayAdapter<ChatGroup> {
    /**
     * Caches the child views of one row so a recycled view needs no new lookups; for plain text
     * rows only name is set and the other view fields stay null.
     */
    public class ViewHolder {
        TextView name;
        TextView subtitle;
        ImageView contactPic;
        ImageView unseenEye;
        ImageView translate;
        ImageView encPW;
        ImageView chatAccess;
        String partnerId;
    }

    /**
     * Language codes offered in the translation menu. A code's menu id is its index plus one, and
     * id 0 means no translation, so this order fixes which code a click stores.
     */
    String[] deeplLangs = {"ar", "bg", "zh", "cs", "da", "nl", "en",
            "et", "fi", "fr", "de", "el", "hu", "id", "it", "ja", "ko",
            "lv", "lt", "no", "pl", "pt", "ro", "ru", "sk", "sl", "es", "sv", "tr", "uk"};

    @Override
    public int getItemViewType(int position) {
        // Type 0 is for entries with neither partnerId nor subtitle (plain text), type 1 for all
        // others; getView uses the same test, so a recycled view always carries the matching
        // holder.
        ChatGroup chatGroup = getItem(position);
        return chatGroup.partnerId != null || chatGroup.subtitle != null ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns, or the list could hand
        // back a recycled view of the wrong layout.
        return 2;
    }

    private boolean hasRegisteredPhonenumber;
    private boolean offerSelfieCheck;

    public ChatGroupAdapter(Context context, int resource, List<ChatGroup> chatGroups, boolean _offerSelfieCheck) {
        super(context, resource, chatGroups);
        this.offerSelfieCheck = _offerSelfieCheck;
        // Read once at construction, so a number registered later is seen only by a newly built
        // adapter.
        this.hasRegisteredPhonenumber = !XMPPPhonenumber.ReadPhonenumber().equals("");
    }

    @Override
    public boolean isEnabled(int position) {
        // Without a registered phone number the row at index 1 cannot be selected; getView also
        // greys that row out.
        return hasRegisteredPhonenumber || position != 1;
    }

    public View getView(int position, View view, final ViewGroup parent) {
        final ViewHolder viewHolder;
        final ChatGroup chatGroup = getItem(position);
        // A fresh view is built only when none is recycled; otherwise the holder saved in the tag
        // is reused.
        if (view == null) {
            viewHolder = new ViewHolder();
            if (getItemViewType(position) == 0) {
                TextView textView = new TextView(getContext());
                view = textView;
                // setPadding takes pixels, not density-independent units.
                view.setPadding(8, 8, 8, 8);
                viewHolder.name = textView;
            } else {
                view = LayoutInflater.from(getContext()).inflate(R.layout.chatgroup_row, parent, false);
                viewHolder.name = view.findViewById(R.id.name);
                viewHolder.subtitle = view.findViewById(R.id.subtitle);
                viewHolder.contactPic = view.findViewById(R.id.contactpic);
                viewHolder.contactPic.setClipToOutline(true);  // this makes the rounded corners
                viewHolder.unseenEye = view.findViewById(R.id.unseenEye);
                viewHolder.translate = view.findViewById(R.id.translate);
                viewHolder.encPW = view.findViewById(R.id.encPW);
                viewHolder.chatAccess = view.findViewById(R.id.chatAccess);
            }
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.partnerId = chatGroup.partnerId;

        XMPPPhonenumber.ReadPhonenumber();

        // Background and alpha are set in both branches because a recycled view may still carry
        // the disabled look from another position.
        if (!isEnabled(position)) {
            view.setBackgroundColor(0x508090a0);
            view.setAlpha(0.8f);
        } else {
            view.setBackgroundColor(0);
            view.setAlpha(1f);
        }

        if (chatGroup.unseenCount > 0) {
            // The first case-insensitive match of the search text in the full label is bolded,
            // unseen-count suffix included. For example, search "an" on "Anna [3]" lowercases to
            // "anna [3]", matches at 0 and bolds characters 0 to 2.
            if (ChatPickerActivity.mSearchText != null && ChatPickerActivity.mSearchText.length() > 0) {
                Spannable spannable = new SpannableStringBuilder(chatGroup.displayName + " [" + chatGroup.unseenCount + "]");
                String lowerText = spannable.toString().toLowerCase();
                int matchStart = TextUtils.indexOf(lowerText, ChatPickerActivity.mSearchText.toLowerCase());
                if (matchStart >= 0)
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), matchStart, matchStart + ChatPickerActivity.mSearchText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                viewHolder.name.setText(spannable);
            } else {
                viewHolder.name.setText(chatGroup.displayName + " [" + chatGroup.unseenCount + "]");
            }
            // Red marks chats with unseen messages; the other branch sets black so a recycled row
            // loses the red.
            viewHolder.name.setTextColor(Color.RED);
        } else {
            if (ChatPickerActivity.mSearchText != null && ChatPickerActivity.mSearchText.length() > 0) {
                Spannable spannable = new SpannableStringBuilder(chatGroup.displayName);
                String lowerText = spannable.toString().toLowerCase();
                int matchStart = TextUtils.indexOf(lowerText, ChatPickerActivity.mSearchText.toLowerCase());
                if (matchStart >= 0)
                    spannable.setSpan(new StyleSpan(Typeface.BOLD), matchStart, matchStart + ChatPickerActivity.mSearchText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                viewHolder.name.setText(spannable);
            } else {
                viewHolder.name.setText(chatGroup.displayName);
            }
            viewHolder.name.setTextColor(Color.BLACK);
        }
        // Plain text rows have no other child views, so binding stops here.
        if (chatGroup.partnerId == null && chatGroup.subtitle == null) {
            return view;
        }
        if (chatGroup.partnerId == null) {  // "New Note" entry
            viewHolder.contactPic.setImageResource(R.drawable.newnote_p);
            // The icons are hidden rather than left alone, because a recycled row may have shown
            // them for a partner.
            viewHolder.encPW.setVisibility(View.GONE);
            viewHolder.chatAccess.setVisibility(View.GONE);
            viewHolder.translate.setVisibility(View.GONE);
        } else {
            // Made visible again for reused views. A blocked partner's picture takes precedence,
            // and a null or empty Uri falls back to the group or single-user drawable.
            viewHolder.contactPic.setVisibility(View.VISIBLE);
            if (chatGroup.partnerBlocked) {
                viewHolder.contactPic.setImageResource(R.drawable.user_profile_blocked);
            } else {
                if (chatGroup.contactPic != null && !chatGroup.contactPic.equals(Uri.EMPTY)) {
                    viewHolder.contactPic.setImageURI(chatGroup.contactPic);
                } else {
                    viewHolder.contactPic.setImageResource(chatGroup.isGroup ? R.drawable.user_group : R.drawable.user_profile);
                }
            }
            // Field 16 of the contact record picks the end-to-end icon: non-empty shows e2e_on. If
            // field 19 is true while field 16 is empty, the icon is dimmed to alpha 111 of 255 and
            // disabled.
            String password = XMPPTransfer.getStringFromContactDBbyUserid(chatGroup.partnerId, 16);
            final boolean msgsEnc = XMPPTransfer.getBoolFromContactDBbyUserid(chatGroup.partnerId, 19);
            viewHolder.encPW.setVisibility(View.VISIBLE);
            viewHolder.encPW.setImageResource((password != null && password.length() > 0 ? R.drawable.e2e_on : R.drawable.e2e_off));
            if (msgsEnc && (password == null || password.length() == 0)) {
                viewHolder.encPW.setImageAlpha(111);
                viewHolder.encPW.setEnabled(false);
            } else {
                viewHolder.encPW.setImageAlpha(255);
                viewHolder.encPW.setEnabled(true);
            }

            // A non-empty field 15 shows the closed padlock; otherwise the open one.
            String pW = XMPPTransfer.getStringFromContactDBbyUserid(chatGroup.partnerId, 15);
            viewHolder.chatAccess.setVisibility(View.VISIBLE);
            viewHolder.chatAccess.setImageResource((pW != null && pW.length() > 0 ? R.drawable.padlock_closed : R.drawable.padlock_opened));

            // A missing or empty stored language shows translate_off.
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            viewHolder.translate.setVisibility(View.VISIBLE);
            final String langKey = "lang" + chatGroup.partnerId;
            String translationLang = preferences.getString(langKey, "");
            viewHolder.translate.setImageResource((translationLang.length() > 0 ? R.drawable.translate_on : R.drawable.translate_off));
            // A new listener is set on every bind so it captures this row's chatGroup, holder and
            // key, not those of an earlier position.
            viewHolder.translate.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // An empty partner id gets no menu, and returning false leaves the long press
                    // unhandled.
                    if (chatGroup.partnerId.equals(""))
                        return false;

                    IconContextMenu iconContextMenu = new IconContextMenu(getContext());
                    iconContextMenu.addItem(R.string.noTranslation, R.drawable.translate_off, 0, false);
                    Resources resources = getContext().getResources();
                    // The raw languages resource is read whole, then parsed as a JSON object that
                    // maps each code to the label shown in the menu.
                    InputStream inputStream = resources.openRawResource(R.raw.languages);
                    try {
                        // available() is only an estimate and may be 0, so 8192 bytes is the start
                        // size then. The buffer doubles whenever it fills, e.g. 8192 becomes 16384
                        // after 8192 bytes are read, so each read has room. Reading ends when read
                        // returns -1.
                        int arraySize = inputStream.available() == 0 ? 8192 : inputStream.available();
                        byte[] b = new byte[arraySize];
                        int length = 0, read;
                        while ((read = inputStream.read(b, length, b.length - length)) > 0)
                            if ((length += read) == b.length)
                                b = Arrays.copyOf(b, 2 * length);
                        inputStream.close();
                        // Bytes are decoded with the platform default charset.
                        String languageTable = new String(b, 0, length);
                        JSONObject languages = new JSONObject(languageTable);
                        // Ids start at 1 to line up with deeplLangs after the click handler
                        // subtracts one. A code missing from the JSON throws, leaving the menu
                        // with the items added before it.
                        int position = 1;
                        for (String OneLangCode : deeplLangs)
                            iconContextMenu.addItem(languages.getString(OneLangCode), R.drawable.imageedit, position++);
                    } catch (Exception e) {
                        // language table unavailable: the menu keeps only the "no translation" entry
                    }
                    iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
                        public void onClick(int menuId) {
                            // Id 0 removes the stored language. Any other id maps back through
                            // deeplLangs and is stored upper-cased; e.g. id 7 gives index 6, "en",
                            // stored as "EN". The icon is updated here so the row reflects the
                            // choice without a rebind.
                            if (menuId == 0) {
                                preferences.edit().remove(langKey).apply();
                                viewHolder.translate.setImageResource(R.drawable.translate_off);
                            } else {
                                String newLang = deeplLangs[menuId - 1].toUpperCase();
                                preferences.edit().putString(langKey, newLang).apply();
                                viewHolder.translate.setImageResource(R.drawable.translate_on);
                            }
                        }
                    });
                    Dialog dialog = iconContextMenu.createMenu(getContext().getString(R.string.translation),0);
                    dialog.show();
                    App.fixDlgStyle(dialog);
                    return true;
                }
            });
        }
        // Reached for both the new-note entry and partner rows; the eye is shown only while unseen
        // messages exist.
        viewHolder.subtitle.setText(chatGroup.subtitle);
        viewHolder.unseenEye.setVisibility(chatGroup.unseenCount > 0 ? View.VISIBLE : View.GONE);

        return view;
    }
}
