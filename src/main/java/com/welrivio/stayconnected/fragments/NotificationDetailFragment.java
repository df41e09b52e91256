/*
 * Shows one notification as an HTML page in a web view and marks it read. It can be created from
 * an ID, in which case it fetches the notification from WebService, or from a full Notification,
 * which is rendered at once. Both paths meet in onResponse. onResponse builds the page from the
 * short message, the local send time and the long message. It also installs a client that scales
 * the page to the screen width once loading finishes. Back presses move through web view history
 * before leaving the fragment.
 */
package com.welrivio.stayconnected.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.data.Notification;
import com.welrivio.stayconnected.service.IWebServiceCallback;
import com.welrivio.stayconnected.service.WebService;
import com.welrivio.stayconnected.views.WebViewFixed;

import java.io.Serializable;

public class NotificationDetailFragment extends WelriVioFragment implements IWebServiceCallback<Notification>, OnBackPressedListener {
    @Override
    public String getTitle() {
        return "Notification";
    }

    private static final String ARG_NOTIFICATION_ID = "notification_id";
    private static final String ARG_NOTIFICATION = "notification";
    private Notification mNotification;
    /**
     * Stays 0 when neither argument is present.
     */
    private int mNotificationId;
    private WebViewFixed mWebView;


    public static NotificationDetailFragment newInstance(int notificationId) {
        NotificationDetailFragment fragment = new NotificationDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_NOTIFICATION_ID, notificationId);
        fragment.setArguments(args);
        return fragment;
    }

    public static NotificationDetailFragment newInstance(Notification notification) {
        NotificationDetailFragment fragment = new NotificationDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_NOTIFICATION, notification);
        fragment.setArguments(args);
        return fragment;
    }

    public NotificationDetailFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            mNotificationId = getArguments().getInt(ARG_NOTIFICATION_ID, 0);
            Serializable ser = getArguments().getSerializable(ARG_NOTIFICATION);
            if(ser != null) {
                mNotification = (Notification) ser;
                // When a full object is passed, its own ID overrides any ID argument.
                mNotificationId = mNotification.getId();
            }
            Log.d(App.getTag(), "notificationId: " + mNotificationId);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_notification, container, false);
        mWebView = (WebViewFixed)view.findViewById(R.id.webView);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setUseWideViewPort(false);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Both branches end in onResponse, which needs mWebView already assigned above.
        if(mNotification == null)
            WebService.getNotification(mNotificationId, this);
        else{
            onResponse(mNotification);
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mWebView!= null)
            mWebView.onResume();
    }

    @Override
    public void onResponse(Notification resp) {
        if(resp != null) {
            mNotification = resp;
            // A new client is installed each time a notification is rendered.
            mWebView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    try {
                        // Any exception in this block is printed, and the page keeps its unscaled
                        // layout.
                        WindowManager windowManager =
                                (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

                        // Scale the page content to the screen width in dp
                        DisplayMetrics metrics = new DisplayMetrics();
                        windowManager.getDefaultDisplay().getMetrics(metrics);
                        // Converts pixels to dp; for example, 1080 pixels at density 3.0 gives
                        // 360.
                        metrics.widthPixels = (int) (metrics.widthPixels / metrics.density);
                        NotificationDetailFragment.this.mWebView.setBackgroundColor(Color.TRANSPARENT);
                        // Zooms the body to fit the screen: with a width of 360 dp and a
                        // scrollWidth of 720, the zoom is 0.5. This relies on JavaScript being
                        // enabled in onCreateView.
                        view.loadUrl("javascript:var scale = " + metrics.widthPixels + " / document.body.scrollWidth; document.body.style.zoom = scale;");
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            });

            String pageContent = mNotification.getMessageLong();
            String subHeader = mNotification.getMessageShort();
            // The send time is converted from UTC to local time; the short and long messages are
            // inserted as raw HTML around it.
            pageContent = String.format("%s<br /><i class='notification-date'>%s</i><br />%s", subHeader, Common.formatDateTimeToLocalFromUtc(mNotification.getSentOn()), pageContent);
            // The trailing line breaks leave blank space below the message.
            pageContent = String.format("<html><head><link rel='stylesheet' type='text/css' href='file:///android_asset/news.css' /><meta name='viewport' content='width=device-width, user-scalable=yes' /><base href='%s'></head><body><div>%s</div><br/><br/><br/><br/></body></html>",
                    Common.getBaseWebsiteUrl() + "/",
                    pageContent);
            try {
                // "notification/<id>" is passed as the history URL recorded for this generated
                // page.
                mWebView.loadDataWithBaseURL("file:///android_asset/", pageContent, "text/html", "utf-8", "notification/" + mNotificationId);
                // The notification is marked read only when the load call did not throw, and this
                // runs again on every onResponse.
                Common.setNotificationRead(this.mNotificationId, true);
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onErrorResponse() {

    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only while the web view has an earlier entry; otherwise false lets the
        // activity handle it.
        boolean retValue = false;
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            retValue = true;
        }
        return retValue;
    }
}
