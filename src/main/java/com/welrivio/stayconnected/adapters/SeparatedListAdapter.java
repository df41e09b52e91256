/*
 * Concatenates several adapters into one ListView adapter, each preceded by a header row with its
 * title. getItem, getItemViewType and getView walk the sections in order, subtracting each
 * section's size (its rows plus one header) until the position falls inside one. Position 0 of a
 * section is its header. mHeaders and mSections are parallel lists filled by addSection.
 */
package com.welrivio.stayconnected.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * List of titled sections, in the order they were added. Each section is a header row followed by
 * its adapter's rows; headers are not clickable.
 */
public class SeparatedListAdapter extends BaseAdapter {
    private static final int TYPE_SECTION_HEADER = 0;

    private LayoutInflater mInflater;
    private List<String> mHeaders = new ArrayList<>();
    private List<Adapter> mSections = new ArrayList<>();

    public SeparatedListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void addSection(String header, Adapter adapter) {
        mHeaders.add(header);
        mSections.add(adapter);
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : mSections) {
            total += adapter.getCount() + 1;
        }
        return total;
    }

    /**
     * The header text for a header row, otherwise the section adapter's item.
     */
    @Override
    public Object getItem(int position) {
        for (int i = 0; i < mSections.size(); i++) {
            Adapter adapter = mSections.get(i);
            // Worked example: with sections of 2 and 3 rows, position 4 passes the first section
            // (size 3) and becomes 1 in the second, which returns its item 0.
            int size = adapter.getCount() + 1;

            if (position == 0) {
                return mHeaders.get(i);
            }
            if (position < size) {
                return adapter.getItem(position - 1);
            }
            position -= size;
        }
        // A position past the last section gives null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * One type for headers, then each section's own types after those of the sections before it.
     */
    @Override
    public int getViewTypeCount() {
        // ListView reads this count when the adapter is set, so sections are best added before
        // that.
        int total = 1;
        for (Adapter adapter : mSections) {
            total += adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 1;
        for (Adapter adapter : mSections) {
            int size = adapter.getCount() + 1;

            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }
            if (position < size) {
                // Worked example: with two single-type sections, headers are type 0, the first
                // section's rows are 1 and the second's are 2.
                return type + adapter.getItemViewType(position - 1);
            }
            position -= size;
            type += adapter.getViewTypeCount();
        }
        // Past the last section; -1 is the value ListView treats as an ignored view type.
        return -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only headers have type 0, since section types start at 1.
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < mSections.size(); i++) {
            Adapter adapter = mSections.get(i);
            int size = adapter.getCount() + 1;

            if (position == 0) {
                // The framework's preference category row serves as the header.
                View header = convertView != null
                        ? convertView
                        : mInflater.inflate(android.R.layout.preference_category, parent, false);
                ((TextView) header.findViewById(android.R.id.title)).setText(mHeaders.get(i));
                return header;
            }
            if (position < size) {
                return adapter.getView(position - 1, convertView, parent);
            }
            position -= size;
        }
        return null;
    }
}
