/*
 * Records every request the app hands to the shared Volley queue while an action runs. Each
 * recorded URL is then replayed with its own headers over a plain HttpURLConnection, and the
 * server must answer 200. The same headers sent to another path must be refused with 403. The
 * second test builds the expected x-hash-1 itself from the path, the key text and x-dt-1, which
 * pins down the exact string that is signed.
 */
package com.welrivio.stayconnected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.welrivio.stayconnected.data.District;
import com.welrivio.stayconnected.data.VolleySingleton;
import com.welrivio.stayconnected.fragments.NotificationListFragment;
import com.welrivio.stayconnected.service.WebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every request the app sends carries an x-dt-1/x-hash-1 signature that is valid for its
 * own path and query only.
 */
@RunWith(RobolectricTestRunner.class)
public class SignedRequestsTest extends Host {

    @Test
    public void launchRequestsAreSignedForTheirOwnPath() throws Exception {
        List<Request<?>> sent = sentWhile(() -> {
            ExpandableListView drawer = Host.launch("Springfield Public Schools").findViewById(R.id.navigation_list_view);
            assertTrue(drawer.getExpandableListAdapter().getGroupCount() > 0);
        });
        // More than three requests shows the launch made several separate service calls, and each
        // of them is checked below.
        assertTrue(sent.size() > 3);
        for (Request<?> request : sent) {
            // The URL is the failure message, so a failing run names the request that was refused.
            assertEquals(request.getUrl(), 200, status(request.getUrl(), request.getHeaders()));
        }
        // The menu request's signature does not open the notification list.
        Request<?> menu = sent.stream().filter(r -> r.getUrl().endsWith("/svc/navigation/get")).findFirst().get();
        // Only the path changes while x-dt-1 and x-hash-1 stay the menu request's, so a 403 proves
        // the hash covers the path.
        String other = menu.getUrl().replace("/svc/navigation/get", "/svc/notification/list/");
        assertEquals(403, status(other, menu.getHeaders()));
    }

    @Test
    public void httpsRequestIsSignedOverItsPath() throws Exception {
        District district = new District();
        // The test only reads the headers of the queued request, so this https address never has
        // to answer.
        district.setUrl("https://localhost:1/springfield");
        Common.setSelectedDistrict(district);
        List<Request<?>> sent = sentWhile(() -> WebService.getNotifications(NotificationListFragment.newInstance()));
        Map<String, String> headers = sent.get(0).getHeaders();
        // The signed string is the path with its district segment, then the "_YOUR_SHARED_KEY_"
        // text, then x-dt-1. The scheme, host and port are not part of it.
        assertEquals(Common.SHA1("/springfield/svc/notification/list/_YOUR_SHARED_KEY_" + headers.get("x-dt-1")), headers.get("x-hash-1"));
    }

    /** The requests the app queued while the action ran. */
    private static List<Request<?>> sentWhile(Runnable action) {
        List<Request<?>> sent = new CopyOnWriteArrayList<>();
        RequestQueue queue = VolleySingleton.getInstance().getRequestQueue();
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                sent.add(request);
            }
        };
        queue.addRequestEventListener(listener);
        try {
            action.run();
        } finally {
            // Removing the listener in finally stops later tests from collecting into this list,
            // even when the action throws.
            queue.removeRequestEventListener(listener);
        }
        return sent;
    }

    private static int status(String url, Map<String, String> headers) throws Exception {
        // A fresh connection outside Volley, so only the copied headers can make the request pass.
        // getResponseCode returns 403 rather than throwing.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
