/*
 * Keeps two views of an ArrayAdapter's rows: the base storage holds them all, and mFiltered holds
 * what the list shows. Every data change copies all rows and refilters them with the last
 * published constraint on the calling thread. Filter requests run RowFilter's performFiltering on
 * a worker thread against that copy, and publishResults then adopts the result. Subclasses supply
 * prepareFilter and passesFilter.
 */
package com.welrivio.stayconnected.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * ArrayAdapter whose rows can be narrowed by a text filter. The ArrayAdapter storage holds every
 * row; getCount and getItem answer for the rows that pass the current filter, and every filter is
 * computed from the full list. Rows added while a filter is active are filtered by it too.
 */
public abstract class FilterableAdapter<T, F> extends ArrayAdapter<T> {

    /**
     * The rows the list shows; replaced by notifyDataSetChanged and publishResults.
     */
    private List<T> mFiltered = new ArrayList<>();
    /**
     * Copy of the full list, replaced (never changed) on each data change, so the filter thread
     * can read it safely.
     */
    private volatile List<T> mAll = new ArrayList<>();
    /**
     * The last constraint published; notifyDataSetChanged reapplies it. It stays null until a
     * filter publishes, and null keeps every row.
     */
    private CharSequence mConstraint;
    private Filter mFilter;

    public FilterableAdapter(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Turns the typed text into the value passesFilter compares against. Called once per filter
     * run, with a non-empty constraint.
     */
    protected abstract F prepareFilter(CharSequence constraint);

    protected abstract boolean passesFilter(T object, F filter);

    @Override
    public int getCount() {
        return mFiltered.size();
    }

    @Override
    public T getItem(int position) {
        return mFiltered.get(position);
    }

    /**
     * ArrayAdapter calls this after add, addAll and clear, so the copy and the filtered rows
     * follow every change.
     */
    @Override
    public void notifyDataSetChanged() {
        // super.getCount and super.getItem read the base storage; this class's overrides would
        // read mFiltered instead.
        List<T> all = new ArrayList<>(super.getCount());
        for (int i = 0; i < super.getCount(); i++) {
            all.add(super.getItem(i));
        }
        mAll = all;
        mFiltered = filterRows(all, mConstraint);
        // Observers are told only after mFiltered is rebuilt, so they read the new rows.
        super.notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new RowFilter();
        }
        return mFilter;
    }

    /**
     * An empty or null constraint keeps every row.
     */
    private List<T> filterRows(List<T> rows, CharSequence constraint) {
        if (constraint == null || constraint.length() == 0) {
            return new ArrayList<>(rows);
        }

        F filter = prepareFilter(constraint);
        List<T> result = new ArrayList<>();
        for (T row : rows) {
            if (passesFilter(row, filter)) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * The rows a filter run kept, with the full list they were taken from.
     */
    private static class FilteredRows<E> {
        /**
         * Source lets publishResults check, by identity, whether mAll was replaced while the
         * worker ran.
         */
        List<E> Source;
        List<E> Rows;
    }

    private class RowFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Runs on a worker thread, from the snapshot taken at the last data change.
            FilteredRows<T> filtered = new FilteredRows<>();
            filtered.Source = mAll;
            filtered.Rows = filterRows(filtered.Source, constraint);

            FilterResults results = new FilterResults();
            results.values = filtered;
            results.count = filtered.Rows.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            FilteredRows<T> filtered = (FilteredRows<T>) results.values;
            mConstraint = constraint;
            // If rows changed while the worker ran, filter the current rows instead.
            mFiltered = filtered.Source == mAll ? filtered.Rows : filterRows(mAll, constraint);
            // The outer class's super is called rather than its own override, which would copy and
            // refilter every row a second time.
            FilterableAdapter.super.notifyDataSetChanged();
        }
    }
}
