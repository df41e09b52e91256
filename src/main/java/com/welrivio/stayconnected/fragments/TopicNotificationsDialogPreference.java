/*
 * A multi-choice settings dialog for picking which notification topics to receive. Its rows come
 * from the notification_topics string array, and GcmSubscriptionService's stored set decides which
 * rows start checked. When OK is pressed, the checked names are collected and handed back to
 * GcmSubscriptionService to save. Topics are matched by their display string, so a stored name
 * must equal a resource entry exactly to be checked.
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
import android.widget.ListView;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.service.GcmSubscriptionService;

import java.util.HashSet;
import java.util.Set;

public class TopicNotificationsDialogPreference extends DialogPreference
        implements DialogInterface.OnClickListener {

    private ListView mTopicsListView;
    private ArrayAdapter<String> mTopicsAdapter;

    public TopicNotificationsDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
        setDialogLayoutResource(R.layout.dialog_select_topics);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mTopicsListView = (ListView)view.findViewById(R.id.topics);
        mTopicsListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mTopicsAdapter = new ArrayAdapter<>(this.getContext(), android.R.layout.simple_list_item_multiple_choice, getContext().getResources().getStringArray(R.array.notification_topics));
        mTopicsListView.setAdapter(mTopicsAdapter);

        Set<String> topics = GcmSubscriptionService.getSelectedTopics();

        for (int i = 0; i < mTopicsAdapter.getCount(); i++)
        {
            String s = mTopicsAdapter.getItem(i);
            // Stored topics that are not in the resource array are ignored and never shown.
            mTopicsListView.setItemChecked(i, topics.contains(s));
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            // The array can hold false entries for rows that were checked and then unchecked, so
            // each value is tested. For example, {0:true, 1:false, 2:true} saves the topics at
            // rows 0 and 2.
            SparseBooleanArray checkedItems = mTopicsListView.getCheckedItemPositions();
            Set<String> topics = new HashSet<>();
            if (checkedItems != null)
            {
                for (int i = 0; i < checkedItems.size(); i++)
                {
                    if (checkedItems.valueAt(i))
                    {
                        String t = mTopicsAdapter.getItem(checkedItems.keyAt(i));
                        topics.add(t);
                    }
                }
            }
            // The whole selection is saved at once, and it is an empty set when nothing is
            // checked.
            GcmSubscriptionService.saveSelectedTopics(topics);
        } else if (which == DialogInterface.BUTTON_NEGATIVE)
        {
            // user cancelled
            Log.d(App.getTag(), "Cancel");
        }
    }
}
