package com.misatix.android.get2coin;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The overview of the transfer queue and its jobs.
 */
public class DashboardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("issue 12");
    }
}
