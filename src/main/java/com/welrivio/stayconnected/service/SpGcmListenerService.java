/*
 * Turns each incoming Firebase message into a system notification that opens MainActivity. The
 * data payload must carry a base-10 "notificationId", which becomes both the notification's ID and
 * an extra on the launch intent. The title and text come from the message's notification part.
 */
package com.welrivio.stayconnected.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.activities.MainActivity;

public class SpGcmListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();

        Log.d(App.getTag(), "From: " + from);

        String notificationIdString = remoteMessage.getData().get("notificationId");
        int notificationId = Integer.parseInt(notificationIdString, 10);

        Log.d(App.getTag(), "notificationId: " + notificationId);

        String message = remoteMessage.getNotification().getBody();
        String messageTitle = remoteMessage.getNotification().getTitle();

        sendNotification(notificationId, messageTitle, message);
    }

    private void sendNotification(int notificationId, String title, String message) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP delivers the intent to a running MainActivity that is
        // at the top of its task, instead of stacking a new copy on top of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The ID is passed on as a string, the same form in which it arrived in the data payload.
        intent.putExtra("notificationId", Integer.toString(notificationId));
        Log.e("NotificationID", "" + notificationId);
        // The request code keeps the low 28 bits of the current millisecond time, so the cast
        // gives a non-negative int. It also usually differs per notification, giving each one its
        // own PendingIntent so that UPDATE_CURRENT does not overwrite the extras of an earlier
        // one. ONE_SHOT lets the intent fire once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) (System.currentTimeMillis() & 0xfffffff), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Auto-cancel removes the notification when it is tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setColor(getColor(R.color.sp_primary))
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // A later message with the same ID replaces this notification instead of adding another.
        notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build());
    }
}
