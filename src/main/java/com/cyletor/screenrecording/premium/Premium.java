/*
 * Tracks premium access through a stored ad-watch timestamp. Premium stays unlocked for seven days
 * after that timestamp, then counts as previously unlocked.
 */
package com.cyletor.screenrecording.premium;

import com.cyletor.screenrecording.settings.LongSetting;

import java.util.concurrent.TimeUnit;

public class Premium {
    public final static long AD_WATCH_PERIOD_MS = TimeUnit.DAYS.toMillis(7);
    public final static long TEST_AD_WATCH_PERIOD_MS = TimeUnit.MINUTES.toMillis(10);
    public final static LongSetting AD_WATCH_TIMESTAMP = new LongSetting("AWT", "0");

    /**
     * Backdating the timestamp by six days leaves 7 − 6 = 1 day of premium.
     */
    public static long getAdLoadFailedPremiumPadding() {
        return TimeUnit.DAYS.toMillis(6);
    }

    public static boolean isPremiumUnlocked() {
        return System.currentTimeMillis() - AD_WATCH_TIMESTAMP.get() < AD_WATCH_PERIOD_MS;
    }

    public static boolean wasPremiumPreviouslyUnlocked() {
        return !isPremiumUnlocked() && AD_WATCH_TIMESTAMP.get() != 0;
    }
}
