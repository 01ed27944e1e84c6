// Stand-in for the Google Mobile Ads SDK: there is no ad network here.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * With no ad network, load() fails unless a test has handed over an ad with setNextLoadedAd.
 * Callbacks from load() arrive later on the main looper, as with the real SDK.
 */
public class InterstitialAd {
    private static InterstitialAd nextLoadedAd;

    private FullScreenContentCallback callback;
    private boolean showing;

    /** Test hook: the next load() delivers this ad (once) instead of failing. */
    public static void setNextLoadedAd(InterstitialAd ad) {
        nextLoadedAd = ad;
    }

    public static void load(Context context, String adUnitId, AdRequest request,
            final InterstitialAdLoadCallback loadCallback) {
        final InterstitialAd ad = nextLoadedAd;
        nextLoadedAd = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ad != null) {
                    loadCallback.onAdLoaded(ad);
                } else {
                    loadCallback.onAdFailedToLoad(new LoadAdError("No ad network"));
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * The real show() displays a full-screen ad; this stub opens nothing and only marks the ad
     * shown and calls back at once.
     */
    public void show(Activity activity) {
        showing = true;
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
        }
    }

    /** Test hook: the user closes the shown ad. Does nothing unless show() was called. */
    public void dismiss() {
        if (!showing) {
            return;
        }
        showing = false;
        if (callback != null) {
            callback.onAdDismissedFullScreenContent();
        }
    }
}
