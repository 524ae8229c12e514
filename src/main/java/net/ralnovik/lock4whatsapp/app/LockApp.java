/*
 * Starts the app's background work when the process is created: it seeds a default preference,
 * sets up analytics, applies saved ad account IDs, initialises the InMobi SDK, starts LockService,
 * schedules a repeating alarm that restarts that service, logs a start event, installs a crash
 * handler and initialises Bugly. Order in onCreate matters: initInmobi reads Constants.Accounts,
 * which initAdAccount may have just replaced, and sendStartEvent needs the tracker from
 * GoogleTracker.init.
 */
package net.ralnovik.lock4whatsapp.app;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.inmobi.sdk.InMobiSdk;
import com.tencent.bugly.crashreport.CrashReport;

import net.ralnovik.lock4whatsapp.service.LockService;
import net.ralnovik.lock4whatsapp.utils.GoogleTracker;

public class LockApp extends Application {
    static final boolean ENABLE_CRASH = false;

    @Override
    public void onCreate() {
        super.onCreate();
        initDefault();
        GoogleTracker.init(getApplicationContext());
        initAdAccount();
        initInmobi();
        startLockService();
        keepAlive();
        sendStartEvent();
        ignoreException();
        initBugly();
    }

    private void sendStartEvent() {
        GoogleTracker.get()
                .send(new HitBuilders.EventBuilder()
                        .setCategory("App")
                        .setAction("app start")
                        .build());
    }
    private void initDefault() {
        SharedPreferences sp = Constants.SharedPrefs.get(getApplicationContext());
        // Writes true only when the key is absent, so a value already saved is never overwritten
        // on later launches.
        if (!sp.contains(Constants.SharedPrefs.RE_ENABLE_LOCK_SCREEN_OFF)) {
            sp.edit()
                    .putBoolean(Constants.SharedPrefs.RE_ENABLE_LOCK_SCREEN_OFF, true)
                    .apply();
        }
    }

    private void ignoreException() {
        // onCreate runs on the main thread, so this id identifies that thread inside the handler.
        final long id = Thread.currentThread().getId();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // Exit quietly on a main-thread crash; exceptions on other threads are swallowed
                if (id == thread.getId()) {
                    System.exit(0) ;
                }
            }
        });
    }

    private void initAdAccount() {
        SharedPreferences sp = Constants.SharedPrefs.get(getApplicationContext());
        String inmobiAccountId = sp.getString(Constants.SharedPrefs.INMOBI_ACCOUNT_ID_KEY, null);
        long inmobiPlacementId = sp.getLong(Constants.SharedPrefs.INMOBI_PLACEMENT_ID_KEY, 0L);
        // Both InMobi values must be present, a non-empty ID and a non-zero placement, before
        // either is replaced; the defaults null and 0L mark a missing entry, so a half-saved pair
        // keeps both built-in values.
        if (!TextUtils.isEmpty(inmobiAccountId) && inmobiPlacementId != 0) {
            Constants.Accounts.INMOBI_ACCOUNT_ID = inmobiAccountId;
            Constants.Accounts.INMOBI_PLACEMENT_ID = inmobiPlacementId;
        }

        String admobKey = sp.getString(Constants.SharedPrefs.ADMOB_BANNER_AD_UNIT_ID_KEY, null);
        if (!TextUtils.isEmpty(admobKey)) {
            Constants.Accounts.ADMOB_BANNER_AD_UNIT_ID = admobKey;
        }
    }

    private void initInmobi() {
        InMobiSdk.init(this, Constants.Accounts.INMOBI_ACCOUNT_ID);
    }

    private void startLockService() {
        Intent i = new Intent(this, LockService.class);
        startService(i);
    }

    private void keepAlive() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Request code 1000 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
        // launch, so setRepeating replaces the earlier alarm instead of adding another.
        PendingIntent alarmIntent = PendingIntent.getService(this, 1000,
                new Intent(this, LockService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP with a start time of now fires at once, then roughly every fifteen minutes,
        // waking the device to start LockService again.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent);
    }

    private void initBugly() {
        CrashReport.initCrashReport(getApplicationContext(),
                Constants.Accounts.BUGLY_ID,
                true);
    }
}
