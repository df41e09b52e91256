/*
 * Shows a list of directory entries and opens the phone dialer with the number of the entry the
 * user taps. The entries arrive either through newInstance, which keeps them in a field, or from
 * the saved instance state after the activity is recreated. onCreateView builds the list and its
 * adapter once and calls load to fill it, and onSaveInstanceState writes the array back so the
 * list survives recreation without being passed in again.
 */
package com.welrivio.stayconnected.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.adapters.SchoolDirectoryAdapter;
import com.welrivio.stayconnected.data.DirectoryEntry;

/**
 * Once the user requests the school directory list from the Main Navigation, this fragment
 * will show a list of the schools along with phone numbers that when clicked will launch
 * the default phone application with the phone number entered.
 */
public class DirectoryListFragment extends WelriVioFragment {
    private View mSelf;
    private ListView mDirectoryList;
    private SchoolDirectoryAdapter mSchoolDirectoryAdapter;
    private DirectoryEntry[] mData;
    private static String ARG_DIRECTORY_DATA = "ARG_DIRECTORY_DATA";

    /**
     * The array is kept only in a field and not in the arguments bundle, so after the system
     * recreates the fragment the data comes back only through the saved instance state.
     */
    public static DirectoryListFragment newInstance(DirectoryEntry[] data) {
        DirectoryListFragment fragment = new DirectoryListFragment();
        fragment.mData = data;

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // save the data in case the fragment is reloaded.
        if (mData != null && mData.length > 0) {
            savedInstanceState.putSerializable(ARG_DIRECTORY_DATA, mData);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and adapter are built only the first time; if onCreateView runs again on the
        // same instance, the existing view is returned with its current contents.
        if (mDirectoryList == null) {
            mSelf = inflater.inflate(R.layout.fragment_directory_list, container, false);
            mDirectoryList = (ListView) mSelf.findViewById(R.id.directory_list);
            mDirectoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The clicked item comes from the SchoolDirectoryAdapter set below, so it is
                    // cast back to the DirectoryEntry that was added in load.
                    DirectoryEntry entry = (DirectoryEntry)parent.getItemAtPosition(position);
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call, so the app needs no call permission.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + entry.getPhone()));

                    // resolveActivity returns null when no installed app handles the dial intent,
                    // and startActivity would then throw, so the tap is only logged instead.
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Log.d(App.getTag(), "No activity found.");
                    }
                }
            });
            mSchoolDirectoryAdapter = new SchoolDirectoryAdapter(getActivity());
            mDirectoryList.setAdapter(mSchoolDirectoryAdapter);

            // need to restore any "savedInstanceState" to maintain our data if the activity is recreated
            if (savedInstanceState != null) {
                mData = (DirectoryEntry[])savedInstanceState.getSerializable(ARG_DIRECTORY_DATA);
            }

            if (mData != null && mData.length > 0) {
                load();
                Log.d(App.getTag(), "got saved data");
            }
        }

        return mSelf;
    }

    /**
     * Replaces the adapter contents with mData; it relies on onCreateView having created the
     * adapter first.
     */
    public void load() {
        mSchoolDirectoryAdapter.clear();
        mSchoolDirectoryAdapter.addAll(mData);
    }

    @Override
    public String getTitle() {
        return "School Directory";
    }
}
