/*
 * Shows a banner ad inside a given RelativeLayout by trying ad networks in a configurable order
 * until one loads. loadAd reads the on/off switch and the order list from preferences, resets the
 * position and calls loadNextAd, which starts the next known network; each network's view is
 * created on first use and added to the layout. A failure callback hides its view and calls
 * loadNextAd again, while success only logs an event, so the chain stops at the first network that
 * loads.
 */
package net.ralnovik.lock4whatsapp.modules.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.umeng.analytics.MobclickAgent;

import net.ralnovik.lock4whatsapp.app.Constants;
import net.ralnovik.lock4whatsapp.utils.Utils;

public class BannerAdController {

    static final String AD_INMOBI = "inmobi";
    static final String AD_ADMOB = "admob";
    static final String[] DEFAULT_AD_INDEX = new String[]{AD_INMOBI, AD_ADMOB};
    private static final String TAG = "banner_ad";
    Context mContext;
    RelativeLayout mAdView;
    InMobiBanner mInmobiBanner;
    AdView mAdmobView;
    private String[] mDisplayAdIndex;
    private int mCurrentAdIndex;


    /**
     * The passed view must be a RelativeLayout or the cast throws; the application context is kept
     * for analytics events, while ad views are built with the layout's own context.
     */
    public BannerAdController(View adView) {
        Log.d(TAG, "BannerAdController() init");
        mAdView = (RelativeLayout) adView;
        mContext = mAdView.getContext().getApplicationContext();
    }

    private void initInmobi() {
        mInmobiBanner = new InMobiBanner(mAdView.getContext(),
                Constants.Accounts.INMOBI_PLACEMENT_ID);
        mInmobiBanner.setAnimationType(InMobiBanner.AnimationType.ANIMATION_ALPHA);
        mInmobiBanner.setListener(new InmobiBannerListenerAdapter() {
            @Override
            public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
                MobclickAgent.onEvent(mContext, "load_ad_inmobi_success");
                Log.d(TAG, "onAdLoadSucceeded() called with: inMobiBanner  = [" +
                        inMobiBanner + "]");
            }

            @Override
            public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {

                MobclickAgent.onEvent(mContext, "load_ad_inmobi_failed");
                Log.d(TAG, "onAdLoadFailed() called with: " +
                        "inMobiAdRequestStatusCode [" + inMobiAdRequestStatus.getStatusCode() +
                        "], inMobiAdRequestStatusMessage = [" + inMobiAdRequestStatus.getMessage() + "]");

                mInmobiBanner.setVisibility(View.GONE);
                loadNextAd();
            }


        });
        // The InMobi banner gets a fixed 320 by 50 dp box, converted to pixels for the screen
        // density, centred horizontally.
        RelativeLayout.LayoutParams layoutParams = new
                RelativeLayout.LayoutParams(
                Utils.dp2px(mAdView.getContext(), 320f),
                Utils.dp2px(mAdView.getContext(), 50f));
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mAdView.addView(mInmobiBanner, layoutParams);
    }

    private void initAdmob() {
        mAdmobView = new AdView(mAdView.getContext());
        // Starts hidden; loadAdmob makes it visible once a request is issued, and the failure
        // callback hides it again.
        mAdmobView.setVisibility(View.GONE);
        mAdmobView.setAdSize(AdSize.SMART_BANNER);
        mAdmobView.setAdUnitId(Constants.Accounts.ADMOB_BANNER_AD_UNIT_ID);
        mAdmobView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                mAdmobView.setVisibility(View.GONE);
                loadNextAd();
                MobclickAgent.onEvent(mContext, "load_ad_admob_failed");
                Log.d(TAG, "onAdFailedToLoad() called with: errorCode = [" + errorCode + "]");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                MobclickAgent.onEvent(mContext, "load_ad_admob_success");
            }
        });
        RelativeLayout.LayoutParams layoutParams = new
                RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mAdView.addView(mAdmobView, layoutParams);
    }

    /**
     * The index is advanced before loading so a later failure callback resumes at the following
     * entry; names matching neither network are skipped. With the default order: index 0 loads
     * InMobi and becomes 1; if InMobi fails, this loads AdMob and the index becomes 2; if AdMob
     * fails too, the loop ends and nothing is shown.
     */
    private void loadNextAd() {
        while (mCurrentAdIndex < mDisplayAdIndex.length) {
            String ad = mDisplayAdIndex[mCurrentAdIndex++];
            if (AD_INMOBI.equals(ad)) {
                loadInmobiAd();
                break;
            } else if (AD_ADMOB.equals(ad)) {
                loadAdmob();
                break;
            }
        }
    }

    private void loadInmobiAd() {
        Log.d(TAG, "loadInmobiAd()");
        if (mInmobiBanner == null) {
            initInmobi();
        }
        MobclickAgent.onEvent(mContext, "load_ad_inmobi");
        // Shown again after an earlier failure or onDestroy hid it. onAdLoadFailed hides it again.
        mInmobiBanner.setVisibility(View.VISIBLE);
        mInmobiBanner.load();
    }

    private void loadAdmob() {
        if (mAdmobView == null) {
            initAdmob();
        }
        Log.d(TAG, "loadAdmob()");
        MobclickAgent.onEvent(mContext, "load_ad_admob");
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdmobView.loadAd(adRequest);
        mAdmobView.setVisibility(View.VISIBLE);
    }

    public void loadAd() { //默认展现inmobi广告
        Log.d(TAG, "loadAd()");
        SharedPreferences sp = Constants.SharedPrefs.get(mContext);
        // A missing key defaults to 1, so ads show unless 0 has been saved.
        int shouldShowAd = sp.getInt(Constants.SharedPrefs.SHOULD_SHOW_AD, 1);
        if (shouldShowAd == 0) {
            return;
        }
        String displayAdIndex = sp.getString(Constants.SharedPrefs.AD_DISPLAY_INDEX, null);
        // A saved "admob,inmobi" becomes {"admob","inmobi"} and tries AdMob first; trim applies to
        // the whole string only, so an entry with spaces around it matches no network and is
        // skipped. Null or empty falls back to DEFAULT_AD_INDEX.
        if (!TextUtils.isEmpty(displayAdIndex)) {
            mDisplayAdIndex = displayAdIndex.trim().split(",");
        } else {
            mDisplayAdIndex = DEFAULT_AD_INDEX;
        }
        // Reset so each loadAd call starts again from the first entry.
        mCurrentAdIndex = 0;
        loadNextAd();
    }

    /**
     * Hides both views, but only the AdMob view is also destroyed.
     */
    public void onDestroy() {
        Log.d(TAG, "onDestroy: set all view invisible");
        if (mInmobiBanner != null) {
            mInmobiBanner.setVisibility(View.GONE);
        }
        if (mAdmobView != null) {
            mAdmobView.setVisibility(View.GONE);
        }
        if (mAdmobView != null) {
            mAdmobView.destroy();
        }
    }
}
