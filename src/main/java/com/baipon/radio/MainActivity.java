package com.baipon.radio;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import unnamed.RadioWebViewClient;

/** Shows the radio site in a WebView, with a spinner over it while a page loads. */
public final class MainActivity extends Activity {
    static final String SITE_URL = "https://radio.example/";

    // Public because RadioWebViewClient drives both.
    public WebView myWebView;
    public ProgressBar loadingSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        myWebView = findViewById(R.id.myWebView);
        loadingSpinner = findViewById(R.id.loadingSpinner);

        WebSettings settings = myWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The bridge script's toggleTheme keeps the chosen theme in localStorage.
        settings.setDomStorageEnabled(true);
        myWebView.setWebViewClient(new RadioWebViewClient(this));
        myWebView.loadUrl(SITE_URL);
    }
}
