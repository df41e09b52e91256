/*
 * Binds directory entries to list rows: each row shows an entry's type name and phone number, with
 * items added through the inherited ArrayAdapter methods.
 */
package com.welrivio.stayconnected.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.data.DirectoryEntry;

public class SchoolDirectoryAdapter extends ArrayAdapter<DirectoryEntry> {

	private Context mContext;

    public SchoolDirectoryAdapter(Context context) {
        // The layout id 0 is never used, because getView inflates its own row layout instead of
        // ArrayAdapter's default one.
        super(context, 0);
		mContext = context;
    }
    
	@Override
	public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as is, but both text views are looked up again on every call
        // because no holder is cached.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.directory_list_item, null);
        }

        TextView phone = (TextView)view.findViewById(R.id.phone);
        TextView type = (TextView)view.findViewById(R.id.entry_type);
		DirectoryEntry entry = getItem(position);
        type.setText(entry.getTypeName());
        phone.setText(entry.getPhone());
		
		return view;
	}

}
