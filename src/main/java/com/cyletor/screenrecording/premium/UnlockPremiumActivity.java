/*
 * Runs the ad-for-premium flow. On creation it starts loading an interstitial ad and shows the
 * watch-ad prompt, whose outcome arrives in onDismiss. Watching the ad to its close stores the
 * close time as the unlock timestamp, while declining or backing out just finishes. Loads are
 * retried once, and once both have failed and the prompt is closed, a shortened premium is
 * granted. The ad callbacks and the prompt share these fields, so either one can end the flow
 * first.
 */
package com.cyletor.screenrecording.premium;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.cyletor.screenrecording.R;
import com.cyletor.screenrecording.ScreenRecordingApp;
import com.cyletor.screenrecording.utilities.Toasts;

public class UnlockPremiumActivity extends AppCompatActivity implements PromptWatchAdDialog.WatchAdDialogListener {
    public static final String EXTRA_PREMIUM_ITEM = "EXTRA_PREMIUM_ITEM";

    /**
     * Set when the user asked to watch before any ad was ready, so that the load callback shows
     * the ad when it arrives.
     */
    public boolean showAdWhenLoaded = false;
    /**
     * True once the prompt has closed. Load failures end the flow only after this, so the activity
     * does not finish under an open dialog.
     */
    public boolean mDialogDismissed;
    public com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd;
    /**
     * Zero means no show has started. It is stamped when showing begins and again when the ad is
     * actually on screen.
     */
    public long mAdOpenedTime = 0;
    /**
     * Counts started loads. It is incremented after load() returns and the result arrives later,
     * so callbacks see 1 after the first load and 2 after the retry.
     */
    public int mAdLoadAttempts = 0;
    public int mAdFailedErrorCode;

    public String getPremiumItem() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(EXTRA_PREMIUM_ITEM)) {
            return extras.getString(EXTRA_PREMIUM_ITEM);
        }
        return "";
    }

    public final void loadInterstitialAd() {
        String unitId = "YOUR_INTERSTITIAL_AD_UNIT_ID";
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,
                unitId,
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                        ScreenRecordingApp.getInstance().sendEvent("Premium", "onAdLoaded", ad.toString());
                        // The ad is shown only if the user already chose to watch and the activity
                        // is still alive.
                        if (showAdWhenLoaded && !isFinishing() && !isDestroyed()) {
                            ScreenRecordingApp.getInstance().sendEvent("Premium", "Showing interstitial ad", "");
                            showInterstitialAd();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError e) {
                        Log.i(UnlockPremiumActivity.class.getSimpleName(), e.getMessage());
                        interstitialAd = null;

                        // After the first failure this retries. After the retry also fails, it
                        // ends the flow only if the prompt is gone; otherwise onDismiss does that.
                        if (mAdLoadAttempts < 2) {
                            loadInterstitialAd();
                        } else if (mDialogDismissed) {
                            onAdLoadingFailedTwice();
                        }
                    }
                });
        mAdLoadAttempts++;
    }

    /**
     * When no ad is loaded yet, it records the request instead, so the load callback shows the ad
     * later.
     */
    public final void showInterstitialAd() {
        if(interstitialAd != null){
            mAdOpenedTime = System.currentTimeMillis();
            ScreenRecordingApp.getInstance().sendEvent("Premium", "Showing interstitial ad", "");

            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();

                    long closeTime = System.currentTimeMillis();

                    // Grants seven days counted from the close time, not the open time.
                    if(mAdOpenedTime != 0) {
                        Premium.AD_WATCH_TIMESTAMP.set(closeTime);
                        ScreenRecordingApp.getInstance().sendEvent("Premium", "Ad watched - unlocking premium", interstitialAd.toString());

                        long watchTime = closeTime - mAdOpenedTime;
                        ScreenRecordingApp.getInstance().sendEvent("Ad watch time > 10 seconds", "Watch time", watchTime);
                        Toasts.showToast(R.string.premium_unlocked);
                    } else {
                        ScreenRecordingApp.getInstance().sendEvent("Premium", "Ad closed, but open time was 0", interstitialAd.toString());
                    }

                    finish();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(@NonNull AdError e) {
                    super.onAdFailedToShowFullScreenContent(e);
                    Log.i(UnlockPremiumActivity.class.getSimpleName(), e.getMessage());
                    interstitialAd = null;

                    // A failed show discards the ad and follows the same retry rule as a failed
                    // load.
                    if (mAdLoadAttempts < 2) {
                        loadInterstitialAd();
                    } else if (mDialogDismissed) {
                        onAdLoadingFailedTwice();
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    mAdOpenedTime = System.currentTimeMillis();
                }
            });

            interstitialAd.show(UnlockPremiumActivity.this);
        } else {
            showAdWhenLoaded = true;
        }
    }

    public void onAdLoadingFailedTwice() {
        ScreenRecordingApp.getInstance().sendEvent("Premium", "Ad failed to load past limit, finishing", Integer.toString(mAdFailedErrorCode));
        ScreenRecordingApp.getInstance().sendEvent("Premium", "Ad failed to load past limit, giving shorter premium", Integer.toString(mAdFailedErrorCode));
        // The timestamp becomes now − 6 days, so isPremiumUnlocked stays true until 7 days after
        // that, which is 24 hours from now.
        long updatedWatchTime = System.currentTimeMillis() - Premium.getAdLoadFailedPremiumPadding();
        Premium.AD_WATCH_TIMESTAMP.set(updatedWatchTime);

        Toasts.showToast(R.string.load_ad_failed, Toast.LENGTH_LONG);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unlock_premium);

        // Loading starts before the prompt appears, so the ad may already be ready when the user
        // taps Watch.
        loadInterstitialAd();
        PromptWatchAdDialog dialog = PromptWatchAdDialog.newInstance(getPremiumItem());
        dialog.setListener(this);
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onDismiss(int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            ScreenRecordingApp.getInstance().sendEvent("Premium", "Ad Dialog Clicked Watch", "");

            showInterstitialAd();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            ScreenRecordingApp.getInstance().sendEvent("Premium", "Ad Dialog Clicked Later", "");
            finish();
        } else {
            ScreenRecordingApp.getInstance().sendEvent("Premium", "Ad Dialog Backed Out", "");
            finish();
        }
        // Set after the outcome is handled, so a later load failure can end the flow on its own.
        mDialogDismissed = true;
        // Takes the two-failure path when two loads have been started by the time the prompt
        // closes. A failure that arrived while the prompt was open could not take it, because the
        // load callback also requires mDialogDismissed.
        if (mAdLoadAttempts >= 2) {
            onAdLoadingFailedTwice();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
