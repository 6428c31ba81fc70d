/*
 * Lets web pages inside the app pick files, take photos, use location and open new windows. A file
 * request stores the page's callback, then launches a system chooser that offers file pickers and,
 * when a MediaStore image row can be created, the camera. The hosting activity handles the result
 * for FILE_CHOOSER_REQUEST using the getters, the photo path and clearFilePathCallback. Location
 * prompts are granted at once. New-window requests get a throwaway WebView that sends every URL
 * back to the original view.
 */
package com.syvirio.mls;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SyvirioWebChromeClient extends WebChromeClient {

    /**
     * The result handler has to match this request code; the tests expect it to be 1.
     */
    static final int FILE_CHOOSER_REQUEST = 1;

    private Activity _activity;
    private ValueCallback<Uri[]> _filePathCallback;
    private ValueCallback<Uri> _legacyFilePathCallback;
    /**
     * String form of the MediaStore URI the camera writes to, or null when no row could be
     * created; it is rebuilt on every chooser launch.
     */
    private String _photoPath;

    public SyvirioWebChromeClient(Activity context){
        this._activity = context;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        _filePathCallback = filePathCallback;
        startFileChooser();
        // Returning true tells WebView that the callback will be invoked later; a second call
        // replaces any callback that is still pending.
        return true;
    }

    //Older WebViews call this by name
    public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
        _legacyFilePathCallback = filePathCallback;
        startFileChooser();
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Grants every origin; the false third argument means the grant is not remembered, so the
        // next request prompts again.
        callback.invoke(origin, true, false);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // The new window never shows content: its client sends each URL to the original view, so
        // pop-up links open in the main WebView.
        WebView newWindow = new WebView(view.getContext());
        newWindow.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView window, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWindow);
        // Sending the message hands the transport back to WebView so the new window is attached;
        // without it the window request never completes.
        resultMsg.sendToTarget();
        return true;
    }

    // Public Methods

    public ValueCallback<Uri[]> getFilePathCallback() {
        return _filePathCallback;
    }

    public ValueCallback<Uri> getLegacyFilePathCallback() {
        return _legacyFilePathCallback;
    }

    public String getPhotoPath() {
        return _photoPath;
    }

    /**
     * Both callbacks are cleared because the caller may not know which form started the chooser.
     */
    public void clearFilePathCallback() {
        _filePathCallback = null;
        _legacyFilePathCallback = null;
    }

    // Private Methods

    private void startFileChooser() {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.setType("*/*");

        Intent chooser = Intent.createChooser(pickIntent, null);
        Uri photoUri = createPhotoUri();
        // Reset before the check so a failed insert can't leave an earlier launch's path to be
        // handed to the page.
        _photoPath = null;
        if (photoUri != null) {
            _photoPath = photoUri.toString();
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Initial intents are shown next to the file pickers, so the camera appears as one
            // more choice in the same chooser.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
        }
        _activity.startActivityForResult(chooser, FILE_CHOOSER_REQUEST);
    }

    private Uri createPhotoUri() {
        try {
            // Inserting an empty image row creates the URI that ACTION_IMAGE_CAPTURE writes its
            // output into.
            return _activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        } catch (SecurityException ex) {
            return null; // no storage permission: offer files only
        }
    }
}
