/*
 * Holds one analytics tracker built from the global_tracker XML configuration; init must run
 * before get, which otherwise returns null.
 */
package net.ralnovik.lock4whatsapp.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import net.ralnovik.lock4whatsapp.R;

public class GoogleTracker {

    private static Tracker sTracker;

    public static void init(Context context) {
        sTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
    }

    public static synchronized Tracker get() {
        return sTracker;
    }
}
