/*
 * Lists staff members with name, email and a cropped photo, and narrows the list by a name search.
 * getView reuses or inflates a row and binds it through a ViewHolder stored in the row's tag.
 * prepareFilter and passesFilter supply the matching rule to the FilterableAdapter base.
 */
package com.welrivio.stayconnected.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.data.Staff;
import com.squareup.picasso.Picasso;

public class StaffListAdapter extends FilterableAdapter<Staff, String> {

	private Context mContext;

    public StaffListAdapter(Context context) {
        super(context, 0);
		mContext = context;
    }
    
	@Override
	public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.staff_list_item, null);
        }

        Staff staff = getItem(position);
        ViewHolder.getViewHolder(view).setValues(staff);
		
		return view;
	}

	@Override
	protected String prepareFilter(CharSequence filter) {
		// Lower-casing once here lets passesFilter do a case-insensitive match; a null filter
		// stays null.
		return filter == null ? null : filter.toString().toLowerCase(); 
	}

	@Override
	protected boolean passesFilter(Staff object, String constraint) {
		// Matches a substring of "first last" in lower case, so a query can span both names: "ann
		// s" matches first name Anna and last name Smith through "anna smith".
		String filterField = object.getFirstName() + " " + object.getLastName();
		return filterField.toLowerCase().contains(constraint);
	}

	private static class ViewHolder {
	    TextView Line1;
	    TextView Line2;
	    ImageView Photo;

	    static ViewHolder getViewHolder(View view) {
	        if (view.getTag() == null) {
	        	ViewHolder holder = new ViewHolder();

	            holder.Line1 = (TextView)view.findViewById(R.id.line1);
	            holder.Line2 = (TextView)view.findViewById(R.id.line2);
	            holder.Photo = (ImageView)view.findViewById(R.id.staff_image);
	            holder.Photo.setImageResource(R.drawable.staff_image_placeholder);
        
	        	view.setTag(holder);
	        }
	        return (ViewHolder) view.getTag();
	    }

	    public void setValues(Staff staff) {
	    	final String url = Common.getStaffImageUrl(staff.getPhoto());
	    	// The pending load for this recycled image view is cancelled and the placeholder set
	    	// before anything else, so the row shows no stale photo while loading or when the URL
	    	// is null.
	    	Picasso.with(App.getAppContext()).cancelRequest(this.Photo);
	    	this.Photo.setImageResource(R.drawable.staff_image_placeholder);
	    	if (url != null) {
				// The image is scaled to 72 by 72 pixels and center-cropped to fill that square; a
				// failed load falls back to the placeholder.
				Picasso.with(App.getAppContext()).load(url)
				.resize(72, 72)
				.centerCrop()
				.error(R.drawable.staff_image_placeholder)
				.placeholder(R.drawable.staff_image_placeholder)
				.into(this.Photo);
	    	}
            String name = staff.toString();
            String email = staff.getEmail();
	        // A null name or email shows as empty text, so the row does not keep a recycled row's
	        // old values.
	        this.Line1.setText(name != null ? name : "");
	        this.Line2.setText(email != null ? email : "");
	    }
	}
}
