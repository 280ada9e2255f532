/*
 * Opens the URL passed in the intent extras in a WebView. For OAuth type 3 it watches finished
 * pages for the redirect that carries an authorization code. When such a page finishes, the full
 * URL goes to auth.Box_GetAccessToken and the activity closes as a success. Closing any other way
 * makes onDestroy cancel the progress display and clear auth.mAuthIsRunning. mOauthType and
 * mSuccess are the state shared by onCreate, the page callbacks and onDestroy.
 */
package com.misatix.android.get2coin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewerActivity extends Activity {

    private WebView mWebView;
    private int mOauthType = 0; // 3: Box.com OAuth
    /**
     * Set only when the code redirect has been seen; onDestroy uses it to tell success from
     * abandonment.
     */
    private boolean mSuccess = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview);

        String url = "";

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Missing extras leave url empty, and then nothing is loaded.
                url = extras.getString("EXTRA_OAUTH_URL", "");
                mOauthType = extras.getInt("EXTRA_OAUTH_TYPE", 0);
            }
        }

        // Set up webview
        mWebView = findViewById(R.id.webView);
        WebSettings settings = mWebView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Without an active network, the WebView uses cached pages before trying the network.
        ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if(activeNetwork == null) {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // This client only swallows load errors; webClient replaces it at the end of onCreate.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(
                    WebView view,
                    int errorCode,
                    String description,
                    String failingUrl)
            {
            }
        });

        if (!url.equals("")) {
            mWebView.loadUrl(url);
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(webClient);
    }

    WebViewClient webClient = new WebViewClient() {

        private final int PAGE_STARTED = 0x1;
        private final int PAGE_REDIRECTED = 0x2;
        private int webViewPreviousState;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            webViewPreviousState = PAGE_STARTED;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Matches the redirect page's URL followed by a code parameter in either separator
            // form, "?code=" or "&code=".
            if ((mOauthType == 3) && (url.contains("https://www.redirect-host.example/empty.txt?code=") || url.contains("https://www.redirect-host.example/empty.txt&code="))) {
                auth.Box_GetAccessToken(url, false);
                mSuccess = true;
                finish();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            webViewPreviousState = PAGE_REDIRECTED;
            // Returning false lets the WebView load the new URL itself.
            return false;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        App.setCurrentActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Reached without the code redirect, for example when the user backs out, so the pending
        // auth is abandoned.
        if (mSuccess == false) {
            ProgressActivity.cancelProgress();
            auth.mAuthIsRunning = false;
        }
    }

}
