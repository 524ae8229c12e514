package net.ralnovik.lock4whatsapp.modules.ad;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;

/**
 * Empty InMobiBanner.BannerAdListener, so a listener overrides only the callbacks it needs.
 */
public class InmobiBannerListenerAdapter implements InMobiBanner.BannerAdListener {
    @Override
    public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
    }

    @Override
    public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
    }
}
