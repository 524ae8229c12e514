/*
 * Stand-in for Bugly's crash reports (not served here): logs what it is given.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        Log.i("crash_report", "init " + appId + " debug " + isDebug);
    }
}
