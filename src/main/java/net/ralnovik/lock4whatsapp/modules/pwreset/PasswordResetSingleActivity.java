/*
 * Checks a typed safe PIN against the stored MD5 hex. On a match it removes the stored pattern and
 * PIN, sets the lock type to undefined, broadcasts the change and restarts the main screen. A
 * wrong or empty entry clears the field and shows an error, and the lock stays in place.
 */
package net.ralnovik.lock4whatsapp.modules.pwreset;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.commons.codec.digest.DigestUtils;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.BaseActivity;
import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.modules.main.LockMainActivity;
import net.ralnovik.lock4whatsapp.utils.Utils;

/**
 * Removes the lock once the user types the right safe PIN, then brings back the main screen
 * without a lock.
 */
public class PasswordResetSingleActivity extends BaseActivity {

    TextView mHintText;
    EditText mPinEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        mHintText = findViewById(R.id.text_hint);
        mPinEdit = findViewById(R.id.edit_pin);
        mHintText.setText(R.string.input_safe_pin_to_reset);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSafePinEntered();
            }
        });
    }

    private void onSafePinEntered() {
        String input = mPinEdit.getText().toString();
        // When no safe PIN is stored, the default is empty. Empty input is rejected first and an
        // MD5 hex is never empty, so in that case no entry can match.
        String safePin = Constants.SharedPrefs.get(this).getString(Constants.SharedPrefs.SAFE_PIN, "");
        if (TextUtils.isEmpty(input) || !DigestUtils.md5Hex(input).equals(safePin)) {
            mHintText.setText(R.string.safe_pin_wrong);
            mPinEdit.setText("");
            return;
        }
        Constants.SharedPrefs.get(this).edit().putInt(Constants.SharedPrefs.LOCK_TYPE, Constants.LockType.UNDEFINED).remove(Constants.SharedPrefs.LOCK_PATTERN).remove(Constants.SharedPrefs.LOCK_PIN).commit();
        Utils.broadcastPatternSetup(this);
        Intent intent = new Intent(this, LockMainActivity.class);
        // CLEAR_TOP removes any activities above an existing LockMainActivity in its task, and
        // NEW_TASK allows the start to open a new task; this reset screen then finishes itself.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
