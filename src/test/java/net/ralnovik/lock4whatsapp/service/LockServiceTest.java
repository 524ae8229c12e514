/*
 * Runs the lock service against faked foreground events and reads the window overlays it adds. A
 * locked app in front gets a pattern overlay, and the right pattern removes it. The overlay
 * returns after the relock delay away from the app, or on screen off when that preference is on.
 * setUp stores a pattern lock of cells 0, 1 and 4 with a 5000 ms relock delay, installs the locked
 * package and creates the service. The last test checks which banner ad the controller shows.
 */
package net.ralnovik.lock4whatsapp.service;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.inmobi.sdk.InMobiSdk;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.modules.ad.BannerAdController;
import net.ralnovik.lock4whatsapp.sprite.SpriteManager;
import net.ralnovik.lock4whatsapp.widget.lockpattern.LockPatternUtils;
import net.ralnovik.lock4whatsapp.widget.lockpattern.LockPatternView.Cell;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.app.usage.UsageEvents.Event.MOVE_TO_FOREGROUND;
import static net.ralnovik.lock4whatsapp.app.Constants.LOCKED_APP_PACKAGE_NAME;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    Application app = RuntimeEnvironment.getApplication();
    // LockService reads usage events by the real wall clock, which Robolectric does not fake.
    long time = System.currentTimeMillis() - 30000;

    /**
     * Cell ids run row by row, so 4 becomes Cell.of(4 / 3, 4 % 3) = Cell.of(1, 1).
     */
    static List<Cell> cells(int... ids) {
        List<Cell> cells = new ArrayList<>();
        for (int id : ids) cells.add(Cell.of(id / 3, id % 3));
        return cells;
    }

    @Before
    public void setUp() throws Exception {
        // Clears the SpriteManager instance held in a static field, so a test does not inherit one
        // left behind by an earlier test.
        Field instance = SpriteManager.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        Constants.SharedPrefs.get(app).edit().putInt("lock_type", 1).putBoolean("lock_enabled", true)
                .putString("lock_pattern", LockPatternUtils.patternToSha1(cells(0, 1, 4)))
                .putLong("relock_duration", 5000).commit();
        PackageInfo info = new PackageInfo();
        info.packageName = LOCKED_APP_PACKAGE_NAME;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The overlay later shows this label as the app name.
        info.applicationInfo.nonLocalizedLabel = "Chat";
        Robolectric.buildService(LockService.class).create();
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Each event gets a timestamp one past the previous one, which keeps the events in order.
     * Main-looper time then moves on by ms.
     */
    void front(String pkg, long ms) {
        shadowOf((UsageStatsManager) app.getSystemService(Application.USAGE_STATS_SERVICE))
                .addEvent(pkg, time++, MOVE_TO_FOREGROUND);
        idle(ms);
    }

    List<View> overlays() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    void draw(int... ids) {
        View view = overlays().get(0).findViewById(R.id.lock_pattern_view);
        // Touches cell centers in thirds of the view's actual size. The release lands on the
        // middle cell, and then a second passes for the result.
        float w = view.getWidth() / 3f, h = view.getHeight() / 3f;
        int action = MotionEvent.ACTION_DOWN;
        for (Cell c : cells(ids)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, w * c.column + w / 2, h * c.row + h / 2, 0));
            action = MotionEvent.ACTION_MOVE;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, w * 1.5f, h * 1.5f, 0));
        idle(1000);
    }

    @Test
    public void lockedAppGetsOverlayUntilRightPattern() {
        front(LOCKED_APP_PACKAGE_NAME, 1000);
        assertEquals("Chat", ((TextView) overlays().get(0).findViewById(R.id.text_app_name)).getText().toString());
        // A wrong pattern leaves the overlay in place.
        draw(0, 1, 2);
        assertEquals(1, overlays().size());
        draw(0, 1, 4);
        assertEquals(0, overlays().size());
        // Coming back to the front with no other app in between keeps the app unlocked, even after
        // 10 s.
        front(LOCKED_APP_PACKAGE_NAME, 10000);
        assertEquals(0, overlays().size());
    }

    @Test
    public void relocksAfterDelayAwayOrScreenOff() {
        front(LOCKED_APP_PACKAGE_NAME, 1000);
        draw(0, 1, 4);
        // Away for 2000 ms, which is under the 5000 ms delay, so there is no relock. Away for 6000
        // ms, which is over it, brings the overlay back.
        front("com.other", 2000);
        front(LOCKED_APP_PACKAGE_NAME, 1000);
        assertEquals(0, overlays().size());
        front("com.other", 6000);
        front(LOCKED_APP_PACKAGE_NAME, 1000);
        assertEquals(1, overlays().size());
        draw(0, 1, 4);
        // Screen off relocks only when the preference is true. The false round must leave no
        // overlay, since the app was just unlocked.
        for (boolean reEnable : new boolean[]{false, true}) {
            Constants.SharedPrefs.get(app).edit().putBoolean("re_enable_lock_screen_off", reEnable).commit();
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            idle(1000);
            assertEquals(reEnable ? 1 : 0, overlays().size());
        }
    }

    @Test
    public void bannerFallsBackInConfiguredOrder() {
        InMobiSdk.init(app, Constants.Accounts.INMOBI_ACCOUNT_ID);
        // Each row holds should_show_ad, ad_display_ad_index and the expected summary. The summary
        // joins each child's class name with its text if visible or '-' if hidden. So
        // InMobiBanner-AdViewAd reads as a hidden InMobiBanner followed by a visible AdViewAd with
        // no text. With should_show_ad 0 no child is added.
        for (String[] c : new String[][]{{"1", "", "InMobiBanner-AdViewAd"}, {"0", "", ""}, {"1", "admob,inmobi", "AdViewAd"}}) {
            Constants.SharedPrefs.get(app).edit().putInt("should_show_ad", Integer.parseInt(c[0]))
                    .putString("ad_display_ad_index", c[1]).commit();
            RelativeLayout layout = new RelativeLayout(app);
            new BannerAdController(layout).loadAd();
            idle(0);
            String shown = "";
            for (int i = 0; i < layout.getChildCount(); i++) {
                View v = layout.getChildAt(i);
                shown += v.getClass().getSimpleName() + (v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() : "-");
            }
            // The index string serves as the failure message.
            assertEquals(c[1], c[2], shown);
        }
        // the overlay hides its banner and loads it again when it comes back
        InMobiSdk.init(app, "account");
        Constants.SharedPrefs.get(app).edit().putString("ad_display_ad_index", "inmobi").commit();
        RelativeLayout layout = new RelativeLayout(app);
        BannerAdController banner = new BannerAdController(layout);
        banner.loadAd();
        banner.onDestroy();
        banner.loadAd();
        idle(0);
        assertEquals(View.VISIBLE, layout.getChildAt(0).getVisibility());
    }
}
