/*
 * Shows one staff member's details from a Staff object handed over as a Serializable argument.
 * newInstance stores the object in the arguments, and onCreate reads it back. onSaveInstanceState
 * writes it under the same key, and onCreateView prefers that saved copy. onCreateView fills the
 * name, title, phone and email views, hiding any that are blank, and renders the bio as HTML in a
 * WebView. It also wires the phone and email buttons to the dialer and a mail app, and loads the
 * photo with Picasso.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.data.Staff;
import com.squareup.picasso.Picasso;

public class StaffItemDetailFragment extends WelriVioFragment {
    /**
     * One key serves both the arguments bundle and the saved-state bundle.
     */
    private static final String ARG_STAFF = "staff";
    private Staff mStaff;
    private View mSelf;

    @Override
    public String getTitle() {
        return "Staff Detail";
    }

    public static StaffItemDetailFragment newInstance(Staff staff)
    {
        StaffItemDetailFragment fragment = new StaffItemDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_STAFF, staff);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, which is why the
     * data travels in the arguments rather than in constructor parameters.
     */
    public StaffItemDetailFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null)
        {
            mStaff = (Staff)getArguments().getSerializable(ARG_STAFF);
            assert mStaff != null;
            Log.d(App.getTag(), "staff: " + mStaff.getEmail());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(ARG_STAFF, mStaff);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When state was saved, its Staff replaces the one onCreate took from the arguments.
        if (savedInstanceState != null)
        {
            mStaff = (Staff)savedInstanceState.getSerializable(ARG_STAFF);
        }

        mSelf = inflater.inflate(R.layout.fragment_staff_item_detail, container, false);

        final TextView name = (TextView) mSelf.findViewById(R.id.name);
        TextView title = (TextView) mSelf.findViewById(R.id.title);
        Button phone = (Button) mSelf.findViewById(R.id.phone);
        final Button email = (Button) mSelf.findViewById(R.id.email);
        WebView bio = (WebView) mSelf.findViewById(R.id.bio);
        ImageView photo = (ImageView) mSelf.findViewById(R.id.photo);

        // The name is built before the blank check, so a missing first and last name as empty
        // strings gives " ", which trims to nothing and hides the view.
        setTextOrHide(name, mStaff.getFirstName() + " " + mStaff.getLastName());
        setTextOrHide(title, mStaff.getTitle());
        setTextOrHide(phone, mStaff.getPhoneNum());
        setTextOrHide(email, mStaff.getEmail());
        // The bio is treated as HTML and passed with its charset in the MIME type. A null or empty
        // bio hides the WebView instead.
        if (mStaff.getBio() != null && mStaff.getBio().length() > 0) {
            bio.loadData(mStaff.getBio(), "text/html; charset=UTF-8", null);
        } else {
            bio.setVisibility(View.GONE);
        }

        email.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto: URI targets mail apps. resolveActivity is checked
                // first because startActivity throws when no app can handle the intent.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setType("*/*");
                intent.setData(Uri.parse("mailto:" + mStaff.getEmail()));
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Log.d(App.getTag(), "No activity found.");
                }
            }
        });

        phone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + mStaff.getPhoneNum()));
                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Log.d(App.getTag(), "No activity found.");
                }
            }
        });

        // The photo is cut to a 72 by 72 square by centre-cropping. The same placeholder shows
        // while loading and stays if loading fails.
        Picasso.with(App.getAppContext()).load(Common
                .getStaffImageUrl(mStaff.getPhoto()))
                .resize(72, 72)
                .centerCrop()
                .error(R.drawable.staff_image_placeholder)
                .placeholder(R.drawable.staff_image_placeholder)
                .into(photo);


        return mSelf;
    }

    /**
     * The views come freshly inflated, so this only has to hide them. A null, empty or
     * whitespace-only text such as "  " sets the view to GONE, and anything else is shown as
     * given.
     */
    private void setTextOrHide(TextView tb, String text)
    {
        if (text == null || text.trim().length() == 0)
        {
            tb.setVisibility(View.GONE);
        } else {
            tb.setText(text);
        }
    }

}
