/*
 * Runs the main screen. It manages a navigation drawer whose menu comes from a web service and is
 * grouped by school, swaps content fragments, and reacts to district changes, notification intents
 * and back-stack changes. onCreate calls createExpandableMenu, which requests the menu when a
 * district is set and no items are loaded yet. The reply reaches onResponse, which refills
 * mNavigationItems and calls createExpandableMenu again, so the groups are built in the background
 * and the first item is selected. Failed requests are retried through onErrorResponse. The state
 * shared across these paths is mNavigationItems, the inherited mCurrentItemId and
 * mCurrentFragmentTag, and the drawer toggle, which several callbacks resync.
 */
package com.welrivio.stayconnected.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welrivio.stayconnected.App;
import com.welrivio.stayconnected.Cache;
import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.OnDistrictSelectedListener;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.ToolbarColorizeHelper;
import com.welrivio.stayconnected.adapters.NavigationExpandableListAdapter;
import com.welrivio.stayconnected.data.District;
import com.welrivio.stayconnected.data.NavHeader;
import com.welrivio.stayconnected.data.NavigationItem;
import com.welrivio.stayconnected.data.School;
import com.welrivio.stayconnected.data.SchoolClosing;
import com.welrivio.stayconnected.fragments.ClosingListFragment;
import com.welrivio.stayconnected.fragments.DashboardFragment;
import com.welrivio.stayconnected.fragments.NotificationDetailFragment;
import com.welrivio.stayconnected.fragments.OnBackPressedListener;
import com.welrivio.stayconnected.fragments.PreferencesFragment;
import com.welrivio.stayconnected.fragments.WelriVioFragment;
import com.welrivio.stayconnected.service.GcmSubscriptionService;
import com.welrivio.stayconnected.service.IWebServiceCallback;
import com.welrivio.stayconnected.service.RegistrationIntentService;
import com.welrivio.stayconnected.service.WebService;
import com.squareup.picasso.Picasso;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Implements the navigation-menu web-service callback, district selection, back-stack and
 * drawer-list listeners, so this single activity is the target for all of them.
 */
