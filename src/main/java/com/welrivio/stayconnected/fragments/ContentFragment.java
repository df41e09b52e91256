/*
 * Shows a NavigationItem's HTML content in a web view. The item is put into the arguments and also
 * set directly by newInstance; onCreate reads it back from the arguments, and onSaveInstanceState
 * stores it again. loadContent wraps the content in a page based at the website root and installs
 * the web view's client with this fragment's progress bar. Back handling walks the web view's
 * history and rebuilds the generated page instead of navigating back to it.
 */
package com.welrivio.stayconnected.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.data.NavigationItem;
import com.welrivio.stayconnected.views.WebViewFixed;

public class ContentFragment extends WelriVioFragment implements OnBackPressedListener {

    private WebViewFixed mWebView;
    private static final String ARG_CONTENT = "content";
    /**
     * getTitle reads this without a null check, so it must be set before the title is asked for.
     */
    public NavigationItem mItem;

    // inherited
    public String getTitle() {

        Log.d(App.getTag(), "======== Content Title: " + mItem.getTitle());
        return mItem.getTitle();
    }

    public static ContentFragment newInstance(NavigationItem item) {
        ContentFragment fragment = new ContentFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CONTENT, item);
        // Set directly so getTitle works even before onCreate restores the item from the
        // arguments.
        fragment.mItem = item;
        fragment.setArguments(args);
        return fragment;
    }

    public ContentFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            mItem = (NavigationItem) getArguments().getSerializable(ARG_CONTENT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (mItem != null) {
            outState.putSerializable(ARG_CONTENT, mItem);
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View self = inflater.inflate(R.layout.fragment_content, container, false);
        // The settings below enable pinch zoom without buttons, turn off file access and turn on
        // JavaScript before the first load.
        mWebView = (WebViewFixed) self.findViewById(R.id.webView);

        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setUseWideViewPort(false);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setJavaScriptEnabled(true);

        this.loadContent();

        return self;
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    public void loadContent() {
        // The client comes from the web view itself and is handed this fragment's progress bar.
        mWebView.setWebViewClient(mWebView.getWebViewClient(getProgressbar()));
        String pageContent = mItem.getContent();

        String content = String
                .format("<html><head><link rel='stylesheet' type='text/css' href='file:///android_asset/news.css' /><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" /><base href=\"%s\"></head><body><div>%s</div></body></html>",
                        Common.getBaseWebsiteUrl() + "/", pageContent);

        try {
            // The history URL is news/ plus the item id; the base URL points at app assets, so the
            // stylesheet link resolves.
            mWebView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", "news/" + mItem.getId());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onBackPressed() {

        // canGoBack being true means the current index is at least 1, so an earlier entry exists.
        if (mWebView.canGoBack())
        {
            WebBackForwardList history = mWebView.copyBackForwardList();

            if (history == null) {
                Log.d(App.getTag(), "History is null!");
            }

            if (history != null) {
                int currentIndex = history.getCurrentIndex();
                WebHistoryItem current = history.getCurrentItem();

                // If the current entry is itself a data:text/html page, false is returned and the
                // host handles Back even though web history exists.
                if (current.getUrl().startsWith("data:text/html")) {
                    return false;
                }

                // Example: history [generated page, linked page] with current index 1 reads entry
                // 0.
                WebHistoryItem item = history.getItemAtIndex(currentIndex - 1);

                if (item != null) {
                    Log.d(App.getTag(), item.getUrl());
                    // going back to the generated page: rebuild it instead of navigating
                    if (item.getUrl().startsWith("data:text/html")) {
                        // Clearing the history before the rebuild drops the entry for the page
                        // being left.
                        mWebView.clearHistory();
                        this.loadContent();
                        return true;
                    }
                }
            }

            // For any other previous page, normal history navigation applies.
            mWebView.goBack();
            return true;
        }
        return false;
    }
}
