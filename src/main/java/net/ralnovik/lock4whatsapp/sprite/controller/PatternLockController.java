/*
 * Listens to the overlay's pattern view and passes each finished drawing to Utils.isPatternMatch.
 * A match calls unlock, which by default pauses the lock sprite through the SpriteManager
 * singleton; subclasses override unlock to do something else.
 */
package net.ralnovik.lock4whatsapp.sprite.controller;

import android.view.View;

import java.util.List;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.sprite.SpriteManager;
import net.ralnovik.lock4whatsapp.utils.Utils;
import net.ralnovik.lock4whatsapp.widget.lockpattern.LockPatternView;

/**
 * Unlocks the overlay when the drawn pattern matches the stored one.
 */
public class PatternLockController extends BaseLockController implements LockPatternView.OnPatternListener {

    protected LockPatternView mLockPatternView;

    @Override
    public void setView(View view) {
        super.setView(view);
        mLockPatternView = view.findViewById(R.id.lock_pattern_view);
        mLockPatternView.setOnPatternListener(this);
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        // The view is cleared on every attempt, matched or not, so a wrong drawing does not stay
        // on screen.
        mLockPatternView.clearPattern();
        if (Utils.isPatternMatch(mContext, pattern)) {
            unlock();
        }
    }

    protected void unlock() {
        SpriteManager.getInstance(mContext).pauseLockSprite();
    }
}
