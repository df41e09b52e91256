/*
 * Exercises the district lifecycle from first launch. With no district stored, the app opens
 * settings with the picker dialog; picking one loads its drawer menu, color, schools and logo and
 * starts registration. The settings dialogs save schools and topics, and what depends on them is
 * requested again. The stored district is refreshed from the list at most once a day, and the menu
 * and news are served from cache when mServer is stopped, until a new district selection deletes
 * every cache key.
 */
package com.welrivio.stayconnected;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrivio.stayconnected.activities.MainActivity;
import com.welrivio.stayconnected.data.District;
import com.welrivio.stayconnected.data.School;
import com.welrivio.stayconnected.fragments.NewsListFragment;
import com.welrivio.stayconnected.fragments.PreferencesFragment;
import com.welrivio.stayconnected.service.GcmSubscriptionService;
import com.welrivio.stayconnected.service.RegistrationIntentService;
import com.welrivio.stayconnected.service.WebService;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Start, picking a district, settings, district refresh, offline cache.
 */
@RunWith(RobolectricTestRunner.class)
public class DistrictJobsTest extends Host {
    /**
     * The drawer text with all four schools selected: each group as "title: children" followed by
     * " | ", with Settings and Privacy Policy having no children.
     */
    static final String SPRINGFIELD_MENU = "Springfield Public Schools: District News, Events, Staff Directory, Schools, "
            + "Notifications, Lunch Menu, Board Meetings, About the District, Enrollment | Lincoln Elementary School: "
            + "Lincoln News, Lincoln Events, Lincoln Staff | Jefferson Middle School: Jefferson News, Jefferson Supply "
            + "List | Springfield High School: High School News, Athletics | Settings: | Privacy Policy: | ";

