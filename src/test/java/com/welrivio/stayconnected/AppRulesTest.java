/*
 * Checks, under Robolectric, app-wide rules that need a real application context and a selected
 * district. setUp stores a district whose URL sits on the same server as the district list, so
 * every Common URL helper and WebService call in the tests builds its addresses from that base.
 * The filter and WebService checks run asynchronously, so each one sets a flag or array slot from
 * its callback and polls it with Host.waitFor. The subscription check then reads back what
 * mServer, inherited from Host, recorded for the request.
 */
package com.welrivio.stayconnected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.welrivio.stayconnected.adapters.DistrictListAdapter;
import com.welrivio.stayconnected.adapters.FilterableAdapter;
import com.welrivio.stayconnected.adapters.StaffListAdapter;
import com.welrivio.stayconnected.data.District;
import com.welrivio.stayconnected.data.NavigationItem;
import com.welrivio.stayconnected.data.Notification;
import com.welrivio.stayconnected.data.School;
import com.welrivio.stayconnected.data.Staff;
import com.welrivio.stayconnected.data.UpdateSubscriptionResponse;
import com.welrivio.stayconnected.service.GcmSubscriptionService;
import com.welrivio.stayconnected.service.IWebServiceCallback;
import com.welrivio.stayconnected.service.WebService;
import com.welrivio.stayconnected.views.WebViewFixed;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The rules the jobs rest on that need the app's context: URLs of the stored district, read flags,
 * the cache, the filtered lists, the subscription query, an answer of the wrong form and the
 * document viewer mapping.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest extends Host {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // The Robolectric application supplies string resources here and is the context every
        // adapter is built with.
        mContext = RuntimeEnvironment.getApplication();
        // The district list URL is parsed only to borrow its scheme and host for the district
        // below.
        URI list = URI.create(mContext.getString(R.string.district_list_url));
        District district = new District();
        // Resolving an absolute path replaces the list URL's whole path and keeps its scheme and
        // host, so the district lives at /springfield on the same server mServer answers for.
        district.setUrl(list.resolve("/springfield").toString());
        // Common derives its base URLs from the selected district, so this must be set before any
        // helper is called.
        Common.setSelectedDistrict(district);
    }

    @Test
    public void imageUrlsOfTheDistrict() {
        String base = Common.getBaseWebsiteUrl();
        // A news image name gets the /docs/_full_ prefix and its space is encoded, so "spring
        // fair.jpg" becomes base + "/docs/_full_spring%20fair.jpg".
        assertEquals(base + "/docs/_full_spring%20fair.jpg", Common.getNewsImageUrl("spring fair.jpg"));
        // A school image is already a site path; it is appended to the base as given, with only
        // the space encoded.
        assertEquals(base + "/docs/schools/high%20school.jpg", Common.getSchoolImageUrl("/docs/schools/high school.jpg"));
        // A missing image path yields null instead of a URL built from "null".
        assertNull(Common.getSchoolImageUrl(null));
    }

    @Test
    public void notificationReadFlags() {
        // An id that was never set reads as unread.
        assertFalse(Common.getNotificationRead(7));
        Common.setNotificationRead(7, true);
        assertTrue(Common.getNotificationRead(7));
        // Id 70 stays unread after 7 is set, so the flag is keyed by the whole id and not by a
        // prefix.
        assertFalse(Common.getNotificationRead(70));
        // Setting false clears the flag again rather than leaving the earlier true.
        Common.setNotificationRead(7, false);
        assertFalse(Common.getNotificationRead(7));
    }

    @Test
    public void cacheKeepsDatesAndMissesAsNull() {
        Notification notification = new Notification();
        notification.setId(9);
        // A named zone and, on the next line, a negative half-hour offset make the round trip
        // prove that the instant and the local wall time are both kept, not just one of them.
        notification.setSentOn(new DateTime(2015, 12, 15, 8, 30, DateTimeZone.forID("America/Chicago")));
        notification.setExpiresOn(new DateTime(2016, 1, 1, 0, 15, DateTimeZone.forOffsetHoursMinutes(0, -30)));
        Cache.write("rules-test", notification);
        Notification back = Cache.get("rules-test", Notification.class);
        assertEquals(9, back.getId());
        // Each pair holds the written value and the one read back, for sentOn and expiresOn in
        // turn.
        for (DateTime[] pair : new DateTime[][]{{notification.getSentOn(), back.getSentOn()}, {notification.getExpiresOn(), back.getExpiresOn()}}) {
            // Equal millis means the same instant; the equal local date-time on the next line
            // means the offset survived too.
            assertEquals(pair[0].getMillis(), pair[1].getMillis());
            assertEquals(pair[0].toLocalDateTime(), pair[1].toLocalDateTime());
        }
        // A key with no file behind it reads as null rather than throwing.
        assertNull(Cache.get("never-written", Notification.class));
        // Each read closes its file.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 100; i++) {
            Cache.get("rules-test", Notification.class);
        }
        // If every one of the 100 reads left its file open the count would rise by about 100; the
        // margin of 50 allows for unrelated descriptors.
        assertTrue(new File("/proc/self/fd").list().length < open + 50);
    }

    @Test
    public void filteredListsKeepTheirFilter() {
        // Adapters are filled before any filter is set, then filtered through the same Filter the
        // UI uses.
        StaffListAdapter staff = new StaffListAdapter(mContext);
        staff.addAll(staff("Ann", "Lee"), staff("Bob", "Stone"), staff("Carla", "Leeds"));
        // "LEE" matches "Lee" and "Leeds", so matching ignores case and accepts a name that only
        // starts with the text.
        filter(staff, "LEE");
        assertEquals(Arrays.asList("Ann Lee", "Carla Leeds"), rows(staff));
        filter(staff, "bo");
        assertEquals(Arrays.asList("Bob Stone"), rows(staff));
        // Rows added while a filter is active go through it: "Bolton" matches "bo" and is shown,
        // "Moss" does not and is hidden.
        staff.add(staff("Dan", "Bolton"));
        staff.add(staff("Eve", "Moss"));
        assertEquals(Arrays.asList("Bob Stone", "Dan Bolton"), rows(staff));
        // Clearing the filter shows all five rows, including both added while it was active.
        filter(staff, "");
        assertEquals(5, staff.getCount());

        DistrictListAdapter districts = new DistrictListAdapter(mContext);
        districts.addAll(district("Springfield Public Schools", "IL"), district("Riverton Community Schools", "WY"));
        // Each word has to match somewhere in the name or the state: Springfield has "schools" but
        // no "wy", so only Riverton is left.
        filter(districts, "schools wy");
        assertEquals(1, districts.getCount());
        assertEquals("Riverton Community Schools", districts.getItem(0).getName());
    }

    private static void filter(Filterable adapter, String text) {
        // A one-element array lets the lambda set the flag, because a captured local has to be
        // effectively final.
        boolean[] done = {false};
        // Filtering runs off the calling thread; the listener fires once the filtered results have
        // been published.
        adapter.getFilter().filter(text, count -> done[0] = true);
        // assertTrue fails the test when waitFor gives up before the flag is set.
        assertTrue(Host.waitFor(() -> done[0]));
    }

    private static List<String> rows(FilterableAdapter<Staff, String> adapter) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The expectations compare Staff.toString(), which the assertions show to be "first
            // last".
            rows.add(adapter.getItem(i).toString());
        }
        return rows;
    }

    private static Staff staff(String first, String last) {
        // The JSON is built by concatenation, so names passed in must not contain quotes or
        // backslashes.
        return new Gson().fromJson("{\"FirstName\":\"" + first + "\",\"LastName\":\"" + last + "\"}", Staff.class);
    }

    private static District district(String name, String state) {
        District district = new District();
        district.setName(name);
        district.setState(state);
        return district;
    }

    @Test
    public void subscriptionQuery() {
        ArrayList<School> schools = new ArrayList<>();
        // School ids 0 and 2 must reach the query as s=0&s=2, in the order they were saved.
        for (int id : new int[]{0, 2}) {
            School school = new School();
            school.setId(id);
            schools.add(school);
        }
        Common.saveSelectedSchools(schools);
        // A HashSet gives no order, which is why the regex below accepts both topic orders.
        GcmSubscriptionService.saveSelectedTopics(new HashSet<>(Arrays.asList("Emergency", "Events")));
        UpdateSubscriptionResponse[] answer = new UpdateSubscriptionResponse[1];
        // The first token goes into r= and the second into o=.
        WebService.updateSubscriptions(keepIn(answer), "new-token", "old-token");
        // Waits until the callback from keepIn has filled answer[0], which happens only after the
        // server has answered.
        assertTrue(Host.waitFor(() -> answer[0] != null));

        // The update is the last request mServer recorded, so it is read from the end of the list.
        String request = mServer.getRequests().get(mServer.getRequests().size() - 1);
        assertTrue(request, request.matches("/springfield/svc/subscription/update"
                + "\\?r=new-token&s=0&s=2&t=(Emergency&t=Events|Events&t=Emergency)&o=old-token&fcm=True"));
        // mServer files the subscription under the new token, with both school ids.
        assertEquals(new HashSet<>(Arrays.asList(0, 2)), mServer.getSubscriptions().get("new-token").getSchools());
    }

    @Test
    public void answerThatIsNotJsonOfItsTypeIsAnError() {
        boolean[] failed = {false};
        // The URL returns PNG bytes, so parsing them as NavigationItem[] has to fail and reach
        // onErrorResponse rather than onResponse.
        WebService.sendRequest(Common.getSelectedDistrict().getUrl() + "/docs/springfield-logo.png", NavigationItem[].class,
                new IWebServiceCallback<NavigationItem[]>() {
                    @Override
                    public void onResponse(NavigationItem[] response) { }
                    @Override
                    public void onErrorResponse() { failed[0] = true; }
                    @Override
                    public ProgressBar getProgressbar() { return null; }
                    @Override
                    public Button getRetryButton() { return null; }
                }, null, false, null);
        assertTrue(Host.waitFor(() -> failed[0]));
    }

    @Test
    public void documentsOpenInAViewer() {
        // A null AttributeSet is enough here, because only the URL mapping is tested.
        WebViewFixed web = new WebViewFixed(mContext, null);
        // A PDF link goes to the docs viewer, with the whole source URL percent-encoded into its
        // url parameter.
        assertEquals("https://docs.google.com/viewer?url=https%3A%2F%2Fwww.example.org%2Flunch-menu.pdf",
                web.mapUrlToDocumentViewer("https://www.example.org/lunch-menu.pdf"));
        // ".DOCX" is matched regardless of case and goes to the Office viewer in a src parameter.
        assertEquals("http://view.officeapps.live.com/op/view.aspx?src=https%3A%2F%2Fx.org%2FPlan.DOCX",
                web.mapUrlToDocumentViewer("https://x.org/Plan.DOCX"));
        // The extension is found even before a query string, and the query's "?" and "=" are
        // encoded into src as well.
        assertEquals("http://view.officeapps.live.com/op/view.aspx?src=https%3A%2F%2Fx.org%2Fget.doc%3Fid%3D4",
                web.mapUrlToDocumentViewer("https://x.org/get.doc?id=4"));
        // A page that is not a document maps to null, so the WebView loads it directly.
        assertNull(web.mapUrlToDocumentViewer("https://x.org/board-meetings.html"));
    }
}
