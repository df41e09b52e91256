/*
 * Shows one school closing as a small generated web page. The closing travels as a serialized
 * argument from newInstance and is unpacked in onCreate. onCreateView then configures the web view
 * and calls show, which builds the HTML and loads it. When the page finishes loading, an injected
 * script zooms the body to the screen width in dp. Back presses step through the web view's own
 * history before the host handles them.
 */
package com.welrivio.stayconnected.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.data.SchoolClosing;
import com.welrivio.stayconnected.views.WebViewFixed;

import java.io.Serializable;

public class ClosingDetailFragment extends WelriVioFragment implements OnBackPressedListener {

    private WebViewFixed mWebView;

    private SchoolClosing mClosing;

    /**
     * Bundle key that newInstance writes the closing under and onCreate reads it back from.
     */
    private static final String ARG_CLOSING = "closing";

    // inherited
    public String getTitle() {
        return "Closing/Delay";
    }

    /**
     * The closing goes into the argument bundle rather than a field, so it is still there when
     * Android recreates the fragment; show needs it, so this factory is the way to build a usable
     * instance.
     */
    public static ClosingDetailFragment newInstance(SchoolClosing closing) {
        ClosingDetailFragment fragment = new ClosingDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CLOSING, closing);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android recreates fragments through this no-argument constructor, so it must stay public and
     * empty.
     */
    public ClosingDetailFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Without arguments or with a null entry mClosing stays null, and show then fails on its
        // first use of mClosing.
        if (getArguments() != null) {
            Serializable obj = getArguments().getSerializable(ARG_CLOSING);
            if (obj != null) {
                mClosing = (SchoolClosing) obj;
            }
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View self = inflater.inflate(R.layout.fragment_closing, container, false);
        mWebView = (WebViewFixed) self.findViewById(R.id.webView);

        // Pinch zoom works with no on-screen buttons, file access is off, and JavaScript is on
        // because onPageFinished injects the zoom script.
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setUseWideViewPort(false);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // show uses mWebView, so it has to run after the lookup above.
        show();
        return self;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the web view's work while the fragment is hidden; this relies on onCreateView
        // having set mWebView.
        mWebView.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    public void show() {
        // The client is installed before loading, so onPageFinished fires for the closing page
        // below.
        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);

                try {
                    // Any exception here, such as getActivity returning null after detach, is
                    // caught below and only logged; the page then keeps its unscaled zoom.
                    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);

                    // scale the page body to the screen width in dp
                    metrics.widthPixels = (int) (metrics.widthPixels / metrics.density);
                    mWebView.setBackgroundColor(Color.TRANSPARENT);
                    // Example: 1080 px at density 3.0 gives 360 dp; a body with scrollWidth 720
                    // gets zoom 0.5.
                    view.loadUrl("javascript:var scale = " + metrics.widthPixels + " / document.body.scrollWidth; document.body.style.zoom = scale;");

                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        String pageContent = mClosing.getDetails();
        // A null school name means every building is affected; despite its name, date then
        // collects the heading, the formatted affected date in an italic span, and the details
        // HTML.
        String date = (mClosing.getSchoolName() == null) ? "All Buildings Affected" : mClosing
                .getSchoolName();
        date = String.format(
                "%s<br/><i class='notification-date'>%s</i><br />%s",
                date, Common.formatDate(mClosing.getAffectedDate()), pageContent);

        // The base element points relative links in the details at the website root, the
        // stylesheet comes from app assets, and the trailing breaks pad the bottom of the page.
        String content = String
                .format("<html><head><link rel='stylesheet' type='text/css' href='file:///android_asset/news.css' /><meta name='viewport' content='width=device-width, user-scalable=yes' /><base href='%s'></head><body><div>%s</div><br/><br/><br/><br/></body></html>",
                        Common.getBaseWebsiteUrl() + "/", date);

        try {
            // The last argument, closing/ plus the id, becomes this page's history URL.
            mWebView.loadDataWithBaseURL("file:///android_asset/",
                    content, "text/html", "utf-8",
                    "closing/" + mClosing.getClosingId());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onBackPressed() {

        // Returns true when the web view used the back press, and false so the host can pop the
        // fragment.
        if (mWebView.canGoBack())
        {
            mWebView.goBack();
            return true;
        }
        return false;
    }

}
