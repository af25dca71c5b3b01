/*
 * Runs MainActivity under Robolectric and checks how it and its RadioWebViewClient behave. The
 * tests call the client's callbacks and the two JavaScript interfaces directly, then read back
 * what the shadow WebView recorded: the last loaded URL, the last evaluated script and the last
 * page loaded with a base URL. Player tests first register each stream with ShadowMediaPlayer.
 * They then idle the main looper, so work posted to the UI thread and the asynchronous prepare run
 * before the player's state is checked.
 */
package com.baipon.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import unnamed.AppLanguage;
import unnamed.RadioWebViewClient;

/** Starts MainActivity as the launcher would and drives the RadioWebViewClient it sets. */
@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    private static final String STATION_1 = "https://radio.example/one.mp3";
    private static final String STATION_2 = "https://radio.example/two.mp3";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView web;
    private WebViewClient client;

    /**
     * setup() takes the activity through create, start and resume, so onCreate has already set the
     * client and loaded SITE_URL; each test gets a fresh activity.
     */
    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = shadowOf(activity.myWebView);
        client = web.getWebViewClient();
    }

    @Test
    public void startsOnTheRadioSite() {
        assertEquals("https://radio.example/", web.getLastLoadedUrl());
        assertTrue(client instanceof RadioWebViewClient);
        assertTrue(activity.myWebView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.myWebView.getSettings().getDomStorageEnabled());
    }

    @Test
    public void spinnerShowsWhileAPageLoads() {
        client.onPageStarted(activity.myWebView, MainActivity.SITE_URL, null);
        assertEquals(View.VISIBLE, activity.loadingSpinner.getVisibility());
        client.onPageFinished(activity.myWebView, MainActivity.SITE_URL);
        assertEquals(View.GONE, activity.loadingSpinner.getVisibility());

        // The second load ends in an error rather than a finish, to show that an error also hides
        // the spinner.
        client.onPageStarted(activity.myWebView, MainActivity.SITE_URL, null);
        client.onReceivedError(activity.myWebView, request(MainActivity.SITE_URL, true), null);
        assertEquals(View.GONE, activity.loadingSpinner.getVisibility());
    }

    @Test
    public void bridgeScriptCarriesLanguageAndStatusTexts() {
        // onPageFinished makes the client evaluate its bridge script, which is then the last
        // evaluated JavaScript; under the default locale the language embedded in it is 'en'.
        client.onPageFinished(activity.myWebView, MainActivity.SITE_URL);
        String script = web.getLastEvaluatedJavascript();
        assertTrue(script.contains("window.appLanguage = 'en';"));
        assertTrue(script.contains("'" + activity.getString(R.string.status_playing) + "'"));
        assertTrue(script.contains("'" + activity.getString(R.string.status_buffering) + "'"));
        // Resuming from the master button must reach the native player through window.play.
        assertTrue(script.contains("window.play(currentStation, activeItem);"));
        assertTrue(script.contains("window.play(station, activeItem);"));
    }

    @Test
    public void mainFrameFailureShowsTheErrorPage() {
        // An error on a subresource such as an image must leave the current page in place, so no
        // data page is loaded; only a main-frame failure swaps in the error page.
        client.onReceivedError(activity.myWebView, request("https://radio.example/logo.png", false), null);
        assertNull(web.getLastLoadDataWithBaseURL());

        client.onReceivedError(activity.myWebView, request(MainActivity.SITE_URL, true), null);
        String page = web.getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains(activity.getString(R.string.signal_lost)));
        assertTrue(page.contains(activity.getString(R.string.error_message)));
        assertTrue(page.contains(">" + activity.getString(R.string.retry) + "</button>"));
        assertTrue(page.contains("Android.retry()"));
    }

    @Test
    public void onlySiteLinksStayInTheWebView() {
        // Host matching ignores case and accepts subdomains of radio.example.
        assertFalse(client.shouldOverrideUrlLoading(activity.myWebView, request("https://radio.example/about", true)));
        assertFalse(client.shouldOverrideUrlLoading(activity.myWebView, request("https://m.Radio.example/", true)));

        // fakeradio.example ends in the same letters but is another host, so a plain suffix test
        // on the host would wrongly keep it; it and a mailto link each go out as an ACTION_VIEW
        // intent for the same URI.
        for (String link : new String[] {"https://fakeradio.example/", "mailto:team@radio.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(activity.myWebView, request(link, true)));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(link), intent.getData());
        }

        // With checkActivities on, starting an activity that nothing resolves throws, which drives
        // the client into its toast path while the URL is still reported as handled.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.myWebView, request("https://elsewhere.example/", true)));
        assertEquals(activity.getString(R.string.cannot_open_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void languageIsEnglishByDefault() {
        assertEquals("en", AppLanguage.getLanguage(activity));
    }

    @Test
    @Config(qualifiers = "zh")
    public void languageFollowsTheAppLocale() {
        assertEquals("zh", AppLanguage.getLanguage(activity));
    }

    @Test
    public void bridgePlaysAStationAndANewOneReplacesIt() throws InterruptedException {
        MainActivity.Bridge bridge = (MainActivity.Bridge) web.getJavascriptInterface("AndroidBridge");
        // MediaInfo(60_000, 0) describes a 60-second stream with no preparation delay, so prepare
        // completes on the next looper idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATION_1), new MediaInfo(60_000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATION_2), new MediaInfo(60_000, 0));

        // The page calls in on another thread; the player is touched on the UI thread only.
        Thread page = new Thread(() -> bridge.playStream(STATION_1, "One", ""));
        page.start();
        page.join();
        // playStream only posts play to the UI thread, so no player exists until the main looper
        // runs.
        assertNull(activity.player);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer first = shadowOf(activity.player);
        assertEquals(State.STARTED, first.getState());
        assertTrue(web.getLastEvaluatedJavascript().contains("'" + activity.getString(R.string.status_playing) + "'"));

        // The test thread is the main thread here, so runOnUiThread runs play at once: the first
        // player is released and buffering is shown before this call returns, while starting still
        // waits for the idle below.
        bridge.playStream(STATION_2, "Two", "");
        assertEquals(State.END, first.getState());
        assertTrue(web.getLastEvaluatedJavascript().contains("'" + activity.getString(R.string.status_buffering) + "'"));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer second = shadowOf(activity.player);
        assertEquals(State.STARTED, second.getState());
        assertEquals(DataSource.toDataSource(STATION_2), second.getDataSource());

        controller.destroy();
        assertEquals(State.END, second.getState());
    }

    @Test
    public void bridgePausesThePlayer() {
        MainActivity.Bridge bridge = (MainActivity.Bridge) web.getJavascriptInterface("AndroidBridge");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATION_1), new MediaInfo(60_000, 0));
        // Idling lets the player reach STARTED, so pauseStream takes the pause branch instead of
        // releasing a player that is still preparing.
        bridge.playStream(STATION_1, "One", "");
        shadowOf(Looper.getMainLooper()).idle();

        bridge.pauseStream();
        assertEquals(State.PAUSED, shadowOf(activity.player).getState());
        assertTrue(web.getLastEvaluatedJavascript().contains("'" + activity.getString(R.string.status_paused) + "'"));
    }

    @Test
    public void aStreamThatFailsLeavesTheStatusOffPlaying() {
        MainActivity.Bridge bridge = (MainActivity.Bridge) web.getJavascriptInterface("AndroidBridge");
        String paused = "'" + activity.getString(R.string.status_paused) + "'";
        // addException makes setDataSource throw for this URL, so play catches it, leaves no
        // player and reports paused without ever preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STATION_1), new IOException("refused"));
        bridge.playStream(STATION_1, "One", "");
        assertNull(activity.player);
        assertTrue(web.getLastEvaluatedJavascript().contains(paused));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATION_2), new MediaInfo(60_000, 0));
        bridge.playStream(STATION_2, "Two", "");
        // Kept before the error because the error listener releases the player and clears the
        // activity's field.
        ShadowMediaPlayer preparing = shadowOf(activity.player);
        preparing.invokeErrorListener(1, 0);
        assertEquals(State.END, preparing.getState());
        assertTrue(web.getLastEvaluatedJavascript().contains(paused));
    }

    @Test
    public void retryLoadsTheSiteAgain() {
        // Loading another URL first means SITE_URL can only show up again through retry.
        activity.myWebView.loadUrl("about:blank");
        client.onReceivedError(activity.myWebView, request(MainActivity.SITE_URL, true), null);
        MainActivity.Retry android = (MainActivity.Retry) web.getJavascriptInterface("Android");
        android.retry();
        assertEquals(MainActivity.SITE_URL, web.getLastLoadedUrl());
    }

    /**
     * Only the URL and the main-frame flag vary; the other fields return fixed values: a GET with
     * a gesture, no redirect and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
