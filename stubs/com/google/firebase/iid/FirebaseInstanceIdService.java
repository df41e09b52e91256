// Stand-in for Firebase's token service base: the host (or a test, playing Firebase) starts the
// subclass and calls onTokenRefresh when the install's token changes.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
