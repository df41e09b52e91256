/*
 * Recolours a toolbar in place by building one colour filter and applying it everywhere an icon
 * can be drawn. It sets the title and subtitle text colour, filters the navigation and overflow
 * drawables, then walks the toolbar's direct children and the children of its action menu. Only
 * views present at call time are walked, so menu item views created afterwards keep their own
 * colours.
 */
package com.welrivio.stayconnected;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Paints a toolbar's title, subtitle and icons in one colour, so they contrast with the district's
 * primary colour behind them.
 */
public class ToolbarColorizeHelper {

    /**
     * Colours the title and subtitle, the navigation (drawer or up) icon, the overflow icon and
     * the icons of the toolbar's image buttons and action menu. The filter is set on the image
     * buttons themselves as well, so an icon the drawer toggle puts there later is painted too.
     * The activity is the toolbar's host; nothing is read from it.
     */
    public static void colorizeToolbar(Toolbar toolbar, int color, Activity activity) {
        // SRC_ATOP keeps each icon's alpha and replaces its colour, so shapes stay the same while
        // every visible pixel takes the given colour.
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        toolbar.setTitleTextColor(color);
        toolbar.setSubtitleTextColor(color);

        colorize(toolbar.getNavigationIcon(), filter);
        colorize(toolbar.getOverflowIcon(), filter);

        // Only direct children are checked, plus one level inside the action menu; views nested
        // deeper are left as they are.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);

            if (child instanceof ImageButton) {
                ((ImageButton) child).setColorFilter(filter);
            } else if (child instanceof ActionMenuView) {
                ActionMenuView menuView = (ActionMenuView) child;
                for (int j = 0; j < menuView.getChildCount(); j++) {
                    View item = menuView.getChildAt(j);
                    // Menu items show their icon as a compound drawable; the overflow button is
                    // an image view.
                    if (item instanceof TextView) {
                        for (Drawable drawable : ((TextView) item).getCompoundDrawables()) {
                            colorize(drawable, filter);
                        }
                    } else if (item instanceof ImageView) {
                        ((ImageView) item).setColorFilter(filter);
                    }
                }
            }
        }
    }

    /**
     * A null drawable, such as a toolbar with no navigation icon set, is skipped.
     */
    private static void colorize(Drawable drawable, PorterDuffColorFilter filter) {
        if (drawable != null) {
            // mutate gives this drawable its own state, so the filter does not spread to other
            // views that share the same drawable resource.
            drawable.mutate().setColorFilter(filter);
        }
    }
}
