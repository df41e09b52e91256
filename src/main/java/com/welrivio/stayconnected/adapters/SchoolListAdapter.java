/*
 * Shows schools in a list where each row has the school's text and a photo loaded by Picasso.
 * getView inflates a row only when none is recycled. A ViewHolder kept in the row's tag then binds
 * the school, so the view lookups run once per row view rather than once per bind.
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
import com.welrivio.stayconnected.data.School;
import com.squareup.picasso.Picasso;

public class SchoolListAdapter extends ArrayAdapter<School> {

	private Context mContext;

    public SchoolListAdapter(Context context) {
        super(context, 0);
		mContext = context;
    }
    
	@Override
	public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.school_list_item, null);
        }

        School school = getItem(position);
        // Creates or fetches the holder for this row and overwrites every shown field with the
        // current school, so nothing from a recycled row survives.
        ViewHolder.getViewHolder(view).setValues(school);
		
		return view;
	}
	
	private static class ViewHolder {
	    TextView Line1;
	    ImageView Photo;

	    public static ViewHolder getViewHolder(View view) {
	        // The tag is empty only on a freshly inflated row; later calls return the stored
	        // holder.
	        if (view.getTag() == null) {
	        	ViewHolder holder = new ViewHolder();

	            holder.Line1 = (TextView)view.findViewById(R.id.line1);
	            holder.Photo = (ImageView)view.findViewById(R.id.photo);
	            holder.Photo.setImageResource(R.drawable.staff_image_placeholder);
    
	        	view.setTag(holder);
	        }
	        return (ViewHolder) view.getTag();
	    }

	    public void setValues(School school) {
	    	final String url = Common.getSchoolImageUrl(school.getPhoto());
	    	// Cancelling first stops an earlier load, started when this row showed another school,
	    	// from landing in the image after the new one is set.
	    	Picasso.with(App.getAppContext()).cancelRequest(this.Photo);
	    	if (url != null) {
				Picasso.with(App.getAppContext()).load(url)
				.error(R.drawable.school_image_placeholder)
				.placeholder(R.drawable.school_image_placeholder)
				.into(this.Photo);
	    	} else {
	    		// With no URL the placeholder is set directly, so a recycled row never keeps the
	    		// previous school's photo.
	    		this.Photo.setImageResource(R.drawable.school_image_placeholder);
	    	}
	    	
            String header = school.toString();
	        // The school's toString becomes the row's text, and a null result shows as an empty
	        // line.
	        this.Line1.setText(header != null ? header : "");
	    }
	}
}
