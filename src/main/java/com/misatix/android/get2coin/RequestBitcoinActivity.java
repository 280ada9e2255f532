/*
 * Displays the deposit address passed in the intent as text and draws a 512 × 512 QR code of its
 * "bitcoin:" URI pixel by pixel into a bitmap. An encoding failure is logged and only the text
 * remains.
 */
package com.misatix.android.get2coin;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Shows the wallet's bitcoin deposit address (extra btcAdr) as text and as a QR code of its
 * "bitcoin:" URI, for the payer to scan.
 */
public class RequestBitcoinActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_bitcoin);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String address = getIntent().getStringExtra("btcAdr");
        ((TextView) findViewById(R.id.btcAddress)).setText(address);
        try {
            // The "bitcoin:" prefix lets wallet apps that scan the code recognise it as a payment
            // address.
            BitMatrix matrix = new QRCodeWriter().encode("bitcoin:" + address, BarcodeFormat.QR_CODE, 512, 512);
            // RGB_565 suffices because every pixel is either black or white.
            Bitmap bmp = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.RGB_565);
            // Each matrix cell maps to one pixel: set cells black, the rest white.
            for (int x = 0; x < matrix.getWidth(); x++)
                for (int y = 0; y < matrix.getHeight(); y++)
                    bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            ((ImageView) findViewById(R.id.qrImage)).setImageBitmap(bmp);
        } catch (WriterException e) {
            // The address text was set before encoding, so it stays visible without the image.
            XMPPTransfer.writeToLogFile("RequestBitcoinActivity: " + e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow simply closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
