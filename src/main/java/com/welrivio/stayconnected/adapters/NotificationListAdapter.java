/*
 * Array adapter for notifications. Each row shows the short message, the sent time converted from
 * UTC to local time, and a title colour that marks whether Common.getNotificationRead reports the
 * notification id as read.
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
import com.welrivio.stayconnected.data.Notification;

public class NotificationListAdapter extends ArrayAdapter<Notification> {

    private Context mContext;

    public NotificationListAdapter(Context context) {
        super(context, 0);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null)
        {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.notification_list_item, null);
        }

        Notification data = getItem(position);
        ViewHolder.getViewHolder(row).setValues(data);

        return row;
    }

    private static class ViewHolder
    {
        public TextView Title;
        public TextView Date;

        public static ViewHolder getViewHolder(View row)
        {
            if (row.getTag() == null)
            {
                ViewHolder holder = new ViewHolder();
                holder.Title = (TextView)row.findViewById(R.id.title);
                holder.Date = (TextView)row.findViewById(R.id.date);

                row.setTag(holder);
            }

            return (ViewHolder)row.getTag();
        }

        /**
         * The text and the colour are both set on every bind, so a recycled row never keeps the
         * read state of its previous notification.
         */
        public void setValues(Notification data)
        {
            Title.setText(data.getMessageShort());
            // sentOn is treated as UTC and shown in the device's local time.
            Date.setText(Common.formatDateTimeToLocalFromUtc(data.getSentOn()));

            // Unread notifications are shown in blue
            Title.setTextColor(Common.getNotificationRead(data.getId()) ? Color.BLACK : Color.BLUE);
        }
    }
}
