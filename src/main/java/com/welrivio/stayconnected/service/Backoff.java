/*
 * Schedules a retry of a pending intent after a delay that doubles with each attempt. The delay is
 * measured on the elapsed-realtime clock, which ignores wall-clock changes, and this alarm type
 * does not wake the device.
 */
package com.welrivio.stayconnected.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.welrivio.stayconnected.App;

public class Backoff {
    private static String TAG = App.getTag();

    private static long INITIAL_RETRY_TIME = 400;
    private static int MAX_RETRIES = 20;

    public static void schedule(Context context, PendingIntent pendingIntent, int attemptCount) {
        // Attempts 0 through MAX_RETRIES are scheduled, which is 21 in all. A larger count only
        // logs and schedules nothing.
        if (attemptCount <= MAX_RETRIES) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Use the exponential algorithm to calculate the retry time.
            long multiplier = 1L << attemptCount;
            // The delay is INITIAL_RETRY_TIME times two to the power attemptCount: attempt 0 waits
            // 400 ms, attempt 3 waits 3200 ms, and attempt 20 waits 419,430,400 ms.
            long timeFromNow = multiplier * INITIAL_RETRY_TIME;
            long retryAt = SystemClock.elapsedRealtime() + timeFromNow;
            Log.d(TAG,"Scheduling a retry in " + timeFromNow + " ms from now");
            am.set(AlarmManager.ELAPSED_REALTIME, retryAt, pendingIntent);
        } else {
            Log.d(TAG, "Too many retries, no more.");
        }
    }
}
