/*
 * Fetches the events for one school from the web service and shows them grouped under date
 * headings. onCreateView sends the request once, and onResponse hands the array to an AsyncTask
 * whose background work maps school ids to names (id 0 to the district), sets each event's schools
 * text, groups events by start date in a TreeMap so dates come out in ascending order, and builds
 * one EventsListAdapter section per date. onPostExecute installs the combined adapter on the UI
 * thread, and tapping a row replaces the content frame with that event's detail fragment on the
 * back stack.
 */
package com.welrivio.stayconnected.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.adapters.EventsListAdapter;
import com.welrivio.stayconnected.adapters.SeparatedListAdapter;
import com.welrivio.stayconnected.data.District;
import com.welrivio.stayconnected.data.EventData;
import com.welrivio.stayconnected.data.School;
import com.welrivio.stayconnected.service.IWebServiceCallback;
import com.welrivio.stayconnected.service.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;

/**
 * This fragment shows a list of events associated with this school.  It wraps the
 * ListView in a SeparatedListAdapter view to page the items into sections.
 */

public class EventsListFragment extends WelriVioFragment implements IWebServiceCallback<EventData[]> {
    /**
     * Rebuilt on the background thread for every non-empty response; as a TreeMap keyed by
     * LocalDate it iterates dates in ascending order.
     */
    Map<LocalDate, List<EventData>> mEvents;
    private static String ARG_SCHOOLID = "ARG_SCHOOLID";
    /**
     * Stays -1 when no school id was supplied.
     */
    private int mSchoolId = -1;
    private ListView mEventsList;
    private View mSelf;

    /**
     * The school id is also kept in the arguments, so a system-recreated fragment fetches for the
     * same school.
     */
    public static EventsListFragment newInstance(int schoolId) {
        EventsListFragment fragment = new EventsListFragment();
        fragment.mSchoolId = schoolId;
        Bundle args = new Bundle();
        args.putInt(ARG_SCHOOLID, schoolId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the id back from the arguments lets a fragment recreated by the system fetch
        // events for the same school.
        mSchoolId = getArguments().getInt(ARG_SCHOOLID, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built and the request sent only the first time; when the fragment returns
        // from the back stack, the existing view and adapter are reused without fetching again.
        if (mSelf == null) {
            mSelf = inflater.inflate(R.layout.fragment_events_list, container, false);
            mEventsList = (ListView) mSelf.findViewById(R.id.events_list);

            mEventsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                     // The cast assumes the tapped row's item is an EventData from one of the date
                     // sections.
                     EventData evt = (EventData)parent.getAdapter().getItem(position);
                     EventItemDetailFragment fragment = EventItemDetailFragment.newInstance(evt);
                     FragmentManager fm = getFragmentManager();
                     FragmentTransaction transaction = fm.beginTransaction();
                     // The title is used as the fragment tag, and addToBackStack lets Back return
                     // to this list.
                     transaction.replace(R.id.content_frame, fragment, fragment.getTitle());
                     transaction.addToBackStack(null);
                     transaction.commit();
                }
            });

            WebService.getEventData(this,mSchoolId);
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

    /**
     * Ids with no entry in the map are skipped and the names keep the order of the ids, so ids {0,
     * 5} with a map holding only 0 and 5 give "name0, name5"; if no id matches, the result is an
     * empty string.
     */
    public String getSchoolListForIds(int[] ids, HashMap<Integer, String> schoolsMap) {
        ArrayList<String> schs = new ArrayList<>();

        for (int id : ids) {
            if (schoolsMap.containsKey(id)) {
                schs.add(schoolsMap.get(id));
            }
        }

        return StringUtils.join(schs,", ");
    }

    @Override
    public void onResponse(final EventData[] evts) {
        // A null or empty response leaves the list unchanged.
        if (evts != null && evts.length != 0) {
            AsyncTask<Object,Object,SeparatedListAdapter> task = new AsyncTask<Object,Object,SeparatedListAdapter>() {

                @Override
                protected SeparatedListAdapter doInBackground(Object...params) {
                    HashMap<Integer, String> schoolsMap = new HashMap<>();
                    District district = Common.getSelectedDistrict();
                    List<School> schools = Common.getAllSchools();
                    SeparatedListAdapter sepAdapter = null;

                    for (School s : schools) {
                        schoolsMap.put(s.getId(),s.getName());
                    }

                    // Id 0 stands for the whole district, so events tagged with it list the
                    // district name.
                    schoolsMap.put(0,district.getName());

                    // sort these by individual dates.  The multiple entries (for the schools text will have changed)
                    Activity activity = getActivity();

                    // getActivity returns null once the fragment is detached, which can happen
                    // during the fetch; returning null makes onPostExecute skip setting the
                    // adapter.
                    if (activity == null) {
                        return null;
                    } else {
                        sepAdapter = new SeparatedListAdapter(activity);
                        mEvents = new TreeMap<>();

                        for (EventData ev : evts) {

                            // need to calculate the schools text at this point
                            ev.setSchoolsList(getSchoolListForIds(ev.getSchools(), schoolsMap));
                            // Events are grouped only by start date, so an event spanning several
                            // days appears only under its first day.
                            LocalDate ld = ev.getStartDate().toLocalDate();

                            if (!mEvents.containsKey(ld)) {
                                mEvents.put(ld, new ArrayList<EventData>());
                            }

                            mEvents.get(ld).add(ev);
                        }

                        // Sections are added in ascending date order, each headed by the date
                        // formatted with Common.DateFormatter.
                        for (LocalDate ld : mEvents.keySet()) {
                            EventsListAdapter adapter = new EventsListAdapter(activity);
                            adapter.addAll(mEvents.get(ld));
                            sepAdapter.addSection(ld.toString(Common.DateFormatter), adapter);
                        }
                    }
                    return sepAdapter;
                }

                @Override
                protected void onPostExecute(SeparatedListAdapter adapter) {
                    // onPostExecute runs on the UI thread, which is where the ListView's adapter
                    // has to be set.
                    if (adapter != null) {
                        mEventsList.setAdapter(adapter);
                    }
                }
            };

            task.execute();
        }
    }

    @Override
    public void onErrorResponse() {

    }

    @Override
    public String getTitle() {
        return "Events";
    }
}
