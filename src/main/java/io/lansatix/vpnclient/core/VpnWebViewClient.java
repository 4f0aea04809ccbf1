/*
 * Decides where link taps inside a web view go and logs page load errors. With stayInView false
 * and an activity present, taps are handed to another app through a view intent.
 */
package io.lansatix.vpnclient.core;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps links in the web view when stayInView is true, else opens them in the browser.
 */
public class VpnWebViewClient extends WebViewClient {
    private final Activity activity;
    private final boolean stayInView;

    public VpnWebViewClient(Activity activity, boolean stayInView) {
        this.activity = activity;
        this.stayInView = stayInView;
    }

    /**
     * Returning false lets the web view load the link itself; returning true means the tap is
     * handled here.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Without an activity there is nothing to start an intent from, so the link stays in the
        // view.
        if (stayInView || activity == null) {
            return false;
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
        return true;
    }

    /**
     * Errors are logged only; the web view shows its own error page.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        FileLogger.log("VpnWebViewClient", "onReceivedError( " + request.getUrl() + " ) -> "
                + error.getDescription());
    }
}
