/*
 * Lists the district's schools and opens SchoolItemDetailFragment for a tapped row. Schools come
 * from WebService or, after recreation, from saved instance state; either way they are sorted by
 * id, saved through Common, and shown only after a second request for district info. If that
 * request succeeds and no school has id 0, a pseudo-school built from the district info is
 * inserted at the top; if it fails, only the schools are shown. The view is inflated once and
 * reused when the fragment comes back from the back stack.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.adapters.SchoolListAdapter;
import com.welrivio.stayconnected.data.DirectoryEntry;
import com.welrivio.stayconnected.data.DistrictInfo;
import com.welrivio.stayconnected.data.School;
import com.welrivio.stayconnected.service.IWebServiceCallback;
import com.welrivio.stayconnected.service.WebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class SchoolListFragment extends WelriVioFragment implements
        IWebServiceCallback<School[]> {

    /**
     * Set on the first onCreateView; while it is non-null, later calls return mSelf without
     * inflating or fetching again.
     */
    private ListView mSchoolList;
    private SchoolListAdapter mSchoolListAdapter;
    private View mSelf;
    /**
     * Set only inside the district-info callbacks, so a list that never got that far is not saved
     * in onSaveInstanceState.
     */
    private School[] mSchoolData;

    private static String ARG_SCHOOL_DATA = "ARG_SCHOOL_DATA";

    public SchoolListFragment() {

    }

    public static SchoolListFragment newInstance() {
        SchoolListFragment fragment = new SchoolListFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null or empty array is not saved, so onCreateView fetches from the web service again
        // after recreation.
        if (mSchoolData != null && mSchoolData.length > 0)
            outState.putSerializable(ARG_SCHOOL_DATA, mSchoolData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        if (mSchoolList == null) {
            mSelf = inflater.inflate(R.layout.fragment_school_list, container,
                    false);
            mSchoolList = (ListView) mSelf.findViewById(R.id.school_list);
            mSchoolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                        int position, long id) {

                    // The adapter holds School items, so the clicked position maps straight to its
                    // School, including the inserted district pseudo-school.
                    School school = (School) parent.getAdapter().getItem(
                            position);

                    SchoolItemDetailFragment fragment = SchoolItemDetailFragment
                            .newInstance(school);
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.replace(R.id.content_frame, fragment,
                            fragment.getTitle());
                    // Adding to the back stack lets Back return to this list, whose view is then
                    // reused.
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });

            mSchoolListAdapter = new SchoolListAdapter(this.getActivity());
            mSchoolList.setAdapter(mSchoolListAdapter);

            if (savedInstanceState != null) {
                mSchoolData = (School[]) savedInstanceState
                        .getSerializable(ARG_SCHOOL_DATA);
            }

            if (mSchoolData != null && mSchoolData.length > 0) {
                // Restored data goes through the same sort, save and district lookup as a fresh
                // response.
                this.onResponse(mSchoolData);
                Log.d(App.getTag(), "got saved data");
            } else {
                WebService.getSchoolsList(this, true);
            }
        }
        return mSelf;
    }

    @Override
    public void onResponse(final School[] response) {
        if (response != null) {

            // Sorts in place by ascending id; ids 7, 3, 0 become 0, 3, 7.
            Arrays.sort(response, new Comparator<School>() {

                @Override
                public int compare(School lhs, School rhs) {
                    return lhs.getId() == rhs.getId() ? 0 : lhs.getId() > rhs
                            .getId() ? 1 : -1;
                }
            });

            Common.saveAllSchoolList(new ArrayList<School>(Arrays.asList(response)));

            // The list stays empty while the district-info request is in flight; both callbacks
            // below fill it again.
            mSchoolListAdapter.clear();

            WebService.getDistrictInfo(new IWebServiceCallback<DistrictInfo>() {

                // Progress and retry views come from the host activity through the fragment, so
                // the nested request uses the same indicators as the list request.
                @Override
                public ProgressBar getProgressbar() {
                    return SchoolListFragment.this.getProgressbar();
                }

                @Override
                public Button getRetryButton() {
                    return SchoolListFragment.this.getRetryButton();
                }

                @Override
                public void onResponse(DistrictInfo info) {
                    mSchoolListAdapter.clear();
                    // response is the sorted array captured from the outer call, so the stored
                    // data and the shown data share its order.
                    mSchoolData = response;
                    mSchoolListAdapter.addAll(response);

                    boolean found = false;
                    // The loop stops at the first school with id 0; only when there is none is the
                    // pseudo-school added, so it never appears twice.
                    for (School school : response) {
                        if (school.getId() == 0) {
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        School sch = new School();
                        sch.setAddressLine1(info.getAddressLine1());
                        sch.setAddressLine2(info.getAddressLine2());
                        sch.setCity(info.getCity());
                        sch.setEmail(info.getGeneralEmail());
                        sch.setId(0);
                        sch.setName(info.getName());
                        sch.setPhoto(info.getPhotoUrl());
                        sch.setSlug(info.getSlug());
                        sch.setState(info.getState());
                        sch.setZipCode(info.getZipCode());
                        sch.setHours(info.getInfo());

                        // The pseudo-school's directory gets a Fax entry and then a Phone entry,
                        // each only when its number is not null or whitespace; if both are blank
                        // the directory is an empty array.
                        ArrayList<DirectoryEntry> directory = new ArrayList<DirectoryEntry>();
                        if (!Common.isNullOrWhitespace(info.getFaxNumber())) {
                            DirectoryEntry dir = new DirectoryEntry();
                            dir.setPhone(info.getFaxNumber());
                            dir.setTypeName("Fax");
                            directory.add(dir);
                        }

                        if (!Common.isNullOrWhitespace(info.getPhoneNumber())) {
                            DirectoryEntry dir = new DirectoryEntry();
                            dir.setPhone(info.getPhoneNumber());
                            dir.setTypeName("Phone");
                            directory.add(dir);
                        }

                        sch.setDirectory(directory.toArray(new DirectoryEntry[directory.size()]));

                        // Inserting at index 0 puts the district above the sorted schools.
                        mSchoolListAdapter.insert(sch, 0);
                    }

                }

                @Override
                public void onErrorResponse() {
                    // Without district info the sorted schools are still shown and kept for
                    // instance state, just without the pseudo-school.
                    mSchoolData = response;
                    mSchoolListAdapter.addAll(response);
                }
            });

        }
    }

    @Override
    public void onErrorResponse() {

    }

    @Override
    public String getTitle() {
        return "Schools";
    }

}
