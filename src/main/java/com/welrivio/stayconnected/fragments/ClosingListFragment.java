/*
 * Lists school closings and opens a detail screen for the tapped one. The first onCreateView
 * builds the list and adapter, then fills them either from the array saved by onSaveInstanceState
 * or by asking WebService for closings with this fragment as the callback. Both paths end in
 * onResponse, which appends to mClosingsData and to the adapter. mClosingsData is kept only so it
 * can be saved for recreation. Tapping a row replaces the content frame with a
 * ClosingDetailFragment on the back stack.
 */
package com.welrivio.stayconnected.fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.activities.MainActivity;
import com.welrivio.stayconnected.adapters.ClosingsListAdapter;
import com.welrivio.stayconnected.data.SchoolClosing;
import com.welrivio.stayconnected.service.IWebServiceCallback;
import com.welrivio.stayconnected.service.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClosingListFragment extends WelriVioFragment implements
IWebServiceCallback<SchoolClosing[]> {

    private View mSelf;

    private ListView mClosingsList;

    private ClosingsListAdapter mAdapter;

    private List<SchoolClosing> mClosingsData;

    /**
     * Saved-state key for the closings array; it is static but not final.
     */
    private static String ARG_CLOSINGS_ARRAY = "ARG_CLOSINGS_ARRAY";

    @Override
    public String getTitle() {
        return "School Closings";
    }

    /**
     * The argument bundle stays empty because the list loads its own data.
     */
    public static ClosingListFragment newInstance() {
        ClosingListFragment fragment = new ClosingListFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    public ClosingListFragment() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved until a non-null response arrives; the array form lets onCreateView
        // cast it straight back and pass it to onResponse.
        if (mClosingsData != null) {
            SchoolClosing[] data = mClosingsData.toArray(new SchoolClosing[mClosingsData.size()]);
            outState.putSerializable(ARG_CLOSINGS_ARRAY, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // The cast assumes the host is MainActivity and throws for any other activity.
        MainActivity activity = (MainActivity) getActivity();
        activity.setTitle(getTitle());

        // The view is built once per instance; when the fragment returns from the back stack, the
        // cached mSelf comes back with its rows already loaded and nothing is fetched again.
        if (mClosingsList == null) {
            mSelf = inflater.inflate(R.layout.fragment_closings_list, container, false);
            mClosingsList = (ListView) mSelf.findViewById(R.id.closings_list);
            mAdapter = new ClosingsListAdapter(getActivity());
            mClosingsList.setAdapter(mAdapter);

            SchoolClosing[] data = null;

            if (savedInstanceState != null) {
                data = (SchoolClosing[]) savedInstanceState
                        .getSerializable(ARG_CLOSINGS_ARRAY);
                Log.d(App.getTag(), "got saved data");
            }

            // With no saved array the data comes from the network, and the result arrives later
            // through onResponse.
            if (data == null) {

                loadSchoolClosings();
            } else {

                onResponse(data);
            }

            mClosingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    SchoolClosing closing = (SchoolClosing) parent.getAdapter().getItem(position);

                    ClosingDetailFragment fragment = ClosingDetailFragment.newInstance(closing);

                    FragmentManager fragmentManager = getFragmentManager();

                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    // The tag is the detail fragment's title, and the back stack entry lets Back
                    // return to this list.
                    transaction.replace(R.id.content_frame, fragment, fragment.getTitle());
                    transaction.addToBackStack(null);
                    transaction.commit();

                }
            });
        }

        return mSelf;
    }

    private void loadSchoolClosings() {

        // This fragment is the callback, so results land in onResponse and errors in
        // onErrorResponse.
        WebService.getClosings(ClosingListFragment.this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResponse(SchoolClosing[] response) {
        // add data to adapter
        if (response != null) {
            if (mClosingsData == null) {
                mClosingsData = new ArrayList<SchoolClosing>();
            }

            // Rows are appended rather than replaced, so a second response adds its closings after
            // the first, repeats included.
            Collections.addAll(mClosingsData, response);

            mAdapter.addAll(response);
        }
    }

    /**
     * On failure nothing happens and the list stays as it was, possibly empty.
     */
    @Override
    public void onErrorResponse() {

    }

}
