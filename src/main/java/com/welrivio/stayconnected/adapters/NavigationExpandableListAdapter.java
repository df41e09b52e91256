/*
 * Navigation drawer adapter built on AbstractExpandableListAdapter; it supplies the group and
 * child layouts and binds NavHeader groups and NavigationItem children. A header that carries its
 * own NavigationItem is drawn as a white direct-link row with that item type's icon. A header
 * without one is drawn as a collapsible section with an up or down chevron in header colours.
 * Children show a title, an optional subtitle and an icon loaded by Picasso.
 */
package com.welrivio.stayconnected.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.data.NavHeader;
import com.welrivio.stayconnected.data.NavigationItem;
import com.squareup.picasso.Picasso;

public class NavigationExpandableListAdapter extends AbstractExpandableListAdapter<NavHeader, NavigationItem> {

    private Context mContext;
    public NavigationExpandableListAdapter(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public int getGroupLayout() {
        return R.layout.navigation_list_item_group_header;
    }

    @Override
    public int getChildLayout() {
        return R.layout.navigation_list_item_group_item;
    }

    @Override
    public void bindGroupView(View pGroup, NavHeader pEntry, final int pGroupPosition, boolean isExpanded) {
        TextView title = (TextView)pGroup.findViewById(R.id.title);
        ImageView indicator = (ImageView)pGroup.findViewById(R.id.group_indicator);

        title.setText(pEntry.getTitle());

        // Both branches set the background, text colour and icon tint, so a reused group view
        // never keeps the look of the other kind.
        if (pEntry.getItem() != null) {
            // Set the indicator to the appropriate icon resource
            NavigationItem.NavigationItemType type = pEntry.getItem().getType();
            indicator.setImageResource(type.IconResourceId);

            pGroup.setBackgroundResource(android.R.color.white);
            title.setTextColor(Color.DKGRAY);
            indicator.setColorFilter(Color.BLACK);
        } else {
            // Set the indicator to the appropriate chevron
            indicator.setImageResource(isExpanded
                    ? R.drawable.ic_keyboard_arrow_up_black_24dp
                    : R.drawable.ic_keyboard_arrow_down_black_24dp
            );

            pGroup.setBackgroundResource(R.drawable.drawer_header_select);

            title.setTextColor(ContextCompat.getColor(mContext, R.color.expandable_nav_header));
            indicator.setColorFilter(ContextCompat.getColor(mContext, R.color.expandable_nav_header));
        }
    }

    @Override
    public void bindChildView(View pChild, NavigationItem pEntry, int pGroupPosition, int pChildPosition) {
        TextView title = (TextView)pChild.findViewById(R.id.title);
        TextView subTitle = (TextView)pChild.findViewById(R.id.subTitle);
        ImageView icon = (ImageView)pChild.findViewById(R.id.icon);

        title.setText(pEntry.getTitle());
        subTitle.setText(pEntry.getSubTitle());

        // A blank or whitespace-only subtitle is hidden so no empty line sits under the title.
        // getSubTitle must be non-null because trim() is called on it.
        subTitle.setVisibility(pEntry.getSubTitle().trim().length() == 0 ? View.GONE : View.VISIBLE);

        // The chevron drawable shows while the icon loads and replaces it if loading fails.
        Picasso.with(App.getAppContext())
                .load(pEntry.getIcon())
                .error(R.drawable.ic_chevron_right_black_36dp)
                .placeholder(R.drawable.ic_chevron_right_black_36dp)
                .into(icon);
    }
}
