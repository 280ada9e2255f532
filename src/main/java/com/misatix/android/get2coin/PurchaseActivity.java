/*
 * Shows a purchase screen with its action bar hidden, a web view for license or privacy text, and
 * an accept button. Touching the web view reveals the accept button once a touch ends with the
 * page scrolled to its bottom. The license and privacy handlers load locale-specific HTML from the
 * app's files directory into the same web view, falling back to a bundled raw resource. Accepting
 * or subscribing hides both the web view and the accept button.
 */
package com.misatix.android.get2coin;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class PurchaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.purchase);
        WebView webView = findViewById(R.id.webview);
        // Show the accept button once the page has been scrolled to its end
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Content height is in CSS pixels, so it is scaled by density before
                    // subtracting the view height and scroll offset. For example, content 1000 at
                    // density 2 gives 2000, minus height 1500 and scrollY 499 leaves 1, which is
                    // under 3, so the button appears.
                    if (Math.abs((double) (webView.getContentHeight() * getResources().getDisplayMetrics().density) - webView.getHeight() - webView.getScrollY()) < 3) {
                        findViewById(R.id.accept).setVisibility(View.VISIBLE);
                    }
                }
                // Returning false leaves the touch to the web view, so scrolling still works.
                return false;
            }
        });
    }

    public void onRestore(View view) {
    }




    public void onSubscribe(View view) {
        // Subscribing takes the same path as accepting and closes the viewer.
        onAccept(view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onLicense(View view) {
        WebView webView = findViewById(R.id.webview);
        TextView textViewMainInfo = findViewById(R.id.features);
        Button buttonLicense = findViewById(R.id.license);
        Button buttonPrivacy = findViewById(R.id.privacy);
        Button buttonAccept = findViewById(R.id.accept);
        // When the privacy button is gone, the tap closes the viewer and the accept button instead
        // of loading the license.
        if (buttonPrivacy.getVisibility() == View.GONE) {
            webView.setVisibility(View.GONE);
            buttonAccept.setVisibility(View.GONE);
        } else {
            String lang = getResources().getConfiguration().locale.toLanguageTag(); // "en-US"
            try {
                InputStream is;
                // The locale tag is appended to the file name, for example license.html.en-US; if
                // no such file exists, the raw resource is used.
                String localLicenseFile = getFilesDir().getAbsolutePath() + "/license.html."+lang;
                File lf = new File(localLicenseFile);
                if (lf.exists()) {
                    is = new BufferedInputStream(new FileInputStream(lf));
                } else {
                    is = getResources().openRawResource(R.raw.license);
                }
                // The buffer is sized from available(), with 8192 bytes used when the stream
                // reports zero.
                byte[] buffer = new byte[is.available()==0?8192:is.available()];
                while (is.read(buffer) != -1) ;
                is.close();
                // The bytes are decoded with the platform default charset, although loadData is
                // then told the text is UTF-8.
                String licenseText = new String(buffer);
                webView.loadData(licenseText,"text/html","UTF-8");
                webView.setVisibility(View.VISIBLE);
            } catch (Exception ignored) {
            }
        }
    }

    public void onPrivacy(View view) {
        WebView webView = findViewById(R.id.webview);
        TextView textViewMainInfo = findViewById(R.id.features);
        Button buttonLicense = findViewById(R.id.license);
        Button buttonPrivacy = findViewById(R.id.privacy);
        Button buttonAccept = findViewById(R.id.accept);
        // This mirrors onLicense, with the license button's visibility deciding whether the tap
        // closes the viewer or loads privacy.html for the locale.
        if (buttonLicense.getVisibility() == View.GONE) {
            webView.setVisibility(View.GONE);
            buttonAccept.setVisibility(View.GONE);
        } else {
            String lang = getResources().getConfiguration().locale.toLanguageTag(); // "en-US"
            try {
                InputStream is;
                String localLicenseFile = getFilesDir().getAbsolutePath() + "/privacy.html."+lang;
                File lf = new File(localLicenseFile);
                if (lf.exists()) {
                    is = new BufferedInputStream(new FileInputStream(lf));
                } else {
                    is = getResources().openRawResource(R.raw.privacy);
                }
                byte[] buffer = new byte[is.available()==0?8192:is.available()];
                while (is.read(buffer) != -1) ;
                is.close();
                String licenseText = new String(buffer);
                webView.loadData(licenseText,"text/html","UTF-8");
                webView.setVisibility(View.VISIBLE);
            } catch (Exception ignored) {
            }
        }
    }

    public void onAccept(View view) {
        View webView = findViewById(R.id.webview);
        View buttonAccept = findViewById(R.id.accept);
        // Both views are set to GONE, which also frees their layout space.
        webView.setVisibility(View.GONE);
        buttonAccept.setVisibility(View.GONE);
    }
}
