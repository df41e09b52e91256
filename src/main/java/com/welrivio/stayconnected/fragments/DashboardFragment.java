package com.welrivio.stayconnected.fragments;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.activities.MainActivity;
import com.welrivio.stayconnected.adapters.DashboardAdapter;
import com.welrivio.stayconnected.adapters.SectionedGridRecyclerViewAdapter;
import com.welrivio.stayconnected.data.District;
import com.welrivio.stayconnected.data.NavigationItem;
import com.welrivio.stayconnected.data.School;
import com.welrivio.stayconnected.service.IWebServiceCallback;
import com.welrivio.stayconnected.service.WebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * DashboardFragment shows the Main Navigation menu in a grid style and allows
 * the user to launch content or other screens based on their selection.  This
 * is the "Hub" of our app.
 */
public class DashboardFragment extends WelriVioFragment implements IWebServiceCallback<NavigationItem[]>, DashboardAdapter.OnItemClickedListener {
    private View mSelf;
    private RecyclerView mDashboardView;
    private DashboardAdapter mDashboardAdapter;
    private ArrayList<NavigationItem> mDashboardData;
    private boolean mSchoolsRefreshed;
    private static String ARG_DASHBOARD_DATA = "ARG_DASHBOARD";

    /**
     * The arguments bundle is left empty; the menu is fetched in onCreateView rather than passed
     * in.
     */
    public static DashboardFragment newInstance() {
        DashboardFragment fragment = new DashboardFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // save the data in case the fragment is reloaded.
        if (mDashboardData != null && mDashboardData.size() > 0) {
            // Only a non-empty list is saved, so an empty list leads to a fresh fetch after
            // recreation.
            savedInstanceState.putSerializable(ARG_DASHBOARD_DATA, mDashboardData);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once per instance. When the fragment returns from the back stack with
        // its fields intact, the existing mSelf is returned and nothing is fetched again.
        if (mDashboardView == null) {
            // Inflate the layout for this fragment
            mSelf = inflater.inflate(R.layout.fragment_dashboard, container, false);
            mSelf.setBackgroundResource(R.drawable.splash_bg);

            mDashboardView = (RecyclerView) mSelf.findViewById(R.id.dashboard);
            mDashboardView.setHasFixedSize(true);

            mDashboardView.setLayoutManager(new GridLayoutManager(getActivity(), 3));

            mDashboardAdapter = new DashboardAdapter(getActivity(),new ArrayList<NavigationItem>());
            mDashboardAdapter.setOnItemClickedListener(this);

            // need to restore any "savedInstanceState" to maintain our data if the activity is recreated
            if (savedInstanceState != null) {
                // This is null when nothing was saved, and then the menu is fetched from the web
                // service.
                mDashboardData = (ArrayList<NavigationItem>)savedInstanceState.getSerializable(ARG_DASHBOARD_DATA);
            }

            if (mDashboardData != null && mDashboardData.size() > 0) {
                // Saved items are replayed through onResponse, so sections and adapters are
                // rebuilt exactly as for a fresh response.
                onResponse(mDashboardData.toArray(new NavigationItem[mDashboardData.size()]));
                Log.d(App.getTag(), "got saved data");
            } else {
                WebService.getNavigationMenu(this);
            }
        }

        return mSelf;
    }

    /**
     * This is a linear search that returns null when no school has the id. The caller then drops
     * the navigation item.
     */
    private School getSchoolForId(List<School> schools, int id) {
        for (School school : schools) {
            if (school.getId() == id) {
                return school;
            }
        }

        return null;
    }

    @Override
    public void onResponse(NavigationItem[] response) {
        District district = Common.getSelectedDistrict();

        // store the response in our local array so we don't have to refetch on changing the layout
        if (response != null) {
            // response here is an array of objects - we need to make sure all these items are available in the context of the schools we selected for the user.

            mDashboardData = new ArrayList<>();

            // these should be available since you have to select a school as part of initialization
            List<School> schools = Common.getSelectedSchools();

            // With no selected schools, a district entry with id 0 is added, followed by every
            // stored school, so items for any known school can still match.
            if (schools.size() == 0 && district != null) {
                // add the district entry to the list
                School d = new School();
                d.setName(district.getName());
                d.setId(0);
                schools.add(d);
                List<School> moreSchools = Common.getAllSchools();

                if (moreSchools != null && moreSchools.size() > 0) {
                    schools.addAll(moreSchools);
                }

                // if schools is 0 then need to make a quick call just to refetch all the schools from the DB..
                WebService.getSchoolsList(new IWebServiceCallback<School[]>() {
                    @Override
                    public ProgressBar getProgressbar() {
                        return null;
                    }

                    @Override
                    public Button getRetryButton() {
                        return null;
                    }

                    @Override
                    public void onResponse(School[] schResponse) {
                        // When the school list first arrives, it is stored and the whole navigation
                        // response is processed again, which rebuilds mDashboardData and the
                        // adapter.
                        if (!mSchoolsRefreshed && schResponse != null && schResponse.length > 0) {
                            mSchoolsRefreshed = true;
                            ArrayList<School> updatedSchools = new ArrayList<School>(Arrays.asList(schResponse));
                            Common.saveAllSchoolList(updatedSchools);
                            // Running again asks for the list once more; that answer is not used.
                            DashboardFragment.this.onResponse(response);
                        }
                    }

                    @Override
                    public void onErrorResponse() {

                    }
                }, false);
            }

            // sort by School Id since that is the sectional criteria for the adapter
            Arrays.sort(response, new Comparator<NavigationItem>() {
                @Override
                public int compare(NavigationItem iLeft, NavigationItem iRight) {
                    // Settings and privacy items get the key 10000, so they sort after every
                    // school whose id is below that. Items with equal keys are ordered by rank.
                    int s1 = iLeft.getSchoolId();
                    int s2 = iRight.getSchoolId();

                    if (iLeft.getType() == NavigationItem.NavigationItemType.NAV_SETTINGS || iLeft.getType() == NavigationItem.NavigationItemType.NAV_PRIVACY) {
                        s1 = 10000;
                    }

                    if (iRight.getType() == NavigationItem.NavigationItemType.NAV_SETTINGS || iRight.getType() == NavigationItem.NavigationItemType.NAV_PRIVACY) {
                        s2 = 10000;
                    }

                    // For example, school 3 against a settings item gives 3 - 10000 = -9997, so
                    // the school item comes first.
                    int sort = s1 - s2;
                    if (sort == 0) {
                        sort = iLeft.getRank() - iRight.getRank();
                    }

                    return sort;
                }
            });

            // Sections are built in one pass over the sorted array, and a new section starts
            // whenever the header name changes. start counts only the items that are kept, so it
            // matches positions in mDashboardData.
            String currentHeader = "";
            List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<>();
            int start = 0;

            for (NavigationItem item : response) {
                // Items whose school is not in the list are skipped entirely and take no grid
                // position.
                School s = getSchoolForId(schools, item.getSchoolId());

                if (s != null) {
                    mDashboardData.add(item);

                    // once we add the item to our data, we need to iterate the sectionheader list and add any new headers.
                    String name = s.getName();

                    if (item.getType() == NavigationItem.NavigationItemType.NAV_SETTINGS || item.getType() == NavigationItem.NavigationItemType.NAV_PRIVACY) {
                        // Settings and privacy items share an empty header name, so they form a
                        // single section whatever their school. Because currentHeader starts
                        // empty, they get no section of their own if they come first.
                        name = "";
                    }

                    if (!currentHeader.equals(name)) {
                        currentHeader = name;
                        Log.d(App.getTag(), "Section " + start);

                        // The district entry (id 0) gets the image header instead of text. An
                        // empty name always takes the text branch.
                        if (s.getId() == 0 && !name.equals("")) {
                            sections.add(new SectionedGridRecyclerViewAdapter.Section(start, null, R.drawable.dashboard_header));
                        } else {
                            sections.add(new SectionedGridRecyclerViewAdapter.Section(start, currentHeader, -1));
                        }
                    }

                    start++;
                }
            }

            mDashboardAdapter.update(mDashboardData);

            // This array only gives toArray its element type.
            SectionedGridRecyclerViewAdapter.Section[] dummy = new SectionedGridRecyclerViewAdapter.Section[sections.size()];
            SectionedGridRecyclerViewAdapter sectionedAdapter = new
                    SectionedGridRecyclerViewAdapter(getActivity(), R.layout.dashboard_section_header,R.id.dashboard_section_header_text,R.id.dashboard_section_header_image, mDashboardView, mDashboardAdapter);

            // add the sections to it.
            sectionedAdapter.setSections(sections.toArray(dummy));

            // Every response installs a new sectioned adapter in place of the previous one.
            mDashboardView.setAdapter(sectionedAdapter);
        }
    }

    @Override
    public void onErrorResponse() {

    }

    @Override
    public String getTitle() {
        return "Dashboard";
    }

    @Override
    public void itemClicked(NavigationItem item) {
        // selectItem receives the navigation item's id, not its position in the grid.
        Log.d(App.getTag(), item.getTitle());
        ((MainActivity)getActivity()).selectItem(item.getId());
    }
}
