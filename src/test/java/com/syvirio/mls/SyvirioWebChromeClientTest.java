/*
 * Robolectric tests for the chrome client that MainActivity installs on its WebView. They start
 * the file chooser, feed results back through the activity and check what the page's callback
 * receives: a picked file, null on cancel, or the camera's output URI when no data comes back.
 * They also cover granting location and sending a new window's loads to the main view.
 */
package com.syvirio.mls;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SyvirioWebChromeClientTest {

    private MainActivity _activity;
    private WebView _webView;
    private SyvirioWebChromeClient _client;
    private Uri[] _received;

    @Before
    public void setUp() {
        _activity = Robolectric.setupActivity(MainActivity.class);
        _webView = _activity.findViewById(R.id.activity_main_webview);
        // The cast works because MainActivity installs a SyvirioWebChromeClient on this WebView.
        _client = (SyvirioWebChromeClient) shadowOf(_webView).getWebChromeClient();
    }

    @Test
    public void pickedFileReachesPageAndCancelHandsNull() {
        // Null parameters are fine because onShowFileChooser never reads them.
        _client.onShowFileChooser(_webView, uris -> _received = uris, null);
        ShadowActivity.IntentForResult chooser = shadowOf(_activity).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        // createChooser wraps the pick intent, so it is read back from EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        Uri file = Uri.parse("content://files/listing.jpg");
        // receiveResult routes through the activity's result handling, which must pass the picked
        // URI to the page callback.
        shadowOf(_activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, _received);

        _client.onShowFileChooser(_webView, uris -> _received = uris, null);
        // The earlier chooser intent is reused as the result key; a cancel must pass null and
        // clear the stored callback.
        shadowOf(_activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(_received);
        assertNull(_client.getFilePathCallback());
    }

    @Test
    public void cameraResultHandsPagePhotoPath() {
        // A one-element array lets the lambda record the value it receives.
        Uri[] legacyReceived = new Uri[1];
        _client.openFileChooser(uri -> legacyReceived[0] = uri, "image/*", "camera");
        ShadowActivity.IntentForResult chooser = shadowOf(_activity).getNextStartedActivityForResult();
        // The camera entry exists only because the MediaStore insert succeeded under Robolectric.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(_client.getPhotoPath(), output.toString());

        // RESULT_OK without data means the camera was used, so the page gets the photo URI.
        shadowOf(_activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(output, legacyReceived[0]);

        _client.openFileChooser(uri -> legacyReceived[0] = uri, "image/*", "camera");
        // An Intent with no data URI takes the same photo-path fallback, and the callback is then
        // cleared.
        shadowOf(_activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        assertEquals(Uri.parse(_client.getPhotoPath()), legacyReceived[0]);
        assertNull(_client.getLegacyFilePathCallback());
    }

    @Test
    public void locationPromptIsGranted() {
        boolean[] granted = new boolean[1];
        // The lambda stands in for GeolocationPermissions.Callback and records the allow flag.
        _client.onGeolocationPermissionsShowPrompt(BuildConfig.HOST, (origin, allow, retain) -> granted[0] = allow);
        assertTrue(granted[0]);
    }

    @Test
    public void newWindowLoadsInMainWebView() {
        WebView.WebViewTransport transport = _webView.new WebViewTransport();
        // The message targets a main-looper handler so sendToTarget has somewhere to deliver the
        // transport.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(_client.onCreateWindow(_webView, false, true, message));

        WebView window = transport.getWebView();
        // Drives the new window's client directly: the URL must end up loaded in the main WebView.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://docs.example/flyer");
        assertEquals("https://docs.example/flyer", shadowOf(_webView).getLastLoadedUrl());
    }
}
