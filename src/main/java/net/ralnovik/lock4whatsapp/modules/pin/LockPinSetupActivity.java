/*
 * Runs a two-step PIN setup on the OK button. Each entry is read and the field is cleared. An
 * entry that is not exactly four ASCII digits is refused, and the first valid entry is kept as
 * typed. A matching second entry stores its MD5 hex with the PIN lock type, broadcasts the change
 * and finishes with RESULT_OK. A refused or mismatched entry drops the first PIN, so setup starts
 * over.
 */
package net.ralnovik.lock4whatsapp.modules.pin;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.commons.codec.digest.DigestUtils;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.BaseActivity;
import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.utils.Utils;

/**
 * Sets up the PIN lock: type a 4-digit PIN, then the same PIN again to confirm.
 */
public class LockPinSetupActivity extends BaseActivity {

    TextView mHintText;
    EditText mPinEdit;
    String mFirstPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        mHintText = findViewById(R.id.text_hint);
        mPinEdit = findViewById(R.id.edit_pin);
        mHintText.setText(R.string.input_pin);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPinEntered();
            }
        });
    }

    private void onPinEntered() {
        String pin = mPinEdit.getText().toString();
        // The field is emptied before any check, so every attempt, valid or not, leaves a blank
        // field.
        mPinEdit.setText("");
        // Example: "0123" passes; "123", "12345" and "12a4" fail.
        if (!pin.matches("[0-9]{4}")) {
            startOver(R.string.pin_wrong_length);
            return;
        }
        if (mFirstPin == null) {
            mFirstPin = pin;
            mHintText.setText(R.string.input_pin_again);
        } else if (mFirstPin.equals(pin)) {
            Constants.SharedPrefs.get(this).edit().putString(Constants.SharedPrefs.LOCK_PIN, DigestUtils.md5Hex(pin)).putInt(Constants.SharedPrefs.LOCK_TYPE, Constants.LockType.PIN).commit();
            Utils.broadcastPatternSetup(this);
            setResult(RESULT_OK);
            finish();
        } else {
            startOver(R.string.pin_not_match);
        }
    }

    private void startOver(int hintRes) {
        mFirstPin = null;
        mHintText.setText(hintRes);
    }
}
