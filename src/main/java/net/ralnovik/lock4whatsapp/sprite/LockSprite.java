package net.ralnovik.lock4whatsapp.sprite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The overlay that SpriteManager adds to the window manager. Its content comes from a layout and
 * is driven by a LockViewDelegate.
 */
public class LockSprite extends FrameLayout {

    private LockViewDelegate mDelegate;

    public LockSprite(Context context) {
        super(context);
    }

    public void setContentView(int layout, LockViewDelegate delegate) {
        removeAllViews();
        View view = LayoutInflater.from(getContext()).inflate(layout, this, false);
        addView(view);
        mDelegate = delegate;
        mDelegate.setView(view);
    }

    public void setPackageName(String packageName) {
        mDelegate.setPackageName(packageName);
    }

    public void show() {
        mDelegate.show();
    }

    public void hide() {
        mDelegate.hide();
    }

    public void reset() {
        mDelegate.reset();
    }
}
