/*
 * Stores a safe PIN in one step. On OK, any non-empty text is accepted without a confirming second
 * entry, its MD5 hex is written under the safe PIN key, and the screen closes. Empty input only
 * changes the hint and keeps the screen open.
 */
package net.ralnovik.lock4whatsapp.modules.pwreset;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.commons.codec.digest.DigestUtils;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.BaseActivity;
import net.ralnovik.lock4whatsapp.app.Constants;

/**
 * Asks for the safe PIN that can later remove the lock, and stores its hash as safe_pin.
 */
public class PasswordResetSetupActivity extends BaseActivity {

    TextView mHintText;
    EditText mPinEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        mHintText = findViewById(R.id.text_hint);
        mPinEdit = findViewById(R.id.edit_pin);
        mHintText.setText(R.string.input_safe_pin);
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String input = mPinEdit.getText().toString();
                // Only emptiness is checked: unlike the lock PIN setup, no length or digit rule
                // applies, so the safe PIN may be any non-empty text.
                if (TextUtils.isEmpty(input)) {
                    mHintText.setText(R.string.safe_pin_empty);
                    return;
                }
                Constants.SharedPrefs.get(PasswordResetSetupActivity.this).edit().putString(Constants.SharedPrefs.SAFE_PIN, DigestUtils.md5Hex(input)).commit();
                finish();
            }
        });
    }
}
