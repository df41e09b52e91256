/*
 * Runs a local DistrictWebService for every test and drives Robolectric's paused main looper, so
 * Activity code and HTTP answers can be awaited from a single test thread. Before each test,
 * startStandIn binds a server to the port named in the district list URL. After each test,
 * stopStandIn waits for the request log to go quiet and then stops the server. Every other wait
 * (district, launch, settle, quiet, open) is a condition polled by waitFor. waitFor alternates
 * looper idling with short real sleeps. count and quiet read mServer's request list, and settle
 * should run before any tap so the first launch's own navigation cannot override it.
 */
package com.welrivio.stayconnected;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrivio.stayconnected.activities.MainActivity;
import com.welrivio.stayconnected.data.District;
import com.welrivio.stayconnected.data.NavHeader;
import com.welrivio.stayconnected.data.NavigationItem;
import com.welrivio.stayconnected.service.IWebServiceCallback;
import com.welrivio.stayconnected.service.RegistrationIntentService;
import com.welrivio.stayconnected.service.WebService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import districtservice.DistrictWebService;

/**
 * Plays the host's part for the start and the tests: runs the web-service stand-in on the port
 * that R.string.district_list_url names, and turns the paused main looper until a condition holds.
 * Test classes extend it: it runs the stand-in around each test.
 */
public abstract class Host {

    /** The stand-in of the running test. */
    protected DistrictWebService mServer;

    /**
     * JUnit runs this before each test method, so mServer is set before quiet, count or a subclass
     * reads it.
     */
    @Before
    public void startStandIn() throws IOException {
        mServer = startServer();
    }

    @After
    public void stopStandIn() {
        // Lets answers still on their way land in this test, not in the next.
        quiet();
        // Every test's server binds the same port taken from the string resource, so this one has
        // to be stopped before the next test's startServer runs.
        mServer.stop();
    }

    public static DistrictWebService startServer() throws IOException {
        String url = RuntimeEnvironment.getApplication().getString(R.string.district_list_url);
        DistrictWebService server = new DistrictWebService(URI.create(url).getPort());
        server.start();
        return server;
    }

    /** A callback without views that keeps the response in answer[0]. */
    public static <T> IWebServiceCallback<T> keepIn(T[] answer) {
        // The one-slot array is final, so the anonymous class may capture it, but its slot stays
        // writable. An error response leaves answer[0] untouched, so a waitFor on non-null runs to
        // its limit. Both view getters return null because this callback has no views.
        return new IWebServiceCallback<T>() {
            @Override
            public void onResponse(T response) { answer[0] = response; }
            @Override
            public void onErrorResponse() { }
            @Override
            public ProgressBar getProgressbar() { return null; }
            @Override
            public Button getRetryButton() { return null; }
        };
    }

    /** Fetches the district list as the picker does and returns the named district. */
    public static District district(String name) {
        // Stays null until the callback fills it, and waitFor polls for exactly that.
        District[][] list = new District[1][];
        WebService.getDistricts(keepIn(list));
        // The result of waitFor is ignored. If no list arrives, list[0] is still null and the loop
        // below throws a NullPointerException.
        waitFor(() -> list[0] != null);
        for (District d : list[0]) {
            if (d.getName().equals(name)) {
                return d;
            }
        }
        // No district has that name; launch then stores null as the selected district.
        return null;
    }

    /**
     * Stores the named district from the web service's list, as the picker would, then launches
     * MainActivity and waits until its drawer holds the district's menu and a screen is shown.
     */
    public static MainActivity launch(String districtName) {
        // The district is stored before the activity is built, so it is in place when setup()
        // drives create, start and resume.
        Common.setSelectedDistrict(district(districtName));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView drawer = activity.findViewById(R.id.navigation_list_view);
        // Needs both a non-empty drawer menu and a fragment in the content frame. The result is
        // not checked, so launch returns even after a timeout and the calling test's assertions
        // report the failure.
        waitFor(() -> drawer.getExpandableListAdapter().getGroupCount() > 0 && content(activity) != null);
        return activity;
    }

