/*
 * Checks notification behaviour against mServer: the list's unread colouring, opening a detail and
 * marking it read, a push that is posted as a system notification and reopens MainActivity on its
 * detail, and a token refresh that moves the server's subscription to the new token. Each test
 * launches Springfield and settles first. push calls SpGcmListenerService directly and hands back
 * the intent its posted notification would fire. openNotifications, title and html read the list
 * rows and the detail's loaded HTML through Robolectric shadows. Intent services are run by hand
 * with buildIntentService on intents taken from the application's started-service queue.
 */
package com.welrivio.stayconnected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.welrivio.stayconnected.activities.MainActivity;
import com.welrivio.stayconnected.fragments.NotificationDetailFragment;
import com.welrivio.stayconnected.fragments.NotificationListFragment;
import com.welrivio.stayconnected.service.GcmSubscriptionService;
import com.welrivio.stayconnected.service.RegistrationIntentService;
import com.welrivio.stayconnected.service.SpGcmListenerService;
import com.welrivio.stayconnected.service.SpInstanceIDListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import districtservice.DistrictWebService;

/**
 * The notification list and detail, a push that opens its detail, and the token
 * refresh that moves the subscription.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest extends Host {

    private static final String SPRINGFIELD = "Springfield Public Schools";

    @Test
    public void listShowsUnreadInBlueAndTapShowsMessageAndMarksRead() {
        MainActivity activity = Host.launch(SPRINGFIELD);
        settle();

        ListView list = openNotifications(activity);
        for (int i = 0; i < 4; i++) {
            // Before any tap, all four rows are unread and drawn in blue.
            assertEquals(Color.BLUE, title(list, i).getCurrentTextColor());
        }
        assertEquals("Conferences next week", title(list, 1).getText().toString());

        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof NotificationDetailFragment));
        assertTrue(html(activity).contains("Parent-teacher conferences are Thursday and Friday."));
        // Read state is stored by notification id, and this shows that row 1 carries id 2.
        assertTrue(Common.getNotificationRead(2));

        // Reopening builds a fresh list, so the colours now come from the stored read flags: row 1
        // is black, while row 0 is still unread.
        list = openNotifications(activity);
        assertEquals(Color.BLACK, title(list, 1).getCurrentTextColor());
        assertEquals(Color.BLUE, title(list, 0).getCurrentTextColor());
    }

    @Test
    public void pushPostsNotificationThatOpensItsDetailUntilRead() {
        Host.launch(SPRINGFIELD);
        settle();

        // Building the activity from the notification's intent plays the user tapping the posted
        // notification.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, push("3")).setup().get();
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof NotificationDetailFragment));
        assertTrue(html(activity).contains("Lincoln picture day is coming up."));

        MainActivity again = Robolectric.buildActivity(MainActivity.class, push("3")).setup().get();
        // After notification 3 has been read, the same intent loses its notificationId extra and
        // some other screen is shown. quiet lets any late fragment change land before the
        // assertion below.
        assertTrue(Host.waitFor(() -> !again.getIntent().hasExtra("notificationId") && Host.content(again) != null));
        quiet();
        assertFalse(Host.content(again) instanceof NotificationDetailFragment);
    }

    @Test
    public void tokenRefreshMovesSubscriptionToNewTokenAndToasts() throws Exception {
        Host.launch(SPRINGFIELD);
        settle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Android runs the registration the launch started: the stand-in learns this install's token.
        Robolectric.buildIntentService(RegistrationIntentService.class, app.getNextStartedService()).handleIntent();
        // A toast appears when registration finishes, and only after that are the token and its
        // subscription read.
        assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() > 0));
        String oldToken = GcmSubscriptionService.getGcmRegistrationId();
        assertTrue(mServer.getSubscriptions().containsKey(oldToken));

        // Firebase replaces the token and tells the app.
        FirebaseInstanceId.getInstance().deleteInstanceId();
        Robolectric.buildService(SpInstanceIDListenerService.class).create().get().onTokenRefresh();
        Intent started = app.getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        assertEquals(oldToken, started.getStringExtra("old-token"));

        // The count is recorded first so the wait below needs a toast that is newer than it.
        int toasts = ShadowToast.shownToastCount();
        Robolectric.buildIntentService(RegistrationIntentService.class, started).handleIntent();
        assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() > toasts));
        assertEquals("Notification Subscription Update Complete", ShadowToast.getTextOfLatestToast());
        DistrictWebService.Subscription subscription = mServer.getSubscriptions().get(FirebaseInstanceId.getInstance().getToken());
        // The subscription under the new token covers these schools and topics, and the old
        // token's entry is gone from the server.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), subscription.getSchools());
        assertEquals(new HashSet<>(Arrays.asList("Emergency", "General", "Athletics", "Events")), subscription.getTopics());
        assertFalse(mServer.getSubscriptions().containsKey(oldToken));
    }

    /** Plays Firebase: hands the message to the app's service; returns the posted notification's intent. */
    private static Intent push(String notificationId) {
        SpGcmListenerService service = Robolectric.buildService(SpGcmListenerService.class).create().get();
        // Calls the service method directly with a General topic message whose data carries the
        // notification id and whose notification part carries the title and text.
        service.onMessageReceived(new RemoteMessage("/topics/General",
                Collections.singletonMap("notificationId", notificationId),
                new RemoteMessage.Notification("Picture day reminder", "Order forms are due.")));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The lookup uses the parsed id, so the assertions require the notification to be posted
        // under that same numeric id.
        android.app.Notification posted = shadowOf(manager).getNotification(Integer.parseInt(notificationId));
        assertEquals("Picture day reminder", posted.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertEquals("Order forms are due.", posted.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        // The saved intent inside the notification's PendingIntent is what a tap on the
        // notification would start.
        return shadowOf(posted.contentIntent).getSavedIntent();
    }

    /** Taps the drawer's Notifications item (id 5) and waits for the new list's rows. */
    private ListView openNotifications(MainActivity activity) {
        // open waits for a different fragment, so each call produces a new list, and the wait
        // below requires all four rows to be laid out.
        open(activity, 5);
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof NotificationListFragment
                && ((ListView) Host.content(activity).getView()).getChildCount() == 4));
        return (ListView) Host.content(activity).getView();
    }

    private static TextView title(ListView list, int row) {
        // Indexes child views, which match adapter positions only while the list is not scrolled.
        return list.getChildAt(row).findViewById(R.id.title);
    }

    /** The HTML the detail screen's web view loaded. */
    private static String html(MainActivity activity) {
        WebView web = Host.content(activity).getView().findViewById(R.id.webView);
        // The detail loads its HTML through loadDataWithBaseURL, possibly after a few looper
        // turns, so this waits for the first such call.
        assertTrue(Host.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null));
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }
}
