package com.misatix.android.get2coin;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the wallet's bitcoin deposit address (extra btcAdr) as text and as a QR code.
 */
public class RequestBitcoinActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("issue 7");
    }
}
