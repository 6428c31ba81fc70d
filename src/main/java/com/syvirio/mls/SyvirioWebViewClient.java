/*
 * Intercepts WebView navigations to handle sign-out, capture tokens from auth redirects, show a
 * spinner for in-app pages and hand some links to other apps. shouldOverrideUrlLoading tests the
 * cases in a fixed order, so sign-out wins over everything and an auth redirect on an app origin
 * wins over the plain internal-page check. It shares the RefreshToken preference with the activity
 * passed in and calls that activity's LoadDefaultUrlIntoWebView after sign-out, so the activity
 * must be a MainActivity.
 */
package com.syvirio.mls;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class SyvirioWebViewClient extends WebViewClient {

    /**
     * Public so MainActivity can attach the spinner after construction; null means it is never
     * shown or hidden.
     */
    public ProgressBar LoadingSpinner;

    private Activity _activity;

    public SyvirioWebViewClient(Activity context){
        this._activity = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // True tells the WebView this client dealt with the URL and the WebView should not load
        // it; false lets the load go on.
        boolean requestHandled = false;

        if (isSignoutUrl(url)) {
            CookieManager cookieManager = CookieManager.getInstance();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookies(null);
                cookieManager.flush();
            } else {
                cookieManager.removeAllCookie();
            }
            // commit writes the removal at once, so the reload that follows sends no Refresh-Token
            // header.
            _activity.getPreferences(Context.MODE_PRIVATE).edit().remove("RefreshToken").commit();
            ((MainActivity)this._activity).LoadDefaultUrlIntoWebView();

        } else if (isAuthFragment(url) && isAppHost(url)) {
            setRefreshToken(url);

            // The URL is reloaded with an Authorization header taken from its fragment, and the
            // original navigation is cancelled.
            addAuthHeaderToRequest(view, url);
            requestHandled = true;

        } else if (isInternalUrl(url)) {
            // Internal pages load normally; the spinner shown here is hidden again in
            // onPageFinished.
            if (LoadingSpinner != null) {
                LoadingSpinner.setVisibility(View.VISIBLE);
            }
        } else if (isNativeIntent(url)) {
            Context context = view.getContext();
            // Map links are rewritten before being handed to any app that takes ACTION_VIEW; with
            // no such app the link is dropped but still reported as handled.
            String nativeUrl = correctMapUrl(url);
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(nativeUrl));
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException ex) {
                // no app on this device opens this link
            }
            requestHandled = true;
        }

        return requestHandled;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (LoadingSpinner != null) {
            LoadingSpinner.setVisibility(View.GONE);
        }
    }


    @Override
    public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
        // The blank page lets MainActivity.onRestart notice the failure and reload the start page.
        view.loadUrl("about:blank");
        Toast.makeText(view.getContext(), "Your Internet Connection May not be active Or " + description, Toast.LENGTH_LONG).show();
    }

    // Private Methods

    private void setRefreshToken(String url) {
        // Example: for #access_token=abc&refresh_token=xyz&state=1 the text after the marker is
        // xyz&state=1, cut at the next & to xyz. A token not preceded by & is never found, so
        // nothing is stored.
        if (url.contains("&refresh_token=")) {
            String refreshToken = url.substring(url.indexOf("&refresh_token="));
            refreshToken = refreshToken.replace("&refresh_token=", "");
            if (refreshToken.contains("&")) {
                refreshToken = refreshToken.substring(0, refreshToken.indexOf("&"));
            }
            SharedPreferences sharedPref = _activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("RefreshToken", refreshToken);
            editor.commit();
        }
    }

    private void addAuthHeaderToRequest(WebView view, String url) {
        Map<String,String> headers = new HashMap<String,String>();
        // isAuthFragment has already confirmed the marker, so indexOf never returns -1 here; the
        // same example yields abc, and an empty token reloads with no Authorization header.
        String accessToken = url.substring(url.indexOf("#access_token="));
        accessToken = accessToken.replace("#access_token=", "");
        if (accessToken.contains("&")) {
            accessToken = accessToken.substring(0, accessToken.indexOf("&"));
        }
        if (!accessToken.isEmpty()) {
            headers.put("Authorization", "Bearer " + accessToken);
        }
        view.loadUrl(url, headers);
    }

    private boolean isAuthFragment(String url) {
        return url.contains("#access_token=");
    }

    private boolean isAppHost(String url) {
        Uri uri = Uri.parse(url);
        return matchesOrigin(uri, BuildConfig.HOST) || matchesOrigin(uri, BuildConfig.HOST_SSO);
    }

    /**
     * Scheme and host compare case-insensitively and ports exactly; getPort is -1 when no port is
     * written, so an explicit default port does not match a base without one.
     */
    private static boolean matchesOrigin(Uri uri, String base) {
        Uri baseUri = Uri.parse(base);
        return baseUri.getScheme() != null && baseUri.getScheme().equalsIgnoreCase(uri.getScheme())
               && baseUri.getHost() != null && baseUri.getHost().equalsIgnoreCase(uri.getHost())
               && baseUri.getPort() == uri.getPort();
    }

    private boolean isInternalUrl(String url) {
        // A case-insensitive prefix test on the raw strings, unlike isAppHost, which compares
        // parsed origins.
        return url.toLowerCase().startsWith(BuildConfig.HOST.toLowerCase())
               || url.toLowerCase().startsWith(BuildConfig.HOST_SSO.toLowerCase());
    }

    // Static Methods

    public static boolean isNativeIntent(String url) {
        // Matches by substring or scheme prefix, so .pdf anywhere in the URL, query included,
        // counts.
        return (url.contains("//bing.com/maps/default.aspx?Rtp=~adr.")
                || url.contains("//google.com/maps/dir//")
                || url.contains(".pdf")
                || url.startsWith("tel:")
                || url.startsWith("mailto:")
                || url.startsWith("sms:"));
    }

    public static String correctMapUrl(String url) {
        // Both direction link forms become the same daddr form, with the rest of the URL kept as
        // the destination; other URLs pass through unchanged.
        url = url.replace("//bing.com/maps/default.aspx?Rtp=~adr.", "//maps.google.com/maps?daddr=");
        url = url.replace("//google.com/maps/dir//", "//maps.google.com/maps?daddr=");
        return url;
    }

    private boolean isSignoutUrl(String url) {
        //Identity Sign Out
        return url.contains("wsignout1.0") && !url.contains("@DefaultMobileEntitlement");
    }

}
