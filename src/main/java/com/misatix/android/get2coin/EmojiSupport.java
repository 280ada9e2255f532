package com.misatix.android.get2coin;

import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

/**
 * Emoticons in note texts (":)", ":(", ";)", ":D", "<3") shown as pictures.
 */
public class EmojiSupport {

    static final String[] EMOTICONS = {":)", ":(", ";)", ":D", "<3"};
    static final int[] EMO_IDS = {R.drawable.emo_smile, R.drawable.emo_sad, R.drawable.emo_wink, R.drawable.emo_laugh,
            R.drawable.emo_heart};

    /** The drawable of the first emoticon in the text, 0 when it has none. */
    public static int getFirstEmoId(String text) {
        int first = -1, id = 0;
        for (int i = 0; i < EMOTICONS.length; i++) {
            int pos = text == null ? -1 : text.indexOf(EMOTICONS[i]);
            if (pos >= 0 && (first < 0 || pos < first)) {
                first = pos;
                id = EMO_IDS[i];
            }
        }
        return id;
    }

    /**
     * The text with each emoticon drawn as a picture of size dp. toString() gives the text itself,
     * or, with keepText false, the text without its emoticons.
     */
    public static CharSequence getEmotifiedText(String text, int size, boolean keepText) {
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        int px = (int) (size * App.getContext().getResources().getDisplayMetrics().density);
        for (int i = 0; i < EMOTICONS.length; i++) {
            int pos = 0;
            while ((pos = sb.toString().indexOf(EMOTICONS[i], pos)) >= 0) {
                if (!keepText) {
                    sb.delete(pos, pos + EMOTICONS[i].length());
                    continue;
                }
                Drawable d = App.getContext().getDrawable(EMO_IDS[i]);
                d.setBounds(0, 0, px, px);
                sb.setSpan(new ImageSpan(d), pos, pos + EMOTICONS[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                pos += EMOTICONS[i].length();
            }
        }
        return sb;
    }
}
