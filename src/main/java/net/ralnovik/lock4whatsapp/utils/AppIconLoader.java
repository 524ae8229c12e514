/*
 * Sets an ImageView's drawable to the icon the package manager returns for the given package. If
 * the package is not installed, the stack trace is printed and the view keeps whatever it showed
 * before.
 */
package net.ralnovik.lock4whatsapp.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.ImageView;

/**
 * Loads an installed app's icon from the package manager.
 */
public class AppIconLoader {

    private Context mContext;

    public AppIconLoader(Context context) {
        mContext = context;
    }

    public void loadIcon(ImageView imageView, String packageName) {
        try {
            imageView.setImageDrawable(mContext.getPackageManager().getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
