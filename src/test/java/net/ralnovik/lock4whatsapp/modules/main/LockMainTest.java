/*
 * Exercises the main screen: the lock panel's switch, style and relock labels, its popup menus,
 * the drawer and toolbar items, the store links, the usage-access dialog and the PIN gate. start
 * registers a local receiver that records relock and disable broadcasts in got, builds the
 * activity, and then clears the started services so that checks see only later ones. pick searches
 * every window root for an open popup menu's list and clicks an item in it.
 */
package net.ralnovik.lock4whatsapp.modules.main;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.*;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.*;
import android.widget.*;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.modules.feedback.FeedbackActivity;
import net.ralnovik.lock4whatsapp.modules.pattern.LockPatternSetupActivity;
import net.ralnovik.lock4whatsapp.modules.settings.SettingsActivity;
import net.ralnovik.lock4whatsapp.service.LockService;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.*;

import static net.ralnovik.lock4whatsapp.app.Constants.Actions.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockMainTest {
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences sp = Constants.SharedPrefs.get(app);
    List<String> got = new ArrayList<>();

    /**
     * Each call registers another receiver, so tests that compare got call start only once; a
     * second receiver would record each broadcast twice.
     */
    LockMainActivity start() {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { got.add(i.getAction()); }
        }, new IntentFilter(ACTION_RELOCK_CHANGED) {{ addAction(ACTION_LOCK_DISABLED); }});
        LockMainActivity a = Robolectric.buildActivity(LockMainActivity.class).setup().get();
        idle();
        shadowOf(app).clearStartedServices();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void text(String want, View v, int id) {
        assertEquals(want, ((TextView) v.findViewById(id)).getText().toString());
    }

    /**
     * Builds the expected relock label by filling the detail string with entry relock of the
     * next_lock array. relock must be a valid index there, and the panel test uses 0, 3 and 6.
     */
    String label(int relock) {
        return app.getString(R.string.lock_until_screen_off_detail, app.getResources().getStringArray(R.array.next_lock)[relock]);
    }

    // clicks an item of a shown popup menu through its list
    static boolean pick(View v, int id) {
        // Depth first. The items of a ListView are taken as MenuItems, and the first with the
        // wanted id is clicked through the list, which returns whether the click was handled.
        if (v instanceof ListView) {
            ListView l = (ListView) v;
            for (int i = 0; i < l.getCount(); i++)
                if (((MenuItem) l.getItemAtPosition(i)).getItemId() == id) return l.performItemClick(null, i, 0);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (pick(((ViewGroup) v).getChildAt(i), id)) return true;
        return false;
    }

    static void pick(int id) {
        // WindowManagerGlobal lists every window root, including popups outside the activity's
        // view tree. The |= keeps searching the other roots after a hit, and the assert needs at
        // least one click.
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        boolean done = false;
        for (String n : g.getViewRootNames()) done |= pick(g.getRootView(n), id);
        assertTrue(done);
        idle();
    }

    @Test
    public void panelShowsStoredState() {
        int[] styles = {R.string.lock_style_undefined, R.string.lock_style_pattern, R.string.lock_style_pin};
        for (int t = 0; t < 3; t++) {
            // t = 0 stores disabled, no style and relock 0; t = 1 stores pattern and relock 3; t =
            // 2 stores PIN and relock 6. A new activity each round reads the stored values afresh.
            sp.edit().putBoolean("lock_enabled", t > 0).putInt("lock_type", t).putInt("relock_type", t * 3).commit();
            View v = start().mLockMainFragment.getView();
            assertEquals(t > 0, ((Checkable) v.findViewById(R.id.switch_enable)).isChecked());
            text(app.getString(styles[t]), v, R.id.text_lock_type_sub);
            text(label(t * 3), v, R.id.text_relock_sub);
        }
    }

    @Test
    public void recreatedMainScreenKeepsOnePanel() {
        // After a recreate, the fragment manager must hold exactly one panel.
        LockMainActivity a = Robolectric.buildActivity(LockMainActivity.class).setup().recreate().get();
        int panels = 0;
        for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof LockMainFragment) panels++;
        assertEquals(1, panels);
    }

    @Test
    public void relockItemIsStoredShownAndBroadcast() {
        View v = start().mLockMainFragment.getView();
        v.findViewById(R.id.btn_setup_relock).performClick();
        // The five-minute item stores index 5 with the matching duration, updates the label and
        // sends exactly one relock broadcast.
        pick(R.id.relock_5);
        assertEquals(5, sp.getInt("relock_type", 0));
        assertEquals(Constants.RelockType.FIVE_MINUTE, sp.getLong("relock_duration", 0));
        text(label(5), v, R.id.text_relock_sub);
        assertEquals(Arrays.asList(ACTION_RELOCK_CHANGED), got);
    }

    @Test
    public void enableSwitch() {
        View sw = start().mLockMainFragment.getView().findViewById(R.id.switch_enable);
        // With no lock type stored, turning the switch on starts no service and opens a menu of
        // lock styles. Picking the pattern then opens its setup screen.
        sw.performClick();
        assertNull(shadowOf(app).getNextStartedService());
        pick(R.id.action_lock_pattern);
        assertEquals(LockPatternSetupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The next click turns the lock off, stores that and broadcasts the disable action.
        sw.performClick();
        idle();
        assertFalse(sp.getBoolean("lock_enabled", true));
        assertEquals(Arrays.asList(ACTION_LOCK_DISABLED), got);
        // Once a pattern lock is stored, turning the switch on starts the lock service.
        sp.edit().putInt("lock_type", 1).commit();
        sw.performClick();
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void drawerMenusAndLinksStartScreens() {
        LockMainActivity a = start();
        // Share goes through a chooser, so for k == 1 the action is compared instead of a
        // component. The drawer's feedback item and the toolbar's feedback item have different ids
        // but open the same screen.
        String[] want = {FeedbackActivity.class.getName(), Intent.ACTION_CHOOSER, SettingsActivity.class.getName()};
        Menu[] menus = {a.mNavigationView.getMenu(), a.mToolbar.getMenu()};
        int[][] ids = {{R.id.action_send_feedback, R.id.action_share, R.id.action_settings},
                {R.id.action_feedback, R.id.action_share, R.id.action_settings}};
        for (int m = 0; m < 2; m++)
            for (int k = 0; k < 3; k++) {
                menus[m].performIdentifierAction(ids[m][k], 0);
                Intent i = shadowOf(app).getNextStartedActivity();
                assertEquals(want[k], k == 1 ? i.getAction() : i.getComponent().getClassName());
            }
        View v = a.mLockMainFragment.getView();
        v.findViewById(R.id.btn_rate_us).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        v.findViewById(R.id.btn_install_whatsapp).performClick();
        assertEquals("market://details?id=" + Constants.LOCKED_APP_PACKAGE_NAME, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void usageAccessDialogOnlyWithoutUsageAccess() {
        for (int k = 0; k < 2; k++) {
            // k = 0 runs with no usage stats and expects the dialog. k = 1 adds one daily stats
            // entry and expects no dialog.
            if (k == 1) shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                    UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().build());
            DialogFragment d = (DialogFragment) start().getSupportFragmentManager().findFragmentByTag(LockMainFragment.AccessUsageDialogFragment.class.getName());
            assertEquals(k == 0, d != null && d.getDialog().isShowing());
        }
    }

    @Test
    public void rightPinUnlocksMainScreenAndAsksForDeviceAdmin() {
        // The PIN is stored as the MD5 hex digest of 1234, and with the lock enabled the screen
        // opens behind its PIN gate.
        sp.edit().putInt("lock_type", 2)
                .putString("lock_pin", DigestUtils.md5Hex("1234")).putBoolean("lock_enabled", true).commit();
        LockMainActivity activity = start();
        View holder = activity.findViewById(R.id.lock_pin_holder);
        ViewGroup keypad = holder.findViewById(R.id.keypad);
        TextView bar = null;
        for (String pin : new String[]{"1235", "1234"}) {
            assertEquals(View.VISIBLE, holder.getVisibility());
            assertNull(bar);
            // Presses each digit by finding the keypad button whose label is that digit.
            for (char digit : pin.toCharArray())
                for (int i = 0; i < keypad.getChildCount(); i++)
                    if (((Button) keypad.getChildAt(i)).getText().equals(String.valueOf(digit)))
                        keypad.getChildAt(i).performClick();
            idle();
            // After the wrong 1235, the gate stays and no snackbar exists, which the next round
            // asserts. After 1234, the gate is gone and the snackbar asks to set up the device
            // manager.
            bar = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        }
        assertEquals(View.GONE, holder.getVisibility());
        assertEquals(activity.getString(R.string.setup_device_manager), bar.getText().toString());
    }
}
