/*
 * Checks that turning off the screen-off switch stays off after the application's onCreate runs
 * again.
 */
package net.ralnovik.lock4whatsapp.modules.settings;

import android.widget.Checkable;
import android.view.View;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.LockApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Builds a fresh settings screen on each call, so the second read shows the stored state and
     * not the old view.
     */
    static View screenOffSwitch() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.switch_re_enable_lock_screen_off);
    }

    @Test
    public void screenOffSwitchSurvivesAppStart() {
        View sw = screenOffSwitch();
        assertTrue(((Checkable) sw).isChecked());
        sw.performClick();
        ((LockApp) RuntimeEnvironment.getApplication()).onCreate();
        assertFalse(((Checkable) screenOffSwitch()).isChecked());
    }
}
