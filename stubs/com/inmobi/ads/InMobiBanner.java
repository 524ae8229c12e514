/*
 * Stand-in for InMobi's banner (not served here). load reports onAdLoadFailed when InMobiSdk holds
 * no account id, else onAdLoadSucceeded, and a loaded banner shows as a plain coloured box with
 * the word "Ad".
 */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.inmobi.sdk.InMobiSdk;

public class InMobiBanner extends TextView {
    public enum AnimationType {
        ANIMATION_ALPHA
    }

    public interface BannerAdListener {
        void onAdLoadSucceeded(InMobiBanner inMobiBanner);

        void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus);
    }

    private BannerAdListener mListener;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public void setAnimationType(AnimationType animationType) {
    }

    public void setListener(BannerAdListener listener) {
        mListener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(InMobiSdk.getAccountId())) {
                    mListener.onAdLoadFailed(InMobiBanner.this,
                            new InMobiAdRequestStatus("NO_ACCOUNT", "no account id"));
                } else {
                    setText("Ad");
                    setBackgroundColor(0xFF03A9F4);
                    mListener.onAdLoadSucceeded(InMobiBanner.this);
                }
            }
        });
    }
}
