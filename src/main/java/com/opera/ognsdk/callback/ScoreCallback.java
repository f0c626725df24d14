package com.opera.ognsdk.callback;

import com.opera.ognsdk.reporting.ScoreReporter;

/**
 * Receives the server's reply to a score.
 */
public interface ScoreCallback<T> {

	void handleResponse(T response, ScoreReporter scoreReporter);
}
