package net.ralnovik.lock4whatsapp.modules.main;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.sprite.controller.PatternLockController;

/**
 * Pattern lock of the main screen: unlocking hides the holder and tells LockMainActivity.
 */
public class PatternMainLockController extends PatternLockController {

    @Override
    protected void unlock() {
        mTheView.setVisibility(View.GONE);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(Constants.Actions.ACTION_MAIN_UNLOCK));
    }
}
