package com.drarenor.transitworld.main.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the page given by the extra "url". Links open in the same view.
 */
public class GenericWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Without a WebViewClient, link taps would leave for an external browser instead of
        // loading here.
        webView.setWebViewClient(new WebViewClient());
        // JavaScript is enabled for every page the url extra points to.
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
