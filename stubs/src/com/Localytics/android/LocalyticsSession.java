/*
 * Stand-in for the Localytics analytics library: it records nothing anywhere.
 */
package com.Localytics.android;

import android.content.Context;

import java.util.Map;

public class LocalyticsSession {
    public LocalyticsSession(Context context, String appKey) {
    }

    public void open() {
    }

    public void upload() {
    }

    public void close() {
    }

    public void tagEvent(String event) {
    }

    public void tagEvent(String event, Map<String, String> attributes) {
    }
}
