/*
 * A WebView client whose only change is to let the web view load every navigation itself, so links
 * never leave it for another app.
 */
package com.taldalio.mikucare.libs;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps every link a page opens inside the web view instead of handing it to a browser.
 */
public class InsideWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return false;
    }
}
