/*
 * Shows a single news article as a locally built HTML page inside a web view. The article passed
 * to newInstance travels through the fragment arguments and is read in onCreate. onCreateView then
 * configures the web view and asks WebService for the full article, with this fragment as the
 * callback. onResponse stores the result in mNews and renders it. The share button and
 * onBackPressed both read whatever mNews currently holds, and onBackPressed re-renders the article
 * instead of letting the web view navigate back to a generated page.
 */
package com.welrivio.stayconnected.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.data.NewsArticle;
import com.welrivio.stayconnected.service.IWebServiceCallback;
import com.welrivio.stayconnected.service.WebService;
import com.welrivio.stayconnected.views.WebViewFixed;

/**
 * Displays More details about a newsArticle
 */
public class NewsItemDetailFragment extends WelriVioFragment implements IWebServiceCallback<NewsArticle>, OnBackPressedListener{
    /**
     * Log tag for the debug line written when the article ID is read in onCreate.
     */
    private static final String TAG = "NewsItemDetailFragment";

    @Override
    public String getTitle() {
        // NewsListFragment also uses this string as the fragment tag when it adds this screen to
        // the back stack.
        return "News Article";
    }

    private FloatingActionButton mShareButton;
    private WebViewFixed mWebView;
    private static final String ARG_NEWS = "news";
    /**
     * Holds the list item from the arguments until onResponse replaces it with the server copy;
     * sharing and the back-button redraw use the current value.
     */
    private NewsArticle mNews;

    /**
     * The article is stored as a Serializable argument so the fragment manager can restore it when
     * it recreates the fragment through the empty constructor.
     */
    public static NewsItemDetailFragment newInstance(NewsArticle newsItem) {
        NewsItemDetailFragment fragment = new NewsItemDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_NEWS, newsItem);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NewsItemDetailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // onCreateView reads mNews.getNewsID() without a check, so arguments must be set by
        // newInstance before the fragment is shown.
        if (getArguments() != null) {
            mNews = (NewsArticle)getArguments().getSerializable(ARG_NEWS);
            assert mNews != null;
            Log.d(TAG, "newsId: " + mNews.getNewsID());
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_item_detail, container, false);
        mShareButton = (FloatingActionButton)view.findViewById(R.id.fab);

        mWebView = (WebViewFixed)view.findViewById(R.id.webView);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden; JavaScript is
        // turned on for the loaded article HTML.
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setUseWideViewPort(false);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The request is sent after mWebView is assigned because onResponse draws straight into
        // it.
        WebService.getSingleNewsArticle(mNews.getNewsID(), this);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               NewsItemDetailFragment.this.shareNewsArticle();
            }
        });
        return view;
    }

    /**
     * Shares plain text of the form header, " : ", site URL; for example, header "Bus update" with
     * ID 42 gives "Bus update : <base site URL>/news/42".
     */
    private void shareNewsArticle(){
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String url = Common.getBaseWebsiteUrl() + "/news/" + mNews.getNewsID();
        sendIntent.putExtra(Intent.EXTRA_TEXT, mNews.getHeader() + " : " + url);
        // Opens the system app picker, titled with the share_news_to string, rather than a default
        // handler.
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_news_to)));
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check covers a resume that arrives before onCreateView has created the web
        // view.
        if(mWebView!= null)
            mWebView.onResume();
    }

    @Override
    public void onResponse(NewsArticle resp){
        // Keeps the full article so onBackPressed can rebuild this page later from memory, without
        // another request.
        mNews = resp;
        // Clears the web view's back/forward list before the regenerated page is loaded.
        mWebView.clearHistory();
        // The client comes from WebViewFixed and is given the progress bar supplied by the base
        // fragment.
        mWebView.setWebViewClient(mWebView.getWebViewClient(getProgressbar()));
        String photoUrl = mNews.getPhotoUrl();
        String photoHtml = "";
        // The img tag is built only for a non-empty photo path; otherwise photoHtml stays empty
        // and its div renders nothing.
        if(photoUrl != null && !photoUrl.isEmpty()){
            photoUrl = Common.getNewsImageUrl(photoUrl);
            // The doubled %% keeps a literal "width:100%" in the output of String.format.
            photoHtml = String.format("<img src='%s' style='width:100%%; height: auto;' />", photoUrl);
        }


        String pageContent = mNews.getNewsContent();
        String subHeader = mNews.getSubHeader();
        // The sub header and the content are inserted as raw HTML, whereas the header below is
        // HTML-encoded.
        String body = String.format("%s<br />%s", subHeader, pageContent);
        // The asset folder is the base URL handed to the web view; the <base> tag inside the page
        // separately resolves relative links against the website root.
        String base = "file:///android_asset/";
        String content = String.format("<html><head>" +
                "<link rel='stylesheet' type='text/css' href='file:///android_asset/news.css' />" +
                "<meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" />" +
                "<base href=\"%s\">" +
                "</head>" +
                "<body>" +
                    "<h1>%s</h1>" +
                    "<div class='notification-date'>%s</div>" +
                    "<div>%s</div>" +
                    "<div>%s</div>" +
                "</body></html>",
                Common.getBaseWebsiteUrl() + "/",
                mNews.getHeader() == null ? null : TextUtils.htmlEncode(mNews.getHeader()),
                Common.formatDate(mNews.getNewsDate()),
                photoHtml,
                body);
        try {
            // "news/<id>" is passed as the history URL recorded for this generated page.
            mWebView.loadDataWithBaseURL(base, content, "text/html", "utf-8", "news/" + mNews.getNewsID());
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onErrorResponse() {

    }

    /**
     * Returns true when the back press was handled here. If the current entry is a data:text/html
     * page, it returns false and the activity handles back. If the entry behind it is such a page,
     * the article is re-rendered from mNews instead of navigating. Otherwise the web view goes
     * back one step.
     */
    @Override
    public boolean onBackPressed() {
        boolean retValue = false;
        if (mWebView.canGoBack()) {
            WebBackForwardList history = mWebView.copyBackForwardList();
            if (history == null) {
                Log.d(App.getTag(), "History is null!");
            }
            if (history != null) {
                int currentIndex = history.getCurrentIndex();
                WebHistoryItem currentItem = history.getCurrentItem();
                if(currentItem.getUrl().startsWith("data:text/html")){
                    return retValue;
                }
                // Since canGoBack() was true, currentIndex - 1 points at an existing earlier
                // entry.
                WebHistoryItem item = history.getItemAtIndex(currentIndex - 1);
                if(item != null) {
                    Log.d(App.getTag(), item.getUrl());
                    // Going back to the generated article page: rebuild it instead of navigating
                    if(item.getUrl().startsWith("data:text/html")) {
                        NewsItemDetailFragment.this.onResponse(mNews);
                        return true;
                    }
                }
            }
            mWebView.goBack();
            retValue = true;
        }
        return retValue;
    }
}
