/*
 * Static helpers shared across the app. They cover permission and install checks, comparing an
 * entered lock secret with the hash stored in shared preferences, and local broadcasts about lock
 * state. They also handle enabling and disabling components, storing the package-to-label map as a
 * serialized file, and plain HTTP GET and POST calls. No state is kept apart from the fixed map
 * file name.
 */
package net.ralnovik.lock4whatsapp.utils;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import net.ralnovik.lock4whatsapp.R;
import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.modules.dm.LockDeviceAdminReceiver;
import net.ralnovik.lock4whatsapp.widget.lockpattern.LockPatternUtils;
import net.ralnovik.lock4whatsapp.widget.lockpattern.LockPatternView;

import org.apache.commons.codec.digest.DigestUtils;

public class Utils {

    /**
     * Lives in the app's internal files directory; saveAppNameMap writes it and loadAppNameMap
     * reads it.
     */
    private static final String FILE_NAME = "app_name.map";

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static boolean hasUsageStatsPermission(Context context) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, System.currentTimeMillis());
        if (stats.size() == 0) {
            return false;
        }
        return true;
    }

    public static int dp2px(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
        // 0.5 = 5.0, which becomes 5.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Overwrites the whole file with the serialized map. IO errors are only printed, so the
     * caller's in-memory map stays usable even if the write fails.
     */
    public static void saveAppNameMap(Context context, HashMap<String, String> nameKeyValues) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        try {
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(nameKeyValues);
            oos.flush();
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty map when the file is missing or reading or casting fails for any reason, so
     * callers always get a non-null map they can add to.
     */
    public static HashMap<String, String> loadAppNameMap(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        HashMap<String, String> nameKeyValues;
        if (!file.exists()) {
            nameKeyValues = new HashMap<>();
        } else {
            try (FileInputStream fis = new FileInputStream(file);
                 ObjectInputStream ois = new ObjectInputStream(fis)) {
                nameKeyValues = (HashMap<String, String>) ois.readObject();
                return nameKeyValues;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            nameKeyValues = new HashMap<>();
        }
        return nameKeyValues;
    }

    public static boolean isPatternMatch(Context context, List<LockPatternView.Cell> pattern) {
        // The pattern is reduced to a SHA-1 string and compared with the stored hash. If no hash
        // is stored, the empty default does not equal the digest, so the result is false.
        String hash = LockPatternUtils.patternToSha1(pattern);
        String existHash = Constants.SharedPrefs.get(context).getString(Constants.SharedPrefs.LOCK_PATTERN, "");
        if (existHash.equals(hash)) {
            return true;
        }
        return false;
    }

    public static boolean isPinMatch(Context context, String input) {
        // The PIN is hashed to an MD5 hex string and compared with the stored hash, so the plain
        // PIN is never read back from preferences.
        String pinHash = DigestUtils.md5Hex(input);
        String existPinHash = Constants.SharedPrefs.get(context).getString(Constants.SharedPrefs.LOCK_PIN, "");
        if (existPinHash.equals(pinHash)) {
            return true;
        }
        return false;
    }

    public static void broadcastLockDisabled(Context context) {
        // These broadcasts go through LocalBroadcastManager, so only receivers registered inside
        // this app's process get them.
        Intent intent = new Intent(Constants.Actions.ACTION_LOCK_DISABLED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastPatternSetup(Context context) {
        Intent intent = new Intent(Constants.Actions.ACTION_PATTERN_SETUP);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastRelockChanged(Context context) {
        Intent intent = new Intent(Constants.Actions.ACTION_RELOCK_CHANGED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    /**
     * Checks for one fixed package by name; a missing package is logged and reported as false.
     */
    public static boolean isFacebookInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo("com.facebook.katana", 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Any stored lock type other than UNDEFINED counts as set up, including PIN.
     */
    public static boolean isPatternSetup(Context context) {
        int lockType = Constants.SharedPrefs.get(context).getInt(Constants.SharedPrefs.LOCK_TYPE, Constants.LockType.UNDEFINED);
        if (lockType == Constants.LockType.UNDEFINED) {
            return false;
        }
        return true;
    }

    public static boolean isLockEnable(Context context) {
        // Locking counts as enabled when the flag has never been stored.
        return Constants.SharedPrefs.get(context).getBoolean(Constants.SharedPrefs.IS_ENABLED, true);
    }

    public static boolean isDeviceManagerEnabled(Context context) {
        DevicePolicyManager policyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // True only while LockDeviceAdminReceiver is an active device administrator.
        return policyManager.isAdminActive(new ComponentName(context, LockDeviceAdminReceiver.class));
    }

    public static Intent buildDeviceAdminManagerIntent(Context context) {
        // Opens the system screen that asks the user to activate LockDeviceAdminReceiver as device
        // admin, with the app's explanation string shown there.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(context, LockDeviceAdminReceiver.class));
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, context.getString(R.string.setup_device_manager));

        return intent;
    }

    public static boolean isWhatsappInstalled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // True only when the package named in Constants is installed; a missing package is
            // logged and returns false.
            PackageInfo packageInfo = packageManager.getPackageInfo(Constants.LOCKED_APP_PACKAGE_NAME, 0);
            if (packageInfo != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    public static void disableComponent(Context context, ComponentName cn) {
        // DONT_KILL_APP lets the component's state change without the system stopping the app.
        context.getPackageManager().setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    public static void enableComponent(Context context, ComponentName cn) {
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static boolean checkWindowPermission(Context context) {
        // Below Android M, overlay permission is granted at install time, so the check returns
        // true; from M onward it defers to Settings.canDrawOverlays.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            if (Settings.canDrawOverlays(context)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Sends postData and reads the whole response body into a String using the platform default
     * charset. Any IO failure, including an HTTP error status that makes getInputStream throw,
     * returns null.
     */
    public static String postURL(String target, byte[] postData) {
        try {
            URL url = new URL(target);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Enabling output makes HttpURLConnection send the request as a POST.
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                outputStream = urlConnection.getOutputStream();
                outputStream.write(postData);
                outputStream.flush();
                inputStream = urlConnection.getInputStream();
                ByteArrayOutputStream buffOut = new ByteArrayOutputStream();
                int count = 0;
                byte[] buff = new byte[8 * 1024];
                // The response is copied in 8 KB chunks until read returns -1 at the end of the
                // stream.
                while ((count = inputStream.read(buff)) > 0) {
                    buffOut.write(buff, 0, count);
                }
                buffOut.flush();
                byte[] data = buffOut.toByteArray();
                return new String(data);
            } finally {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same reading and null-on-failure behaviour as postURL, but as a plain GET with no request
     * body.
     */
    public static String fetchUrl(String target) {
        try {
            URL url = new URL(target);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            InputStream inputStream = null;
            try {
                inputStream = urlConnection.getInputStream();
                ByteArrayOutputStream buffOut = new ByteArrayOutputStream();
                int count = 0;
                byte[] buff = new byte[8 * 1024];
                while ((count = inputStream.read(buff)) > 0) {
                    buffOut.write(buff, 0, count);
                }
                buffOut.flush();
                byte[] data = buffOut.toByteArray();
                return new String(data);
            } finally {
                if (inputStream != null)
                    inputStream.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
