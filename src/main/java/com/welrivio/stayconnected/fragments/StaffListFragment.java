/*
 * Shows the staff of one school in a filterable list and opens a detail screen for the tapped
 * person. newInstance records the school id, and onCreateView builds the view once, then either
 * reuses a staff array it already holds or asks the web service for one. The reply comes back
 * through onResponse into the adapter. mStaffArray and mSchoolId are written to saved state so a
 * recreated fragment can refill the list without a new request. Tapping a row replaces the content
 * frame with a StaffItemDetailFragment and adds the change to the back stack.
 */
package com.welrivio.stayconnected.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.adapters.StaffListAdapter;
import com.welrivio.stayconnected.data.Staff;
import com.welrivio.stayconnected.service.IWebServiceCallback;
import com.welrivio.stayconnected.service.WebService;

public class StaffListFragment extends WelriVioFragment implements
        IWebServiceCallback<Staff[]> {
    /**
     * These keys are used for the arguments bundle and the saved-state bundle alike.
     */
    private static String ARG_STAFF_ARRAY = "STAFF_ARRAY";
    private static String ARG_SCHOOLID = "ARG_SCHOOLID";

    private EditText mStaffFilter;
    private ListView mStaffList;
    private View mSelf;
    private StaffListAdapter mAdapter;
    private Staff[] mStaffArray;
    /**
     * The value -1 stands for "no school given" and is also the fallback when saved state lacks
     * the key.
     */
    private int mSchoolId = -1;

    public static StaffListFragment newInstance(int schoolId) {
        StaffListFragment fragment = new StaffListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SCHOOLID, schoolId);
        fragment.setArguments(args);
        // The id is also set on the field directly, because onCreateView reads the field and not
        // the arguments.
        fragment.mSchoolId = schoolId;
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the fetched array lets the list be rebuilt after recreation without calling the
        // web service.
        outState.putSerializable(ARG_STAFF_ARRAY, mStaffArray);
        outState.putInt(ARG_SCHOOLID, mSchoolId);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is built only once per fragment instance. When the user comes back from the
        // detail screen, onCreateView runs again and returns the same mSelf with its list and
        // filter intact, so no refetch happens.
        if (mStaffList == null) {
            mSelf = inflater.inflate(R.layout.fragment_staff_list, container,
                    false);
            mStaffList = (ListView) mSelf.findViewById(R.id.staff_list);
            mStaffList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The item is read from the adapter, so with a filter active it is the
                    // filtered row the user tapped, not an index into mStaffArray.
                    Staff staff = (Staff) parent.getAdapter().getItem(position);
                    StaffItemDetailFragment fragment = StaffItemDetailFragment.newInstance(staff);
                    FragmentManager fm = StaffListFragment.this.getFragmentManager();

                    // update the main content by replacing fragments
                    FragmentTransaction transaction = fm.beginTransaction();
                    // The detail fragment's title becomes its tag. Adding the transaction to the
                    // back stack makes Back return to this list.
                    transaction.replace(R.id.content_frame, fragment, fragment.getTitle());
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });

            mStaffFilter = (EditText) mSelf.findViewById(R.id.staff_filter);

            mAdapter = new StaffListAdapter(getActivity());
            mStaffList.setAdapter(mAdapter);

            mStaffFilter.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                    mAdapter.getFilter().filter(cs);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            // if we saved the staff, re-populate the list from it
            if (savedInstanceState != null) {
                // Saved values override whatever the fields held, including an id set by
                // newInstance.
                mStaffArray = (Staff[]) savedInstanceState.getSerializable(ARG_STAFF_ARRAY);
                mSchoolId = savedInstanceState.getInt(ARG_SCHOOLID, -1);
            }

            if (mStaffArray != null) {
                Log.d(App.getTag(), "got saved staff array");
                // A held array goes through the same onResponse path as a server reply, so the
                // adapter is filled the same way in both cases.
                onResponse(mStaffArray);
            } else {
                WebService.getStaffList(this, mSchoolId);
            }
        }
        return mSelf;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onResponse(Staff[] response) {
        // The adapter is cleared first so that a second response replaces the rows instead of
        // adding to them. A null response is only logged and leaves the current rows and
        // mStaffArray as they were.
        if (response != null) {
            Log.d(App.getTag(), "Staff count: " + response.length);
            mAdapter.clear();
            mStaffArray = response;
            mAdapter.addAll(mStaffArray);
            mAdapter.notifyDataSetChanged();
        } else {
            Log.d(App.getTag(), "staff array is null");
        }
    }

    @Override
    public void onErrorResponse() {

    }

    @Override
    public String getTitle() {
        return "Staff";
    }
}
