/*
 * Stand-in for the InMobi SDK (not served here): keeps the account id that banners load with.
 */
package com.inmobi.sdk;

import android.content.Context;

public class InMobiSdk {
    private static String sAccountId;

    public static void init(Context context, String accountId) {
        sAccountId = accountId;
    }

    public static String getAccountId() {
        return sAccountId;
    }
}
