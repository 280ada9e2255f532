package com.misatix.android.get2coin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Robolectric's native runtime has no PDF renderer (pdfium), which PdfRenderer needs; a phone has
 * one. This host stand-in opens a file that is a PDF, counts its pages and renders each as a blank
 * white page; anything else is refused as the phone refuses it.
 */
@Implements(value = PdfProcessor.class, isInAndroidSdk = false)
public class ShadowPdfProcessor {
    private int pages;

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
        if (!pdf.startsWith("%PDF-"))
            throw new IOException("not a PDF");
        pages = pdf.split("/Type\\s*/Page\\b", -1).length - 1;
    }

    @Implementation
    protected int getNumPages() {
        return pages;
    }

    @Implementation
    protected void retainPage(int page) {
    }

    @Implementation
    protected void releasePage(int page) {
    }

    @Implementation
    protected int getPageWidth(int page) {
        return 612;
    }

    @Implementation
    protected int getPageHeight(int page) {
        return 792;
    }

    @Implementation
    protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean renderFormFields) {
        bitmap.eraseColor(Color.WHITE);
    }

    @Implementation
    protected void ensurePdfDestroyed() {
    }
}