    public static Fragment content(MainActivity activity) {
        // Null until the activity has placed a screen in R.id.content_frame.
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Waits out the first launch's re-selection of the district (it fetches the menu again, starts
     * RegistrationIntentService and reopens the menu's first item), then until the stand-in is quiet.
     */
    public void settle() {
        // Matching uses endsWith, so navigation requests under any district path count. Two or
        // more means the launch's fetch plus the re-selection's fetch. assertTrue makes the test
        // fail here if the re-selection never completes.
        assertTrue(waitFor(() -> started(RegistrationIntentService.class) && !Common.getSelectedSchools().isEmpty()
                && count("/svc/navigation/get") >= 2));
        // Lets any late requests from the re-selection finish before the test starts acting.
        quiet();
    }

    /** Idles until the stand-in got no request for 20 turns (1 s of the looper's clock). */
    public void quiet() {
        // last[0] holds the previous request count and last[1] the number of turns in a row
        // without change. The start value -1 keeps the first turn from counting, so at least 21
        // turns run. With sizes 5, 5, 5 the run counter goes 0, 1, 2. If requests never stop,
        // waitFor gives up after 500 turns and quiet returns silently.
        int[] last = {-1, 0};
        waitFor(() -> {
            int n = mServer.getRequests().size();
            last[1] = n == last[0] ? last[1] + 1 : 0;
            last[0] = n;
            return last[1] >= 20;
        });
    }

    /** How many requests the stand-in got whose path (and query) ends so. */
    public int count(String ending) {
        int n = 0;
        for (String r : mServer.getRequests()) {
            // Matches the whole logged string, so a request with a trailing query string only
            // matches an ending that includes that query.
            n += r.endsWith(ending) ? 1 : 0;
        }
        return n;
    }

    public static boolean started(Class<?> service) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            // Compares the intent's component class name with the service's binary name, so only
            // explicit intents that name the service count.
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Settles, taps the drawer entry of the navigation item with that id and waits for its screen. */
    public void open(MainActivity activity, int navId) {
        // Settling first keeps the re-selection from reopening the menu's first item over the
        // screen this tap opens.
        settle();
        // Kept so the wait below can tell, by identity, that a new fragment replaced it.
        Fragment before = content(activity);
        ExpandableListView drawer = activity.findViewById(R.id.navigation_list_view);
        tapDrawer(drawer, packedPosition(drawer, navId));
        // isResumed makes sure the fragment transaction has finished, not just that the fragment
        // was added.
        assertTrue(waitFor(() -> content(activity) != before && content(activity).isResumed()));
    }

    /** The drawer's packed position of the navigation item with that id. */
    private static long packedPosition(ExpandableListView drawer, int navId) {
        ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // A group header can itself be a navigation item. It is checked before its children,
            // and the first match in group order wins when ids repeat.
            NavigationItem header = ((NavHeader) adapter.getGroup(g)).getItem();
            if (header != null && header.getId() == navId) {
                return ExpandableListView.getPackedPositionForGroup(g);
            }
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (((NavigationItem) adapter.getChild(g, c)).getId() == navId) {
                    return ExpandableListView.getPackedPositionForChild(g, c);
                }
            }
        }
        // Fails the test and names the id that was missing from every header and child.
        throw new AssertionError("no drawer item " + navId);
    }

    /**
     * Taps the drawer's row at the packed group or child position, expanding a child's group first.
     * The app reads only the position, so no row view is passed (the row may be off screen).
     */
    public static void tapDrawer(ExpandableListView drawer, long packedPosition) {
        if (ExpandableListView.getPackedPositionType(packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            // A child of a collapsed group has no row in the flat list, so its group must be
            // expanded before the flat position is looked up.
            drawer.expandGroup(ExpandableListView.getPackedPositionGroup(packedPosition));
        }
        int position = drawer.getFlatListPosition(packedPosition);
        // ExpandableListView turns a flat position back into a group or child click, and the id is
        // read from the same position.
        drawer.performItemClick(null, position, drawer.getItemIdAtPosition(position));
    }

    /** "Group: child, child | " for each group of the drawer. */
    public static String drawerText(ExpandableListView drawer) {
        ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
        StringBuilder text = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            text.append(((NavHeader) adapter.getGroup(g)).getTitle()).append(":");
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // For example, a group "District" with children "News" and "Calendar", followed by
                // an empty group "Settings", gives "District: News, Calendar | Settings: | ".
                text.append(c == 0 ? " " : ", ").append(((NavigationItem) adapter.getChild(g, c)).getTitle());
            }
            text.append(" | ");
        }
        return text.toString();
    }

    /** The texts of a view's text views, each followed by "|". */
    public static String texts(View view) {
        if (view instanceof TextView) {
            // Subclasses such as Button are TextViews too, so their labels are included.
            return ((TextView) view).getText() + "|";
        }
        StringBuilder texts = new StringBuilder();
        // Depth-first in child order. A view that is neither a TextView nor a ViewGroup adds
        // nothing.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** Idles the main looper (50 ms of its clock a turn) until done holds, for about 15 s at most. */
    public static boolean waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500; i++) {
            // idleFor advances only the looper's clock and runs what becomes due. The condition is
            // checked after idling, so even a condition that is already true costs one turn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                // A real pause so the server's threads and HTTP responses can catch up. 500 turns
                // of 30 ms give the roughly 15 s wall-clock limit, against 25 s of looper clock.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports failure instead of continuing to poll.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
