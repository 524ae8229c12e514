/*
 * Starts the app as the launcher would and checks what that start leaves behind, then checks how
 * stored InMobi settings replace the built-in account values. The first test finds the launcher
 * activity through the package manager and drains the queue of started services by running each
 * one. It then idles the main looper and reads the visible texts and the scheduled alarms. The
 * second test writes preferences and reruns the application's onCreate, then puts the static
 * account fields back.
 */
package net.ralnovik.lock4whatsapp.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ralnovik.lock4whatsapp.service.LockService;
import net.ralnovik.lock4whatsapp.service.WorkerIntentService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as Android runs it: the application from the manifest, the launcher activity
 * found through the package manager, then the services that the app asked to start. Prints the
 * main screen's texts.
 */
@RunWith(RobolectricTestRunner.class)
public class LockAppStartTest {

    @Test
    public void startShowsMainScreenAndKeepsLockServiceAlive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        List<String> services = new ArrayList<>();
        Intent started;
        // getNextStartedService removes each intent it returns. A service started here may queue
        // another, and a later pass handles it, so the loop stops only once the queue is empty.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            services.add(started.getComponent().getClassName());
            Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Service.class), started).create().startCommand(0, 1);
        }
        // Runs the work that the activity and services posted to the main thread before any text
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        for (String text : texts) {
            System.out.println(text);
        }

        assertTrue(services.contains(LockService.class.getName()));
        Map<String, Long> alarms = new HashMap<>();
        // Each alarm is keyed by the class of the component its PendingIntent targets. If two
        // alarms target one class, the later one in the list wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE))
                .getScheduledAlarms()) {
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName(), alarm.getIntervalMs());
        }
        // 15 * 60 * 1000 = 900000 ms between lock service runs, while the worker repeats daily.
        assertEquals(Long.valueOf(15 * 60 * 1000), alarms.get(LockService.class.getName()));
        assertEquals(Long.valueOf(AlarmManager.INTERVAL_DAY), alarms.get(WorkerIntentService.class.getName()));
        assertTrue(texts.contains(app.getString(net.ralnovik.lock4whatsapp.R.string.lock_style)));
    }

    @Test
    public void storedInmobiAccountReplacesDefaultsOnlyAsCompletePair() {
        LockApp app = (LockApp) RuntimeEnvironment.getApplication();
        try {
            Constants.SharedPrefs.get(app).edit().putString(Constants.SharedPrefs.INMOBI_ACCOUNT_ID_KEY, "account").apply();
            // onCreate is called again by hand so that it rereads preferences. With only the
            // account id stored, both constants must keep their defaults.
            app.onCreate();
            assertEquals("", Constants.Accounts.INMOBI_ACCOUNT_ID);
            assertEquals(1454959249868L, Constants.Accounts.INMOBI_PLACEMENT_ID);

            // Once the placement id is stored as well, the next onCreate takes both values.
            Constants.SharedPrefs.get(app).edit().putLong(Constants.SharedPrefs.INMOBI_PLACEMENT_ID_KEY, 42L).apply();
            app.onCreate();
            assertEquals("account", Constants.Accounts.INMOBI_ACCOUNT_ID);
            assertEquals(42L, Constants.Accounts.INMOBI_PLACEMENT_ID);
        } finally {
            // The constants are static and would carry over into later tests, so they are restored
            // here.
            Constants.Accounts.INMOBI_ACCOUNT_ID = "";
            Constants.Accounts.INMOBI_PLACEMENT_ID = 1454959249868L;
        }
    }

    /**
     * Depth-first walk that appends the text of each visible, non-empty TextView in child order.
     * Buttons are included because they are TextViews.
     */
    private static void collectTexts(View view, List<String> texts) {
        // Returning here also skips every child, so texts inside a hidden container are left out
        // even when the children themselves are visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
