/*
 * Keeps one full-screen lock overlay and adds it to or removes it from the window manager as the
 * locked app comes and goes. The single instance is created lazily by getInstance. It loads the
 * pattern or PIN layout for the stored lock type and swaps that layout when onLockChanged finds a
 * different type. showLockSprite and hideLockSprite pair up through the shown flag, so the view is
 * added at most once and removed only while attached. pauseLockSprite hides the overlay and marks
 * the current package as paused, which keeps it from reappearing for that package until reset
 * clears the mark.
 */
package net.ralnovik.lock4whatsapp.sprite;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.sprite.controller.PatternLockController;
import net.ralnovik.lock4whatsapp.sprite.controller.PinLockController;
import net.ralnovik.lock4whatsapp.utils.VolleyImageCache;

public class SpriteManager {

    private static final long AD_MIN_INTERVAL = 1000 * 60 * 60;
    private static final String TAG = "lock_service";

    /**
     * Created only inside the synchronized getInstance, so there is at most one manager, and it
     * holds one LockSprite view.
     */
    private static SpriteManager INSTANCE;

    private Context mContext;
    private WindowManager mWindowManager;
    /**
     * Mirrors whether mLockSprite is attached to the window manager, so it is never added twice or
     * removed while detached.
     */
    private boolean mIsSpriteShown;
    /**
     * Last package the overlay was shown for; together with mPause it decides whether a new show
     * request is ignored.
     */
    private String mCurrentPackageName;
    private LockSprite mLockSprite;
    private ImageLoader mImageLoader;
    private OnUnlockListener mOnUnlockListener;
    private boolean mPause = false;
    /**
     * Lock type whose layout is currently loaded into mLockSprite, compared against the stored
     * type in onLockChanged.
     */
    private int mLastLockType = Constants.LockType.UNDEFINED;

    public interface OnUnlockListener {
        void unlock();
    }

    private SpriteManager(Context context) {
        mContext = context;
        mImageLoader = new ImageLoader(Volley.newRequestQueue(context), VolleyImageCache.getInstance());
        mLockSprite = new LockSprite(context);
        mWindowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);

        // When the stored type is UNDEFINED, no content view is set, and the sprite has no lock
        // layout until onLockChanged sees a real type.
        int lockType = Constants.SharedPrefs.get(context).getInt(Constants.SharedPrefs.LOCK_TYPE, Constants.LockType.UNDEFINED);
        mLastLockType = lockType;
        if (lockType != Constants.LockType.UNDEFINED) {
            if (lockType == Constants.LockType.PATTERN) {
                mLockSprite.setContentView(R.layout.layout_lock_pattern, new PatternLockController());
            } else if (lockType == Constants.LockType.PIN) {
                mLockSprite.setContentView(R.layout.layout_lock_pin_window, new PinLockController());
            }
        }
    }

    /**
     * The context from the first call is kept for the life of the instance; contexts passed on
     * later calls are ignored.
     */
    public static synchronized SpriteManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new SpriteManager(context);
        }
        return INSTANCE;
    }

    public void onLockChanged() {
        int lockType = Constants.SharedPrefs.get(mContext).getInt(Constants.SharedPrefs.LOCK_TYPE, Constants.LockType.UNDEFINED);
        Log.d(TAG, "onLockChanged()" + lockType + " " + mLastLockType);
        // The layout is rebuilt only on a real change: with PIN stored and PATTERN loaded, the PIN
        // layout is set with a new controller. A change to UNDEFINED updates mLastLockType but
        // leaves the old layout in place.
        if (lockType != mLastLockType) {
            mLastLockType = lockType;
            if (lockType == Constants.LockType.PATTERN) {
                mLockSprite.setContentView(R.layout.layout_lock_pattern, new PatternLockController());
            } else if (lockType == Constants.LockType.PIN) {
                mLockSprite.setContentView(R.layout.layout_lock_pin_window, new PinLockController());
            }
        }
    }

    private void requestAd() {
    }

    /**
     * Returns the paused package while a pause is active, and null otherwise.
     */
    public String getPausedName() {
        return mPause ? mCurrentPackageName : null;
    }

    public void showLockSprite(final String packageName) {
        // Suppression works per package. After A is paused, showLockSprite("A") does nothing.
        // showLockSprite("B") shows the overlay and makes B current, so a later request for A
        // shows it again even though mPause is still true.
        if (!mIsSpriteShown
                && packageName != null
                && !(packageName.equals(mCurrentPackageName) && mPause)) {
            mCurrentPackageName = packageName;
            mIsSpriteShown = true;
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            params.x = 0;
            params.y = 0;
            // The window covers the whole screen but never takes input focus, and touches outside
            // it are passed on rather than captured.
            params.flags = getDefaultFlags();

            // Below Android M the overlay uses the system alert window type; from M onward it uses
            // the toast type.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            } else {
                params.type = WindowManager.LayoutParams.TYPE_TOAST;
            }
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.format = PixelFormat.RGBA_8888;
            // The package name is set and show() is called before addView, so the icon, label and
            // ad are prepared before the view is attached.
            mLockSprite.setPackageName(packageName);
            mLockSprite.show();
            mWindowManager.addView(mLockSprite, params);
            requestAd();
        }
    }

    public void hideLockSprite() {
        if (mIsSpriteShown) {
            mIsSpriteShown = false;
            // The lock view is reset and hidden before it is detached, so the next show starts
            // from a cleared state.
            mLockSprite.reset();
            mLockSprite.hide();
            mWindowManager.removeView(mLockSprite);
        }
    }


    public void pauseLockSprite() {
        // The pause flag is set before hiding, so getPausedName already reports the package when
        // the listener is notified after the overlay is gone.
        mPause = true;
        hideLockSprite();
        if (mOnUnlockListener != null)
            mOnUnlockListener.unlock();
    }

    /**
     * Clears only the pause; mCurrentPackageName is kept, so a later show for that same package is
     * no longer suppressed.
     */
    public void reset() {
        mPause = false;
    }

    private static int getDefaultFlags() {
        return WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
    }


    /**
     * Only one listener is held; a second call replaces the first, and passing null stops
     * notifications.
     */
    public void setOnUnLockListener(OnUnlockListener onUnLockListener) {
        mOnUnlockListener = onUnLockListener;
    }
}
