/*
 * Stand-in for Google Mobile Ads' AdListener: the callbacks that AdView reports.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
