/*
 * Routes links to PDF and office documents through online viewer pages, and supplies a client that
 * shows and hides an optional progress bar and zooms each loaded page to the screen width. For
 * every navigation, the client's shouldOverrideUrlLoading asks mapUrlToDocumentViewer for a viewer
 * address. Detaching the view from its window destroys it, so it cannot be shown again afterwards.
 */
package com.welrivio.stayconnected.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

public class WebViewFixed extends WebView {

    /**
     * Keys are lower-case extensions with a leading dot; each value is a format template whose
     * single %s receives the URL-encoded document address.
     */
    private HashMap<String, String> extensionMappings = new HashMap<>();

    public WebViewFixed(final Context context, final AttributeSet attr) {
        super(context, attr);
        String officeViewer = "http://view.officeapps.live.com/op/view.aspx?src=%s";
        this.extensionMappings.put(".pdf", "https://docs.google.com/viewer?url=%s");
        this.extensionMappings.put(".doc", officeViewer);
        this.extensionMappings.put(".docx", officeViewer);
        this.extensionMappings.put(".ppt", officeViewer);
        this.extensionMappings.put(".pptx", officeViewer);
        this.extensionMappings.put(".xls", officeViewer);
        this.extensionMappings.put(".xlsx", officeViewer);
    }


    public String mapUrlToDocumentViewer(String url) {
        // Iteration follows HashMap order, and the first matching extension wins; null means the
        // URL is not a known document type.
        for (String ext : this.extensionMappings.keySet()) {
            // Matching ignores case and also accepts a query string after the extension; for
            // example, "a/B.PDF?x=1" contains ".pdf?" and becomes the PDF template filled with
            // "a%2FB.PDF%3Fx%3D1".
            if (url.toLowerCase().endsWith(ext) || url.toLowerCase().contains(ext + "?")) {
                try {
                    return String.format(
                            Locale.getDefault(),
                            this.extensionMappings.get(ext),
                            URLEncoder.encode(url, "UTF-8")
                    );
                } catch (UnsupportedEncodingException e) {
                    // On an encoding failure the loop goes on to the remaining extensions, so this
                    // can still end in null.
                    e.printStackTrace();
                }
            }

        }
        return null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Releases the WebView's resources once it leaves the window.
        this.destroy();
    }

    public WebViewClient getWebViewClient(final ProgressBar progressBar) {
        return new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // With a null progress bar, the client only handles redirection and scaling.
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);
                    // Converts the width from pixels to density-independent units; for example,
                    // 1080 pixels at density 3 gives 360, which the script divides by the page's
                    // scrollWidth to get the zoom factor.
                    metrics.widthPixels = (int) (metrics.widthPixels / metrics.density);
                    setBackgroundColor(Color.TRANSPARENT);
                    view.loadUrl("javascript:" +
                            "var scale = " + metrics.widthPixels + " / document.body.scrollWidth; " +
                            "document.body.style.zoom = scale;");
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                super.onPageFinished(view, url);
            }

            /**
             * check if the url is a document that should be opened in an online document viewer
             * if so, load the mapped viewer url instead
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String newUrl = mapUrlToDocumentViewer(url);
                boolean result;

                // Loads the viewer page instead and returns true, so the WebView does not also
                // load the raw document URL.
                if (newUrl != null) {
                    view.loadUrl(newUrl);
                    result = true;  // We're handling the URL.
                } else {
                    result = super.shouldOverrideUrlLoading(view, url);
                }

                return result;
            }
        };
    }
}
