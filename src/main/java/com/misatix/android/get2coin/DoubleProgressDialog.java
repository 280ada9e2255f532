/*
 * Builds an AlertDialog whose own vertical layout stacks a message, two horizontal progress bars
 * and a line of numbers. Each setter changes one bar and then calls showNumbers, which rebuilds
 * the numbers text from both bars and shows the second bar only while its max is above 0. Large
 * values are passed in already divided by a shift factor, and showNumbers multiplies them back in
 * long arithmetic for display.
 */
package com.misatix.android.get2coin;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A progress dialog with two bars, for example a file and the whole transfer. Values above an
 * int come divided by a shift factor, by which the shown numbers are multiplied back. With a max
 * of 0 a bar is indeterminate.
 */
public class DoubleProgressDialog extends AlertDialog {

    private final TextView mMessage, mNumbers;
    private final ProgressBar mBar, mSecondaryBar;
    /**
     * Factors by which the bars' int values are multiplied for display; 1 shows the values as
     * given.
     */
    private int mShift = 1, mSecondaryShift = 1;

    public DoubleProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, e.g. density 2.0 gives 32 px of padding on each side.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        mMessage = new TextView(context);
        mBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mSecondaryBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        mNumbers = new TextView(context);
        layout.addView(mMessage);
        layout.addView(mBar);
        layout.addView(mSecondaryBar);
        layout.addView(mNumbers);
        setView(layout);
        // Must run after the views exist: both bars start indeterminate, the second bar is hidden
        // and the numbers line is empty.
        setMax(0, 1);
        setSecondaryMax(0, 1);
    }

    public boolean isIndeterminate() {
        // Only the primary bar decides this; the secondary bar's state is not consulted.
        return mBar.getMax() == 0;
    }

    public int getMax() {
        return mBar.getMax();
    }

    public void setMax(int max, int shift) {
        // The shift is stored before showNumbers runs so the new factor already applies to the
        // displayed numbers.
        mShift = shift;
        mBar.setIndeterminate(max == 0);
        mBar.setMax(max);
        showNumbers();
    }

    public int getSecondaryMax() {
        return mSecondaryBar.getMax();
    }

    public void setSecondaryMax(int max, int shift) {
        mSecondaryShift = shift;
        mSecondaryBar.setIndeterminate(max == 0);
        mSecondaryBar.setMax(max);
        showNumbers();
    }

    public void setProgress(int progress) {
        mBar.setProgress(progress);
        showNumbers();
    }

    public void setSecondaryProgress(int progress) {
        mSecondaryBar.setProgress(progress);
        showNumbers();
    }

    @Override
    public void setMessage(CharSequence message) {
        // Writes into this dialog's own TextView instead of the AlertDialog message area, so the
        // text sits above the bars.
        mMessage.setText(message);
    }

    private void showNumbers() {
        String text = "";
        if (mBar.getMax() > 0)
            text = (long) mBar.getProgress() * mShift + " / " + (long) mBar.getMax() * mShift;
        if (mSecondaryBar.getMax() > 0)
            text += (text.isEmpty() ? "" : "\n") + (long) mSecondaryBar.getProgress() * mSecondaryShift
                    + " / " + (long) mSecondaryBar.getMax() * mSecondaryShift;
        mNumbers.setText(text);
        // A max of 0 removes the second bar from the layout (GONE), so an indeterminate second bar
        // is never seen.
        mSecondaryBar.setVisibility(mSecondaryBar.getMax() > 0 ? android.view.View.VISIBLE : android.view.View.GONE);
    }
}
