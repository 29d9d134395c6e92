/*
 * Opens the address from the launching intent's "url" extra in a WebView that fills the activity,
 * with JavaScript and DOM storage enabled; no WebViewClient is set, and the page loads once in
 * onCreate.
 */
package com.qualavia.gachaanalyzer;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the account page given in the "url" extra.
 */
public final class AccountWebActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView view = new WebView(this);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        setContentView(view);
        view.loadUrl(getIntent().getStringExtra("url"));
    }
}
