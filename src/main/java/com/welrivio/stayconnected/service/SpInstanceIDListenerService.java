/*
 * When Firebase issues a new token, clears the stored registration ID and starts
 * RegistrationIntentService. If an ID was stored, it is handed over as the "old-token" extra.
 */
package com.welrivio.stayconnected.service;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.welrivio.stayconnected.App;

public class SpInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(App.getTag(), "Refreshed token: " + refreshedToken);

        String oldToken = GcmSubscriptionService.getGcmRegistrationId();

        // Null out since our current token is out of date
        GcmSubscriptionService.setGcmRegistrationId(null);

        Intent intent = new Intent(this, RegistrationIntentService.class);
        if (oldToken != null) {
            intent.putExtra("old-token", oldToken);
        }
        startService(intent);
    }
}
