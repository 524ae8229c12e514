/*
 * Stand-in for Google Analytics' Tracker: logs each hit it is given.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> hit) {
        Log.i("analytics", String.valueOf(hit));
    }
}
