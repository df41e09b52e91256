/*
 * Displays one event's details as rows in a list and lets the user add the event to the device
 * calendar. newInstance stores the EventData in the arguments, onCreate reads it back into mEvent,
 * and onCreateView builds the title and date/time rows plus optional location and directions rows,
 * wrapping the directions in an HTML page. The floating action button calls addEventToCalendar,
 * which turns the event's date and time values into millisecond extras on a calendar insert intent
 * and shows an error dialog when no activity can handle it.
 */
package com.welrivio.stayconnected.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.adapters.EventDetailListAdapter;
import com.welrivio.stayconnected.data.EventData;
import com.welrivio.stayconnected.data.EventDetailRow;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * Shows the details for an individual event somewhere in the list of events.
 */
public class EventItemDetailFragment extends WelriVioFragment {
    
    private static final String ARG_EVENT = "event";
    private static final String TAG = "EventItemDetailFragment";
    private ListView mEventDetailList;
    private EventData mEvent;

    @Override
    public String getTitle() {
        return "Event Detail";
    }

    public static EventItemDetailFragment newInstance(EventData event) {
        EventItemDetailFragment fragment = new EventItemDetailFragment();
        Bundle args = new Bundle();
        // Keeping the event in the arguments lets a fragment recreated by the system get the same
        // event back in onCreate.
        args.putSerializable(ARG_EVENT, event);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declares that this fragment takes part in building the activity's options menu.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            mEvent = (EventData)getArguments().getSerializable(ARG_EVENT);
            assert mEvent != null;
            Log.d(TAG, "eventId: " + mEvent.getEventID());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The code below reads mEvent without a null check, so the fragment must have been created
        // through newInstance with an event.
        View view = inflater.inflate(R.layout.fragment_event_item_detail, container, false);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        mEventDetailList = (ListView) view.findViewById(R.id.event_detail_list);

        // need to decorate the data to be displayed.
        String loc = mEvent.getLocationName() == null ? "" : mEvent.getLocationName();
        String directions = mEvent.getDirections() == null ? "" : mEvent.getDirections();
        EventDetailListAdapter adapter = new EventDetailListAdapter(App.getAppContext());
        List<EventDetailRow> items = new ArrayList<EventDetailRow>();

        // The last constructor argument is true only for the directions row, whose value is a full
        // HTML page rather than plain text.
        items.add(new EventDetailRow(mEvent.getEventID(), "Title", mEvent.getEventName(), false));
        items.add(new EventDetailRow(mEvent.getEventID(), "Date/Time", Common.formatEventDateTimeIncludeDate(mEvent), false));

        if (loc != null && loc.trim().length() > 0) {
            items.add(new EventDetailRow(mEvent.getEventID(), "Location", loc, false));
        }

        if (directions != null && directions.trim().length() > 0) {
            // The base href is the site URL plus a trailing slash, so relative links and images
            // inside the directions resolve against the website, while the stylesheet is loaded
            // from the app's assets; the directions text is inserted into the body as-is.
            String content =
                    String.format("<html><head><link rel='stylesheet' type='text/css' href='file:///android_asset/news.css' /><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" /><base href=\"%s\"></head><body><div>%s</div></body></html>",
                            Common.getBaseWebsiteUrl() + "/",directions);

            items.add(new EventDetailRow(mEvent.getEventID(), "More Information (Directions)",content,true));
        }

        adapter.addAll(items);

        mEventDetailList.setAdapter(adapter);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addEventToCalendar();
            }
        });

        return view;
    }

    /**
     * When the user taps the floating action button, this attempts to insert
     * the event into the default calendar application on the device.  If no
     * calendar application is available then an error message is shown.
     */
    public void addEventToCalendar() {
        // need to transform this into a calendar app run
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(CalendarContract.Events.CONTENT_URI);
        intent.putExtra(CalendarContract.Events.TITLE, mEvent.getEventName());
        if (mEvent.getLocationName() != null) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, mEvent.getLocationName());
        }
        if (mEvent.getDirections() != null) {
            intent.putExtra(CalendarContract.Events.DESCRIPTION, mEvent.getDirections());
        }
        // use joda time LocalDate / LocalTime / GC to interact with this
        boolean hasStartTime = mEvent.getStartTime() != null;
        boolean hasEndDate = mEvent.getEndDate() != null;
        boolean hasEndTime = mEvent.getEndTime() != null;
        // The start date is used without a null check, so every event handled here must carry one.
        LocalDate startDate = mEvent.getStartDate().toLocalDate();
        LocalTime startTime = hasStartTime ? mEvent.getStartTime().toLocalTime() : LocalTime.MIDNIGHT;
        LocalDate endDate = hasEndDate ? mEvent.getEndDate().toLocalDate() : startDate;
        LocalTime endTime = hasEndTime ? mEvent.getEndTime().toLocalTime() : startTime;
        // GregorianCalendar months are zero-based, joda months are one-based
        GregorianCalendar begin = new GregorianCalendar(startDate.getYear(),startDate.getMonthOfYear() - 1,startDate.getDayOfMonth(),startTime.getHourOfDay(),startTime.getMinuteOfHour(),startTime.getSecondOfMinute());
        GregorianCalendar end = new GregorianCalendar(endDate.getYear(),endDate.getMonthOfYear() - 1,endDate.getDayOfMonth(),endTime.getHourOfDay(),endTime.getMinuteOfHour(),endTime.getSecondOfMinute());

        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin.getTimeInMillis());
        // The end extra is sent only when the end is strictly after the begin, so an event with no
        // end time, whose end equals its begin, gets no end time at all.
        if (end.getTimeInMillis() > begin.getTimeInMillis()) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getTimeInMillis());
        }
        // Both times are midnight when the event has neither a start nor an end time, or when both
        // are given as 00:00, and in either case it is flagged as all day.
        if (startTime.equals(LocalTime.MIDNIGHT) && endTime.equals(LocalTime.MIDNIGHT)) {
            intent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
        }
        intent.putExtra(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_DEFAULT);
        intent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        // Checking first avoids startActivity throwing when no calendar app can take the insert
        // intent.
        if (isCallable(intent)) {
            startActivity(intent);
        } else {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Error")
                    .setMessage("No calendar application was found that could service your request.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                     })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                     .show();
        }
    }

    private boolean isCallable(Intent intent) {
        // MATCH_DEFAULT_ONLY limits the query to activities with the default category, which are
        // the ones startActivity can launch for an implicit intent like this one.
        List<ResolveInfo> list = getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