public class MainActivity extends WelriVioActivity implements
        OnDistrictSelectedListener,
        FragmentManager.OnBackStackChangedListener,
        IWebServiceCallback<NavigationItem[]>,
        ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupExpandListener,
        ExpandableListView.OnGroupClickListener {
    /**
     * Resynced after drawer open and close, theme changes and back-stack changes;
     * onBackStackChanged shows its hamburger indicator only when the back stack is empty.
     */
    private ActionBarDrawerToggle mActionBarDrawerToggle;
    /**
     * Built in onCreate and registered only between onResume and onPause, so the
     * registration-complete toast appears only while the activity is in the foreground.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Counts failed navigation-menu requests since the last updateNavigationMenu call, which is
     * the only place it is reset; onResponse leaves it unchanged.
     */
    private int mGetNavigationTryCount = 0;

    //region Move to Parent Activity --------------------------------------------------------------
    // TODO: Move this stuff so that all activities can reuse the same albeit find another solution for getting the district
    private SmoothProgressBar mProgressIndicator;
    /**
     * Lives in the drawer header, not the main layout, and is filled by setCustomThemeValues.
     */
    private ImageView mLogo;
    /**
     * Hidden on each selectItem call; it is also handed to the school-list request in
     * districtSelected.
     */
    private Button mRetryButton;
    /**
     * Hidden by loadSchoolClosings and shown again only when the closings request returns at least
     * one entry.
     */
    private Button mClosingsButton;

    /**
     * Both getters return the same bar, because SmoothProgressBar is a ProgressBar subclass.
     */
    @Override
    public SmoothProgressBar getProgressIndicator() { return mProgressIndicator; }

    /**
     * Lets the shared web-service callback contract reuse the indicator above as its loading view.
     */
    @Override
    public ProgressBar getProgressbar() { return mProgressIndicator; }

    @Override
    public Button getRetryButton() { return mRetryButton; }
    //endregion

    //region Navigation Drawer & Item Management --------------------------------------------------
    private DrawerLayout mDrawerLayout;
    /**
     * Flat list of the menu as received, in server order; selectItem searches it by id, and it is
     * the source that createExpandableMenu groups.
     */
    private ExpandableListView mNavigationListView;
    private List<NavigationItem> mNavigationItems;
    /**
     * Grouped form of the menu as last built in the background; the adapter is filled from this
     * map.
     */
    LinkedHashMap<NavHeader, List<NavigationItem>> mExpandableNavigationItems;
    private NavigationExpandableListAdapter mNavigationListAdapter;
    /**
     * Tracks the one open group; it starts at 0 to match the expandGroup(0) call made after each
     * rebuild, so that first expand collapses nothing.
     */
    private int mExpandedGroupPosition = 0;
    //endregion

    //region Activity Lifecycle & UI--------------------------------------------------------------
    private Toolbar mToolbar;

    /**
     * Registers for the registration-complete broadcast only while the screen is visible, pairing
     * with onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(Common.PreferenceKeys.GCMRegistrationComplete));
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause so no toast is raised while the activity is pausing.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }
    /**
     * Wires the views, drawer, toolbar and listeners, shows the dashboard for districts that use
     * one, then starts the closings and district-info requests.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a local so the district can be recorded as a user property further down.
        FirebaseAnalytics firebaseAnalytics= FirebaseAnalytics.getInstance(this);
        //get view references
        setContentView(R.layout.activity_main);

        mClosingsButton = (Button) findViewById(R.id.closings_button);
        mProgressIndicator = (SmoothProgressBar) findViewById(R.id.progress_indicator);
        mRetryButton = (Button) findViewById(R.id.retry_button);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mNavigationListView = (ExpandableListView)findViewById(R.id.navigation_list_view);

        // The header is added as non-selectable (false) and before setAdapter, since older
        // ListView versions reject headers added after an adapter is set.
        View header=View.inflate(this, R.layout.drawer_list_header, null);
        mNavigationListView.addHeaderView(header, null, false);

        mLogo = (ImageView)header.findViewById(R.id.logo);

        mNavigationListView.setOnChildClickListener(this);
        mNavigationListView.setOnGroupExpandListener(this);
        mNavigationListView.setOnGroupClickListener(this);

        // Must exist before createExpandableMenu runs, which checks its size; being empty here
        // makes that call request the menu when a district is selected.
        mNavigationItems = new ArrayList<>();
        mNavigationListAdapter = new NavigationExpandableListAdapter(this);
        mNavigationListView.setAdapter(mNavigationListAdapter);
        createExpandableMenu(false);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setTitleTextColor(Color.WHITE);
        mToolbar.setSubtitleTextColor(Color.WHITE);

        // Ready only after setSupportActionBar has installed the toolbar above.
        final ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Stored in the inherited field that showFragment, popBackStack and the back handlers also
        // use.
        mFragmentManager = getFragmentManager();
        mFragmentManager.addOnBackStackChangedListener(this);

        // Refreshes the options menu and the hamburger icon state each time the drawer finishes
        // opening or closing.
        mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
                syncState();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
                syncState();
            }
        };

        mDrawerLayout.addDrawerListener(mActionBarDrawerToggle);
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is checked even though the filter registered in onResume already
                // matches only this action.
                if (intent.getAction().equals(Common.PreferenceKeys.GCMRegistrationComplete)) {
                    Toast.makeText(MainActivity.this, "Notification Subscription Update Complete", Toast.LENGTH_SHORT).show();
                }

            }
        };

        // Applied again in onPostCreate; both calls also resync the drawer toggle.
        setCustomThemeValues();

        // If the selected district uses the dashboard, show the dash and hide the quick menu
        District district = Common.getSelectedDistrict();
        // Dashboard districts start on DashboardFragment with the action bar hidden; the fragment
        // is committed without a back-stack entry, so back does not return to an empty frame.
        if(null != district && district.isUseDashboard()) {
            DashboardFragment dash = DashboardFragment.newInstance();

            getSupportActionBar().hide();

            // Locks only the end-gravity drawer closed; other drawer edges are not affected by
            // this call.
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);


            mFragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, dash, null)
                .disallowAddToBackStack()
                .commit();

        }

        if (null != district) {
            // One-time migration: the current district is selected again so its notification
            // subscriptions are redone. The flag is set right away, before the asynchronous work
            // in districtSelected finishes.
            if (!Common.isUpdatedToV2Notifications()) {
                districtSelected(district);
                Common.setIsUpdatedToV2Notifications(true);
            }
			firebaseAnalytics.setUserProperty("district", district.getName());
        }

        // Closings open on the back stack, tagged with their title, so back or the up arrow
        // returns to the previous screen.
        mClosingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClosingListFragment fragment = ClosingListFragment.newInstance();

                getFragmentManager().beginTransaction()
                        .addToBackStack(null)
                        .replace(R.id.content_frame, fragment, fragment.getTitle())
                        .commit();
            }
        });

        loadSchoolClosings();

        Common.updateDistrictInfo();
    }

    /**
     * Opens the notification named by the notificationId string extra. selectItem also calls this
     * with getIntent() after each navigation, so removing the extra at the end stops the same
     * notification from reopening on later selections.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if(null != intent && null != intent.getExtras()) {
            Bundle extras = intent.getExtras();
            Log.d(App.getTag(), "intent not null, getting extras");

            if (extras != null && intent.hasExtra("notificationId")) {
                Log.d(App.getTag(), "extras not null, getting notificationId");

                // The default "0" means a missing value is treated as no notification; a
                // non-numeric string makes Integer.parseInt throw NumberFormatException.
                int notifId = Integer.parseInt(
                        extras.getString("notificationId", "0"), 10
                );

                Log.d(App.getTag(), "Notification Id: " + notifId);

                // Ids of zero or below are ignored, and notifications already marked read are not
                // shown again.
                if (notifId > 0) {
                    if (!Common.getNotificationRead(notifId)) {
                        showNotification(notifId);
                    }
                }

                getIntent().removeExtra("notificationId");
            }
        }
    }
    //endregion

    //region SchoolClosings ----------------------------------------------------------------------
    public void loadSchoolClosings() {
        // TODO: Setup the school closings to be like the dashboard fragment, only call if told to.
        mClosingsButton.setVisibility(View.GONE);
        // The progress bar and retry button given to this request are fresh views never added to a
        // layout, so the request shows no loading or retry UI on screen.
        WebService.getClosings(new IWebServiceCallback<SchoolClosing[]>() {
            @Override
            public ProgressBar getProgressbar() { return new ProgressBar(MainActivity.this); }

            @Override
            public Button getRetryButton() { return new Button(MainActivity.this); }

            @Override
            public void onResponse(SchoolClosing[] response) {
                // An empty list or an error leaves the button hidden, as set just above.
                if (response.length > 0) {
                    mClosingsButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onErrorResponse() { /* Do nothing, no message to user */ }
        });
    }
    //endregion

    //region Expandable Navigation ----------------------------------------------------------------
    private NavigationItem getNavigationItemById(int id) {
        // Linear search that returns the first item with a matching id, or null when none matches.
        NavigationItem item = null;

        for (NavigationItem i : mNavigationItems) {
            if (i.getId() == id) {
                item = i;
                break;
            }
        }

        return item;
    }

    /**
     * With no selected district this does nothing. With an empty list and no error it only starts
     * the menu request, which re-enters through onResponse. Otherwise it groups the current items
     * in the background and selects the first item. isError forces the build path even when the
     * list is empty.
     */
    private void createExpandableMenu(final boolean isError) {
        if (null != Common.getSelectedDistrict()) {
            if (0 == mNavigationItems.size() && !isError) {
                WebService.getNavigationMenu(this);
            } else {
                // Grouping runs in doInBackground and the adapter is updated in onPostExecute, so
                // only that last step touches the views.
                AsyncTask<Object, Void, LinkedHashMap<NavHeader, java.util.List<NavigationItem>>>
                        tsk = new AsyncTask<Object, Void, LinkedHashMap<NavHeader, java.util.List<NavigationItem>>>() {

                    // Returns the first school with the given id, or null; callers drop items
                    // whose school is not found.
                    School getSchoolForId(List<School> schools, int id) {
                        School s = null;
                        for(School l : schools) {
                            if(l.getId() == id) {
                                s = l;
                                break;
                            }
                        }

                        return s;
                    }

                    @Override
                    protected LinkedHashMap<NavHeader, java.util.List<NavigationItem>> doInBackground(Object... params) {
                        ArrayList<NavigationItem> bottomItems = new ArrayList<>();
                        List<School> schools = Common.getSelectedSchools();

                        // With no saved schools, a placeholder with id 0 named after the district
                        // is added, so items whose school id is 0 still get a header.
                        if (schools.size() == 0) {
                            District district = Common.getSelectedDistrict();
                            School d = new School();
                            assert district != null;
                            d.setName(district.getName());
                            d.setId(0);

                            schools.add(d);
                        }

                        // This is the copy passed to execute, so onResponse clearing
                        // mNavigationItems on the main thread cannot change the list being
                        // iterated here.
                        List<NavigationItem> items = (List<NavigationItem>) params[0];
                        LinkedHashMap<NavHeader, java.util.List<NavigationItem>> map = new LinkedHashMap<>();

                        for (NavigationItem item : items) {
                            // Settings and privacy items are kept out of the school groups and
                            // become their own groups at the bottom.
                            if (item.getType() == NavigationItem.NavigationItemType.NAV_SETTINGS
                                    || item.getType() == NavigationItem.NavigationItemType.NAV_PRIVACY) {
                                bottomItems.add(item);
                            } else {
                                School s = getSchoolForId(schools, item.getSchoolId());

                                // Items whose school id matches no school are left out of the menu
                                // entirely.
                                if (null != s) {
                                    NavHeader nh = new NavHeader(s.getId(), s.getName(), null);
                                    // LinkedHashMap keeps insertion order, so school groups appear
                                    // in the order their first item arrives, and the bottom groups
                                    // added later come after all of them.
                                    List<NavigationItem> list = map.containsKey(nh)
                                            ? map.get(nh) : null;

                                    if (null == list) {
                                        list = new ArrayList<>();
                                        map.put(nh, list);
                                    }

                                    list.add(item);
                                }
                            }
                        }

                        // Pre-decrement gives the bottom headers ids -2, -3 and so on. Each header
                        // carries its item and an empty child list, which onGroupClick uses to
                        // select it directly.
                        int i = -1;
                        for (NavigationItem item : bottomItems) {
                            NavHeader nh = new NavHeader(--i, item.getTitle(), item);
                            map.put(nh, new ArrayList<NavigationItem>());
                        }

                        return map;
                    }

                    @Override
                    protected void onPostExecute(LinkedHashMap<NavHeader, java.util.List<NavigationItem>> groups) {
                        // The adapter is cleared and refilled with the new map, then group 0 is
                        // opened; this fires onGroupExpand(0), which collapses nothing while
                        // mExpandedGroupPosition is still 0.
                        mNavigationListAdapter.clear();
                        mExpandableNavigationItems = groups;
                        mNavigationListAdapter.replace(mExpandableNavigationItems);

                        mNavigationListView.expandGroup(0);

                        super.onPostExecute(groups);
                    }
                };

                // execute returns at once, so the selection below runs before the groups are
                // shown. selectItem's work is posted and does not depend on the groups.
                tsk.execute(new ArrayList<>(mNavigationItems));

                // Select the top item only if fragment is not a dash
                District district = Common.getSelectedDistrict();
                if(null == district || !district.isUseDashboard()) {
                    // Reached only with a non-empty list in practice, because the error path adds
                    // a Settings item before passing isError. Dashboard districts skip this so the
                    // dashboard stays on screen.
                    selectItem(mNavigationItems.get(0).getId());
                }
            }
        }
    }
    //endregion

    //region Notification Handling (Probably should be moved to a method) -------------------------
    private void showNotification(int notificationId) {
        // Show the fragment for displaying the notification
        showFragment(NotificationDetailFragment.newInstance(notificationId), null, null);
    }

    /**
     * Saves the current item id and fragment tag, which onPostCreate restores to pick the same
     * screen again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(ARG_CURRENT_ITEM_ID, mCurrentItemId);
        outState.putString(ARG_CURRENT_FRAGMENT_TAG, mCurrentFragmentTag);
    }

    /**
     * Non-custom districts load their logo from a URL, with the bundled logo as placeholder and
     * error image; custom ones use a local drawable. The toolbar, progress bar and icon colors
     * come from the district's primary color.
     */
    protected void setCustomThemeValues() {
        District district = Common.getSelectedDistrict();

        if (null != district){
            if (!district.isCustom()) {
                Picasso.with(App.getAppContext())
                        .load(district.getLogoUrl())
                        .error(R.drawable.sp_logo)
                        .placeholder(R.drawable.sp_logo)
                        .into(mLogo);
            } else {
                mLogo.setImageResource(R.drawable.logo);
            }




            String color = district.getPrimaryColor();
            // Color.parseColor throws IllegalArgumentException if the stored color string is not a
            // recognised format.
            int bgColor = Color.parseColor(color);
            // The contrasting color is used for the toolbar's icons and text so they stay readable
            // on the district color.
            int contrastingColor = Common.getContrastingColor(bgColor);
            mToolbar.setBackgroundColor(bgColor);

            mProgressIndicator.setSmoothProgressDrawableColor(bgColor);

            ToolbarColorizeHelper.colorizeToolbar(mToolbar, contrastingColor, this);
        }

        // Runs even without a district, so the hamburger state stays in sync on the first-run
        // settings screen.
        mActionBarDrawerToggle.syncState();
    }
    //endregion

    //region Event Handlers -----------------------------------------------------------------------
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // News is the default screen; saved state overrides it, and getInt returns 0 if the saved
        // bundle lacks the key.
        mCurrentItemId = NavigationItem.NavigationItemType.NAV_NEWS.Id;

        if (null != savedInstanceState) {
            mCurrentItemId = savedInstanceState.getInt(ARG_CURRENT_ITEM_ID);
            mCurrentFragmentTag = savedInstanceState.getString(ARG_CURRENT_FRAGMENT_TAG);
            Log.d(App.getTag(), " from saved state: " + mCurrentFragmentTag);
        }

        // With no district, -1 sends selectItem to the preferences screen so the user can pick
        // one.
        if (null == Common.getSelectedDistrict()) {
            selectItem(-1);
        } else {
            selectItem(mCurrentItemId);
        }

        setCustomThemeValues();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        Log.d(App.getTag(), android.R.id.home == id ? "HOME" : "NOT HOME");

        // Handle up frame navigation in addition to drawer navigation
        boolean retval = true;

        // The up arrow pops a stacked fragment first; only at the root does the toggle get the
        // press and open the drawer.
        if (android.R.id.home == id && mFragmentManager.getBackStackEntryCount() > 0)
            mFragmentManager.popBackStack();
        else
            retval = mActionBarDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);

        return retval;
    }
    //endregion

    public void updateNavigationMenu() {
        // A fresh request gets the full retry budget again, whatever earlier failures counted.
        mGetNavigationTryCount = 0;

        WebService.getNavigationMenu(this);
    }

    //region IWebServiceCallback<NavigationItem[]> and IOnDistrictSelectedListener Implementation--
    @Override
    public void districtSelected(final District district) {
        // The old token is read before the background unsubscribe, so the registration service can
        // be told which token to replace. Cached responses are cleared because they belong to the
        // previous district.
        final String oldToken =  GcmSubscriptionService.getGcmRegistrationId();
        Cache.deleteAll(WebService.CacheKeys.getAllKeys());
        loadSchoolClosings();

        Log.d(App.getTag(), district.getName());

        // Unsubscribing runs off the main thread. The new district, theme and back-stack reset are
        // applied in onPostExecute, once it finishes.
        AsyncTask<Void, Void, Void> tsk = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                GcmSubscriptionService.unsubscribeAll();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                Common.setSelectedDistrict(district);
                setCustomThemeValues();
                popBackStack();
                setCurrentFragmentTag(null);
                WebService.getSchoolsList(new IWebServiceCallback<School[]>() {
                    @Override
                    public ProgressBar getProgressbar() {
                        return mProgressIndicator;
                    }

                    @Override
                    public Button getRetryButton() {
                        return mRetryButton;
                    }

                    @Override
                    public void onResponse(School[] response) {
                        District district = Common.getSelectedDistrict();
                        // Every returned school is saved as the full list. The selected list also
                        // gets an id-0 district entry at index 0, so district-wide items group
                        // under the district name first.
                        ArrayList<School> schools = new ArrayList<>(Arrays.asList(response));
                        Common.saveAllSchoolList(schools);

                        School dist = new School();
                        dist.setId(0);
                        assert district != null;
                        dist.setName(district.getName());
                        schools.add(0, dist);
                        Common.saveSelectedSchools(schools);

                        // Reloading the menu and re-registering only happen after the school list
                        // arrives; if that request fails, neither runs.
                        updateNavigationMenu();

                        Intent intent = new Intent(MainActivity.this, RegistrationIntentService.class);
                        if (null != oldToken) {
                            intent.putExtra("old-token", oldToken);
                        }
                        startService(intent);
                    }

                    @Override
                    public void onErrorResponse() { /* Do Nothing, No Message to user */ }
                }, false);

                super.onPostExecute(aVoid);
            }
        };

        tsk.execute();
    }

    /**
     * Pops each entry currently on the stack immediately, with the count fixed before the loop
     * (three entries means three pops). The final inclusive pop of everything is queued to run
     * asynchronously.
     */
    private void popBackStack() {
        for(int i = 0, len = mFragmentManager.getBackStackEntryCount(); i < len; i++) {
            mFragmentManager.popBackStackImmediate();
        }

        mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * The drawer indicator shows only at the root. The subtitle and stored tag follow the visible
     * WelriVioFragment, and dashboard districts hide the action bar on the dashboard or an empty
     * frame and show it elsewhere.
     */
    @Override
    public void onBackStackChanged() {
        mActionBarDrawerToggle.setDrawerIndicatorEnabled(mFragmentManager.getBackStackEntryCount() == 0);
        mActionBarDrawerToggle.syncState();

        Fragment fragment = mFragmentManager.findFragmentById(R.id.content_frame);

        if(null != fragment && fragment instanceof WelriVioFragment) {
            String title = ((WelriVioFragment) fragment).getTitle();
            Log.d(App.getTag(), title);
            setCurrentFragmentTag(title);
            setTitle(title);
        }

        District district = Common.getSelectedDistrict();
        if(district != null && district.isUseDashboard()) {
            ActionBar bar = getSupportActionBar();

            if (null != bar) {
                if (null == fragment || fragment instanceof DashboardFragment) {
                    bar.hide();
                } else {
                    bar.show();
                }
            }
        }

        setCustomThemeValues();
    }


    /**
     * The passed title becomes the subtitle; the main title is always the district name, or the
     * app name before a district is chosen.
     */
    @Override
    public void setTitle(CharSequence title) {
        District district = Common.getSelectedDistrict();

        ActionBar supportActionBar = getSupportActionBar();
        assert supportActionBar != null;

        supportActionBar.setTitle(null == district ? "WelriVio: Stay Connected" : district.getName());
        supportActionBar.setSubtitle(title);

    }
    //endregion

    //region Navigation Handler -------------------------------------------------------------------
    public void selectItem(final int nav_id) {
        // Closes the drawer and hides the retry and progress views, then picks the fragment 200 ms
        // later on this thread's looper. The lookup therefore uses mNavigationItems and
        // mCurrentFragmentTag as they are at that moment.
        mCurrentItemId = nav_id;
        mDrawerLayout.closeDrawers();

        getRetryButton().setVisibility(View.GONE);
        getProgressIndicator().setVisibility(View.GONE);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                District district = Common.getSelectedDistrict();
                NavigationItem item = getNavigationItemById(nav_id);
                // No district, the id -1 or a settings item all lead to the preferences screen
                // under the tag "settings". An id matching no item in any other case shows
                // nothing.
                if(null == district || nav_id == -1 || (null != item && item.getType() == NavigationItem.NavigationItemType.NAV_SETTINGS)) {
                    PreferencesFragment fragment = PreferencesFragment.newInstance();
                    showFragment(fragment, "settings", null);
                } else {
                    Log.e(App.getTag(), "Item is " + (null == item ? "Null" : "Not Null"));
                    if (null != item) {
                        Fragment fragment = null;

                        Log.d(App.getTag(), "getting fragment by tag: " + mCurrentFragmentTag);
                        // A fragment restored under the saved tag is reused; only when none is
                        // found is a new one built from the item's type.
                        if (null != mCurrentFragmentTag) {
                            fragment = mFragmentManager.findFragmentByTag(mCurrentFragmentTag);
                        }

                        Log.d(App.getTag(), "getting fragment by tag: " + ((null == fragment) ? "fragment null" : "fragment not null"));

                        if (null == fragment) {
                            fragment = getFragmentForType(item.getType(), item);
                        }

                        assert fragment != null;

                        if (!fragment.isInLayout()) {
                            showFragment(fragment, null, null);
                        }

                        // Once the content is in place, any pending notification extra on the
                        // launch intent is handled.
                        onNewIntent(getIntent());
                    }
                }
            }
        }, 200);
    }
    //endregion

    @Override
    public void onResponse(NavigationItem[] response) {
        // Replaces the whole list with the server's items, then rebuilds the grouped drawer from
        // them.
        mNavigationItems.clear();
        Collections.addAll(mNavigationItems, response);
        createExpandableMenu(false);
    }

    @Override
    public void onErrorResponse() {
        // Failures 1 to 3 each retry at once. On failure 4 with nothing loaded, a local Settings
        // item with id 1 is added and the menu is built from it. Later failures do nothing.
        mGetNavigationTryCount++;
        if (mGetNavigationTryCount <= 3) {
            Log.e(App.getTag(), "Error Count: " + mGetNavigationTryCount);
            WebService.getNavigationMenu(this);
        } else if (mNavigationItems.size() == 0) {
            NavigationItem item = new NavigationItem();
            item.setType(NavigationItem.NavigationItemType.NAV_SETTINGS);
            item.setTitle("Settings");
            item.setId(1);

            mNavigationItems.add(item);

            createExpandableMenu(true);
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        NavigationItem item = mNavigationListAdapter.getChild(groupPosition, childPosition);

        // Clearing the tag makes selectItem build a fresh fragment for the clicked item instead of
        // reusing the one saved for the previous screen.
        mCurrentFragmentTag = null;
        mCurrentItemId = 0;

        // Flat positions count across the expanded groups and children, so the packed child
        // position is converted before marking the row checked.
        mNavigationListView.setItemChecked(parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition)), true);

        selectItem(item.getId());

        return true;
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        // Keeps at most one group open by collapsing the one expanded before.
        if (groupPosition != mExpandedGroupPosition) {
            mNavigationListView.collapseGroup(mExpandedGroupPosition);
            mExpandedGroupPosition = groupPosition;
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        boolean handled = false;
        NavHeader nh = mNavigationListAdapter.getGroup(groupPosition);

        // Only the bottom groups built for settings and privacy carry an item. Clicking them opens
        // that screen and consumes the click so they do not expand, while school groups return
        // false and expand normally.
        if (null != nh.getItem()) {
            mCurrentFragmentTag = null;
            mCurrentItemId = 0;

            selectItem(nh.getItem().getId());

            handled = true;
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        // The visible fragment gets the first chance to handle back. Only if it declines, or does
        // not implement the listener, is the back stack popped or the activity's default behavior
        // used.
        Fragment fragment = mFragmentManager.findFragmentById(R.id.content_frame);

        if (null == fragment || !((fragment instanceof OnBackPressedListener) && ((OnBackPressedListener)fragment).onBackPressed())) {
            // if we have other entries on the back stack, then handle the back press here,
            // otherwise call the parent's behavior.
            if (mFragmentManager.getBackStackEntryCount() != 0) {
                // popBackStack is asynchronous, so the fragment looked up next may still be the
                // one leaving; onBackStackChanged runs after the pop completes and updates the tag
                // and title as well.
                mFragmentManager.popBackStack();

                fragment = mFragmentManager.findFragmentById(R.id.content_frame);

                if (null != fragment && fragment instanceof WelriVioFragment) {
                    setCurrentFragmentTag(((WelriVioFragment) fragment).getTitle());
                }
            } else {
                super.onBackPressed();
            }
        }
    }
}
