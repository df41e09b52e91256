/*
 * RecyclerView adapter for the dashboard grid of navigation items. Each cell shows the item title
 * and an icon loaded by Picasso, with a chevron drawable while loading and on failure. Each holder
 * remembers the position it was last bound to, so a click can pass the matching NavigationItem to
 * an optional listener. update replaces the contents in place and redraws the grid.
 */
package com.welrivio.stayconnected.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.data.NavigationItem;
import com.squareup.picasso.Picasso;

import java.util.List;

public class DashboardAdapter extends RecyclerView.Adapter<DashboardAdapter.DashboardViewHolder> {

    public interface OnItemClickedListener
    {
        void itemClicked(NavigationItem item);
    }

    private Context mContext;
    private List<NavigationItem> mItems;
    private OnItemClickedListener mItemClickedListener;

    public DashboardAdapter(Context context, List<NavigationItem> items)
    {
        // The list is stored by reference, not copied, so update and any outside change to the
        // same list both change what the grid shows.
        mItems = items;
        mContext = context;
    }

    public void update(List<NavigationItem> items)
    {
        mItems.clear();
        mItems.addAll(items);
        // No finer change information is known, so every cell is rebound.
        notifyDataSetChanged();
    }

    public void setOnItemClickedListener(OnItemClickedListener listener)
    {
        mItemClickedListener = listener;
    }

    @Override
    public DashboardViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with the parent but attachToRoot false applies the XML layout params and
        // leaves attaching to RecyclerView.
        View itemView = inflater.inflate(R.layout.dashboard_grid_item, viewGroup, false);
        return new DashboardViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(DashboardViewHolder viewHolder, int i) {
        NavigationItem item = mItems.get(i);
        viewHolder.txtItem.setText(item.getTitle());
        // Holders are reused for other items, so the position is rewritten on every bind for the
        // click handler to read.
        viewHolder.position = i;

        Picasso.with(App.getAppContext())
                .load(item.getIcon())
                .error(R.drawable.ic_chevron_right_black_36dp)
                .placeholder(R.drawable.ic_chevron_right_black_36dp)
                .into(viewHolder.imgItem);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class DashboardViewHolder extends RecyclerView.ViewHolder  {
        int position;
        ImageView imgItem;
        TextView txtItem;
        LinearLayout container;

        public DashboardViewHolder(View itemView) {
            super(itemView) ;
            imgItem = (ImageView) itemView.findViewById(R.id.icon);
            txtItem = (TextView) itemView.findViewById(R.id.text);
            container = (LinearLayout) itemView.findViewById(R.id.container);

            // The listener is read at click time, so one set after binding still takes effect.
            // While it is null, clicks are ignored.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (DashboardAdapter.this.mItemClickedListener != null)
                    {
                        DashboardAdapter.this.mItemClickedListener.itemClicked(DashboardAdapter.this.mItems.get(position));
                    }
                }
            });
        }
    }
}
