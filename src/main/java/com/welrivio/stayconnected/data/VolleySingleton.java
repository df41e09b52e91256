/*
 * Lazily creates one Volley RequestQueue for the whole process and hands it to every caller. Both
 * getters are synchronized, so two threads cannot create two instances or two queues.
 */
package com.welrivio.stayconnected.data;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.welrivio.stayconnected.App;

/**
 * Holds the app's one Volley request queue, made on first use with the application context.
 */
public class VolleySingleton {

    private static VolleySingleton mInstance;

    private RequestQueue mRequestQueue;

    private VolleySingleton() {

    }

    public static synchronized VolleySingleton getInstance() {
        if (mInstance == null) {
            mInstance = new VolleySingleton();
        }
        return mInstance;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Relies on App.onCreate having run; before that, the context passed here is null.
            mRequestQueue = Volley.newRequestQueue(App.getAppContext());
        }
        return mRequestQueue;
    }
}
