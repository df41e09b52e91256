/*
 * Shows a content page fetched from the server by id. newInstance stores the id and title in the
 * arguments and also in the fields, and onCreate restores them from the arguments. onCreateView
 * calls loadContentPage, which configures the web view and asks WebService for the page. An
 * anonymous callback routes the progress bar and retry button to this fragment and loads the
 * response text wrapped in a page based at the website root. Back handling rebuilds the generated
 * page by running the request again, rather than stepping back to it in history.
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
import android.widget.Button;
import android.widget.ProgressBar;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.data.ContentPage;
import com.welrivio.stayconnected.service.IWebServiceCallback;
import com.welrivio.stayconnected.service.WebService;
import com.welrivio.stayconnected.views.WebViewFixed;

public class ContentPageFragment extends WelriVioFragment implements OnBackPressedListener {

    private WebViewFixed mWebView;
    private static final String ARG_CONTENTPAGE_ID = "contentpage_id";
    private static final String ARG_CONTENTPAGE_TITLE = "contentpage_title";
    private int mContentPageId;
    private String mTitle;

    // inherited
    public String getTitle() {

        Log.d(App.getTag(), "======== Content Page Title: " + mTitle);
        return mTitle;
    }

    public static ContentPageFragment newInstance(int contentPageId, String title) {
        ContentPageFragment fragment = new ContentPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CONTENTPAGE_ID, contentPageId);
        args.putString(ARG_CONTENTPAGE_TITLE, title);
        // Fields are set directly so getTitle works before onCreate runs.
        fragment.mTitle = title;
        fragment.mContentPageId = contentPageId;
        fragment.setArguments(args);
        return fragment;
    }

    public ContentPageFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // A missing id reads as 0, because getInt returns 0 for an absent key.
            mContentPageId = getArguments().getInt(ARG_CONTENTPAGE_ID);
            mTitle = getArguments().getString(ARG_CONTENTPAGE_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // mWebView must be set before loadContentPage, which configures it right away.
        View self = inflater.inflate(R.layout.fragment_weblink, container, false);
        mWebView = (WebViewFixed) self.findViewById(R.id.webView);

        this.loadContentPage();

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

    @SuppressLint("SetJavaScriptEnabled")
    public void loadContentPage() {
        Log.d(App.getTag(), "================ load content page " + mContentPageId);
        // Settings are applied on every load, including the reloads from onBackPressed; JavaScript
        // is on, and file access is off.
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setUseWideViewPort(false);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(mWebView.getWebViewClient(getProgressbar()));

        // The request is asynchronous, so the page appears only when onResponse runs; until then
        // the web view keeps whatever it showed before.
        WebService.getContentPage(mContentPageId, new IWebServiceCallback<ContentPage>() {
            @Override
            public ProgressBar getProgressbar() {
                // Passing the fragment's own progress bar and retry button lets the web service
                // show load state in this screen.
                return ContentPageFragment.this.getProgressbar();
            }

            @Override
            public Button getRetryButton() {
                return ContentPageFragment.this.getRetryButton();
            }

            @Override
            public void onResponse(ContentPage response) {

                // A null response leaves the web view unchanged, and onErrorResponse below does
                // nothing.
                if (response != null) {
                    String content = String
                            .format("<html><head><link rel='stylesheet' type='text/css' href='file:///android_asset/news.css' /><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" /><base href=\"%s\"></head><body><div>%s</div></body></html>",
                                    Common.getBaseWebsiteUrl() + "/", response.getText());

                    try {
                        // The history URL uses the news/ prefix plus the page id, the same form
                        // ContentFragment uses.
                        mWebView.loadDataWithBaseURL("file:///android_asset/", content, "text/html", "utf-8", "news/" + mContentPageId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            }

            @Override
            public void onErrorResponse() {
            }
        });

    }

    @Override
    public boolean onBackPressed() {

        // canGoBack being true means the current index is at least 1, so the previous entry
        // exists.
        if (mWebView.canGoBack()) {
            WebBackForwardList history = mWebView.copyBackForwardList();

            if (history == null) {
                Log.d(App.getTag(), "History is null!");
            }

            if (history != null) {
                int currentIndex = history.getCurrentIndex();
                WebHistoryItem current = history.getCurrentItem();

                // When the current entry is a data:text/html page, false hands Back to the host.
                if (current.getUrl().startsWith("data:text/html")) {
                    return false;
                }

                // Example: with history [generated page, followed link] and current index 1, this
                // reads entry 0.
                WebHistoryItem item = history.getItemAtIndex(currentIndex - 1);

                if (item != null) {
                    Log.d(App.getTag(), item.getUrl());
                    // going back to the generated page: reload it instead of navigating
                    if (item.getUrl().startsWith("data:text/html")) {
                        // After the history is cleared, loadContentPage sends a new network
                        // request instead of reusing the earlier text, so the page comes back only
                        // after that response arrives.
                        mWebView.clearHistory();
                        this.loadContentPage();
                        return true;
                    }
                }
            }

            // Any other previous page is reached by normal history navigation.
            mWebView.goBack();
            return true;
        }
        return false;
    }
}
