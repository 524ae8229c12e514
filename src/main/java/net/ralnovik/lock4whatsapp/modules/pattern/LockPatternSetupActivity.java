/*
 * Runs a two-step pattern setup. The view reports each finished drawing to onPattern, which
 * rejects it, keeps its SHA-1 hash as the first drawing, or compares a second drawing's hash with
 * the first. A match stores the hash and the pattern lock type in the shared preferences,
 * broadcasts the change and finishes with RESULT_OK. Any failure clears the first hash, so the
 * user starts again from the first step.
 */
package net.ralnovik.lock4whatsapp.modules.pattern;

import android.os.Bundle;
import android.widget.TextView;

import java.util.List;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.BaseActivity;
import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.utils.Utils;
import net.ralnovik.lock4whatsapp.widget.lockpattern.LockPatternUtils;
import net.ralnovik.lock4whatsapp.widget.lockpattern.LockPatternView;

/**
 * Sets up the pattern lock: draw a pattern of at least 4 dots, then draw it again to confirm.
 */
public class LockPatternSetupActivity extends BaseActivity {

    TextView mHintText;
    LockPatternView mLockPatternView;
    /**
     * Hash of the first accepted drawing; null means the next drawing counts as the first step.
     */
    String mFirstPatternHash;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_pattern_setup);
        mHintText = findViewById(R.id.text_hint);
        mLockPatternView = findViewById(R.id.lock_pattern_view);
        mHintText.setText(R.string.draw_pattern);
        mLockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
            @Override
            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                onPattern(pattern);
            }
        });
    }

    private void onPattern(List<LockPatternView.Cell> pattern) {
        // A drawing of fewer than 4 dots is refused and also throws away any first drawing already
        // kept.
        if (pattern.size() < 4) {
            startOver(R.string.pattern_too_short);
            return;
        }
        String hash = LockPatternUtils.patternToSha1(pattern);
        if (mFirstPatternHash == null) {
            mFirstPatternHash = hash;
            mLockPatternView.clearPattern();
            mHintText.setText(R.string.draw_pattern_again);
        } else if (mFirstPatternHash.equals(hash)) {
            // commit writes synchronously, so both values are stored before the broadcast goes out
            // and the screen finishes.
            Constants.SharedPrefs.get(this).edit().putString(Constants.SharedPrefs.LOCK_PATTERN, hash).putInt(Constants.SharedPrefs.LOCK_TYPE, Constants.LockType.PATTERN).commit();
            Utils.broadcastPatternSetup(this);
            setResult(RESULT_OK);
            finish();
        } else {
            startOver(R.string.pattern_not_match);
        }
    }

    private void startOver(int hintRes) {
        mFirstPatternHash = null;
        mLockPatternView.clearPattern();
        mHintText.setText(hintRes);
    }
}
