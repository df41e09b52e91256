/*
 * Builds the settings screen in code on top of a preference XML resource: a district picker (left
 * out when Common.isCustom() is true), a school picker and a notifications picker, each in its own
 * category. While resumed, the fragment listens to shared preference changes; when the schools or
 * topics key changes it starts RegistrationIntentService and refreshes the host's navigation menu.
 * Picking a district stores it through Common, updates the picker summary, closes its dialog and
 * passes the district on to the host activity, which must implement OnDistrictSelectedListener.
 */
package com.welrivio.stayconnected.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.OnDistrictSelectedListener;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.activities.MainActivity;
import com.welrivio.stayconnected.data.District;
import com.welrivio.stayconnected.service.GcmSubscriptionService;
import com.welrivio.stayconnected.service.RegistrationIntentService;

public class PreferencesFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        OnDistrictSelectedListener {
    /**
     * Keys given to the preferences built below; SCHOOLS_PREFS_KEY is also compared in
     * onSharedPreferenceChanged to decide whether to start the registration service.
     */
    public static String ALL_SCHOOLS_PREFS_KEY = "ALL_SCHOOLS";
    public static String SCHOOLS_PREFS_KEY = "SCHOOLS";
    public static String DISTRICT_PREFS_KEY = "DISTRICT";
    public static String SUBSCRIPTION_PREF_KEY = "SUBSCRIPTION_PREF_KEY";

    /**
     * Kept as a field so districtSelected can update its summary and dismiss its dialog after a
     * choice is made.
     */
    private SelectDistrictDialogPreference mSelectDistrictDialogPreference;

    public static PreferencesFragment newInstance() {
        PreferencesFragment fragment = new PreferencesFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.fragment_preferences);

        // The district is read once here, so both summaries below show the district at creation
        // time; only the district picker's summary is updated later, in districtSelected.
        PreferenceScreen screen = this.getPreferenceScreen();
        District district = Common.getSelectedDistrict();

        if (!Common.isCustom()) {
            PreferenceCategory generalCategory = new PreferenceCategory(
                    screen.getContext());
            generalCategory.setTitle("General Settings");
            screen.addPreference(generalCategory);

            mSelectDistrictDialogPreference = new SelectDistrictDialogPreference(
                    screen.getContext(), null);
            mSelectDistrictDialogPreference.setTitle("Selected District");
            mSelectDistrictDialogPreference
                    .setSummary(district == null ? "No district selected"
                            : district.getName());
            mSelectDistrictDialogPreference.setDistrictSelectedListener(this);
            mSelectDistrictDialogPreference.setKey(DISTRICT_PREFS_KEY);
            generalCategory.addPreference(mSelectDistrictDialogPreference);
        }

        PreferenceCategory schoolsCategory = new PreferenceCategory(
                screen.getContext());
        schoolsCategory.setTitle("Selected Schools");
        screen.addPreference(schoolsCategory);

        SchoolSelectionDialogPreference schoolSelectionDialogPreference = new SchoolSelectionDialogPreference(
                screen.getContext(), null);
        schoolSelectionDialogPreference.setTitle("Schools");
        schoolSelectionDialogPreference.setSummary("Select Schools");
        schoolSelectionDialogPreference.setKey(SCHOOLS_PREFS_KEY);
        schoolsCategory.addPreference(schoolSelectionDialogPreference);

        PreferenceCategory notificationCategory = new PreferenceCategory(
                screen.getContext());
        notificationCategory.setTitle("Notification Settings");
        screen.addPreference(notificationCategory);

        TopicNotificationsDialogPreference topicNotificationsDialogPreference = new TopicNotificationsDialogPreference(
                screen.getContext(), null);
        topicNotificationsDialogPreference.setTitle("Notifications");
        // For a district named "North" the summary reads "North Notifications".
        topicNotificationsDialogPreference
                .setSummary(district == null ? "No district selected"
                        : district.getName() + " Notifications");
        topicNotificationsDialogPreference.setKey(SUBSCRIPTION_PREF_KEY);
        notificationCategory
                .addPreference(topicNotificationsDialogPreference);

        // With no district stored yet, the district dialog opens at once so that one gets picked.
        if (district == null) {
            mSelectDistrictDialogPreference.showDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so changes are only handled while the fragment is
        // in the foreground.
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences,
            final String key) {

        // Either key starts the registration service, then the host is cast to MainActivity to
        // refresh its menu; any other host type throws ClassCastException.
        if (key.equals(SCHOOLS_PREFS_KEY)
                || key.equals(GcmSubscriptionService.TOPICS_PREF_KEY)) {
            Activity c = this.getActivity();
            Intent intent = new Intent(c, RegistrationIntentService.class);
            c.startService(intent);
            ((MainActivity) c).updateNavigationMenu();
        }

    }

    @Override
    public void districtSelected(District district) {
        // Storing the district first means the host, in its own districtSelected, reads the new
        // value from Common.
        Common.setSelectedDistrict(district);
        mSelectDistrictDialogPreference.setSummary(district.getName());
        mSelectDistrictDialogPreference.getDialog().dismiss();

        // notify the activity that the district has changed
        Activity c = this.getActivity();
        ((OnDistrictSelectedListener) c).districtSelected(district);
    }
}
