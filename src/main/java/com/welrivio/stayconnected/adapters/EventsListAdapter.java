/*
 * Array adapter listing events: the name, a date and time range with an optional location, the
 * schools involved, and a colour bar. setValues fills in missing end dates and times with defaults
 * before Common.formatEventDateTime builds the range text. A ViewHolder cached in each row's tag
 * avoids repeating the view lookups.
 */
package com.welrivio.stayconnected.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.data.EventData;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class EventsListAdapter extends ArrayAdapter<EventData> {
    private Context mContext;
    private LayoutInflater mInflater;

    public EventsListAdapter(Context context) {
        super(context, 0);

        mContext = context;
        // The inflater is fetched once in the constructor rather than on each getView call.
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null)
        {
            row = mInflater.inflate(R.layout.events_list_item, null);
        }

        EventData data = getItem(position);
        ViewHolder.getViewHolder(row).setValues(data);

        return row;
    }

    private static class ViewHolder
    {
        public TextView Title;
        public TextView SubTitle;
        public TextView Schools;
        public View EventColor;

        public static ViewHolder getViewHolder(View row)
        {
            if (row.getTag() == null)
            {
                ViewHolder holder = new ViewHolder();
                holder.Title = (TextView)row.findViewById(R.id.title);
                holder.SubTitle = (TextView)row.findViewById(R.id.subTitle);
                holder.EventColor = row.findViewById(R.id.event_color);
                holder.Schools = (TextView)row.findViewById(R.id.school_list);

                row.setTag(holder);
            }

            return (ViewHolder)row.getTag();
        }

        public void setValues(EventData data)
        {
            Title.setText(data.getEventName());

            // A missing start or end time becomes midnight, and a missing end date becomes the
            // start date. So a one-day event with no times passes the same date twice and 00:00
            // for both times. The start date must be non-null.
            boolean hasEndDate = data.getEndDate() != null;
            boolean hasEndTime = data.getEndTime() != null;
            boolean hasStartTime = data.getStartTime() != null;

            LocalTime startTime = hasStartTime ? data.getStartTime().toLocalTime() : LocalTime.MIDNIGHT;
            LocalTime endTime = hasEndTime ? data.getEndTime().toLocalTime() : LocalTime.MIDNIGHT;
            LocalDate startDate = data.getStartDate().toLocalDate();
            LocalDate endDate = hasEndDate ? data.getEndDate().toLocalDate() : startDate;

            String location = data.getLocationName();

            // The colour must be a form Color.parseColor accepts, such as "#RRGGBB". A bad value
            // is logged and gets the grey bar.
            String color = data.getColor();
            if (color != null) {
                try {
                    EventColor.setBackgroundColor(Color.parseColor(color));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    EventColor.setBackgroundColor(Color.GRAY);
                }
            } else {
                // A missing colour gets the same grey bar as one that cannot be parsed.
                EventColor.setBackgroundColor(Color.GRAY);
            }

            String dateTimeString = Common.formatEventDateTime(
                    startDate, endDate, startTime, endTime
            );

            // The location is appended only when it has non-blank text. For example, "Gym" adds "
            // : Gym", while "   " adds nothing.
            if (location != null && location.trim().length() > 0) {
                dateTimeString += " : " + location;
            }

            SubTitle.setText(dateTimeString);
            Schools.setText(data.getSchoolsList());
        }
    }
}
