/*
 * Base activity that swaps navigation screens into the content_frame container and maps a
 * navigation item type to the fragment that shows it. Callers usually get a fragment from
 * getFragmentForType and pass it to showFragment. showFragment records the title and tag, then
 * picks the back-stack behaviour from the selected district's dashboard setting. mFragmentManager
 * is never assigned in this class, so it must be non-null before showFragment runs. The progress
 * indicator and retry button accessors both return null here.
 */
package com.welrivio.stayconnected.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;

import com.welrivio.stayconnected.Common;
import com.welrivio.stayconnected.R;
import com.welrivio.stayconnected.data.District;
import com.welrivio.stayconnected.data.NavigationItem;
import com.welrivio.stayconnected.fragments.ContentFragment;
import com.welrivio.stayconnected.fragments.ContentPageFragment;
import com.welrivio.stayconnected.fragments.EventsListFragment;
import com.welrivio.stayconnected.fragments.NewsListFragment;
import com.welrivio.stayconnected.fragments.NotificationListFragment;
import com.welrivio.stayconnected.fragments.PrivacyPolicyFragment;
import com.welrivio.stayconnected.fragments.SchoolListFragment;
import com.welrivio.stayconnected.fragments.WelriVioFragment;
import com.welrivio.stayconnected.fragments.StaffListFragment;
import com.welrivio.stayconnected.fragments.WebLinkFragment;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class WelriVioActivity extends AppCompatActivity {

    protected static String ARG_CURRENT_ITEM_ID = "ARG_CURRENT_ITEM_ID";
    protected static String ARG_CURRENT_FRAGMENT_TAG = "ARG_CURRENT_FRAGMENT_TAG";

    protected FragmentManager mFragmentManager;
    protected int mCurrentItemId;
    /**
     * Used both as the fragment tag and as the back-stack entry name in the next transaction; it
     * keeps its old value when a call supplies no tag.
     */
    protected String mCurrentFragmentTag;

    /**
     * Returns null in this class, so callers must handle a missing indicator unless a subclass
     * returns a real one.
     */
    public SmoothProgressBar getProgressIndicator() {
        return null;
    }

    /**
     * Returns null in this class, so callers must handle a missing retry button.
     */
    public Button getRetryButton() { return null; }

    public void setCurrentFragmentTag(String tag) {
        mCurrentFragmentTag = tag;
    }

    public void showFragment(Fragment f, String tag, String title) {
        showFragment(f, tag, title, false);
    }

    /**
     * For a WelriVioFragment, a null title or tag falls back to the fragment's getTitle(). Any
     * explicit values are then applied again below. Example: showFragment(news, null, "News")
     * gives title "News" and tag news.getTitle(). For other fragment types, a null tag leaves the
     * previous tag in place.
     */
    public void showFragment(Fragment f, String tag, String title, boolean push)
    {
        if (f instanceof WelriVioFragment) {
            setTitle(title != null ? title : ((WelriVioFragment) f).getTitle());
            setCurrentFragmentTag(tag != null ? tag : ((WelriVioFragment) f).getTitle());
        }

        if (title != null) setTitle(title);
        if (tag != null) setCurrentFragmentTag(tag);

        District district = Common.getSelectedDistrict();
        // With no district, or with the dashboard off, the push flag decides the back-stack
        // behaviour. With the dashboard on, every call is added to the back stack whatever push
        // says.
        if (district == null || !district.isUseDashboard())
        {
            // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every entry, so the
            // new fragment becomes the root screen.
            if (!push) {
                // Clear the back stack and replace the current content
                mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                mFragmentManager.beginTransaction()
                        .replace(R.id.content_frame, f, mCurrentFragmentTag)
                        .commit();
            }
            else {
                // Push this onto the back stack to support the back button
                mFragmentManager.beginTransaction()
                        .addToBackStack(mCurrentFragmentTag)
                        .replace(R.id.content_frame, f, mCurrentFragmentTag)
                        .commit();
            }
        }
        else {
            // Use dashboard uses a backstack
            mFragmentManager.beginTransaction()
                    .replace(R.id.content_frame, f, mCurrentFragmentTag)
                    .addToBackStack(mCurrentFragmentTag)
                    .commit();
        }
    }

    /**
     * Returns null for any type not handled below. The item must be non-null for every type that
     * reads from it.
     */
    public Fragment getFragmentForType(NavigationItem.NavigationItemType type, NavigationItem item)
    {
        Fragment fragment = null;
        switch (type)
        {
            case NAV_NEWS:
                // A school id of 0 means no school and is passed as -1. For example, id 0 becomes
                // -1 and id 12 stays 12. Events and staff use the same rule.
                fragment = NewsListFragment.newInstance(item.getSchoolId() != 0 ? item.getSchoolId() : -1);
                break;

            case NAV_EVENTS:
                fragment = EventsListFragment.newInstance(item.getSchoolId() != 0 ? item.getSchoolId() : -1);
                break;

            case NAV_STAFF:
                fragment = StaffListFragment.newInstance(item.getSchoolId() != 0 ? item.getSchoolId() : -1);
                break;

            case NAV_SCHOOLS:
                fragment = SchoolListFragment.newInstance();
                break;

            case NAV_NOTIFICATIONS:
                fragment = NotificationListFragment.newInstance();
                break;

            case NAV_WEBLINK:
                fragment = WebLinkFragment.newInstance(item.getId(), item.getContent(), item.getTitle());
                break;

            case NAV_PRIVACY:
                fragment = PrivacyPolicyFragment.newInstance();
                break;

            case NAV_CONTENT:
                fragment = ContentFragment.newInstance(item);
                break;

            case NAV_CONTENTPAGE:
                // The item's content must be a decimal integer page id, for example "42" becomes
                // page 42. Any other text makes parseInt throw NumberFormatException.
                fragment = ContentPageFragment.newInstance(Integer.parseInt(item.getContent()), item.getTitle());
                break;

            default:
                break;
        }

        return fragment;
    }

}
