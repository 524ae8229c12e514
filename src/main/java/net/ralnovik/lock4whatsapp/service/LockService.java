/*
 * Polls the usage-stats event log every 500 ms through a Handler created in onCreate, to learn
 * which package last moved to the foreground. When that package is the locked app and locking is
 * enabled with a lock set up, the lock sprite is shown; otherwise it is hidden. Local broadcasts
 * hide the sprite, report a changed lock or reload the re-lock delay, and a system screen-off
 * broadcast resets the sprite when the setting allows. The paused state the SpriteManager
 * singleton reports through getPausedName decides whether the away timer runs.
 */
package net.ralnovik.lock4whatsapp.service;

import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.sprite.SpriteManager;
import net.ralnovik.lock4whatsapp.utils.Utils;

/**
 * Watches the foreground app every half second and puts the lock overlay over the locked app.
 * After an unlock, the lock is armed again once the locked app has been away for the re-lock
 * delay, or when the screen turns off.
 */
public class LockService extends Service {

    private static final long CHECK_INTERVAL = 500;
    /**
     * Each tick scans only the last minute of events; if no foreground move falls in that window,
     * the last known package is kept.
     */
    private static final long EVENT_WINDOW = 60 * 1000;

    private Handler mHandler;
    private SpriteManager mSpriteManager;
    private UsageStatsManager mUsageStatsManager;
    /**
     * Last package seen moving to the foreground. It is kept between ticks and stays null until
     * the first such event.
     */
    private String mForegroundPackageName;
    private long mRelockDuration;
    /**
     * elapsedRealtime at which the user was first seen away from the locked app; 0 means the timer
     * is not running.
     */
    private long mLeaveTime;

    private Runnable mCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkForegroundApp();
            // Reposting after each check keeps the loop going until onDestroy removes the
            // callback.
            mHandler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    private BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Constants.Actions.ACTION_LOCK_DISABLED.equals(action)) {
                mSpriteManager.hideLockSprite();
            } else if (Constants.Actions.ACTION_PATTERN_SETUP.equals(action)) {
                mSpriteManager.onLockChanged();
            } else if (Constants.Actions.ACTION_RELOCK_CHANGED.equals(action)) {
                readRelockDuration();
            }
        }
    };

    private BroadcastReceiver mScreenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.SharedPrefs.get(context).getBoolean(Constants.SharedPrefs.RE_ENABLE_LOCK_SCREEN_OFF, true)) {
                mSpriteManager.reset();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
        mSpriteManager = SpriteManager.getInstance(getApplicationContext());
        mUsageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        readRelockDuration();
        IntentFilter filter = new IntentFilter(Constants.Actions.ACTION_LOCK_DISABLED);
        filter.addAction(Constants.Actions.ACTION_PATTERN_SETUP);
        filter.addAction(Constants.Actions.ACTION_RELOCK_CHANGED);
        LocalBroadcastManager.getInstance(this).registerReceiver(mLocalReceiver, filter);
        registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        mHandler.post(mCheckRunnable);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. Polling starts
        // in onCreate, not here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mCheckRunnable);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
        unregisterReceiver(mScreenOffReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void readRelockDuration() {
        // A missing value counts as 0, which re-arms the lock on the first tick spent away from
        // the locked app.
        mRelockDuration = Constants.SharedPrefs.get(this).getLong(Constants.SharedPrefs.RELOCK_DURATION, 0);
    }

    private void checkForegroundApp() {
        long now = System.currentTimeMillis();
        UsageEvents events = mUsageStatsManager.queryEvents(now - EVENT_WINDOW, now);
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                mForegroundPackageName = event.getPackageName();
            }
        }
        if (mForegroundPackageName == null) {
            return;
        }
        // Seeing the locked app again stops the away timer.
        if (Constants.LOCKED_APP_PACKAGE_NAME.equals(mForegroundPackageName)) {
            mLeaveTime = 0;
            if (Utils.isLockEnable(this) && Utils.isPatternSetup(this)) {
                mSpriteManager.showLockSprite(mForegroundPackageName);
            }
        } else {
            mSpriteManager.hideLockSprite();
            // -1 (screen off) never re-arms here; mScreenOffReceiver does.
            if (mSpriteManager.getPausedName() != null && mRelockDuration >= 0) {
                // Example with a 30000 ms delay: leaving at elapsed time 100000 sets mLeaveTime;
                // the first tick at 130000 or later resets the sprite and stops the timer, while
                // returning earlier sets mLeaveTime back to 0.
                long elapsed = SystemClock.elapsedRealtime();
                if (mLeaveTime == 0) {
                    mLeaveTime = elapsed;
                }
                if (elapsed - mLeaveTime >= mRelockDuration) {
                    mSpriteManager.reset();
                    mLeaveTime = 0;
                }
            }
        }
    }
}
