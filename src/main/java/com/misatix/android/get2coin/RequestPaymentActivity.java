package com.misatix.android.get2coin;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Sends a payment to a contact, or requests one (extra isRequest), in the wallet's currency (extra currency).
 */
public class RequestPaymentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("issue 5");
    }
}
