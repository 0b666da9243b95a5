/*
 * Builds the modal's WebView and wires its clients to the manager and to the FendatorTabs
 * instance; create must run before getWebView returns anything. The plugin call given to create is
 * used on every page start to ask for the permissions that page needs, and the location flag that
 * check sets is what later permission and geolocation prompts read.
 */
package com.fendator.capacitor.plugin.tabs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.PluginCall;

/**
 * Creates and holds the modal's WebView. Its clients hand page loads, errors, progress, basic-auth
 * challenges, downloads and file chooser requests to the ModalViewManager.
 */
public class ModalWebViewHolder {
    private final ModalViewManager manager;
    private final Activity activity;
    /**
     * Null until create runs; each create replaces it.
     */
    private WebView webView;

    public ModalWebViewHolder(ModalViewManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    public WebView create(String userAgent, PluginCall call) {
        webView = new WebView(activity);
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are on for the pages opened in the modal.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUserAgentString(userAgent);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops the WebView from loading the url, so the manager's answer
                // decides whether navigation goes on.
                return manager.shouldCloseForUrl(request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The manager hears of the page first, then the url is checked against the
                // pattern, then permissions are requested for that url.
                manager.onPageStarted(url);
                manager.checkUrlPattern(url);
                FendatorTabs.Companion.getInstance().requestPermissionsIfNeeded(url, call);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                manager.onPageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures reach the manager; failed images or scripts are
                // ignored.
                if (request.isForMainFrame()) {
                    manager.onReceivedError(error.getDescription().toString(), request.getUrl().toString());
                }
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // true: the challenge stays unanswered, so it is cancelled
                if (manager.onReceivedHttpAuthRequest(view, handler, host, realm)) {
                    handler.cancel();
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress from 0 to 100 goes straight to the manager.
                manager.setLoadProgress(newProgress);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
                manager.openFileChooser(filePathCallback, params);
                // True tells the WebView the manager owns the chooser and must answer
                // filePathCallback later.
                return true;
            }

            // Only pages on the allow list get the camera and location (FendatorTabs keeps one list
            // for both, and notes a match for the page that started last).
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (FendatorTabs.Companion.getInstance().getNeedsLocationPermission()) {
                    // All resources the page asked for are granted together.
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // The last argument false means the answer is not kept, so the prompt comes again
                // next time.
                callback.invoke(origin, FendatorTabs.Companion.getInstance().getNeedsLocationPermission(), false);
            }
        });

        // Download details pass to the manager unchanged.
        webView.setDownloadListener(manager::onDownloadStart);
        return webView;
    }

    /**
     * Null before create; after several creates, the newest WebView.
     */
    public WebView getWebView() {
        return webView;
    }
}
