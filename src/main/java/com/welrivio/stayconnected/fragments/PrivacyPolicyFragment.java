/*
 * Inflates the web-link layout and points its web view at an HTML page packaged in the app's
 * assets, so it loads with no network connection.
 */
package com.welrivio.stayconnected.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.views.WebViewFixed;

/**
 * Shows the app's privacy policy, a page bundled in the assets.
 */
public class PrivacyPolicyFragment extends WelriVioFragment {

    private static final String PRIVACY_POLICY_URL = "file:///android_asset/privacy_policy.html";

    /**
     * Takes no arguments, so no bundle is set.
     */
    public static PrivacyPolicyFragment newInstance() {
        return new PrivacyPolicyFragment();
    }

    @Override
    public String getTitle() {
        return "Privacy Policy";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weblink, container, false);
        WebViewFixed webView = (WebViewFixed) view.findViewById(R.id.webView);

        // The client shows this fragment's progress bar while the page loads.
        webView.setWebViewClient(webView.getWebViewClient(getProgressbar()));
        // The client is set before loadUrl, so the first load already drives the progress bar.
        webView.loadUrl(PRIVACY_POLICY_URL);

        return view;
    }
}
