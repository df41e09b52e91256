/*
 * Base for the app's fragments, giving each one a title (empty unless overridden) and the host
 * activity's progress indicator and retry button, which the fragments hand to web service
 * callbacks.
 */
package com.welrivio.stayconnected.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ProgressBar;

import com.welrivio.stayconnected.activities.WelriVioActivity;

/**
 * Base fragment. The host activity must be a WelriVioActivity.
 */
public class WelriVioFragment extends Fragment {

    public String getTitle() {
        return "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Returns null while detached, when getActivity() is null.
     */
    public ProgressBar getProgressbar() {
        Activity c = this.getActivity();
        return c != null ? ((WelriVioActivity) c).getProgressIndicator()
                : null;
    }

    public Button getRetryButton() {
        Activity c = this.getActivity();
        return c != null ? ((WelriVioActivity) c).getRetryButton() : null;
    }

}
