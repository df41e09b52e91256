/*
 * Shows one school, passed in as a serialized argument: its photo, name, address, email, a
 * directory button and its hours as HTML in a WebView. Tapping the address opens a maps search,
 * and tapping the email opens a mail app. Each outward intent is checked with resolveActivity
 * first, so nothing starts when no app can handle it. Links in the hours content that start with
 * "http" open outside the WebView.
 */
package com.welrivio.stayconnected.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.activities.WelriVioActivity;
import com.welrivio.stayconnected.data.School;
import com.welrivio.stayconnected.views.WebViewFixed;
import com.squareup.picasso.Picasso;

public class SchoolItemDetailFragment extends WelriVioFragment  {
    // the fragment initialization parameters
    private static final String ARG_SCHOOL = "school";

    /**
     * Read from the arguments in onCreate and used by every view and listener built in
     * onCreateView.
     */
    private School mSchool;
    private WebViewFixed mHours;

    @Override
    public String getTitle() {
        return "School Detail";
    }

    public static SchoolItemDetailFragment newInstance(School school) {
        SchoolItemDetailFragment fragment = new SchoolItemDetailFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_SCHOOL, school);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        final Bundle args = getArguments();
        if (args != null) {
            // The School was stored with putSerializable in newInstance, so it is read back under
            // the same key.
            mSchool = (School) args.getSerializable(ARG_SCHOOL);
            assert mSchool != null;

            Log.d(App.getTag(), "school: " + mSchool.getId());
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_school_item_detail, container, false);

        ImageView photo = (ImageView) rootView.findViewById(R.id.photo);
        TextView title = (TextView) rootView.findViewById(R.id.title);
        Button address = (Button) rootView.findViewById(R.id.address);
        Button email = (Button) rootView.findViewById(R.id.email);
        Button directory = (Button) rootView.findViewById(R.id.directory);
        directory.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             // Opens this school's directory, using the host
                                             // WelriVioActivity to show it.
                                             DirectoryListFragment f = DirectoryListFragment.newInstance(mSchool.getDirectory());
                                             ((WelriVioActivity)getActivity()).showFragment(f, f.getTitle(),
                                                     mSchool.getName() + " Directory", true);
                                         }
                                     }
        );

        mHours = (WebViewFixed) rootView.findViewById(R.id.hours);

        String addr = mSchool.getAddressLine1() + "\n";
        if (mSchool.getAddressLine2() != null
                && mSchool.getAddressLine2().trim().length() > 0) {
            addr += mSchool.getAddressLine2() + "\n";
        }

        addr += mSchool.getCity() + ", " + mSchool.getState() + "  " + mSchool.getZipCode();
        address.setText(addr);
        // The anonymous listener can only capture effectively final locals, and addr is reassigned
        // above, so a final copy is made.
        final String faddr = addr;
        address.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The geo:0,0?q= form asks a maps app to search for the address text, encoded as
                // the query's value, rather than use coordinates.
                Uri geoLocation = Uri.parse("geo:0,0?q="+Uri.encode(faddr));
                intent.setData(geoLocation);
                // With no matching app, resolveActivity returns null and the tap does nothing,
                // instead of startActivity throwing ActivityNotFoundException.
                if (intent.resolveActivity(getActivity().getPackageManager())!=null) {
                    startActivity(intent);
                }
            }

        });

        email.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("*/*");
                intent.setData(Uri.parse("mailto:" + mSchool.getEmail()));
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Log.d(App.getTag(), "No activity found.");
                }
            }

        });

        // The placeholder drawable shows while the photo loads and also stays if the load fails.
        Picasso.with(App.getAppContext()).load(Common.getSchoolImageUrl(mSchool.getPhoto()))
                .error(R.drawable.school_image_placeholder)
                .placeholder(R.drawable.school_image_placeholder).into(photo);

        title.setText(mSchool.getName());

        // A missing or blank email hides the button rather than showing an empty one.
        if (mSchool.getEmail() == null || mSchool.getEmail().trim()
                .length() == 0) {
            email.setVisibility(View.GONE);
        } else {
            email.setText(mSchool.getEmail());
        }

        String hrs = mSchool.getHours();
        // Null hours become an empty string so String.format below does not insert the text
        // "null".
        if (hrs == null) {
            hrs = "";
        }

        // Pinch zoom is enabled with the on-screen zoom buttons hidden; the four access settings
        // further down turn off file and content URL loading for this page.
        mHours.getSettings().setBuiltInZoomControls(true);
        mHours.getSettings().setDisplayZoomControls(false);
        mHours.getSettings().setUseWideViewPort(false);
        mHours.getSettings().setLoadWithOverviewMode(true);
        mHours.getSettings().setJavaScriptEnabled(true);
        mHours.getSettings().setAllowFileAccess(false);
        mHours.getSettings().setAllowContentAccess(false);
        mHours.getSettings().setAllowFileAccessFromFileURLs(false);
        mHours.getSettings().setAllowUniversalAccessFromFileURLs(false);

        mHours.setWebViewClient(new WebViewClient() {


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(App.getTag(), url == null ? "url null":url);
                // Returning true stops the WebView from loading http and https links itself, since
                // they are sent to another app; other schemes return false and load inside the
                // view.
                if (url != null && url.startsWith("http")) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return false;
            }

        });

        // The base tag resolves relative links in the hours HTML against
        // Common.getBaseWebsiteUrl() plus a trailing slash, while the stylesheet uses an absolute
        // asset URL.
        final String content = String
                .format(
                        "<html><head><link rel='stylesheet' type='text/css' href='file:///android_asset/news.css' /><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" /><base href=\"%s\"></head><body><div>%s</div></body></html>",
                        Common.getBaseWebsiteUrl() + "/", hrs);

        try {
            mHours.loadDataWithBaseURL(
                    "file:///android_asset/",
                    content,
                    "text/html",
                    "utf-8", "profile/" + mSchool.getId());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return rootView;
    }


}
