/*
 * Filterable list adapter for districts; each row shows the name, the state and a 72x72 logo
 * loaded by Picasso. Filtering uses FilterableAdapter's two hooks: prepareFilter normalises the
 * typed text once, then passesFilter tests each district against it.
 */
package com.welrivio.stayconnected.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.data.District;
import com.squareup.picasso.Picasso;

public class DistrictListAdapter extends FilterableAdapter<District, String> {

    private Context mContext;

    public DistrictListAdapter(Context context) {
        super(context, 0);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null)
        {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.districts_list_item, null);
        }

        District data = getItem(position);
        ViewHolder.getViewHolder(row).setValues(data);

        return row;
    }

    private static class ViewHolder {
        public TextView Name;
        public TextView State;
        public ImageView Logo;

        public static ViewHolder getViewHolder(View row) {
            if (row.getTag() == null) {
                DistrictListAdapter.ViewHolder holder = new DistrictListAdapter.ViewHolder();
                holder.State = (TextView)row.findViewById(R.id.state);
                holder.Name = (TextView)row.findViewById(R.id.name);
                holder.Logo = (ImageView)row.findViewById(R.id.logo);

                row.setTag(holder);
            }

            return (DistrictListAdapter.ViewHolder)row.getTag();
        }

        public void setValues(District data) {
            State.setText(data.getState());
            Name.setText(data.getName());

            // resize followed by centerCrop scales the logo to fill 72x72 and crops the overflow.
            // news_placeholder shows while the image loads and if loading fails.
            Picasso.with(App.getAppContext())
                    .load(data.getLogoUrl())
                    .resize(72, 72)
                    .centerCrop()
                    .error(R.drawable.news_placeholder)
                    .placeholder(R.drawable.news_placeholder)
                    .into(Logo);
        }
    }

    @Override
    protected String prepareFilter(CharSequence constraint) {
        // Lowercasing the constraint once here, together with lowercasing the district text in
        // passesFilter, makes matching case-insensitive. A null constraint stays null.
        return constraint == null ? null : constraint.toString().toLowerCase();
    }

    @Override
    protected boolean passesFilter(District entity, String filter) {
        // Does a substring match on "name state", so a match can span both parts. For example,
        // typing "Park OH" becomes "park oh", which is found in "oak park oh" for the district Oak
        // Park, OH.
        return (entity.getName() + " " + entity.getState())
                .toLowerCase()
                .contains(filter);
    }
}
