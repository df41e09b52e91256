/*
 * Merges section headers into a grid adapter's positions. setSections sorts the sections and
 * records each header's position in the combined list. Every RecyclerView call then checks that
 * map: header rows go to SectionViewHolder, and other positions go to the base adapter after
 * subtracting the headers before them. The base view types are shifted by one to free 0 for
 * headers, and the grid's span lookup is replaced so headers fill a row.
 */
package com.welrivio.stayconnected.adapters;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a grid adapter and puts full-width section headers between its items. A header shows
 * its title, or its image when it has one.
 */
public class SectionedGridRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Header rows use this type; the base adapter's types are shifted up by one.
     */
    private static final int SECTION_TYPE = 0;

    private Context mContext;
    private int mSectionResourceId;
    private int mTextResourceId;
    private int mImageResourceId;
    /**
     * Raw type: holders pass through unchecked, so the base adapter always receives holders its
     * own onCreateViewHolder made.
     */
    private RecyclerView.Adapter mBaseAdapter;
    /**
     * Sections keyed by their position in the combined list.
     */
    private SparseArray<Section> mSections = new SparseArray<>();

    public SectionedGridRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId,
                                            int imageResourceId, RecyclerView recyclerView,
                                            RecyclerView.Adapter baseAdapter) {
        mContext = context;
        mSectionResourceId = sectionResourceId;
        mTextResourceId = textResourceId;
        mImageResourceId = imageResourceId;
        mBaseAdapter = baseAdapter;

        // DashboardAdapter only reports whole-list changes.
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Header positions are not recomputed here; if base items move, setSections must
                // be called again to keep the headers in place.
                notifyDataSetChanged();
            }
        });

        // Headers take the whole row, items one cell.
        final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        // This replaces any span lookup the layout manager already had, and the cast fails with
        // ClassCastException unless it is a GridLayoutManager.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // getSpanCount is read on every call, so a changed span count takes effect at the
                // next layout.
                return isSectionHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
            }
        });
    }

    public static class Section {
        int mFirstPosition;
        int mSectionedPosition;
        CharSequence mTitle;
        int mImageResource;

        /**
         * firstPosition is the base adapter position of the section's first item. An
         * imageResource of -1 means the header shows the title.
         */
        public Section(int firstPosition, CharSequence title, int imageResource) {
            mFirstPosition = firstPosition;
            mTitle = title;
            mImageResource = imageResource;
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView image;

        public SectionViewHolder(View itemView, int textResourceId, int imageResourceId) {
            super(itemView);
            title = (TextView) itemView.findViewById(textResourceId);
            image = (ImageView) itemView.findViewById(imageResourceId);
        }
    }

    /**
     * Each header sits before its first item, shifted by the headers that come before it.
     */
    public void setSections(Section[] sections) {
        mSections.clear();

        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section left, Section right) {
                // The sort is in place, so the caller's array is reordered.
                return left.mFirstPosition - right.mFirstPosition;
            }
        });

        for (int i = 0; i < sections.length; i++) {
            // Worked example: sections at base positions 0 and 4 become headers at 0 and 5, since
            // the first header pushes later items down one. Base item 4 then sits at combined
            // position 6.
            sections[i].mSectionedPosition = sections[i].mFirstPosition + i;
            // append suits keys given in ascending order, which the sort ensures; equal first
            // positions still get distinct keys because i grows.
            mSections.append(sections[i].mSectionedPosition, sections[i]);
        }

        notifyDataSetChanged();
    }

    public boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }

    /**
     * Base adapter position of a combined-list item: its position less the headers before it.
     */
    public int sectionedPositionToPosition(int sectionedPosition) {
        // Counts the headers at or before the position, stopping at the first later key since keys
        // ascend. With headers at 0 and 5, position 6 counts 2 and maps to base position 4.
        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if (mSections.keyAt(i) > sectionedPosition) {
                break;
            }
            offset++;
        }
        return sectionedPosition - offset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(mSectionResourceId, parent, false);
            return new SectionViewHolder(view, mTextResourceId, mImageResourceId);
        }
        // Removes the shift of one added in getItemViewType.
        return mBaseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (isSectionHeaderPosition(position)) {
            Section section = mSections.get(position);
            SectionViewHolder holder = (SectionViewHolder) viewHolder;

            // Both views are set each time, since header holders are recycled between kinds.
            if (section.mImageResource != -1) {
                holder.image.setImageResource(section.mImageResource);
                holder.image.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.GONE);
            } else {
                holder.title.setText(section.mTitle);
                holder.title.setVisibility(View.VISIBLE);
                holder.image.setVisibility(View.GONE);
            }
        } else {
            // The base adapter binds with its own index, not the combined position.
            mBaseAdapter.onBindViewHolder(viewHolder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public int getItemCount() {
        // Each section adds exactly one header row to the base count.
        return mBaseAdapter.getItemCount() + mSections.size();
    }
}
