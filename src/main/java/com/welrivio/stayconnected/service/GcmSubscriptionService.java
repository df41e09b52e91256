/*
 * Keeps push-notification settings in the app's default shared preferences: the chosen topic set
 * and the stored registration token. It can also reset the Firebase instance ID. On the first
 * read, topics default to every entry of the notification_topics array resource, and that default
 * is written back so later reads see a stored set. unsubscribeAll deletes the instance ID, fetches
 * a fresh token and stores it as the registration ID.
 */
package com.welrivio.stayconnected.service;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.R;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmSubscriptionService {

    public static String TAG = "GcmSubscriptionService";
    public static String TOPICS_PREF_KEY = "TOPICS";

    public static Set<String> getSelectedTopics() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        // A null default separates "never saved" from a saved empty set. A saved empty set is
        // returned as is and does not bring back the defaults.
        Set<String> selectedTopics = settings.getStringSet(TOPICS_PREF_KEY, null);
        if (selectedTopics == null) {
            selectedTopics = new HashSet<String>();
            String[] topics = App.getAppContext().getResources().getStringArray(R.array.notification_topics);
            for (String topic : topics) {
                selectedTopics.add(topic);
            }
            // Once the defaults are persisted, the resource array is not read again, because the
            // stored set is found on later calls.
            saveSelectedTopics(selectedTopics);
        }

        return selectedTopics;
    }

    public static void saveSelectedTopics(Set<String> topics) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(TOPICS_PREF_KEY, topics);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read that follows at once already sees the new set.
        editor.apply();
    }

    public static void setGcmRegistrationId(String id) {
        Common.savePreference(Common.PreferenceKeys.GCMRegistrationId, id);
    }

    public static String getGcmRegistrationId() {
        return Common.readPreference(Common.PreferenceKeys.GCMRegistrationId, null);
    }

    public static void unsubscribeAll() {
        FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
        Log.d(App.getTag(), "instanceId : " + (firebaseInstanceId == null ? " is null " : " is not null "));
        if (firebaseInstanceId != null) {
            String instanceId = null;
            Log.d(App.getTag(), "old instanceId : " + firebaseInstanceId.getToken());
            try {
                // Deleting the instance ID makes the token read next a new one, which replaces the
                // stored registration ID. An IOException here leaves the stored ID unchanged.
                FirebaseInstanceId.getInstance().deleteInstanceId();

                instanceId = FirebaseInstanceId.getInstance().getToken();
                GcmSubscriptionService.setGcmRegistrationId(instanceId);
                Log.d(App.getTag(), "new instanceId : " + instanceId);
                Log.d(App.getTag(), "Deleted instanceId");

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
