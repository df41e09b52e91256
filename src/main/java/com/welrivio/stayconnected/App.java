/*
 * Keeps the application context in a static field once the application is created, so static code
 * such as the Volley queue can reach a context without being handed one.
 */
package com.welrivio.stayconnected;

import android.app.Application;
import android.content.Context;

/**
 * The application object named in the manifest. It keeps the application context for code that
 * has no context of its own, and the tag every log line uses.
 */
public class App extends Application {

    private static final String TAG = "StayConnected";

    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context lives as long as the process, so holding it statically keeps no
        // activity alive.
        mContext = getApplicationContext();
    }

    /**
     * Null until the application's onCreate has run.
     */
    public static Context getAppContext() {
        return mContext;
    }

    public static String getTag() {
        return TAG;
    }
}
