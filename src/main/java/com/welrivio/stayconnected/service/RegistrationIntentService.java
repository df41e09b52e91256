/*
 * Reports to the web service which schools and topics this device's push token should receive,
 * then sends a local GCMRegistrationComplete broadcast once the server answers. The token is the
 * stored registration ID, or, when that is null (as after SpInstanceIDListenerService clears it),
 * a token read from Firebase and then stored. An optional "old-token" extra is sent along as the
 * old ID.
 */
package com.welrivio.stayconnected.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.firebase.iid.FirebaseInstanceId;
import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.data.UpdateSubscriptionResponse;

public class RegistrationIntentService extends IntentService {

    public static final String TAG = "RegistrationIntentService";

    public RegistrationIntentService() {
        super(App.getTag());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(App.getTag(), "RegistrationIntentService.onHandleIntent");
        try {
            // Locking on the shared TAG string serialises this block across threads. The web
            // request itself is only queued here and finishes later, outside the lock.
            synchronized (TAG) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor settingsEditor = sharedPreferences.edit();
                String regId = GcmSubscriptionService.getGcmRegistrationId();
                // This is an empty string, not null, when no old token was given, so the query
                // ends up with "&o=" followed by nothing.
                String oldRegId = "";
                if (intent.getExtras() != null) {
                    oldRegId = intent.getExtras().getString("old-token", "");
                    Log.e(App.getTag(), "Old Token " + oldRegId);
                }

                // Null means no current token is stored. Fetching and saving it here lets later
                // runs reuse it.
                if (regId == null) {
                    regId = FirebaseInstanceId.getInstance().getToken();
                    GcmSubscriptionService.setGcmRegistrationId(regId);
                    settingsEditor.apply();
                }

                // Completion is broadcast only after a successful, parsed response; errors are
                // ignored. Returning null for the progress bar and retry button makes WebService
                // skip every view update.
                WebService.updateSubscriptions(new IWebServiceCallback<UpdateSubscriptionResponse>() {
                    @Override
                    public void onResponse(UpdateSubscriptionResponse response) {
                        Intent registrationComplete = new Intent(Common.PreferenceKeys.GCMRegistrationComplete);
                        LocalBroadcastManager.getInstance(RegistrationIntentService.this).sendBroadcast(registrationComplete);
                    }

                    @Override
                    public void onErrorResponse() {
                    }

                    @Override
                    public ProgressBar getProgressbar() {
                        return null;
                    }

                    @Override
                    public Button getRetryButton() {
                        return null;
                    }
                }, regId, oldRegId);

            }
        } catch (Exception e) {
            // An exception raised before the request is queued clears the stored ID, so the next
            // run reads a token from Firebase again.
            GcmSubscriptionService.setGcmRegistrationId(null);
            e.printStackTrace();
        }
    }
}
