// Stand-in for Firebase Analytics, an outside service that can't be had here: user properties are
// kept in memory and go nowhere.
package com.google.firebase.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAnalytics {

    private static final FirebaseAnalytics sInstance = new FirebaseAnalytics();

    private final Map<String, String> mUserProperties = new HashMap<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return sInstance;
    }

    /**
     * No check is made here on the name or value, unlike Firebase.
     */
    public void setUserProperty(String name, String value) {
        mUserProperties.put(name, value);
    }
}
