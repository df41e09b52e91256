package com.welrivio.stayconnected.fragments;

/**
 * A fragment that wants the first chance at the Back key. MainActivity asks the fragment shown in
 * its content frame before popping the back stack.
 */
public interface OnBackPressedListener {

    /**
     * Returns true when the fragment handled Back, so nothing else should happen.
     */
    boolean onBackPressed();
}