    @Test
    public void startOpensSettingsWithDistrictPicker() {
        // A fresh activity with no district stored, so the app has to ask for one.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
        assertTrue(activity.findViewById(R.id.progress_indicator) instanceof SmoothProgressBar);

        // The picker opens only after the settings fragment is in place, so the wait needs both.
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof PreferencesFragment
                && ShadowDialog.getLatestDialog() != null));
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        assertTrue(picker.findViewById(R.id.district_list) instanceof ListView);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickDistrict() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The stand-in answers the list only to a request with the app's x-api-key.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && names(ShadowDialog.getLatestDialog().findViewById(R.id.district_list)).size() == 2));
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = picker.findViewById(R.id.district_list);
        assertEquals("[Springfield Public Schools, Riverton Community Schools]", names(list).toString());

        EditText filter = picker.findViewById(R.id.district_filter);
        // "wy" matches Riverton by its state only.
        filter.setText("wy");
        assertTrue(Host.waitFor(() -> names(list).toString().equals("[Riverton Community Schools]")));
        filter.setText("");
        assertTrue(Host.waitFor(() -> names(list).size() == 2));

        // Row 0 is Springfield, in the order the list arrived.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        ExpandableListView drawer = activity.findViewById(R.id.navigation_list_view);
        // The district counts as loaded once registration has started and the drawer shows its
        // full menu.
        assertTrue(Host.waitFor(() -> started(RegistrationIntentService.class) && drawerText(drawer).equals(SPRINGFIELD_MENU)));
        assertFalse(picker.isShowing());
        assertEquals("Springfield Public Schools", Common.getSelectedDistrict().getName());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar takes the district's color.
        assertEquals(Color.parseColor("#1E5AA8"), ((ColorDrawable) toolbar.getBackground()).getColor());
        // A newly chosen district selects the district (id 0) and all three schools.
        assertEquals("[0, 1, 2, 3]", ids(Common.getSelectedSchools()));
        // The district's logo from its site, pixel for pixel, in place of the sp_logo placeholder.
        byte[] png = Files.readAllBytes(Paths.get("stubs/districtservice/docs/springfield/springfield-logo.png"));
        Bitmap expected = BitmapFactory.decodeByteArray(png, 0, png.length);
        ImageView logo = activity.findViewById(R.id.logo);
        assertTrue(Host.waitFor(() -> ((BitmapDrawable) logo.getDrawable()).getBitmap().sameAs(expected)));
    }

    @Test
    public void settingsSaveSchoolsAndTopics() {
        MainActivity activity = Host.launch("Springfield Public Schools");
        settle();
        // Android runs the registration the selection started; it stores the default topics.
        for (Intent intent : shadowOf(app()).getAllStartedServices()) {
            Robolectric.buildIntentService(RegistrationIntentService.class, intent).handleIntent();
        }
        ExpandableListView drawer = activity.findViewById(R.id.navigation_list_view);

        Dialog schools = openPreference(activity, PreferencesFragment.SCHOOLS_PREFS_KEY);
        ListView schoolList = schools.findViewById(R.id.schools_list);
        // The schools dialog lists only the three schools; the district itself is not among them.
        assertTrue(Host.waitFor(() -> schoolList.getCount() == 3));
        schools.findViewById(R.id.checkall).performClick();
        // After check-all, tapping row 1 unchecks Jefferson, whose group then drops out of the
        // menu.
        schoolList.performItemClick(schoolList.getChildAt(1), 1, 1);
        // Cleared before OK, so started() below sees only the registration that saving starts.
        shadowOf(app()).clearStartedServices();
        ((AlertDialog) schools).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> drawerText(drawer).equals(SPRINGFIELD_MENU.replace(
                "Jefferson Middle School: Jefferson News, Jefferson Supply List | ", ""))));
        // The saved order lists the schools first and the district's id 0 last.
        assertEquals("[1, 3, 0]", ids(Common.getSelectedSchools()));
        assertTrue(started(RegistrationIntentService.class));
        quiet();

        Dialog topics = openPreference(activity, PreferencesFragment.SUBSCRIPTION_PREF_KEY);
        ListView topicList = topics.findViewById(R.id.topics);
        // Registration stored four default topics, and all four start checked.
        assertEquals(4, topicList.getCheckedItemCount());
        topicList.performItemClick(topicList.getChildAt(2), 2, 2);
        shadowOf(app()).clearStartedServices();
        // Saving topics makes the menu be fetched again; this count is the baseline.
        int menus = count("/springfield/svc/navigation/get");
        ((AlertDialog) topics).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only waits for the dialog to close; whether it closed is not asserted.
        Host.waitFor(() -> !topics.isShowing());
        assertEquals(new HashSet<>(Arrays.asList("Emergency", "General", "Events")), GcmSubscriptionService.getSelectedTopics());
        assertTrue(started(RegistrationIntentService.class));
        assertTrue(Host.waitFor(() -> count("/springfield/svc/navigation/get") > menus));
    }

    @Test
    public void districtIsRefreshedAtMostOnceADay() {
        District stale = district("Springfield Public Schools");
        stale.setName("Springfield Schools");
        Common.setSelectedDistrict(stale);
        // Marks the notifications update as done before the launch.
        Common.setIsUpdatedToV2Notifications(true);
        // The number of list requests so far is the baseline for both launches.
        int lists = count("/api/districts");

        Robolectric.buildActivity(MainActivity.class).setup();
        // The first launch fetches the list once and replaces the stale name with the current one.
        assertTrue(Host.waitFor(() -> Common.getSelectedDistrict().getName().equals("Springfield Public Schools")));
        assertEquals(lists + 1, count("/api/districts"));

        // The stale record is stored again, so only a second refresh could undo it.
        Common.setSelectedDistrict(stale);
        Robolectric.buildActivity(MainActivity.class).setup();
        // quiet() lets any request the launch started finish before the count is checked.
        quiet();
        assertEquals(lists + 1, count("/api/districts"));
        // The same day's launch makes no list request, so the stale name stays.
        assertEquals("Springfield Schools", Common.getSelectedDistrict().getName());
    }

    @Test
    public void lastMenuAndNewsShowFromCacheAndChoosingADistrictClearsThem() throws Exception {
        MainActivity first = Host.launch("Springfield Public Schools");
        settle();
        ListView firstNews = first.findViewById(R.id.news_list);
        assertTrue(Host.waitFor(() -> firstNews.getCount() == 20));
        // With the server stopped, the next activity can only show what is cached.
        mServer.stop();

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView drawer = second.findViewById(R.id.navigation_list_view);
        assertTrue(Host.waitFor(() -> drawerText(drawer).equals(SPRINGFIELD_MENU)
                && Host.content(second) instanceof NewsListFragment
                && ((ListView) second.findViewById(R.id.news_list)).getCount() == 20));

        // Each cache key is a file name in the app's files directory.
        File files = app().getFilesDir();
        assertTrue(new File(files, WebService.CacheKeys.MENU).exists());
        assertTrue(new File(files, WebService.CacheKeys.NEWS).exists());
        // mServer is started again before the district is chosen a second time.
        mServer = Host.startServer();
        // Choosing a district, even the same one, deletes the file of every cache key.
        second.districtSelected(Common.getSelectedDistrict());
        for (String key : WebService.CacheKeys.getAllKeys()) {
            assertFalse(key, new File(files, key).exists());
        }
    }

    /** Opens Settings (id 17) from the drawer and taps the preference's row; returns its dialog. */
    private Dialog openPreference(MainActivity activity, String key) {
        // Settings is item 17; the wait needs the preference list's view to exist.
        open(activity, 17);
        assertTrue(Host.waitFor(() -> Host.content(activity) instanceof PreferencesFragment
                && Host.content(activity).getView().findViewById(android.R.id.list) != null));
        PreferencesFragment settings = (PreferencesFragment) Host.content(activity);
        Preference preference = settings.findPreference(key);
        ListView rows = settings.getView().findViewById(android.R.id.list);
        // The wait's result is ignored; the loop below simply finds nothing if no rows appear.
        Host.waitFor(() -> rows.getChildCount() > 0);
        for (int i = 0; i < rows.getCount(); i++) {
            // Comparing by identity finds the row that holds this Preference object.
            if (rows.getItemAtPosition(i) == preference) {
                rows.performItemClick(rows.getChildAt(i), i, rows.getItemIdAtPosition(i));
            }
        }
        // Whether a dialog showed is not asserted here; the latest dialog is returned either way.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // A null list gives an empty result; only rows that are laid out are read.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static String ids(List<School> schools) {
        List<Integer> ids = new ArrayList<>();
        // Ids keep the saved order, so the string also checks the order.
        for (School s : schools) {
            ids.add(s.getId());
        }
        return ids.toString();
    }
}
