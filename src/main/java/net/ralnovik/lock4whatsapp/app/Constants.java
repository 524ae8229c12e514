/*
 * Holds the app's shared constant values: the locked package name, a share-message template,
 * server URL templates, broadcast action strings, ad and crash-report account IDs, lock and relock
 * choices, and the keys of one preferences file. Most are compile-time constants, but the Accounts
 * fields are mutable so LockApp can replace them with values saved in preferences before ads are
 * initialised. SharedPrefs.get is how the shown code opens that preferences file.
 */
package net.ralnovik.lock4whatsapp.app;

import android.content.Context;
import android.content.SharedPreferences;

public class Constants {
    public static final String LOCKED_APP_PACKAGE_NAME =
            "com.whatsapp";

    /**
     * Format template with one %s slot, which must be filled with String.format before the text is
     * shared.
     */
    public static final String SHARE_TEXT = "I just downloaded the Lock for whatsapp, and it's great. " +
            "you can get it here. https://play.google.com/store/apps/details?id=%s";

    public static class Urls {
        public static final String HOST = "http://settings.example";
        /**
         * Takes one integer through %d; for example String.format(GET_APP_CONFIG, 3) ends in
         * version=3.
         */
        public static final String GET_APP_CONFIG = HOST + "/lock4whatsapp/get_config?version=%d";
        public static final String FEEDBACK = HOST + "/lock4whatsapp/feedback";

    }

    public static class Actions {
        static final String ACTION_PRE = "net.ralnovik.lock4whatsapp";
        public static final String ACTION_MAIN_UNLOCK = ACTION_PRE + "action_main_unlock";
        public static final String ACTION_LOCK_ENABLE = ACTION_PRE + "action_lock_enable";
        public static final String ACTION_LOCK_DISABLED = ACTION_PRE + "action_lock_disabled";
        public static final String ACTION_RELOCK_CHANGED = ACTION_PRE + "action_relock_changed";
        public static final String ACTION_PATTERN_SETUP = ACTION_PRE + "action_pattern_setup";

    }

    /**
     * Non-final so LockApp.initAdAccount can overwrite the InMobi and AdMob values with saved
     * ones; InMobiSdk.init and BannerAdController read whatever is set when they run.
     */
    public static final class Accounts {
        public static String INMOBI_ACCOUNT_ID = "";
        public static long INMOBI_PLACEMENT_ID = 1454959249868L;
        public static String ADMOB_BANNER_AD_UNIT_ID
                = "ca-app-pub-0000000000000000/0000000000";
        public static String BUGLY_ID = "";
    }


    public static class LockType {
        public static final int UNDEFINED = 0;
        public static final int PATTERN = 1;
        public static final int PIN = 2;
    }

    /**
     * Delays before the lock applies again, in milliseconds (5000 for five seconds); SCREEN_OFF
     * uses -1 as a marker rather than a duration.
     */
    public static class RelockType {
        public static int RIGHT_NOW = 0;
        public static int FIVE_SECOND = 5000;
        public static int TEN_SECOND = 10000;
        public static int HALF_MINUTE = 30000;
        public static int ONE_MINUTE = 60000;
        public static int FIVE_MINUTE = 300000;
        public static int SCREEN_OFF = -1;
    }

    public static final class SharedPrefs {
        public static final String ADMOB_BANNER_AD_UNIT_ID_KEY = "admob_banner_ad_unit_id_key";
        public static final String NAME = "settings";
        public static final String LOCK_TYPE = "lock_type";
        public static final String LOCK_PATTERN = "lock_pattern";
        public static final String LOCK_PIN = "lock_pin";
        public static final String SAFE_PIN = "safe_pin";
        public static final String IS_ENABLED = "lock_enabled";
        public static final String RELOCK_TYPE = "relock_type";
        public static final String RELOCK_DURATION = "relock_duration";
        public static final String HIDE_APP = "hide_app";
        public static final String SAFE_EMAIL = "email";
        public static final String RE_ENABLE_LOCK_SCREEN_OFF = "re_enable_lock_screen_off";
        public static final String FIRST_RUN = "is_first_run";
        public static final String INMOBI_ACCOUNT_ID_KEY = "inmobi_account_id_key";
        public static final String INMOBI_PLACEMENT_ID_KEY = "inmobi_placement_id_key";
        public static final String SHOULD_SHOW_AD = "should_show_ad";
        public static final String AD_DISPLAY_INDEX = "ad_display_ad_index";

        /**
         * Every key above is read and written through this private file, so renaming NAME would
         * leave existing saved settings unread.
         */
        public static SharedPreferences get(Context context) {
            return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        }
    }
}
