/*
 * Robolectric tests for MainActivity, which drive its WebViewClient directly and check what the
 * WebView loaded and with which headers. They cover the start URL with its device and
 * refresh-token headers, saving tokens from the sign-in callback, sign-out, the loading spinner,
 * handing native links to other apps, load errors, the back button and reloading after a return
 * from the background. Each test starts from a freshly set-up activity.
 */
package com.syvirio.mls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.syvirio.mls")
public class MainActivityTest {

    /**
     * The default page; several tests expect a reset to land back here.
     */
    private static final String START_URL = BuildConfig.HOST + "/?appId=hays";

    private ActivityController<MainActivity> _controller;
    private MainActivity _activity;
    private WebView _webView;
    private WebViewClient _client;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the start URL is already loaded before each
        // test runs.
        _controller = Robolectric.buildActivity(MainActivity.class).setup();
        _activity = _controller.get();
        _webView = _activity.findViewById(R.id.activity_main_webview);
        // Taken from the shadow so tests can call shouldOverrideUrlLoading and the other callbacks
        // without a real page load.
        _client = shadowOf(_webView).getWebViewClient();
    }

    @Test
    public void startLoadsPortalWithDeviceInfoAndSavedRefreshToken() throws Exception {
        System.out.println("Loaded " + shadowOf(_webView).getLastLoadedUrl() + " " + shadowOf(_webView).getLastAdditionalHttpHeaders());
        assertEquals(START_URL, shadowOf(_webView).getLastLoadedUrl());
        // The Device-Id header carries a JSON object with at least os and model.
        JSONObject device = new JSONObject(shadowOf(_webView).getLastAdditionalHttpHeaders().get("Device-Id"));
        assertEquals("Android", device.getString("os"));
        assertEquals(android.os.Build.MODEL, device.getString("model"));
        // A fresh install has no saved token, so the header must be left out rather than sent
        // empty.
        assertFalse(shadowOf(_webView).getLastAdditionalHttpHeaders().containsKey("Refresh-Token"));
        assertTrue(_webView.getSettings().getUserAgentString().endsWith(" EdgeApp"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, _webView.getSettings().getMixedContentMode());
        assertFalse(_webView.getSettings().getAllowUniversalAccessFromFileURLs());

        // commit() writes synchronously, so the reload on the next line already sees the token.
        _activity.getPreferences(Context.MODE_PRIVATE).edit().putString("RefreshToken", "R1").commit();
        _activity.LoadDefaultUrlIntoWebView();
        assertEquals("R1", shadowOf(_webView).getLastAdditionalHttpHeaders().get("Refresh-Token"));
    }

    @Test
    public void signInSavesRefreshTokenAndReloadsWithBearerOnAppHostOnly() {
        String other = "https://other.example/#access_token=A&refresh_token=R";
        // Tokens in a fragment on any host other than HOST_SSO are ignored: nothing is saved and
        // nothing new is loaded.
        _client.shouldOverrideUrlLoading(_webView, other);
        assertEquals(START_URL, shadowOf(_webView).getLastLoadedUrl());
        assertEquals("", savedRefreshToken());

        // On the SSO host, refresh_token R is saved and the same URL is reloaded with "Bearer A"
        // built from access_token.
        String url = BuildConfig.HOST_SSO + "/cb#access_token=A&refresh_token=R&expires_in=60";
        assertTrue(_client.shouldOverrideUrlLoading(_webView, url));
        assertEquals("R", savedRefreshToken());
        assertEquals(url, shadowOf(_webView).getLastLoadedUrl());
        assertEquals("Bearer A", shadowOf(_webView).getLastAdditionalHttpHeaders().get("Authorization"));
    }

    @Test
    public void signOutClearsCookiesAndReloadsStartUnlessDefaultEntitlement() {
        _webView.loadUrl(BuildConfig.HOST + "/listing");
        // A sign-out carrying @DefaultMobileEntitlement is left alone, so the listing page stays
        // current.
        _client.shouldOverrideUrlLoading(_webView, BuildConfig.HOST_SSO + "/?wa=wsignout1.0&x=@DefaultMobileEntitlement");
        assertEquals(BuildConfig.HOST + "/listing", shadowOf(_webView).getLastLoadedUrl());

        CookieManager.getInstance().setCookie(BuildConfig.HOST, "session=1");
        _activity.getPreferences(Context.MODE_PRIVATE).edit().putString("RefreshToken", "R1").commit();
        // A plain sign-out clears cookies and the saved token, then reloads the start URL without
        // a Refresh-Token header.
        _client.shouldOverrideUrlLoading(_webView, BuildConfig.HOST_SSO + "/?wa=wsignout1.0");
        assertEquals(START_URL, shadowOf(_webView).getLastLoadedUrl());
        assertNull(CookieManager.getInstance().getCookie(BuildConfig.HOST));
        assertFalse(shadowOf(_webView).getLastAdditionalHttpHeaders().containsKey("Refresh-Token"));
    }

    @Test
    public void spinnerShowsForPortalLinksAndHidesWhenPageFinished() {
        View spinner = _activity.findViewById(R.id.progressBar);
        // Portal links return false so WebView loads them itself, but the spinner is shown first
        // and hidden by onPageFinished.
        assertFalse(_client.shouldOverrideUrlLoading(_webView, BuildConfig.HOST + "/listing"));
        assertEquals(View.VISIBLE, spinner.getVisibility());
        _client.onPageFinished(_webView, BuildConfig.HOST + "/listing");
        assertEquals(View.GONE, spinner.getVisibility());
        _client.shouldOverrideUrlLoading(_webView, BuildConfig.HOST_SSO + "/login");
        assertEquals(View.VISIBLE, spinner.getVisibility());
    }

    @Test
    public void nativeLinksOpenAsViewIntentsNotInWebView() {
        // Pairs of clicked URL and expected intent data; for example, bing's Rtp=~adr.1 Main St
        // becomes maps.google.com's daddr=1 Main St.
        String[][] links = {
            {"tel:5551234", "tel:5551234"},
            {"mailto:a@b.example", "mailto:a@b.example"},
            {"sms:5551234", "sms:5551234"},
            {"https://docs.example/flyer.pdf", "https://docs.example/flyer.pdf"},
            {"https://bing.com/maps/default.aspx?Rtp=~adr.1 Main St", "https://maps.google.com/maps?daddr=1 Main St"},
            {"https://google.com/maps/dir//1 Main St", "https://maps.google.com/maps?daddr=1 Main St"},
        };
        for (String[] link : links) {
            assertTrue(link[0], _client.shouldOverrideUrlLoading(_webView, link[0]));
            Intent started = shadowOf(_activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(link[1], started.getDataString());
        }
        // None of the links reached the WebView, which is still on the start URL.
        assertEquals(START_URL, shadowOf(_webView).getLastLoadedUrl());

        // With activity checking on, starting an intent that no app resolves throws in
        // Robolectric; the link must still be reported as handled.
        shadowOf(_activity.getApplication()).checkActivities(true);
        assertTrue(_client.shouldOverrideUrlLoading(_webView, "tel:5551234"));
    }

    @Test
    public void loadErrorShowsBlankPageAndToast() {
        // Error code -2 with its description: the WebView is blanked and the toast repeats the
        // description.
        _client.onReceivedError(_webView, -2, "net::ERR_NAME_NOT_RESOLVED", START_URL);
        assertEquals("about:blank", shadowOf(_webView).getLastLoadedUrl());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("net::ERR_NAME_NOT_RESOLVED"));
    }

    @Test
    public void backGoesBackInWebViewElseFinishes() {
        // Two history entries make canGoBack true once; after one goBack it is false, so the
        // second press finishes the activity.
        shadowOf(_webView).pushEntryToHistory(START_URL);
        shadowOf(_webView).pushEntryToHistory(BuildConfig.HOST + "/listing");
        _activity.onBackPressed();
        assertEquals(1, shadowOf(_webView).getGoBackInvocations());
        assertFalse(_activity.isFinishing());

        _activity.onBackPressed();
        assertTrue(_activity.isFinishing());
    }

    @Test
    public void returnFromBackgroundReloadsAfterAnHourOrOnBlankPage() {
        String listing = BuildConfig.HOST + "/listing";
        _webView.loadUrl(listing);
        // A 5-minute absence keeps the page, while 61 minutes resets to the start URL, so the
        // threshold lies between them.
        awayFor(Duration.ofMinutes(5));
        assertEquals(listing, shadowOf(_webView).getLastLoadedUrl());

        awayFor(Duration.ofMinutes(61));
        assertEquals(START_URL, shadowOf(_webView).getLastLoadedUrl());

        // A blank page is reloaded after only one minute away.
        _webView.loadUrl("about:blank");
        awayFor(Duration.ofMinutes(1));
        assertEquals(START_URL, shadowOf(_webView).getLastLoadedUrl());

        // With no committed page the URL is null; this step only checks that resuming does not
        // throw.
        ReflectionHelpers.setField(shadowOf(_webView), "originalUrl", null); // no page committed yet
        awayFor(Duration.ofMinutes(1));
    }

    // Private Methods

    private void awayFor(Duration time) {
        // Pause and stop, then restart and resume, mirror a trip to the background, with the clock
        // moved forward in between.
        _controller.pause().stop();
        ShadowSystemClock.advanceBy(time);
        _controller.restart().resume();
    }

    private String savedRefreshToken() {
        // The empty default tells "never saved" apart from any real token.
        return _activity.getPreferences(Context.MODE_PRIVATE).getString("RefreshToken", "");
    }
}
