package net.ralnovik.lock4whatsapp.sprite;

import android.view.View;

/**
 * Drives the content of a lock view: the app it locks and its lock input.
 */
public interface LockViewDelegate {
    void setView(View view);

    void setPackageName(String packageName);

    void reset();

    void show();

    void hide();
}
