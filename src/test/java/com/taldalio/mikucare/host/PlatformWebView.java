/*
 * A Robolectric shadow that changes only how WebView.restoreState treats a null bundle.
 */
package com.taldalio.mikucare.host;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView, with restoreState(null) answering null as the platform's WebView does
 * (Robolectric's throws); a fragment's onViewStateRestored hands it null when there is no saved
 * state. Registered for every test in robolectric.properties, so there is one sandbox.
 */
@Implements(WebView.class)
public class PlatformWebView extends ShadowWebView {

    @Implementation
    @Override
    protected WebBackForwardList restoreState(Bundle inState) {
        // A non-null bundle still reaches Robolectric's own implementation; only null now gives
        // null instead of the shadow's exception.
        return inState == null ? null : super.restoreState(inState);
    }
}
