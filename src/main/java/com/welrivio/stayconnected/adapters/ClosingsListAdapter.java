/*
 * Array adapter that shows each school closing as a two-line row: the school name, or "All
 * Buildings Affected" when it has none, above the formatted affected date. Rows are reused, and a
 * ViewHolder cached in each row's tag avoids repeating the view lookups.
 */
package com.welrivio.stayconnected.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.data.SchoolClosing;

import java.net.URISyntaxException;

public class ClosingsListAdapter extends ArrayAdapter<SchoolClosing> {

    private Context mContext;

    public ClosingsListAdapter(Context context) {
        super(context, 0);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // convertView is a recycled row of this layout, so a row is inflated only when the list
        // has none to reuse.
        if (row == null)
        {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.closings_list_item, null);
        }

        SchoolClosing data = getItem(position);
        try {
            ViewHolder.getViewHolder(row).setValues(data);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return row;
    }

    private static class ViewHolder
    {
        public TextView Title;
        public TextView SubTitle;

        public static ViewHolder getViewHolder(View row)
        {
            // A null tag marks a freshly inflated row, so each row builds its holder once.
            if (row.getTag() == null)
            {
                ViewHolder holder = new ViewHolder();
                holder.Title = (TextView)row.findViewById(R.id.title);
                holder.SubTitle = (TextView)row.findViewById(R.id.subTitle);

                row.setTag(holder);
            }

            return (ViewHolder)row.getTag();
        }

        public void setValues(SchoolClosing data) throws URISyntaxException
        {
            // A closing with no school name applies to the whole district, hence the fixed label.
            String title = data.getSchoolName() == null
                    ? "All Buildings Affected"
                    : data.getSchoolName();

            Title.setText(title);
            SubTitle.setText(Common.formatDate(data.getAffectedDate()));
        }
    }
}
