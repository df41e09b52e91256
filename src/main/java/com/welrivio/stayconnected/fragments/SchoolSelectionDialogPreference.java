/*
 * A dialog preference in which the user ticks schools to follow from a multiple-choice list. Each
 * time the dialog view is bound, it reads the selected district, fetches the school list, saves
 * that list through Common, and pre-checks rows already in Common's selected schools. When OK is
 * pressed, the checked rows plus a district pseudo-school are saved through Common.
 */
package com.welrivio.stayconnected.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.data.District;
import com.welrivio.stayconnected.data.School;
import com.welrivio.stayconnected.service.IWebServiceCallback;
import com.welrivio.stayconnected.service.WebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SchoolSelectionDialogPreference extends DialogPreference implements DialogInterface.OnClickListener {
	
    private ListView mSchoolsListView;
    private ArrayAdapter<School> mSchoolsSelectListAdapter;
    private ProgressBar mProgressBar;
    private Button mRetryButton;
    private CheckBox mCheckAll;
    private District mDistrict;
	
	public SchoolSelectionDialogPreference(Context context,
			AttributeSet attrs) {
		super(context, attrs);
        // The preference stores no value of its own; the result is saved through
        // Common.saveSelectedSchools in onClick.
        setPersistent(false);
        setDialogLayoutResource(R.layout.dialog_select_schools);
	}
	
    @Override
    protected void onBindDialogView(final View view) {
    	super.onBindDialogView(view);

        // Captured when the dialog opens; its name is used for the pseudo-school when OK is
        // pressed.
        mDistrict = Common.getSelectedDistrict();

    	mSchoolsListView = (ListView)view.findViewById(R.id.schools_list);
        mRetryButton = (Button)view.findViewById(R.id.retry);
        mProgressBar = (ProgressBar)view.findViewById(R.id.progress_indicator);
        mCheckAll = (CheckBox)view.findViewById(R.id.checkall);
        mSchoolsSelectListAdapter = new ArrayAdapter<School>(
                getContext(),
                android.R.layout.simple_list_item_multiple_choice,
                new ArrayList<School>());

        mSchoolsListView.setAdapter(mSchoolsSelectListAdapter);
        mSchoolsListView.setItemsCanFocus(false);
        // Multiple-choice mode makes the ListView track checked rows by position, which onClick
        // reads back.
        mSchoolsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mCheckAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Sets every row currently in the adapter the same way; rows loaded afterwards are
				// not affected.
				for(int i = 0; i < mSchoolsSelectListAdapter.getCount(); i++) {
					mSchoolsListView.setItemChecked(i, isChecked);
				}
			}
		});
        
        WebService.getSchoolsList(new IWebServiceCallback<School[]>(){

			@Override
			public ProgressBar getProgressbar() {
				return mProgressBar;
			}

			@Override
			public Button getRetryButton() {
				return mRetryButton;
			}

			@Override
			public void onResponse(School[] schools) {
                mSchoolsSelectListAdapter.clear();
                mSchoolsSelectListAdapter.addAll(schools);
                Common.saveAllSchoolList(new ArrayList<School>(Arrays.asList(schools)));

                List<School> selected = Common.getSelectedSchools();
                for(int i = 0; i < mSchoolsSelectListAdapter.getCount(); i++) {
                    School s = mSchoolsSelectListAdapter.getItem(i);
                    // Pre-checking relies on School equality through contains, so a school counts
                    // as selected only if an equal object is in the stored list.
                    mSchoolsListView.setItemChecked(i, selected.contains(s));
                }

                mSchoolsSelectListAdapter.notifyDataSetChanged();
			}

			@Override
			public void onErrorResponse() {
				
			}}, false);
    }
    

	@Override
	public void onClick(DialogInterface dialog, int which) {

		if(which == DialogInterface.BUTTON_POSITIVE) {

            ArrayList<School> schools = new ArrayList<>();

			// The array can hold false entries for rows that were checked and then cleared, so
			// each value is tested; with rows 0 and 3 checked and row 2 cleared, only the schools
			// at 0 and 3 are kept.
			SparseBooleanArray checkedItems = mSchoolsListView.getCheckedItemPositions();
			if(checkedItems != null) {
				for(int i = 0; i < checkedItems.size(); i++) {
					if(checkedItems.valueAt(i)) {
                        School s = mSchoolsSelectListAdapter.getItem(checkedItems.keyAt(i));
                        schools.add(s);
					} 
				}
			}

            // the district itself is always kept as a pseudo-school with id 0
            School dist = new School();
            dist.setId(0);
            dist.setName(mDistrict.getName());
            // Added after the ticked schools, so it is the last entry in the saved list.
            schools.add(dist);
            Common.saveSelectedSchools(schools);
		} else if(which == DialogInterface.BUTTON_NEGATIVE) {
			//Cancel
            Log.d(App.getTag(), "Cancel");
		}
		
	}
	
}
