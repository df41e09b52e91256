/*
 * Drives MainActivity through each content screen in the order a user would: launch with a
 * district, open a drawer item by its id, wait for the fragment and its list to fill from mServer,
 * then check the rows, the detail screen and the intents it starts. Expected dates come from day()
 * and millis(), relative to today, so they match data the server dates the same way. An intent to
 * another app only resolves after handle() has registered an app for it in the shadow package
 * manager; without one the app shows its own message. layOut re-runs measure and layout after the
 * list changes, so getChildAt returns rows for the current adapter contents.
 */
package com.welrivio.stayconnected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welrivio.stayconnected.activities.MainActivity;
import com.welrivio.stayconnected.data.NewsArticle;
import com.welrivio.stayconnected.fragments.ClosingDetailFragment;
import com.welrivio.stayconnected.fragments.ClosingListFragment;
import com.welrivio.stayconnected.fragments.DirectoryListFragment;
import com.welrivio.stayconnected.fragments.EventItemDetailFragment;
import com.welrivio.stayconnected.fragments.EventsListFragment;
import com.welrivio.stayconnected.fragments.NewsItemDetailFragment;
import com.welrivio.stayconnected.fragments.NewsListFragment;
import com.welrivio.stayconnected.fragments.PrivacyPolicyFragment;
import com.welrivio.stayconnected.fragments.SchoolItemDetailFragment;
import com.welrivio.stayconnected.fragments.StaffItemDetailFragment;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The content screens' jobs (news, events, staff, schools, closings, web link, content and
 * content-page items, privacy policy), each opened as the user opens it, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest extends Host {
    @Test
    public void news() {
        // Each test starts a fresh activity with the district already chosen, so the drawer is
        // ready to open items.
        MainActivity activity = Host.launch("Springfield Public Schools");
        open(activity, 1);
        ListView list = activity.findViewById(R.id.news_list);
        // The first page of news holds 20 articles; the wait needs both the fragment and the full
        // page.
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof NewsListFragment && list.getCount() == 20));
        // Row text is title, date and school(s), as joined by texts(); day(-1) is yesterday's date
        // as the app formats it.
        assertEquals("Welcome Back, Students|" + day(-1) + "|Springfield Public Schools|", texts(list.getChildAt(0)));
        assertEquals("Lincoln Reading Week|" + day(-2) + "|Lincoln Elementary School|", texts(list.getChildAt(1)));
        // getView builds row 5 directly, because that row need not be laid out on screen.
        View flu = list.getAdapter().getView(5, null, list);
        // An article for several schools lists them comma-separated, the district first.
        assertEquals("Flu Shot Clinic|" + day(-7) + "|Springfield Public Schools, Lincoln Elementary School, "
                + "Jefferson Middle School, Springfield High School|", texts(flu));

        // Opening article 1 makes the detail screen fetch it by id; the HTML is loaded only after
        // that answer arrives.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof NewsItemDetailFragment));
        WebView web = activity.findViewById(R.id.webView);
        assertTrue(Host.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null));
        assertTrue(mServer.getRequests().contains("/springfield/svc/news/get/1"));
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>Welcome Back, Students</h1>"));
        String base = Common.getBaseWebsiteUrl();
        // The article image gets the same /docs/_full_ form as Common.getNewsImageUrl builds.
        assertTrue(html, html.contains("<img src='" + base + "/docs/_full_welcome-back.png'"));

        activity.findViewById(R.id.fab).performClick();
        // Sharing goes through a chooser, which carries the actual send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is "title : base/news/id".
        assertEquals("Welcome Back, Students : " + base + "/news/1", share.getStringExtra(Intent.EXTRA_TEXT));

        // Back at the list, the user scrolls to the end: the list reports the scroll, then comes
        // to rest.
        activity.onBackPressed();
        // Waiting for isResumed makes sure the list fragment is back in front before scrolling.
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof NewsListFragment && Host.content(activity).isResumed()));
        // Selecting position 19, the last of the first page, then laying out puts the end of the
        // list on screen.
        list.setSelection(19);
        layOut(list);
        // Robolectric does not scroll by itself, so the list's own listener is read from its
        // private field and given the callbacks directly.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        scroll.onScroll(list, list.getFirstVisiblePosition(), list.getChildCount(), list.getCount());
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Reaching the end loads the next page, which holds 4 more articles for 24 in all.
        assertTrue(Host.waitFor(() -> list.getCount() == 24));
        // The request for more carries page 1 and the selected school ids joined by "|".
        assertTrue(mServer.getRequests().contains("/springfield/svc/news/list/1?schools=0|1|2|3"));
        // Ids 1 to 24 in order show that the two pages join with no gap and no repeat.
        for (int i = 0; i < 24; i++) {
            assertEquals(i + 1, ((NewsArticle) list.getItemAtPosition(i)).getNewsID());
        }
    }

    @Test
    public void events() {
        MainActivity activity = Host.launch("Springfield Public Schools");
        open(activity, 2);
        ListView list = activity.findViewById(R.id.events_list);
        // Any count above zero will do here, since the count includes the date header rows.
        assertTrue(Host.waitFor(() -> list.getCount() > 0));
        // Events 1 to 8 fall in the next six months, one a day: a date header above each.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        // A timed event shows "start - end : location", an all-day one "All Day", and a multi-day
        // one "first day - last day".
        assertEquals(Arrays.asList(day(3) + "|",
                "Board of Education Meeting|7:00 PM - 9:00 PM : District Office|Springfield Public Schools|",
                day(10) + "|",
                "No School - Teacher Institute|All Day : All Schools|Springfield Public Schools, Lincoln Elementary School, "
                        + "Jefferson Middle School, Springfield High School|",
                day(14) + "|", "Lincoln Book Fair|" + day(14) + " - " + day(18) + " : Lincoln Library|Lincoln Elementary School|",
                day(21) + "|", "Jefferson Band Concert|6:30 PM : Jefferson Auditorium|Jefferson Middle School|"),
                rows.subList(0, 8));
        // Sixteen rows are eight date headers and eight events; the last event is Spring Break.
        assertEquals(16, rows.size());
        assertTrue(rows.get(15), rows.get(15).startsWith("Spring Break|"));
        View row = list.getAdapter().getView(1, null, list);
        // The row's color bar takes the event's color.
        assertEquals(Color.parseColor("#1E5AA8"), ((ColorDrawable) row.findViewById(R.id.event_color).getBackground()).getColor());

        // Position 1 is the first event, because position 0 is its date header.
        list.performItemClick(row, 1, 1);
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof EventItemDetailFragment && Host.content(activity).isResumed()));
        ListView detail = activity.findViewById(R.id.event_detail_list);
        // The detail list holds Title, Date/Time and Location rows, then a WebView row with the
        // directions.
        assertEquals("Title|Board of Education Meeting|", texts(detail.getAdapter().getView(0, null, detail)));
        assertEquals("Date/Time|" + day(3) + " 7:00 PM - 9:00 PM|", texts(detail.getAdapter().getView(1, null, detail)));
        assertEquals("Location|District Office|", texts(detail.getAdapter().getView(2, null, detail)));
        WebView directions = detail.getAdapter().getView(3, null, detail).findViewById(R.id.detailWebView);
        assertTrue(shadowOf(directions).getLastLoadDataWithBaseURL().data.contains("board room on the second floor"));

        // No calendar app: the user is told so.
        activity.findViewById(R.id.fab).performClick();
        // With no app registered for the insert intent, the tap shows a dialog instead of starting
        // an activity.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("No calendar application was found that could service your request.", message.getText().toString());
        // Dismissing it keeps this dialog from being the one found later in the test.
        ShadowDialog.getLatestDialog().dismiss();

        // With one, the event goes to it.
        Intent insert = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        // Registers an app for the calendar insert intent, so the next tap starts it.
        handle(activity, insert);
        activity.findViewById(R.id.fab).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, started.getAction());
        assertEquals("Board of Education Meeting", started.getStringExtra(CalendarContract.Events.TITLE));
        // Begin and end are 19:00 and 21:00 local time on day 3, the same 7:00 PM - 9:00 PM shown
        // in the row.
        assertEquals(millis(3, 19), started.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(millis(3, 21), started.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        // A timed event carries no all-day extra at all, not even false.
        assertFalse(started.hasExtra(CalendarContract.EXTRA_EVENT_ALL_DAY));

        // An event without times or directions goes in as all day.
        activity.onBackPressed();
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof EventsListFragment && Host.content(activity).isResumed()));
        // Position 3 is the second event, the one whose header is at position 2.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof EventItemDetailFragment && Host.content(activity).isResumed()));
        ListView allDay = activity.findViewById(R.id.event_detail_list);
        // Only three rows, because an event without directions has no WebView row.
        assertEquals(3, allDay.getCount());
        assertEquals("Date/Time|" + day(10) + " All Day|", texts(allDay.getAdapter().getView(1, null, allDay)));
        activity.findViewById(R.id.fab).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals("No School - Teacher Institute", started.getStringExtra(CalendarContract.Events.TITLE));
        // An all-day event runs from midnight on its day to midnight on the next day, so from day
        // 10 at hour 0 to day 11 at hour 0.
        assertEquals(millis(10, 0), started.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(millis(11, 0), started.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertTrue(started.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));

        // One school's events, recreated by the system, are fetched again for that school.
        open(activity, 11);
        // The number of requests for school 1 before recreation is the baseline the wait below
        // compares against.
        int lincoln = count("&schools=1");
        activity.recreate();
        // A new request after recreate shows that the school filter survived the activity being
        // rebuilt.
        assertTrue(Host.waitFor(() -> count("&schools=1") > lincoln));
    }

    @Test
    public void staff() {
        MainActivity activity = Host.launch("Springfield Public Schools");
        open(activity, 3);
        ListView list = activity.findViewById(R.id.staff_list);
        // The full directory for the district holds 6 staff.
        assertTrue(Host.waitFor(() -> list.getCount() == 6));
        assertEquals("Margaret Olsen|molsen@springfield.example.org|", texts(list.getChildAt(0)));
        ((EditText) activity.findViewById(R.id.staff_filter)).setText("BROOK");
        assertTrue(Host.waitFor(() -> list.getCount() == 1));
        // After filtering, layOut rebuilds the children so that child 0 is the one remaining row.
        layOut(list);
        assertEquals("Angela Brooks|abrooks@springfield.example.org|", texts(list.getChildAt(0)));

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof StaffItemDetailFragment && Host.content(activity).isResumed()));
        assertEquals("Angela Brooks", this.<TextView>view(activity, R.id.name).getText().toString());
        assertEquals("Principal", this.<TextView>view(activity, R.id.title).getText().toString());
        // filterEquals compares action, data, type, class and categories but not extras, which is
        // enough to check where a tap leads.
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:(217) 555-0113"));
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:abrooks@springfield.example.org"));
        handle(activity, dial);
        handle(activity, mail);
        this.<Button>view(activity, R.id.phone).performClick();
        // The phone button dials the number with a tel: URI and does not call it.
        assertTrue(dial.filterEquals(shadowOf(activity).getNextStartedActivity()));
        this.<Button>view(activity, R.id.email).performClick();
        assertTrue(mail.filterEquals(shadowOf(activity).getNextStartedActivity()));

        // One school's staff, from its own menu item.
        open(activity, 12);
        ListView school = activity.findViewById(R.id.staff_list);
        assertTrue(Host.waitFor(() -> school.getCount() == 2));
        assertEquals("Angela Brooks", school.getItemAtPosition(0).toString());
        assertEquals("Luis Garcia", school.getItemAtPosition(1).toString());
        assertTrue(mServer.getRequests().contains("/springfield/svc/staff/listbyschool/1"));
    }

    @Test
    public void schools() {
        MainActivity activity = Host.launch("Springfield Public Schools");
        open(activity, 4);
        ListView list = activity.findViewById(R.id.school_list);
        // The list holds the district itself plus its three schools.
        assertTrue(Host.waitFor(() -> list.getCount() == 4));
        layOut(list);
        assertEquals("Springfield Public Schools|", texts(list.getChildAt(0)));
        assertEquals("Lincoln Elementary School|", texts(list.getChildAt(1)));
        assertEquals("Springfield High School|", texts(list.getAdapter().getView(3, null, list)));

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof SchoolItemDetailFragment && Host.content(activity).isResumed()));
        assertEquals("Springfield Public Schools", this.<TextView>view(activity, R.id.title).getText().toString());
        // Address lines are joined with newlines, and the two spaces before the ZIP code are kept
        // as shown.
        String address = "1900 West Monroe Street\nSuite 100\nSpringfield, IL  62704";
        assertEquals(address, this.<Button>view(activity, R.id.address).getText().toString());
        assertTrue(shadowOf(this.<WebView>view(activity, R.id.hours)).getLastLoadDataWithBaseURL().data
                .contains("District office hours"));
        // The maps intent asks for the encoded address at geo:0,0, which lets the maps app search
        // for it.
        Intent maps = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address)));
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:info@springfield.example.org"));
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:(217) 555-0100"));
        // Each intent gets its own registered app, so every tap below resolves.
        handle(activity, maps);
        handle(activity, mail);
        handle(activity, dial);
        this.<Button>view(activity, R.id.address).performClick();
        assertTrue(maps.filterEquals(shadowOf(activity).getNextStartedActivity()));
        this.<Button>view(activity, R.id.email).performClick();
        assertTrue(mail.filterEquals(shadowOf(activity).getNextStartedActivity()));

        // The directory button opens the school's list of numbers in place of the detail screen.
        this.<Button>view(activity, R.id.directory).performClick();
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof DirectoryListFragment && Host.content(activity).isResumed()));
        ListView directory = activity.findViewById(R.id.directory_list);
        layOut(directory);
        assertEquals(2, directory.getCount());
        // Numbers are listed with Fax before Phone.
        assertEquals("Fax|(217) 555-0101|", texts(directory.getChildAt(0)));
        assertEquals("Phone|(217) 555-0100|", texts(directory.getChildAt(1)));
        // Tapping the phone entry dials the same tel: URI as the detail screen's phone button.
        directory.performItemClick(directory.getChildAt(1), 1, 1);
        assertTrue(dial.filterEquals(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void closings() {
        MainActivity activity = Host.launch("Springfield Public Schools");
        settle();
        Button closings = activity.findViewById(R.id.closings_button);
        // The closings button is shown only after the closings answer arrives, so the test waits
        // for it.
        assertTrue(Host.waitFor(() -> closings.getVisibility() == View.VISIBLE));
        closings.performClick();
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof ClosingListFragment));
        ListView list = activity.findViewById(R.id.closings_list);
        assertTrue(Host.waitFor(() -> list.getCount() == 2));
        layOut(list);
        // Each closing row shows the affected building(s) and the date.
        assertEquals("All Buildings Affected|" + day(1) + "|", texts(list.getChildAt(0)));
        assertEquals("Lincoln Elementary School|" + day(2) + "|", texts(list.getChildAt(1)));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof ClosingDetailFragment && Host.content(activity).isResumed()));
        String html = shadowOf(this.<WebView>view(activity, R.id.webView)).getLastLoadDataWithBaseURL().data;
        // The detail HTML puts the title, then the date in italics with class notification-date,
        // then the closing text.
        assertTrue(html, html.contains("All Buildings Affected<br/><i class='notification-date'>" + day(1)
                + "</i><br />All schools closed because of snow."));

        // A district without closings has no button.
        MainActivity riverton = Host.launch("Riverton Community Schools");
        // The wait is for Riverton's own closings request; quiet() then lets its answer be handled
        // before the button is checked.
        assertTrue(Host.waitFor(() -> mServer.getRequests().contains("/riverton/svc/closings/get")));
        quiet();
        assertEquals(View.GONE, riverton.findViewById(R.id.closings_button).getVisibility());
    }

    @Test
    public void webLinkAndContentItems() throws Exception {
        MainActivity activity = Host.launch("Springfield Public Schools");
        open(activity, 6);
        // A PDF web link is opened in the docs viewer, with the link encoded the way URLEncoder
        // does it in UTF-8.
        String pdf = "https://www.example.org/springfield/lunch-menu.pdf";
        assertEquals("https://docs.google.com/viewer?url=" + URLEncoder.encode(pdf, "UTF-8"),
                shadowOf(this.<WebView>view(activity, R.id.webView)).getLastLoadedUrl());
        open(activity, 7);
        // An HTML web link is loaded as it is, with no viewer around it.
        assertEquals("https://www.example.org/springfield/board-meetings.html",
                shadowOf(this.<WebView>view(activity, R.id.webView)).getLastLoadedUrl());
        open(activity, 8);
        // A content item's HTML comes with the menu and is loaded inline, with no request of its
        // own.
        assertTrue(shadowOf(this.<WebView>view(activity, R.id.webView)).getLastLoadDataWithBaseURL().data
                .contains("<div><h2>About Springfield Public Schools</h2><p>Three schools serving 2,400 students.</p></div>"));
        // A content page, unlike a content item, is fetched by its id, here 101, before it can be
        // shown.
        open(activity, 9);
        WebView page = view(activity, R.id.webView);
        assertTrue(Host.waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null));
        assertTrue(mServer.getRequests().contains("/springfield/svc/contentpage/get/101"));
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h2>Enrollment</h2><p>Bring proof of residence"));
    }

    @Test
    public void privacyPolicy() throws Exception {
        MainActivity activity = Host.launch("Springfield Public Schools");
        // Item 18 opens the privacy policy directly, so no wait is needed.
        open(activity, 18);
        assertTrue(Host.content(activity) instanceof PrivacyPolicyFragment);
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(this.<WebView>view(activity, R.id.webView)).getLastLoadedUrl());
        // Opening the asset throws if privacy_policy.html is missing, so the loaded URL is known
        // to point at a real file.
        activity.getAssets().open("privacy_policy.html").close();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(MainActivity activity, int id) {
        // Looks inside the current content fragment's view, not the whole activity; the unchecked
        // cast means the caller's T must match the view's real type.
        return (T) Host.content(activity).getView().findViewById(id);
    }

    /** Installs an app that handles the intent. */
    private static void handle(MainActivity activity, Intent intent) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        // The app's package name is "app." plus the intent's scheme, e.g. "app.tel" for the dial
        // intent and "app.mailto" for mail.
        app.activityInfo.packageName = "app." + intent.getScheme();
        app.activityInfo.name = app.activityInfo.packageName + ".Main";
        // Registering it makes the intent resolve, so the app starts it instead of showing its "no
        // app" message.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /** The date that many days from today, as the app shows it. */
    private static String day(int fromToday) {
        // Two-digit month, two-digit day and four-digit year, separated by slashes.
        return LocalDate.now().plusDays(fromToday).toString("MM/dd/yyyy");
    }

    /** The local time at that hour of the day that many days from today. */
    private static long millis(int fromToday, int hour) {
        // The time is taken in the default time zone, as the app's calendar extras are; hour 19 is
        // 7:00 PM.
        return LocalDate.now().plusDays(fromToday).toLocalDateTime(new LocalTime(hour, 0)).toDate().getTime();
    }

    /** Lays the view out again at its size, as the next frame would. */
    static void layOut(View view) {
        // EXACTLY at the current width and height leaves the view's size unchanged and only
        // rebuilds its children.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }
}
