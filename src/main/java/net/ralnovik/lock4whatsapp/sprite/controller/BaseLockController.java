/*
 * Shared base for the lock screen controllers. Once setView binds it to the inflated lock layout,
 * it fills the header with the locked app's icon and label and drives the banner ad on show and
 * hide. Labels are cached in a package-to-label map loaded from a file through Utils, so the
 * package manager is queried only for names not yet cached. setView must run before the other
 * methods, because they rely on the views and helpers it creates.
 */
package net.ralnovik.lock4whatsapp.sprite.controller;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.modules.ad.BannerAdController;
import net.ralnovik.lock4whatsapp.sprite.LockViewDelegate;
import net.ralnovik.lock4whatsapp.utils.AppIconLoader;
import net.ralnovik.lock4whatsapp.utils.Utils;

public class BaseLockController implements View.OnClickListener, LockViewDelegate {

    protected View mTheView;

    protected ImageView mIconImage;
    protected TextView mAppName;
    protected Context mContext;

    protected String mCurrentPackageName;
    /**
     * Maps package name to label. It is loaded once in setView and written back to the file in
     * full whenever a new entry is added.
     */
    protected HashMap<String, String> mAppNameMap;
    protected AppIconLoader mAppIconLoader;
    protected BannerAdController mBannerAdController;
    protected View mLockView;
    protected View mResetPasswordView;


    @Override
    public void setView(View view) {
        mTheView = view;
        mIconImage = view.findViewById(R.id.app_icon);
        mAppName = view.findViewById(R.id.text_app_name);
        mAppIconLoader = new AppIconLoader(view.getContext());
        mContext = view.getContext().getApplicationContext();
        mAppNameMap = Utils.loadAppNameMap(mContext);
        mBannerAdController = new BannerAdController(view.findViewById(R.id.ad_view));
        mLockView = view.findViewById(R.id.view_lock);
        mResetPasswordView = view.findViewById(R.id.view_reset_pw);
    }

    @Override
    public void setPackageName(String packageName) {
        // A request for the package already shown is skipped, so re-showing the overlay for the
        // same app does not reload the icon or label. A null name clears the header instead.
        if (mCurrentPackageName == null || !mCurrentPackageName.equals(packageName)) {
            if (packageName == null) {
                reset();
            } else {
                mCurrentPackageName = packageName;
                mAppIconLoader.loadIcon(mIconImage, mCurrentPackageName);
                if (mAppNameMap.containsKey(packageName)) {
                    mAppName.setText(mAppNameMap.get(packageName));
                } else {
                    try {
                        // On a lookup failure, the label text is left as it was and nothing is
                        // cached. mCurrentPackageName is already set, so repeating the same name
                        // will not retry the lookup.
                        PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
                        String appLabel = packageInfo.applicationInfo.loadLabel(mContext.getPackageManager()).toString();
                        mAppNameMap.put(packageName, appLabel);
                        Utils.saveAppNameMap(mContext, mAppNameMap);
                        mAppName.setText(appLabel);

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Clearing mCurrentPackageName forces the next setPackageName to reload the icon and label,
     * even for the same package.
     */
    @Override
    public void reset() {
        mCurrentPackageName = null;
        mIconImage.setImageDrawable(null);
        mAppName.setText("");
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void show() {
        // Each show starts a fresh ad load, and hide destroys the ad through the controller.
        mBannerAdController.loadAd();
    }

    @Override
    public void hide() {
        mBannerAdController.onDestroy();
    }
}
