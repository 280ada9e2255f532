package com.misatix.android.get2coin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

/**
 * Drawing the note sheets: the template tinted with the note's colour, and the note's drawing.
 */
public class DrawingHelpers {

    /**
     * The background with the masked area tinted: the note's hue at its target saturation, with
     * the background's brightness kept unless the note has solid colours.
     */
    public static Bitmap getSheetBitmap(DataAdapter dataAdapter, Bitmap background, Bitmap mask,
                                        DataAdapter.BotherMeNoteInfo info) {
        Bitmap sheet = background.copy(Bitmap.Config.ARGB_8888, true);
        float[] hsv = new float[3];
        for (int y = 0; y < sheet.getHeight(); y++) {
            for (int x = 0; x < sheet.getWidth(); x++) {
                boolean masked = mask == null || (x < mask.getWidth() && y < mask.getHeight()
                        && Color.alpha(mask.getPixel(x, y)) > 0);
                int pixel = sheet.getPixel(x, y);
                if (!masked || Color.alpha(pixel) == 0)
                    continue;
                Color.colorToHSV(pixel, hsv);
                int value = info.isSolidColor() ? 255 : (int) (hsv[2] * 255);
                sheet.setPixel(x, y, ChooseSheetColorActivity.getColorFromHSV(info.getHueValue() % 360,
                        info.getTargetSaturation(), value, Color.alpha(pixel)));
            }
        }
        return sheet;
    }

    /** Draws the strokes; they fade with the age of the note, down to a quarter after a month. */
    public static void drawPaths(Canvas canvas, List<Path> paths, long ageInDays, boolean antiAlias) {
        Paint paint = new Paint();
        paint.setAntiAlias(antiAlias);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.BLACK);
        paint.setAlpha((int) Math.max(64, 255 - ageInDays * 6));
        for (Path path : paths)
            canvas.drawPath(path, paint);
    }
}
