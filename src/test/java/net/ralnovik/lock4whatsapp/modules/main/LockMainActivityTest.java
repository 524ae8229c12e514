package net.ralnovik.lock4whatsapp.modules.main;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.Constants;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockMainActivityTest {

    @Test
    public void rightPinUnlocksMainScreenAndAsksForDeviceAdmin() {
        Constants.SharedPrefs.get(RuntimeEnvironment.getApplication()).edit().putInt("lock_type", 2)
                .putString("lock_pin", DigestUtils.md5Hex("1234")).putBoolean("lock_enabled", true).commit();
        Activity activity = Robolectric.buildActivity(LockMainActivity.class).setup().get();
        View holder = activity.findViewById(R.id.lock_pin_holder);
        ViewGroup keypad = holder.findViewById(R.id.keypad);
        TextView bar = null;
        for (String pin : new String[]{"1235", "1234"}) {
            assertEquals(View.VISIBLE, holder.getVisibility());
            assertNull(bar);
            for (char digit : pin.toCharArray())
                for (int i = 0; i < keypad.getChildCount(); i++)
                    if (((Button) keypad.getChildAt(i)).getText().equals(String.valueOf(digit)))
                        keypad.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            bar = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        }
        assertEquals(View.GONE, holder.getVisibility());
        assertEquals(activity.getString(R.string.setup_device_manager), bar.getText().toString());
    }
}
