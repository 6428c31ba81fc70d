/*
 * Hosts the app as a single full-screen WebView that loads the portal start page and sends a
 * device description and any saved refresh token as request headers. On creation it configures the
 * WebView, removes every cookie, extends the user agent and wires in SyvirioWebViewClient and
 * SyvirioWebChromeClient before the first load. The RefreshToken value in the activity's private
 * preferences is shared with the web view client, which writes or removes it; every default load
 * here reads it. Lifecycle callbacks measure how long the activity stayed stopped to decide
 * whether to reload, and file chooser results are passed back to the chrome client.
 */
package com.syvirio.mls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * 3,600,000 ms; onRestart reloads the start page when the activity stayed stopped longer than
     * this.
     */
    private static final int BACKGROUND_TIMEOUT = 60 * (60 * 1000);//1 hour in milliseconds
    private WebView _webView;
    /**
     * Zero means no stop time is pending; onStop sets it and onRestart resets it to 0 after
     * checking it.
     */
    private long _enterBackgroundTime = 0;
    private SyvirioWebViewClient _webViewClient;
    private SyvirioWebChromeClient _webChromeClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        _webView = findViewById(R.id.activity_main_webview);
        _webViewClient = new SyvirioWebViewClient(this);
        _webChromeClient = new SyvirioWebChromeClient(this);

        // The client null-checks this field, so without it navigation simply shows no spinner.
        _webViewClient.LoadingSpinner = findViewById(R.id.progressBar);

        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(getBaseContext().getFilesDir().getPath());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Every creation starts with no cookies, so a session can only carry over through the
        // Refresh-Token header that LoadDefaultUrlIntoWebView sends; flush on newer releases
        // writes the removal to storage.
        CookieManager cookieManager = CookieManager.getInstance();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } else {
            cookieManager.removeAllCookie();
        }

        webSettings.setUserAgentString(getCustomUserAgentString());

        _webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        _webView.setWebViewClient(_webViewClient);
        _webView.setWebChromeClient(_webChromeClient);

        // The first load runs only after both clients are attached, so its navigations already
        // pass through them.
        LoadDefaultUrlIntoWebView();
    }

    @Override
    public void onStop() {
        super.onStop();
        _enterBackgroundTime = System.currentTimeMillis();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Example: stopped at t and restarted at t+3,700,000 gives a difference above 3,600,000,
        // so the start page reloads. A blank page, which onReceivedError leaves after a failed
        // load, also forces a reload whatever the elapsed time.
        if (_enterBackgroundTime != 0) {
            if ((System.currentTimeMillis() - _enterBackgroundTime) > BACKGROUND_TIMEOUT || "about:blank".equals(_webView.getUrl())) {
                LoadDefaultUrlIntoWebView();
            }
            _enterBackgroundTime = 0;
        }
    }

    @Override
    public void onBackPressed() {
        // Back moves through web history first, and the activity handles it only when no history
        // is left.
        if (_webView.canGoBack()) {
            _webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the chooser request code is handled, and only while the chrome client still holds a
        // pending callback in either the array form or the legacy single-Uri form.
        if (requestCode == SyvirioWebChromeClient.FILE_CHOOSER_REQUEST && (_webChromeClient.getFilePathCallback() != null || _webChromeClient.getLegacyFilePathCallback() != null)) {
            Uri result = null;

            if (resultCode == Activity.RESULT_OK) {
                // A successful result with no data string is taken as a camera capture and uses
                // the photo path the chrome client holds.
                if (data == null || data.getDataString() == null) { //camera
                    if (_webChromeClient.getPhotoPath() != null) {
                        result = Uri.parse(_webChromeClient.getPhotoPath());
                    }
                } else { //selected file
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        result = Uri.parse(dataString);
                    }
                }
            }

            // The pending callback always gets an answer, null when cancelled or empty, and is
            // then cleared so a later chooser starts without a stale callback.
            if (_webChromeClient.getFilePathCallback() != null) {
                _webChromeClient.getFilePathCallback().onReceiveValue(result == null ? null : new Uri[]{result});
            } else {
                _webChromeClient.getLegacyFilePathCallback().onReceiveValue(result);
            }
            _webChromeClient.clearFilePathCallback();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Private Methods

    private String getDeviceInfo() {
        // Builds JSON of the secure Android ID, a fixed OS name, manufacturer and model for the
        // Device-Id header; an empty string is returned if building it throws.
        JSONObject jsonObj = new JSONObject();

        String deviceInfo = "";

        try {
            jsonObj.put("id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            jsonObj.put("os", "Android");
            jsonObj.put("manufacture", android.os.Build.MANUFACTURER);
            jsonObj.put("model", android.os.Build.MODEL);
            deviceInfo = jsonObj.toString();
        } catch (JSONException ex) {
            // fall through with an empty device info string
        }

        return deviceInfo;
    }

    // Public Methods

    public void LoadDefaultUrlIntoWebView() {
        String urlTemplate = getString(R.string.app_url);
        // HOST and the app_id resource are the first and second format arguments of the app_url
        // template.
        String appUrl = String.format(urlTemplate, BuildConfig.HOST, getString(R.string.app_id));

        Map<String,String> headers = new HashMap<String,String>();
        headers.put("Device-Id", getDeviceInfo());

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        // SyvirioWebViewClient stores this value from auth redirects and removes it on sign-out;
        // an empty value means no header is sent.
        String refreshToken = sharedPref.getString("RefreshToken", "");
        if (!refreshToken.isEmpty()) {
            headers.put("Refresh-Token", refreshToken);
        }

        _webView.loadUrl(appUrl, headers);
    }

    private String getCustomUserAgentString() {
        // Appends a fixed marker to the WebView's default user agent instead of replacing it.
        String userAgentString = _webView.getSettings().getUserAgentString();
        userAgentString += " EdgeApp";
        return userAgentString;
    }



}
