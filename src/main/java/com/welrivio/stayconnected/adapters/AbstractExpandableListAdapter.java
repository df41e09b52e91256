/*
 * Generic base for ExpandableListView adapters that keeps groups and their children in two
 * parallel lists, index i of mChildren holding the children of group i. replace or clear swap the
 * data and tell the list to redraw. The framework then calls the count and getter methods, and
 * getGroupView or getChildView, which reuse or inflate a row from the subclass's layout and pass
 * it to the subclass's bind method.
 */
package com.welrivio.stayconnected.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Expandable list of groups, each with its list of children. Subclasses name the two row layouts
 * and bind a group or child to an inflated row; ids are the positions.
 */
public abstract class AbstractExpandableListAdapter<G, C> extends BaseExpandableListAdapter {

    private LayoutInflater mInflater;
    /**
     * Parallel to mChildren: both lists always have the same length, since each change adds to or
     * clears them together.
     */
    private List<G> mGroups = new ArrayList<>();
    private List<List<C>> mChildren = new ArrayList<>();

    public AbstractExpandableListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public abstract int getGroupLayout();

    public abstract int getChildLayout();

    public abstract void bindGroupView(View view, G group, int groupPosition, boolean isExpanded);

    public abstract void bindChildView(View view, C child, int groupPosition, int childPosition);

    /**
     * Empties both lists in place, whereas replace swaps in new ones; either way
     * notifyDataSetChanged redraws the list.
     */
    public void clear() {
        mGroups.clear();
        mChildren.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces every group with the map's keys, in the map's order, each with its list of children.
     */
    public void replace(LinkedHashMap<G, List<C>> groups) {
        // The map's child lists are stored by reference, not copied, so each group shares its list
        // with the caller.
        mGroups = new ArrayList<>();
        mChildren = new ArrayList<>();
        for (Map.Entry<G, List<C>> entry : groups.entrySet()) {
            mGroups.add(entry.getKey());
            mChildren.add(entry.getValue());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChildren.get(groupPosition).size();
    }

    @Override
    public G getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public C getChild(int groupPosition, int childPosition) {
        return mChildren.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, so they move whenever the data changes; hasStableIds returns false to
        // match.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups, since the first child of every group is 0; they are
        // unique only within one group.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A convertView from the framework is rebound without inflating, so bindGroupView must set
        // every part of the row it uses.
        View view = convertView != null ? convertView : mInflater.inflate(getGroupLayout(), parent, false);
        bindGroupView(view, getGroup(groupPosition), groupPosition, isExpanded);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : mInflater.inflate(getChildLayout(), parent, false);
        bindChildView(view, getChild(groupPosition, childPosition), groupPosition, childPosition);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
