/*
 * Writes debug lines under one tag; String.valueOf turns a null message into "null".
 */
package net.ralnovik.lock4whatsapp.utils;

import android.util.Log;

/**
 * The app's debug log.
 */
public class L {
    private static final String TAG = "lock4whatsapp";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
