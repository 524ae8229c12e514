/*
 * Handles only the get-app-config action, on the IntentService's worker thread. It fetches the
 * config URL with the app's version code filled in, parses the answer as one JSON object, and
 * copies each known key that is present into the shared preferences with a single apply. An empty
 * answer or a parse error leaves every stored value unchanged.
 */
package net.ralnovik.lock4whatsapp.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.utils.Utils;

/**
 * Background work started by the daily alarm: fetches the app config and stores the ad accounts
 * and ad order it holds. A field that the answer lacks keeps its stored value.
 */
public class WorkerIntentService extends IntentService {

    public WorkerIntentService() {
        super("WorkerIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("action_get_app_config".equals(intent.getAction())) {
            getAppConfig();
        }
    }

    private void getAppConfig() {
        // If the package lookup fails, the request still goes out, with version code 0.
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String result = Utils.fetchUrl(String.format(Constants.Urls.GET_APP_CONFIG, versionCode));
        // TextUtils.isEmpty also covers null, so a failed fetch ends the work here.
        if (TextUtils.isEmpty(result)) {
            return;
        }
        try {
            JSONObject config = new JSONObject(result);
            // All puts share one editor, so they are saved together. A JSONException on any key,
            // for example a placement ID that is not a number, skips apply and also drops the puts
            // made before it.
            SharedPreferences.Editor editor = Constants.SharedPrefs.get(this).edit();
            if (config.has(Constants.SharedPrefs.INMOBI_ACCOUNT_ID_KEY)) {
                editor.putString(Constants.SharedPrefs.INMOBI_ACCOUNT_ID_KEY, config.getString(Constants.SharedPrefs.INMOBI_ACCOUNT_ID_KEY));
            }
            if (config.has(Constants.SharedPrefs.INMOBI_PLACEMENT_ID_KEY)) {
                editor.putLong(Constants.SharedPrefs.INMOBI_PLACEMENT_ID_KEY, config.getLong(Constants.SharedPrefs.INMOBI_PLACEMENT_ID_KEY));
            }
            if (config.has(Constants.SharedPrefs.ADMOB_BANNER_AD_UNIT_ID_KEY)) {
                editor.putString(Constants.SharedPrefs.ADMOB_BANNER_AD_UNIT_ID_KEY, config.getString(Constants.SharedPrefs.ADMOB_BANNER_AD_UNIT_ID_KEY));
            }
            if (config.has(Constants.SharedPrefs.SHOULD_SHOW_AD)) {
                editor.putInt(Constants.SharedPrefs.SHOULD_SHOW_AD, config.getInt(Constants.SharedPrefs.SHOULD_SHOW_AD));
            }
            if (config.has(Constants.SharedPrefs.AD_DISPLAY_INDEX)) {
                editor.putString(Constants.SharedPrefs.AD_DISPLAY_INDEX, config.getString(Constants.SharedPrefs.AD_DISPLAY_INDEX));
            }
            editor.apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
