package com.opera.ognsdk.callback;

import com.opera.ognsdk.reporting.EventReporter;

/**
 * Receives the server's reply to an event.
 */
public interface EventCallback<T> {

	void onResponse(T response);

	void handleResponse(T response, EventReporter eventReporter);
}
