/*
 * Shows a web page in a WebViewFixed, using a URL and title passed through newInstance.
 * onCreateView inflates the layout and calls loadWebLink, which sets up zooming and JavaScript and
 * may swap the URL for a document-viewer form before loading it. onPause and onResume pass the
 * lifecycle on to the WebView. onBackPressed lets the page's own history take the Back press
 * first.
 */
package com.welrivio.stayconnected.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.views.WebViewFixed;

public class WebLinkFragment extends WelriVioFragment implements OnBackPressedListener {
    private static final String ARG_WEBLINK_ID = "weblink_id";
    private static final String ARG_WEBLINK_URL = "weblink_url";
    private static final String ARG_WEBLINK_TITLE = "weblink title";
    private String mLinkUrl;
    private String mTitle;
    private WebViewFixed mWebView;

    @Override
    public String getTitle() {
        Log.d(App.getTag(),  "======== WebLink Title: " + mTitle);
        return mTitle;
    }

    public static WebLinkFragment newInstance(int itemId, String url, String title) {
        WebLinkFragment fragment = new WebLinkFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_WEBLINK_ID, itemId);
        args.putString(ARG_WEBLINK_URL, url);
        args.putString(ARG_WEBLINK_TITLE, title);
        // The fields are set directly as well, so getTitle already has the title before onCreate
        // runs.
        fragment.mTitle = title;
        fragment.mLinkUrl = url;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // The fields are reloaded from the arguments because a recreated fragment has only its
            // arguments, not the values newInstance set.
            mLinkUrl = getArguments().getString(ARG_WEBLINK_URL);
            mTitle = getArguments().getString(ARG_WEBLINK_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_weblink, container, false);
        mWebView = (WebViewFixed) view.findViewById(R.id.webView);

        // loadWebLink uses mWebView, so it has to run after the view lookup.
        loadWebLink(mLinkUrl);
        return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // WebView.onPause pauses extra page work such as animations while the fragment is not in
        // front.
        mWebView.onPause();
    }

    @Override
    public void onResume()
    {
        super.onStart();
        // mWebView is only set once the view exists, hence the null check.
        if (mWebView != null)
            mWebView.onResume();
        super.onResume();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadWebLink(String url) {
        Log.d(App.getTag(), "================ loadWebLink " + url);
        // Pinch zoom is on but the on-screen zoom buttons are hidden, and overview mode starts the
        // page zoomed out to fit its width.
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setUseWideViewPort(false);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);

        String newUrl = mWebView.mapUrlToDocumentViewer(url);
        // A null result means no mapping applies, so the original URL is kept.
        if (newUrl != null) url = newUrl;


        // The client is built around the progress bar from getProgressbar so that page loading can
        // be shown there.
        mWebView.setWebViewClient(mWebView.getWebViewClient(getProgressbar()));

        try {
            // Any exception from loadUrl is printed and the fragment stays on screen.
            mWebView.loadUrl(url);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The method returns true when it stepped back in the page history, and false so the caller
     * can handle Back normally when there is no history.
     */
    @Override
    public boolean onBackPressed() {
        boolean wasHandled = false;
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            wasHandled = true;
        }

        return wasHandled;
    }

}
