/*
 * Array adapter for news articles; each row shows a 72x72 thumbnail, the headline, the formatted
 * date and the related schools. The stored photo path is turned into a full URL by
 * Common.getNewsImageUrl before Picasso loads it. A ViewHolder cached in each row's tag avoids
 * repeating the view lookups.
 */
package com.welrivio.stayconnected.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.data.NewsArticle;
import com.squareup.picasso.Picasso;

public class NewsListAdapter extends ArrayAdapter<NewsArticle> {

    private static class ViewHolder
    {
        public TextView Title;
        public TextView SubTitle;
        public TextView Schools;
        public ImageView Photo;

        public static ViewHolder getViewHolder(View row)
        {
            if (row.getTag() == null)
            {
                ViewHolder holder = new ViewHolder();
                holder.Title = (TextView)row.findViewById(R.id.title);
                holder.SubTitle = (TextView)row.findViewById(R.id.subTitle);
                holder.Schools = (TextView)row.findViewById(R.id.schools);
                holder.Photo = (ImageView)row.findViewById(R.id.news_image);

                row.setTag(holder);
            }

            return (ViewHolder)row.getTag();
        }

        public void setValues(NewsArticle data)
        {
            String url = Common.getNewsImageUrl(data.getPhotoUrl());
            // Picasso shows news_placeholder at once, then scales the photo to fill 72x72 and
            // crops the overflow. If the load fails, the placeholder stays.
            Picasso.with(App.getAppContext())
                    .load(url)
                    .resize(72, 72)
                    .centerCrop()
                    .error(R.drawable.news_placeholder)
                    .placeholder(R.drawable.news_placeholder)
                    .into(Photo);

            Title.setText(data.getHeader());
            SubTitle.setText(Common.formatDate(data.getNewsDate()));
            Schools.setText(data.getSchoolsString());
        }
    }

    private Context mContext;

    public NewsListAdapter(Context context) {
        super(context, 0);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null)
        {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with the parent but attachToRoot false applies the row's XML layout
            // params, and the list still attaches the row itself.
            row = inflater.inflate(R.layout.news_list_item, parent, false);
        }

        NewsArticle data = getItem(position);
        ViewHolder.getViewHolder(row).setValues(data);

        return row;
    }
}
