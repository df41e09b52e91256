/*
 * Array adapter for event detail rows, each a title plus a detail. The detail is shown as plain
 * text or as HTML in a WebViewFixed, chosen by the row's isHtml flag. A ViewHolder cached in each
 * row's tag avoids repeating the view lookups.
 */
package com.welrivio.stayconnected.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.data.EventDetailRow;
import com.welrivio.stayconnected.views.WebViewFixed;

public class EventDetailListAdapter extends ArrayAdapter<EventDetailRow> {

    private LayoutInflater mInflater;

    public EventDetailListAdapter(Context context) {
        super(context, 0);

        // The inflater is fetched once here instead of on every getView call.
        this.mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Rows are inflated with a null parent, which is the lint warning suppressed here.
     */
    @SuppressLint("InflateParams")
    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = mInflater.inflate(R.layout.event_detail_row, null);
        }

        EventDetailRow data = getItem(position);
        ViewHolder.getViewHolder(row).setValues(data);

        return row;
    }

    private static class ViewHolder
    {
        TextView Title;
        TextView Detail;
        WebViewFixed DetailWebView;

        static ViewHolder getViewHolder(View row)
        {
            if (row.getTag() == null)
            {
                ViewHolder holder = new ViewHolder();
                holder.Title = (TextView)row.findViewById(R.id.title);
                holder.Detail = (TextView)row.findViewById(R.id.detail);
                holder.DetailWebView = (WebViewFixed)row.findViewById(R.id.detailWebView);

                row.setTag(holder);
            }

            return (ViewHolder)row.getTag();
        }

        public void setValues(EventDetailRow data)
        {
            Title.setText(data.getTitle());

            // Exactly one of the two detail views is visible. Both are set on every bind because a
            // recycled row may last have shown the other mode.
            Detail.setVisibility(data.isHtml() ? View.GONE : View.VISIBLE);
            DetailWebView.setVisibility(data.isHtml() ? View.VISIBLE : View.GONE);

            if (data.isHtml()) {
                // The event path serves as the history URL of the loaded HTML
                DetailWebView.loadDataWithBaseURL(
                        "file:///android_asset/",
                        data.getDetail().toString(),
                        "text/html", "utf-8",
                        "event/" + data.getEventId());
            }
            else {
                Detail.setText(data.getDetail());
            }
        }
    }
}
