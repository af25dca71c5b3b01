package com.baipon.radio;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.io.IOException;

import unnamed.RadioWebViewClient;

/**
 * Shows the radio site in a WebView, with a spinner over it while a page loads, and plays the
 * stations that the page picks with Android's own player.
 */
public final class MainActivity extends Activity {
    static final String SITE_URL = "https://radio.example/";

    // Public because RadioWebViewClient drives both.
    public WebView myWebView;
    public ProgressBar loadingSpinner;

    // The station playing or preparing; null when none is.
    MediaPlayer player;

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
        // The bridge script calls AndroidBridge; the error page's Retry button calls Android.
        myWebView.addJavascriptInterface(new Bridge(), "AndroidBridge");
        myWebView.addJavascriptInterface(new Retry(), "Android");
        myWebView.loadUrl(SITE_URL);
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    /** JavaScript calls arrive on a WebView thread, so each moves its work to the UI thread. */
    final class Bridge {
        // name and logo are taken from the page, but nothing in the app shows them.
        @JavascriptInterface
        public void playStream(String url, String name, String logo) {
            runOnUiThread(() -> play(url));
        }

        @JavascriptInterface
        public void pauseStream() {
            runOnUiThread(MainActivity.this::pause);
        }
    }

    final class Retry {
        @JavascriptInterface
        public void retry() {
            runOnUiThread(() -> myWebView.loadUrl(SITE_URL));
        }
    }

    private void play(String url) {
        releasePlayer();
        MediaPlayer next = new MediaPlayer();
        player = next;
        next.setOnPreparedListener(prepared -> {
            prepared.start();
            showStatus(R.string.status_playing);
        });
        // A stream that fails later is dropped like one that can't be opened.
        next.setOnErrorListener((failed, what, extra) -> {
            stopAfterFailure();
            return true;
        });
        try {
            next.setDataSource(url);
            showStatus(R.string.status_buffering);
            next.prepareAsync();
        } catch (IOException | RuntimeException e) {
            stopAfterFailure();
        }
    }

    private void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        } else {
            // Still preparing (or already paused): drop it, so that it can't start once ready.
            releasePlayer();
        }
        showStatus(R.string.status_paused);
    }

    private void stopAfterFailure() {
        releasePlayer();
        showStatus(R.string.status_paused);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Writes the player's state into the page's #play-status, where the bridge script reads it to
     * choose between pause and play.
     */
    private void showStatus(int text) {
        myWebView.evaluateJavascript("(function() {\n"
            + "    var status = document.getElementById('play-status');\n"
            + "    if (status) status.innerText = '" + getString(text) + "';\n"
            + "})();", null);
    }
}
