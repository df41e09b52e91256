/*
 * Drives a Robolectric MainActivity against mServer to check the navigation drawer's grouping and
 * taps, the Settings-only drawer when the menu cannot be fetched, the dashboard grid, the one-time
 * school-list refresh, and the Back and Up buttons. Each test first picks a district, either by
 * name from the server's list through Host.launch or one built by hand. It then settles so the
 * first launch's re-selection is over. Anything asynchronous, whether a fragment swap, a scroll or
 * the drawer's slide, is awaited with Host.waitFor. Expected drawer text for Springfield comes
 * from DistrictJobsTest.SPRINGFIELD_MENU.
 */
package com.welrivio.stayconnected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welrivio.stayconnected.activities.MainActivity;
import com.welrivio.stayconnected.data.District;
import com.welrivio.stayconnected.data.School;
import com.welrivio.stayconnected.fragments.ClosingListFragment;
import com.welrivio.stayconnected.fragments.ContentFragment;
import com.welrivio.stayconnected.fragments.DashboardFragment;
import com.welrivio.stayconnected.fragments.NewsListFragment;
import com.welrivio.stayconnected.fragments.PreferencesFragment;
import com.welrivio.stayconnected.fragments.PrivacyPolicyFragment;
import com.welrivio.stayconnected.fragments.WebLinkFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * The navigation drawer (and its fallback), the dashboard, Back and Up.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationJobsTest extends Host {
    @Test
    public void drawerGroupsItemsBySchoolAndOpensThem() {
        MainActivity activity = Host.launch("Springfield Public Schools");
        settle();
        ExpandableListView drawer = activity.findViewById(R.id.navigation_list_view);
        assertEquals(DistrictJobsTest.SPRINGFIELD_MENU, drawerText(drawer));
        // Reads the user properties kept in the FirebaseAnalytics instance's private
        // mUserProperties field by reflection, to check that the selected district's name was
        // recorded.
        Map<String, String> analytics = ReflectionHelpers.getField(FirebaseAnalytics.getInstance(activity), "mUserProperties");
        assertEquals("Springfield Public Schools", analytics.get("district"));

        // The eighth child of the first group. tapDrawer expands group 0 first so the child gets a
        // flat row.
        tapDrawer(drawer, ExpandableListView.getPackedPositionForChild(0, 7));
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof ContentFragment));
        assertEquals("About the District", activity.getSupportActionBar().getSubtitle());

        // Group 5 is a header that is itself a navigation item, so tapping the group, not a child,
        // opens it.
        tapDrawer(drawer, ExpandableListView.getPackedPositionForGroup(5));
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof PrivacyPolicyFragment));
    }

    @Test
    public void menuRetriesThreeTimesThenSettingsStandsAlone() {
        District district = new District();
        district.setId("9999");
        district.setName("Nowhere Schools");
        district.setState("IL");
        district.setPrimaryColor("#336699");
        // Uses the running server's actual port, and a path that is not part of the server's
        // district list.
        district.setUrl("http://localhost:" + mServer.getListeningPort() + "/nowhere");
        Common.setSelectedDistrict(district);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView drawer = activity.findViewById(R.id.navigation_list_view);
        // With no menu, the drawer shows a lone childless Settings group and the preferences
        // screen is opened in its place.
        assertTrue(Host.waitFor(() -> drawerText(drawer).equals("Settings: | ")
                && Host.content(activity) instanceof PreferencesFragment));
        // Waiting for silence lets every retry reach the server before they are counted.
        quiet();
        // Four requests are the first try plus the three retries the test name describes. The full
        // "/nowhere" ending keeps other districts' requests out of the count.
        assertEquals(4, count("/nowhere/svc/navigation/get"));
        assertEquals("Settings: | ", drawerText(drawer));

        Fragment before = Host.content(activity);
        tapDrawer(drawer, ExpandableListView.getPackedPositionForGroup(0));
        // The identity check proves the tap put up a new PreferencesFragment and did not leave the
        // old one in place.
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof PreferencesFragment && Host.content(activity) != before));
    }

    @Test
    public void dashboardShowsItemsUnderSectionHeaders() {
        MainActivity activity = Host.launch("Riverton Community Schools");
        settle();
        assertTrue(Host.content(activity) instanceof DashboardFragment);
        // The action bar is hidden while the dashboard is shown, and it reappears once an item
        // opens another screen.
        assertFalse(activity.getSupportActionBar().isShowing());
        RecyclerView grid = activity.findViewById(R.id.dashboard);
        assertEquals(17, grid.getAdapter().getItemCount());
        // Inner width of the grid. Section headers span all of it, while items are at most a third
        // of it, which means there are at least three columns.
        int width = grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight();

        View districtHeader = grid.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(width, districtHeader.getWidth());
        assertEquals(View.VISIBLE, districtHeader.findViewById(R.id.dashboard_section_header_image).getVisibility());
        View news = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("News", ((TextView) news.findViewById(R.id.text)).getText().toString());
        assertTrue(news.getWidth() <= width / 3);

        // Positions 9 and 10 may not be laid out yet, so the wait below lets the looper bind the
        // holder at 10 before the views are read.
        grid.scrollToPosition(9);
        assertTrue(Host.waitFor(() -> grid.findViewHolderForAdapterPosition(10) != null));
        View schoolHeader = grid.findViewHolderForAdapterPosition(9).itemView;
        assertEquals(width, schoolHeader.getWidth());
        assertEquals("Riverton Elementary", ((TextView) schoolHeader.findViewById(R.id.dashboard_section_header_text)).getText().toString());
        View schoolNews = grid.findViewHolderForAdapterPosition(10).itemView;
        assertEquals("Elementary News", ((TextView) schoolNews.findViewById(R.id.text)).getText().toString());

        // Clicking a school's item opens that school's news list.
        schoolNews.performClick();
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof NewsListFragment));
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void dashboardWithNoSchoolsSelectedRefreshesTheSchoolListOnce() {
        // Reaches the server's private JSON data by reflection. Riverton's schools are removed,
        // and the original array is kept in schools so it can be put back for the second launch.
        JsonObject data = ReflectionHelpers.getField(mServer, "mData");
        JsonObject riverton = data.getAsJsonArray("Districts").get(1).getAsJsonObject();
        JsonArray schools = riverton.getAsJsonArray("Schools");
        riverton.add("Schools", new JsonArray());
        School school = new School();
        school.setId(1);
        school.setName("Riverton Elementary");
        // One school is saved locally so the test can show that an empty answer does not erase it.
        Common.saveAllSchoolList(new ArrayList<>(Arrays.asList(school)));
        // No schools are selected, and the launch does not choose the district again.
        Common.setIsUpdatedToV2Notifications(true);
        MainActivity activity = Host.launch("Riverton Community Schools");
        // The dashboard, with no school selected, asks the server for the school list.
        assertTrue(Host.waitFor(() -> count("/svc/schools/list") > 0));
        quiet();
        assertTrue(Host.content(activity) instanceof DashboardFragment);
        // An empty list leaves the saved schools.
        assertEquals(1, Common.getAllSchools().size());

        // A full list is saved, and the dashboard is built again from it once: this launch asks
        // for it with the cached menu, the fetched menu and that one run again.
        riverton.add("Schools", schools);
        Host.launch("Riverton Community Schools");
        quiet();
        // count reads the whole request log, so the one request from the first launch adds to the
        // three from this one.
        assertEquals(1 + 3, count("/svc/schools/list"));
        // The whole array from the server replaced the single school saved earlier.
        assertEquals(schools.size(), Common.getAllSchools().size());
    }

    @Test
    public void backGoesThroughWebPagesAndTheBackStackThenUpTogglesTheDrawer() {
        MainActivity activity = Host.launch("Springfield Public Schools");
        settle();
        ExpandableListView drawer = activity.findViewById(R.id.navigation_list_view);
        // The seventh child of the first group opens a web page inside the app.
        tapDrawer(drawer, ExpandableListView.getPackedPositionForChild(0, 6));
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof WebLinkFragment));
        Fragment link = Host.content(activity);
        WebView web = activity.findViewById(R.id.webView);
        assertEquals("https://www.example.org/springfield/board-meetings.html", web.getUrl());
        // The user follows a link on the page (the stand-in WebView keeps history only so), then
        // presses Back.
        shadowOf(web).pushEntryToHistory(web.getUrl());
        shadowOf(web).pushEntryToHistory("https://www.example.org/springfield/minutes.html");
        activity.onBackPressed();
        // Back went one step back in the web page's history and kept the same fragment, instead of
        // leaving the screen.
        assertEquals("https://www.example.org/springfield/board-meetings.html", web.getUrl());
        assertSame(link, Host.content(activity));

        activity.findViewById(R.id.closings_button).performClick();
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof ClosingListFragment));
        // With a closings screen on the back stack, Back pops it and returns to the web page.
        activity.onBackPressed();
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof WebLinkFragment));

        activity.findViewById(R.id.closings_button).performClick();
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof ClosingListFragment));
        // Up acts like Back while the back stack holds an entry.
        pressUp(activity);
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof WebLinkFragment));

        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        // With nothing left to pop, Up opens the drawer instead. frame is drawn on every turn, so
        // the slide can move forward.
        pressUp(activity);
        assertTrue(Host.waitFor(() -> frame(activity) && drawerLayout.isDrawerOpen(GravityCompat.START)));
        pressUp(activity);
        // isDrawerVisible stays true while any part of the drawer shows, so this waits until the
        // drawer has fully slid away, not just until it starts closing.
        assertTrue(Host.waitFor(() -> frame(activity) && !drawerLayout.isDrawerVisible(GravityCompat.START)));
    }

    /** Draws the window as the screen's frames do, which moves the drawer's slide along. */
    private static boolean frame(MainActivity activity) {
        // Returns true so it can sit first in a waitFor condition and draw one frame per turn
        // before the drawer's state is read.
        View window = activity.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    /** Taps the toolbar's navigation (Up or drawer) button. */
    private static void pressUp(MainActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Takes the toolbar's first ImageButton child as the navigation button. If there is none,
        // the test fails with the AssertionError below.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no navigation button");
    }
}
