/*
 * Loads the notifications page in a JavaScript-enabled WebView once the view model emits
 * credentials, building the URL from those credentials and the phone's details. Page scripts reach
 * the app through the WebAppInterface bridge, whose callback opens the subscription page. A native
 * button asks the view model for device positioning, and the view model answers with the device to
 * open DevicePositioningActivity for. The view model is resumed on every onResume and told of
 * onDestroy before the superclass runs.
 */
package com.taldalio.mikucare.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.jakewharton.rxbinding2.view.RxView;
import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.InsideWebViewClient;
import com.taldalio.mikucare.models.Device;
import com.taldalio.mikucare.viewmodels.InfocenterViewModel;
import com.taldalio.mikucare.viewmodels.WebAppInterface;
import com.taldalio.mikucare.viewmodels.data.WebCredentials;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Locale;

import kotlin.Unit;

/**
 * The info centre's news and notices, a web page opened with the user's credentials; a page's
 * "choose plan" opens the subscription page.
 */
public class InfocenterActivity extends MikuActivity {
    private InfocenterViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_infocenter);

        viewModel = new InfocenterViewModel(application());

        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new InsideWebViewClient());
        // Page scripts run this on a background thread, so the subscription page is opened on the
        // main thread.
        webView.addJavascriptInterface(new WebAppInterface(() -> {
            runOnUiThread(() -> launchSubscriptionPage(null));
            return Unit.INSTANCE;
        }), "WebAppInterface");

        // Every credentials emission reloads the page, so new credentials replace whatever page is
        // showing.
        addDisposable(viewModel.creds()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(creds -> webView.loadUrl(infocenterUrl(creds))));

        addDisposable(RxView.clicks(findViewById(R.id.button_device_positioning))
                .subscribe(o -> viewModel.clickDevicePositioning()));
        addDisposable(viewModel.startDevicePositioningActivity()
                .subscribe(this::startDevicePositioningActivity));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching on resume also marks the new notifications read.
        viewModel.onResume();
    }

    @Override
    protected void onDestroy() {
        viewModel.onDestroy();
        super.onDestroy();
    }

    /**
     * The page takes the same query parameters as the info-centre notification count.
     */
    private String infocenterUrl(WebCredentials creds) {
        // appendQueryParameter encodes each value, so a token or model name with spaces or symbols
        // stays one parameter; language is the lowercase code of the default locale, such as en.
        return Uri.parse("https://api.mikucare.com/notifications").buildUpon()
                .appendQueryParameter("deviceId", creds.deviceId)
                .appendQueryParameter("mikujwtToken", creds.token)
                .appendQueryParameter("type", "android")
                .appendQueryParameter("model", Build.MODEL)
                .appendQueryParameter("osVersion", Build.VERSION.RELEASE)
                .appendQueryParameter("appVersion", "1.4.1")
                .appendQueryParameter("mfg", Build.MANUFACTURER)
                .appendQueryParameter("language", Locale.getDefault().getLanguage())
                .build()
                .toString();
    }

    private void startDevicePositioningActivity(Device device) {
        Intent intent = new Intent(this, DevicePositioningActivity.class);
        // The positioning screen gets only the device id rather than the Parcelable device, and
        // pairing_new_device false marks this as an existing device rather than setup.
        intent.putExtra("com.taldalio.mikucare.intent_device", device.realmGet$deviceId());
        intent.putExtra("com.taldalio.mikucare.pairing_new_device", false);
        startActivity(intent);
    }
}
