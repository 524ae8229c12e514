/*
 * Drives the pattern and PIN setup screens, the main panel's handling of their results, and the
 * safe PIN that removes a lock, then checks the stored preferences and the started screens. Each
 * setup screen asks for the entry twice and stores it only when the second entry matches. draw
 * feeds touch events to a 300 by 300 pattern view, and pin types text and presses OK.
 */
package net.ralnovik.lock4whatsapp.modules;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.modules.main.LockMainActivity;
import net.ralnovik.lock4whatsapp.modules.main.LockMainFragment;
import net.ralnovik.lock4whatsapp.modules.pattern.LockPatternSetupActivity;
import net.ralnovik.lock4whatsapp.modules.pin.LockPinSetupActivity;
import net.ralnovik.lock4whatsapp.modules.pwreset.PasswordResetSetupActivity;
import net.ralnovik.lock4whatsapp.modules.pwreset.PasswordResetSingleActivity;
import net.ralnovik.lock4whatsapp.service.LockService;
import net.ralnovik.lock4whatsapp.utils.Utils;
import net.ralnovik.lock4whatsapp.widget.lockpattern.LockPatternView.Cell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockSetupTest {
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences prefs = Constants.SharedPrefs.get(app);

    /**
     * Touches cells 0 to 8 of a 3 by 3 grid of 100-pixel squares at their centers. For example,
     * cell 5 gives x = 5 % 3 * 100 + 50 = 250 and y = 5 / 3 * 100 + 50 = 150. The loop runs one
     * step past the last cell and repeats that cell as ACTION_UP; the first event is ACTION_DOWN
     * and the rest are ACTION_MOVE.
     */
    static void draw(View v, int... cells) {
        int a = MotionEvent.ACTION_DOWN;
        for (int i = 0; i <= cells.length; i++) {
            int c = cells[Math.min(i, cells.length - 1)];
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == cells.length ? MotionEvent.ACTION_UP : a, c % 3 * 100 + 50, c / 3 * 100 + 50, 0));
            a = MotionEvent.ACTION_MOVE;
        }
    }

    String hint(Activity a) {
        return ((TextView) a.findViewById(R.id.text_hint)).getText().toString();
    }

    void pin(Activity a, String pin) {
        ((TextView) a.findViewById(R.id.edit_pin)).setText(pin);
        a.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void patternDrawnTwiceIsStored() {
        Activity a = Robolectric.buildActivity(LockPatternSetupActivity.class).setup().get();
        View v = a.findViewById(R.id.lock_pattern_view);
        // The view is laid out by hand so that the coordinates draw computes land on cells.
        v.layout(0, 0, 300, 300);
        draw(v, 0, 1, 2);
        assertEquals(app.getString(R.string.pattern_too_short), hint(a));
        // A first entry followed by a different second one shows the mismatch hint, and the screen
        // then waits for a new first entry.
        draw(v, 0, 1, 2, 5);
        draw(v, 0, 1, 2, 4);
        assertEquals(app.getString(R.string.pattern_not_match), hint(a));
        // A new first entry on its own must store nothing yet.
        draw(v, 0, 1, 2, 5);
        assertFalse(a.isFinishing());
        assertNull(prefs.getString("lock_pattern", null));
        draw(v, 0, 1, 2, 5);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(1, prefs.getInt("lock_type", 0));
        // Cell.of takes the row first, so cell 5 is Cell.of(1, 2). The reversed list fails, which
        // shows that the order of cells counts.
        assertTrue(Utils.isPatternMatch(a, Arrays.asList(Cell.of(0, 0), Cell.of(0, 1), Cell.of(0, 2), Cell.of(1, 2))));
        assertFalse(Utils.isPatternMatch(a, Arrays.asList(Cell.of(1, 2), Cell.of(0, 2), Cell.of(0, 1), Cell.of(0, 0))));
    }

    @Test
    public void pinEnteredTwiceIsStored() {
        Activity a = Robolectric.buildActivity(LockPinSetupActivity.class).setup().get();
        pin(a, "1234");
        pin(a, "1243");
        assertEquals(app.getString(R.string.pin_not_match), hint(a));
        // As with the pattern, this starts over, and only the next equal entry stores the PIN.
        pin(a, "1234");
        assertFalse(a.isFinishing());
        assertNull(prefs.getString("lock_pin", null));
        pin(a, "1234");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(2, prefs.getInt("lock_type", 0));
        assertTrue(Utils.isPinMatch(a, "1234"));
    }

    @Test
    public void setupResultShowsStyleStartsServiceAndAsksSafePin() {
        LockMainActivity a = Robolectric.buildActivity(LockMainActivity.class).setup().get();
        LockMainFragment f = (LockMainFragment) a.getSupportFragmentManager().findFragmentByTag(LockMainFragment.class.getName());
        ShadowApplication s = shadowOf(app);
        // The queues are emptied so that the checks below see only what onActivityResult started.
        s.clearNextStartedActivities();
        s.clearStartedServices();
        TextView style = a.findViewById(R.id.text_lock_type_sub);
        // The fragment's result handler is called directly with request code 1000 and no data.
        // Because no safe PIN is stored, it also opens the safe PIN setup.
        f.onActivityResult(1000, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.lock_style_pattern), style.getText().toString());
        assertEquals(LockService.class.getName(), s.getNextStartedService().getComponent().getClassName());
        assertEquals(PasswordResetSetupActivity.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
        prefs.edit().putString("safe_pin", "x").commit();
        // With a safe PIN stored, request code 2000 sets the PIN style and starts the service but
        // opens no other screen.
        f.onActivityResult(2000, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.lock_style_pin), style.getText().toString());
        assertNotNull(s.getNextStartedService());
        assertNull(s.getNextStartedActivity());
    }

    @Test
    public void safePinRemovesLock() {
        Activity a = Robolectric.buildActivity(PasswordResetSetupActivity.class).setup().get();
        // An empty safe PIN is refused and nothing is stored.
        pin(a, "");
        assertEquals(app.getString(R.string.safe_pin_empty), hint(a));
        assertFalse(prefs.contains("safe_pin"));
        pin(a, "5678");
        assertTrue(a.isFinishing());
        // Fakes an existing PIN lock. The safe PIN stored just above is the one the single-entry
        // screen checks.
        prefs.edit().putInt("lock_type", 2).putString("lock_pin", "p").putString("lock_pattern", "p").commit();
        a = Robolectric.buildActivity(PasswordResetSingleActivity.class).setup().get();
        pin(a, "5679");
        assertEquals(app.getString(R.string.safe_pin_wrong), hint(a));
        assertEquals(2, prefs.getInt("lock_type", 0));
        // The right safe PIN sets lock_type to 0, removes both secrets and returns to the main
        // screen.
        pin(a, "5678");
        assertEquals(0, prefs.getInt("lock_type", 2));
        assertFalse(prefs.contains("lock_pin") || prefs.contains("lock_pattern"));
        assertEquals(LockMainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
