package com.baipon.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import unnamed.AppLanguage;
import unnamed.RadioWebViewClient;

/** Starts MainActivity as the launcher would and drives the RadioWebViewClient it sets. */
@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    private MainActivity activity;
    private ShadowWebView web;
    private WebViewClient client;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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

        client.onPageStarted(activity.myWebView, MainActivity.SITE_URL, null);
        client.onReceivedError(activity.myWebView, request(MainActivity.SITE_URL, true), null);
        assertEquals(View.GONE, activity.loadingSpinner.getVisibility());
    }

    @Test
    public void bridgeScriptCarriesLanguageAndStatusTexts() {
        client.onPageFinished(activity.myWebView, MainActivity.SITE_URL);
        String script = web.getLastEvaluatedJavascript();
        assertTrue(script.contains("window.appLanguage = 'en';"));
        assertTrue(script.contains("'" + activity.getString(R.string.status_playing) + "'"));
        assertTrue(script.contains("'" + activity.getString(R.string.status_buffering) + "'"));
    }

    @Test
    public void mainFrameFailureShowsTheErrorPage() {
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
        assertFalse(client.shouldOverrideUrlLoading(activity.myWebView, request("https://radio.example/about", true)));
        assertFalse(client.shouldOverrideUrlLoading(activity.myWebView, request("https://m.Radio.example/", true)));

        for (String link : new String[] {"https://fakeradio.example/", "mailto:team@radio.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(activity.myWebView, request(link, true)));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(link), intent.getData());
        }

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
