/*
 * Shows every notification in a list with a single request to WebService, with no paging. The view
 * is built once and cached in mSelf, so a return from the back stack reuses it. Received items are
 * kept in mNotificationData, saved as an array across recreation, and fed back through onResponse
 * instead of fetching again. Tapping a row opens NotificationDetailFragment with the full object,
 * on the back stack, so the detail screen renders without its own request.
 */
package com.welrivio.stayconnected.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.adapters.NotificationListAdapter;
import com.welrivio.stayconnected.data.Notification;
import com.welrivio.stayconnected.service.IWebServiceCallback;
import com.welrivio.stayconnected.service.WebService;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Notifications.
 */
public class NotificationListFragment extends WelriVioFragment implements IWebServiceCallback<Notification[]> {
    /**
     * Created on the first response; until then it is null and onSaveInstanceState saves nothing.
     */
    private List<Notification> mNotificationData;
    private NotificationListAdapter mAdapter;
    private ListView mNotificationList;
    /**
     * Cached root view, returned unchanged by later onCreateView calls.
     */
    private View mSelf;
    private static String ARG_NOTIFICATION_ARRAY = "ARG_NOTIFICATION_ARRAY";

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NotificationListFragment() {
    }

    public static NotificationListFragment newInstance() {
        NotificationListFragment fragment = new NotificationListFragment();
        // No arguments are needed; the bundle is empty.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        if(mNotificationData != null)
            outState.putSerializable(ARG_NOTIFICATION_ARRAY, mNotificationData.toArray(new Notification[mNotificationData.size()]));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and wires the list; later calls skip straight to returning
        // mSelf.
        if (mNotificationList == null) {
            mSelf = inflater.inflate(R.layout.fragment_notification_list, container, false);
            mNotificationList = (ListView) mSelf.findViewById(R.id.notification_list);

            // Set OnItemClickListener so we can be notified on item clicks
            mNotificationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Notification item = (Notification)parent.getItemAtPosition(position);
                    // Passing the whole Notification lets the detail fragment render at once
                    // instead of fetching by ID.
                    NotificationDetailFragment fragment = NotificationDetailFragment.newInstance(item);
                    getFragmentManager()
                            .beginTransaction()
                            .addToBackStack(null)
                            .replace(R.id.content_frame, fragment, fragment.getTitle())
                            .commit();
                }
            });
            mAdapter = new NotificationListAdapter(getActivity());



            mNotificationList.setAdapter(mAdapter);
            Notification[] notificationArray = null;
            if(savedInstanceState != null){
                // Restored data goes through onResponse, the same path as a network result.
                notificationArray = (Notification[]) savedInstanceState.getSerializable(ARG_NOTIFICATION_ARRAY);
                Log.d(App.getTag(), "got saved data");
            }
            if(notificationArray != null){
                onResponse(notificationArray);
            }
            else {
                loadNotifications();
            }
        }
        return mSelf;
    }

    private void loadNotifications(){
        WebService.getNotifications(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onResponse(final Notification[] response) {
        // Each response is appended to the existing entries; nothing is cleared, so the list and
        // the adapter grow together in the order received.
        if (response != null) {
            if(mNotificationData == null)
                mNotificationData = new ArrayList<Notification>();
            for(Notification notification : response){
                mNotificationData.add(notification);
            }
            // The adapter gets the same items that were stored, so the saved array matches the
            // rows on screen.
            mAdapter.addAll(response);
        }
    }

    @Override
    public void onErrorResponse() {

    }

    @Override
    public String getTitle() {
        return "Notifications";
    }
}
