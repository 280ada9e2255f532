/*
 * A TextView that shrinks or grows its font so the current text fits on one line across the view's
 * width. Each time it is measured, its text changes or its width changes, it binary-searches a
 * pixel size between 6 and 18 scaled units, using a separate Paint so that trial sizes never touch
 * the view's own paint.
 */
package com.misatix.android.get2coin;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class FontFitTextView extends AppCompatTextView {

    /**
     * Scratch copy of the view's paint, used only to measure trial sizes.
     */
    private Paint mTestPaint;

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    private void initialise() {
        mTestPaint = new Paint();
        mTestPaint.set(this.getPaint());
    }

    /*
     * Re size the font so the specified text fits in the text box
     * assuming the text box is the specified width.
     */
    private void refitText(String text, int textWidth)
    {
        if (textWidth <= 0)
            return;

        int targetWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
        // Bounds are scaled by font scale and density, e.g. fontScale 1 and density 2 give hi 36
        // px and lo 12 px, so the first trial size is 24 px.
        float hi = 18 * getResources().getConfiguration().fontScale * getResources().getDisplayMetrics().density;
        float lo = 6 * getResources().getConfiguration().fontScale * getResources().getDisplayMetrics().density;
        final float threshold = 0.5f; // How close we have to be

        // Recopied on each call so typeface and other paint settings match the view as it is now.
        mTestPaint.set(this.getPaint());

        // The loop stops once the interval is 0.5 px or narrower; lo always stays a size whose
        // measured width is below the target.
        while((hi - lo) > threshold) {
            float size = (hi+lo)/2;
            mTestPaint.setTextSize(size);
            if(mTestPaint.measureText(text) >= targetWidth)
                hi = size; // too big
            else
                lo = size; // too small
        }
        // Use lo so that we undershoot rather than overshoot
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec's size is used directly as the width, and the height from super is kept.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int height = getMeasuredHeight();
        refitText(this.getText().toString(), parentWidth);
        this.setMeasuredDimension(parentWidth, height);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        // Before layout the width is 0, so refitText returns at once and leaves the size
        // unchanged.
        refitText(text.toString(), this.getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Height-only changes skip the refit, because the size depends only on width.
        if (w != oldw) {
            refitText(this.getText().toString(), w);
        }
    }
}
