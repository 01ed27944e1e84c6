/*
 * Drives the settings screen and the premium unlock flow through MainActivity and
 * UnlockPremiumActivity under Robolectric. Preferences are tapped through
 * TestHost.clickPreference, a list entry is then picked in the dialog that tap opened, and the
 * stored value is read back through Settings. The premium tests rely on the InterstitialAd stub: a
 * load succeeds only when setNextLoadedAd has handed over an ad, and ad.dismiss() stands for the
 * user closing it. Premium state comes from Premium.AD_WATCH_TIMESTAMP, which some tests set
 * directly to fake a fresh or lapsed unlock.
 */
package com.cyletor.screenrecording;

import static com.cyletor.screenrecording.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyletor.screenrecording.data.Resolution;
import com.cyletor.screenrecording.premium.Premium;
import com.cyletor.screenrecording.premium.UnlockPremiumActivity;
import com.cyletor.screenrecording.settings.DummyPremiumPreference;
import com.cyletor.screenrecording.settings.Settings;
import com.cyletor.screenrecording.utilities.ResolutionHelper;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        RecordingManager.sInstance = null;
    }

    /**
     * Each call builds and sets up a new MainActivity, so a fragment fetched after a premium
     * change reflects that change.
     */
    static SettingsFragment settings() {
        return settingsFragment(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Picks an entry in the list dialog that the tapped preference opened. */
    static void choose(int index) {
        // The index is passed as both position and id; idle() then lets any work posted by the
        // click, such as saving the value, run.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
        idle();
    }

    /**
     * Throws ClassCastException if the preference found for that string id is not a
     * PreferenceCategory.
     */
    static int count(SettingsFragment fragment, int category) {
        return ((PreferenceCategory) fragment.findPreferenceByStringId(category)).getPreferenceCount();
    }

    @Test
    public void choicesAreSavedForTheNextRecording() {
        SettingsFragment fragment = settings();
        // These counts pin how many preferences each category shows, so adding, removing or moving
        // a preference breaks this line first.
        assertEquals(4, count(fragment, R.string.setting_category_control));
        assertEquals(5, count(fragment, R.string.setting_category_video));
        assertEquals(5, count(fragment, R.string.setting_category_camera));

        // Index 0 is the screen size with the longer side as width; index 1 is half of each side
        // rounded down to an even number, so a 1366 x 768 screen gives 682 x 384, since 683 & ~1
        // is 682.
        List<Resolution> resolutions = ResolutionHelper.getRecordingResolutionsForScreenSize(fragment.getActivity(), 2);
        Resolution screen = resolutions.get(0);
        assertTrue(screen.Width >= screen.Height);
        assertEquals(new Resolution(screen.Width / 2 & ~1, screen.Height / 2 & ~1), resolutions.get(1));
        clickPreference(fragment, Settings.RECORDING_RESOLUTION.getKey());
        choose(1);
        // Entry 1 in the resolution dialog must store the half-size resolution just computed.
        assertEquals(resolutions.get(1), Settings.getRecordingResolution(fragment.getActivity()));

        clickPreference(fragment, Settings.RECORDING_ORIENTATION.getKey());
        choose(2);
        // Entry 2 of the orientation list is stored as the text ORIENTATION_LANDSCAPE.
        assertEquals("ORIENTATION_LANDSCAPE", Settings.RECORDING_ORIENTATION.get());

        clickPreference(fragment, Settings.RECORDING_BITRATE.getKey());
        choose(3);
        // Entry 3 of the bitrate list is stored as 4000000.
        assertEquals(4000000, (int) Settings.RECORDING_BITRATE.get());

        clickPreference(fragment, Settings.SHOW_RECORDING_NOTIFICATION.getKey());
        // The tap alone leaves the setting false and opens a warning dialog, whose title is
        // checked next.
        assertFalse(Settings.SHOW_RECORDING_NOTIFICATION.get());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()
                .contentEquals(fragment.getString(R.string.setting_show_notification_warning_title)));
    }

    @Test
    public void placeholderOpensUnlockPremium() {
        SettingsFragment fragment = settings();
        Preference delay = fragment.findPreference(Settings.RECORDING_DELAY_LENGTH.getKey());
        assertTrue(delay instanceof DummyPremiumPreference);

        clickPreference(fragment, Settings.RECORDING_DELAY_LENGTH.getKey());
        Intent unlock = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(UnlockPremiumActivity.class.getName(), unlock.getComponent().getClassName());
        assertEquals(Settings.RECORDING_DELAY_LENGTH.getKey(), unlock.getStringExtra(UnlockPremiumActivity.EXTRA_PREMIUM_ITEM));
    }

    /**
     * Opens the unlock prompt as if PIP_SHAPE had been tapped; idle() runs the load callback that
     * the InterstitialAd stub posts, so the ad has loaded or failed before the test continues.
     */
    static UnlockPremiumActivity prompt() {
        Intent intent = new Intent(app(), UnlockPremiumActivity.class).putExtra(UnlockPremiumActivity.EXTRA_PREMIUM_ITEM, "PIP_SHAPE");
        UnlockPremiumActivity activity = Robolectric.buildActivity(UnlockPremiumActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Clicks a button of the most recent AlertDialog, then idles so any work posted by the click
     * runs.
     */
    static void press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void watchedAdUnlocksPremiumForSevenDays() {
        // Handed to the next load() so it succeeds instead of failing.
        InterstitialAd ad = new InterstitialAd();
        InterstitialAd.setNextLoadedAd(ad);
        UnlockPremiumActivity activity = prompt();
        press(DialogInterface.BUTTON_POSITIVE);
        // Pressing positive only shows the ad; premium stays locked until the ad is closed.
        assertFalse(Premium.isPremiumUnlocked());

        // Closing the ad must finish the prompt, toast premium_unlocked and stamp the watch time
        // as now.
        ad.dismiss();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.premium_unlocked), ShadowToast.getTextOfLatestToast());
        assertTrue(Premium.isPremiumUnlocked());
        assertTrue(System.currentTimeMillis() - Premium.AD_WATCH_TIMESTAMP.get() < TimeUnit.MINUTES.toMillis(1));

        // A new MainActivity built after the unlock shows the real ListPreference where the
        // placeholder was.
        SettingsFragment fragment = settings();
        assertTrue(fragment.findPreference(Settings.RECORDING_DELAY_LENGTH.getKey()) instanceof ListPreference);

        clickPreference(fragment, Settings.PIP_OPACITY.getKey());
        // Entry 2 of the opacity list is expected to store 0.5 and show 50 percent in its summary.
        choose(2);
        // Every row is drawn, as the list draws them when scrolled.
        ListView list = fragment.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The row is matched by comparing the adapter item with the preference object itself.
            if (list.getAdapter().getItem(i) == fragment.findPreference(Settings.PIP_OPACITY.getKey())) {
                assertEquals(fragment.getString(R.string.setting_pip_opacity_summary, "50 percent"),
                        ((TextView) row.findViewById(android.R.id.summary)).getText().toString());
            }
        }
        assertEquals(0.5f, Settings.PIP_OPACITY.get(), 0f);
    }

    @Test
    public void twoFailedLoadsGiveShorterPremium() {
        // No ad was handed over, so every load fails; by the time prompt() returns, both attempts
        // have run, since idle() also runs tasks posted during it.
        UnlockPremiumActivity activity = prompt();
        assertEquals(2, activity.mAdLoadAttempts);
        press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.load_ad_failed), ShadowToast.getTextOfLatestToast());
        // Failed loads still give premium, but back-date the stamp about six days; as
        // lapsedPremiumShowsWarning treats a stamp more than seven days old as lapsed, this leaves
        // about one day.
        long age = System.currentTimeMillis() - Premium.AD_WATCH_TIMESTAMP.get();
        // For example, a stamp exactly six days back is 518,400,000 ms old, which passes; the
        // extra minute allows for the time the test takes.
        assertTrue(age >= TimeUnit.DAYS.toMillis(6) && age < TimeUnit.DAYS.toMillis(6) + TimeUnit.MINUTES.toMillis(1));
        assertTrue(Premium.isPremiumUnlocked());
    }

    @Test
    public void laterClosesWithoutPremium() {
        InterstitialAd.setNextLoadedAd(new InterstitialAd());
        UnlockPremiumActivity activity = prompt();
        // Negative closes the prompt and leaves premium locked even with an ad ready.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertFalse(Premium.isPremiumUnlocked());
    }

    @Test
    public void lapsedPremiumShowsWarning() {
        // Seven days and one second back, just past the span that counts as unlocked in these
        // tests.
        Premium.AD_WATCH_TIMESTAMP.set(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7) - 1000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        // When premium has lapsed, only tab 1 gets an icon and the UNLOCK_PREMIUM summary changes
        // to the watch-again text.
        assertNull(tabs.getTabAt(0).getIcon());
        assertNotNull(tabs.getTabAt(1).getIcon());
        assertEquals(activity.getString(R.string.setting_dummy_watch_ad_again_summary),
                settingsFragment(activity).findPreference("UNLOCK_PREMIUM").getSummary().toString());
    }

    @Test
    public void premiumChangeRecreatesMainActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity before = controller.get();
        controller.pause();
        Premium.AD_WATCH_TIMESTAMP.set(System.currentTimeMillis());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNotSame(before, controller.get());
    }
}
