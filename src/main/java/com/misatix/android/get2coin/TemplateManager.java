package com.misatix.android.get2coin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The templates of the note sheets: the background picture and the mask of the area that is
 * tinted with the note's colour. There is one template, used for every sheet type.
 */
public class TemplateManager {

    /** null when the template cannot be read. */
    public static Bitmap getSheetBitmap(Context context, int sheetType) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.sheet);
    }

    public static Bitmap getMaskBitmap(Context context, int sheetType) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.sheet_mask);
    }
}
