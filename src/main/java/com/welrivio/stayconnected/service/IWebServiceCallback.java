/*
 * Defines what a WebService request reports back to: a parsed response on success, an error signal
 * on failure, and two optional UI controls.
 */
package com.welrivio.stayconnected.service;

import android.widget.Button;
import android.widget.ProgressBar;

/**
 * Receives the result of a WebService request. The progress bar is shown while the request runs
 * and the retry button after it fails; either may be null when there is no UI.
 */
public interface IWebServiceCallback<T> {

    void onResponse(T response);

    void onErrorResponse();

    ProgressBar getProgressbar();

    Button getRetryButton();
}
