/*
 * Hosts a web view for Care+ content and loads the view model's deep link only on a fresh
 * creation; the page and its history are saved and restored when the fragment is recreated. A
 * Compose paywall over the page is hidden only while the carePlus stream reports true, and its
 * button opens the subscription page. The chrome client's full-screen callback toggles the
 * window's full-screen and keep-screen-on flags. goBack lets the host send Back into the web
 * history.
 */
package com.taldalio.mikucare.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.fragment.app.FragmentActivity;

import com.taldalio.mikucare.R;
import com.taldalio.mikucare.libs.AnalyticsWebInterface;
import com.taldalio.mikucare.libs.InsideWebViewClient;
import com.taldalio.mikucare.ui.activities.MikuActivity;
import com.taldalio.mikucare.ui.v2.common.view.PayWallView;
import com.taldalio.mikucare.ui.views.VideoEnabledWebChromeClient;
import com.taldalio.mikucare.ui.views.VideoEnabledWebView;
import com.taldalio.mikucare.viewmodels.CarePlusViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class CarePlusFragment extends MikuFragment {
    private VideoEnabledWebView webView;
    private VideoEnabledWebChromeClient webChromeClient;

    private CarePlusViewModel viewModel;

    public static CarePlusFragment newInstance() {
        CarePlusFragment fragment = new CarePlusFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModel = new CarePlusViewModel(application());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_care_plus, container, false);

        webView = view.findViewById(R.id.webview);
        // JavaScript, script-opened windows and DOM storage are enabled, and the user agent is
        // replaced by a fixed string.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUserAgentString("Miku-Android");

        View nonVideoView = view.findViewById(R.id.view_non_video);
        ViewGroup videoView = view.findViewById(R.id.view_video);
        //make the paywall
        ComposeView paywall = view.findViewById(R.id.paywall);
        // The cast requires the host activity to be a MikuActivity. The callback's type expects a
        // return value, so null is returned.
        PayWallView.INSTANCE.setupPayWall(paywall, "Care+ is available with \nMiku Membership",() -> {
            // Launch the subscription page when the button is clicked
            ((MikuActivity) requireActivity()).launchSubscriptionPage("careplus");
            return null;
        });

        webChromeClient = new VideoEnabledWebChromeClient(nonVideoView, videoView, null, webView) {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
            }
        };

        webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
            @Override
            public void toggledFullscreen(boolean fullscreen) {
                // getActivity is null once the fragment is detached, and then the window is left
                // alone.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                    // OR sets the full-screen and keep-screen-on flags, and AND with the
                    // complement clears them. The flags only take effect once written back with
                    // setAttributes. Low profile dims the system bars while full screen is on.
                    if (fullscreen) {
                        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        activity.getWindow().setAttributes(attrs);
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    } else {
                        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        activity.getWindow().setAttributes(attrs);
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    }
                }
            }
        });
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(new InsideWebViewClient());

        // Page JavaScript can call AnalyticsWebInterface methods through a global object of that
        // name.
        webView.addJavascriptInterface(new AnalyticsWebInterface(getContext()), "AnalyticsWebInterface");

        addDisposable(viewModel.deepLink()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    // The link loads only on a fresh creation; after recreation the page comes
                    // from restoreState, and loading the link would replace it.
                    if (savedInstanceState == null) {
                        webView.loadUrl(s);
                    }
                }));
        //check if the user has carePlus
        addDisposable(viewModel.carePlus()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(carePlus -> paywall.setVisibility(carePlus ? View.GONE : View.VISIBLE)));

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the web view's state in the bundle that later reaches onCreateView and
        // onViewStateRestored.
        webView.saveState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after onCreateView, so the restored page is put back in place of a new deep-link
        // load.
        webView.restoreState(savedInstanceState);
    }

    public boolean goBack() {
        // Returns true when Back was used to move back in the web history, and false when the
        // caller should handle it.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
