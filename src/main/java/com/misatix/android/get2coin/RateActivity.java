package com.misatix.android.get2coin;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Rates the seller of a finished service purchase.
 */
public class RateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("issue 8");
    }
}
