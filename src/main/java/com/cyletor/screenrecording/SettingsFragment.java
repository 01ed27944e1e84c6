/*
 * Builds the settings screen in code on top of a preference XML. onCreate finds the three
 * categories the XML declares and fills them with preferences produced by Settings objects. When
 * premium is unlocked it adds working preferences; otherwise it adds DummyPremiumPreference
 * placeholders with the same keys and titles. The helper methods build list preferences from
 * parallel title and value lists, where title i labels value i. The fragment listens to a few
 * checkboxes and warns when the recording notification is turned off.
 */
package com.cyletor.screenrecording;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.cyletor.screenrecording.data.Orientation;
import com.cyletor.screenrecording.data.Resolution;
import com.cyletor.screenrecording.preferences.PreferenceFragment;
import com.cyletor.screenrecording.premium.Premium;
import com.cyletor.screenrecording.settings.CameraSettingsPreference;
import com.cyletor.screenrecording.settings.DummyPremiumPreference;
import com.cyletor.screenrecording.settings.Settings;
import com.cyletor.screenrecording.settings.StringSetting;
import com.cyletor.screenrecording.utilities.FileUtilities;
import com.cyletor.screenrecording.utilities.ResolutionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    /**
     * Saved recording resolution, read each time resolutionPreference runs and used only to choose
     * which list entry starts selected.
     */
    public Resolution mResolution;

    /**
     * Casts the preference keyed by the given string resource to whatever type the caller assigns.
     * The cast is unchecked, so a type mismatch shows up as a ClassCastException at the caller,
     * and a missing key yields null.
     */
    public final <T> T findPreferenceByStringId(int id) {
        return (T) findPreference(getString(id));
    }

    public final Preference adjustCameraPreference() {
        return Settings.ADJUST_CAMERA_WHILE_RECORDING.getPreference(getActivity(),
                getString(R.string.setting_adjust_camera_while_recording_title),
                getString(R.string.setting_adjust_camera_while_recording_summary));
    }

    /**
     * Entry i of titles labels entry i of values, stored in bits per second, so picking "10 Mbps"
     * stores "10000000". A new option must be added to both lists at the same position.
     */
    public final Preference bitratePreference() {
        List<String> titles = new ArrayList<>();
        List<String> values = new ArrayList<>();

        titles.add("10 Mbps");
        titles.add("8 Mbps");
        titles.add("6 Mbps");
        titles.add("4 Mbps");
        titles.add("2 Mbps");

        values.add("10000000");
        values.add("8000000");
        values.add("6000000");
        values.add("4000000");
        values.add("2000000");

        String[] vTitles = titles.toArray(new String[titles.size()]);
        String[] vValues = values.toArray(new String[values.size()]);

        return Settings.RECORDING_BITRATE.getPreference(getActivity(),
                getString(R.string.setting_recording_bitrate_title),
                "", vTitles, vValues);
    }

    /**
     * The first label names the orientation the device has while this screen is built: a portrait
     * configuration shows the portrait name, and any other configuration shows landscape. Its
     * stored value is still ORIENTATION_CURRENT, not the resolved orientation.
     */
    public final Preference orientationPreference() {
        Configuration config = getResources().getConfiguration();

        List<String> titles = new ArrayList<>();
        List<String> values = new ArrayList<>();

        final String portrait = getString(R.string.portrait);
        final String landscape = getString(R.string.landscape);

        titles.add(getString(R.string.orientation_current_format, config.orientation == Configuration.ORIENTATION_PORTRAIT ? portrait : landscape));
        titles.add(portrait);
        titles.add(landscape);

        values.add(Orientation.ORIENTATION_CURRENT);
        values.add(Orientation.ORIENTATION_PORTRAIT);
        values.add(Orientation.ORIENTATION_LANDSCAPE);

        String[] vTitles = titles.toArray(new String[titles.size()]);
        String[] vValues = values.toArray(new String[values.size()]);
        return Settings.RECORDING_ORIENTATION.getPreference(getActivity(),
                getString(R.string.setting_recording_orientation_title),
                "", vTitles, vValues);
    }

    public final Preference pipEnablePreference() {
        return Settings.ENABLE_PIP.getPreference(getActivity(),
                getString(R.string.setting_pip_enable_title),
                "");
    }

    /**
     * Lists the resolutions ResolutionHelper returns, storing each as its Gson JSON text so the
     * value can be read back as a Resolution. The entry equal to the saved resolution is
     * preselected; when none matches, defaultIndex stays 0 and the first entry is chosen.
     */
    public final Preference resolutionPreference() {
        mResolution = Settings.getRecordingResolution(getActivity());

        List<String> titles = new ArrayList<>();
        List<String> values = new ArrayList<>();

        List<Resolution> resolutions = ResolutionHelper.getRecordingResolutionsForScreenSize(getActivity(), 2);

        int i = 0;
        int defaultIndex = 0;

        for (Resolution r : resolutions) {
            titles.add(r.getName());
            values.add(new Gson().toJson(r));

            // Objects.equals tolerates a null saved resolution and relies on Resolution's equals.
            // With duplicate matches the last one wins.
            if (Objects.equals(r, mResolution)) {
                defaultIndex = i;
            }

            i++;
        }

        String[] vTitles = titles.toArray(new String[titles.size()]);
        String[] vValues = values.toArray(new String[values.size()]);

        StringSetting resolutionSetting = Settings.RECORDING_RESOLUTION;
        ListPreference lpp = resolutionSetting.getPreference(getActivity(),
                getString(R.string.setting_recording_resolution_title),
                "", vTitles, vValues);
        // setValueIndex sets the preference's value to that entry. The summary passed above is
        // empty, so it is filled here with the title matching that value.
        lpp.setValueIndex(defaultIndex);
        lpp.setSummary(resolutionSetting.getEntryForValue(lpp.getValue()));
        return lpp;
    }

    /**
     * Internal storage comes first, then one "SD Card" entry for each path from FileUtilities,
     * pointing at a ScreenRecordings folder on that card; /mnt/sd is stored as
     * /mnt/sd/ScreenRecordings. With several cards the titles repeat and only the stored paths
     * differ.
     */
    public final Preference storagePreference() {
        List<String> titles = new ArrayList<>();
        List<String> values = new ArrayList<>();

        titles.add("Internal Storage");
        values.add(FileUtilities.GetDefaultStorageDirectory().getAbsolutePath());

        List<String> sdcards = FileUtilities.getSDCardPaths();
        for (String s : sdcards) {
            titles.add("SD Card");
            values.add(String.format(Locale.US, "%s/ScreenRecordings", s));
        }

        return Settings.STORAGE_LOCATION.getPreference(getActivity(),
                getString(R.string.setting_storage_location_title), "",
                titles.toArray(new String[titles.size()]), values.toArray(new String[values.size()]));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The XML must declare the three categories under the keys named by these string
        // resources. Otherwise findPreference returns null and the setOrderingAsAdded calls below
        // throw.
        addPreferencesFromResource(R.xml.settings);

        PreferenceCategory recordingControlCategory = findPreferenceByStringId(R.string.setting_category_control);
        // Entries without an explicit order appear in the order addPreference is called, so the
        // call sequence below sets the on-screen order.
        recordingControlCategory.setOrderingAsAdded(true);

        PreferenceCategory videoCategory = findPreferenceByStringId(R.string.setting_category_video);
        videoCategory.setOrderingAsAdded(true);

        PreferenceCategory pipCategory = findPreferenceByStringId(R.string.setting_category_camera);
        pipCategory.setOrderingAsAdded(true);

        // shouldn't need to be premium for this to show
        if (!Premium.isPremiumUnlocked()) {
            // Shown only to users without premium, as the first control entry, keyed
            // "UNLOCK_PREMIUM". Users who had premium before see another summary and a warning
            // icon.
            DialogPreference dummyPreference = new DummyPremiumPreference((AppCompatActivity)getActivity(), "UNLOCK_PREMIUM");
            dummyPreference.setTitle(R.string.setting_dummy_watch_ad_title);
            dummyPreference.setSummary(Premium.wasPremiumPreviouslyUnlocked() ? R.string.setting_dummy_watch_ad_again_summary : R.string.setting_dummy_watch_ad_summary);

            if (Premium.wasPremiumPreviouslyUnlocked()) {
                dummyPreference.setIcon(R.drawable.ic_warning_white_18dp);
            }

            recordingControlCategory.addPreference(dummyPreference);
        }

        // Added for every user. Listening here lets onPreferenceChange warn when it is switched
        // off.
        CheckBoxPreference showNotification = Settings.SHOW_RECORDING_NOTIFICATION.getPreference(getActivity()
                , getString(R.string.setting_show_notification_title),
                getString(R.string.setting_show_notification_summary));
        showNotification.setOnPreferenceChangeListener(this);

        recordingControlCategory.addPreference(showNotification);

        // Premium users get the working delay, screen-off and storage preferences. The else branch
        // adds placeholders with the same keys and titles in the same categories.
        if (Premium.isPremiumUnlocked()) {

            recordingControlCategory.addPreference(Settings.RECORDING_DELAY_LENGTH.getPreference(getActivity(),
                    getString(R.string.setting_recording_delay_title),
                    getResources().getStringArray(R.array.recording_delay_entries),
                    getResources().getStringArray(R.array.recording_delay_entry_values)));

            CheckBoxPreference stopRecordingWithScreenOff = Settings.STOP_RECORDING_WITH_SCREEN_OFF.getPreference(getActivity(),
                    getString(R.string.setting_stop_recording_with_screen_off_title),
                    getString(R.string.setting_stop_recording_with_screen_off_summary));
            stopRecordingWithScreenOff.setOnPreferenceChangeListener(this);
            recordingControlCategory.addPreference(stopRecordingWithScreenOff);

            videoCategory.addPreference(storagePreference());
        } else {
            DialogPreference dummyPreference = new DummyPremiumPreference((AppCompatActivity)getActivity(), Settings.RECORDING_DELAY_LENGTH.getKey());
            dummyPreference.setTitle(R.string.setting_recording_delay_title);
            dummyPreference.setSummary(R.string.setting_recording_delay_summary_dummy);

            recordingControlCategory.addPreference(dummyPreference);

            dummyPreference = new DummyPremiumPreference((AppCompatActivity)getActivity(), Settings.STOP_RECORDING_WITH_SCREEN_OFF.getKey());
            dummyPreference.setTitle(R.string.setting_stop_recording_with_screen_off_title);
            dummyPreference.setSummary(R.string.setting_stop_recording_with_screen_off_summary);

            recordingControlCategory.addPreference(dummyPreference);

            dummyPreference = new DummyPremiumPreference((AppCompatActivity)getActivity(), Settings.STORAGE_LOCATION.getKey());
            dummyPreference.setTitle(R.string.setting_storage_location_title);
            dummyPreference.setSummary(R.string.setting_storage_location_summary_dummy);

            videoCategory.addPreference(dummyPreference);
        }

        // show or hide pip preferences...
        if (Premium.isPremiumUnlocked()) {

            // Premium users get five camera entries: shape, opacity, adjust while recording,
            // camera settings and the enable switch. The else branch mirrors them in the same
            // order with placeholders using the same keys, including the literal
            // "CAMERA_SETTINGS_PREFERENCE".
            pipCategory.addPreference(Settings.PIP_SHAPE.getPreference(getActivity(),
                    getString(R.string.setting_pip_shape_title),
                    getString(R.string.setting_pip_shape_summary),
                    getResources().getStringArray(R.array.pip_shape_entries),
                    getResources().getStringArray(R.array.pip_shape_entry_values)));

            pipCategory.addPreference(Settings.PIP_OPACITY.getPreference(getActivity(),
                    getString(R.string.setting_pip_opacity_title),
                    getResources().getStringArray(R.array.pip_opacity_entries),
                    getResources().getStringArray(R.array.pip_opacity_entry_values)));

            pipCategory.addPreference(adjustCameraPreference());

            Preference cameraSettings = new CameraSettingsPreference(getActivity(), "CAMERA_SETTINGS_PREFERENCE");
            cameraSettings.setTitle(R.string.setting_camera_settings_title);
            cameraSettings.setSummary(R.string.setting_camera_settings_summary);

            pipCategory.addPreference(cameraSettings);

            pipCategory.addPreference(pipEnablePreference());
        } else {
            DialogPreference dummyPreference = new DummyPremiumPreference((AppCompatActivity)getActivity(), Settings.PIP_SHAPE.getKey());
            dummyPreference.setTitle(R.string.setting_pip_shape_title);

            pipCategory.addPreference(dummyPreference);

            dummyPreference = new DummyPremiumPreference((AppCompatActivity)getActivity(), Settings.PIP_OPACITY.getKey());
            dummyPreference.setTitle(R.string.setting_pip_opacity_title);

            pipCategory.addPreference(dummyPreference);

            dummyPreference = new DummyPremiumPreference((AppCompatActivity)getActivity(), Settings.ADJUST_CAMERA_WHILE_RECORDING.getKey());
            dummyPreference.setTitle(R.string.setting_adjust_camera_while_recording_title);
            dummyPreference.setSummary(R.string.setting_adjust_camera_while_recording_summary);

            pipCategory.addPreference(dummyPreference);

            dummyPreference = new DummyPremiumPreference((AppCompatActivity)getActivity(), "CAMERA_SETTINGS_PREFERENCE");
            dummyPreference.setTitle(R.string.setting_camera_settings_title);
            dummyPreference.setSummary(R.string.setting_camera_settings_summary);

            pipCategory.addPreference(dummyPreference);

            dummyPreference = new DummyPremiumPreference((AppCompatActivity)getActivity(), Settings.ENABLE_PIP.getKey());
            dummyPreference.setTitle(R.string.setting_pip_enable_title);

            pipCategory.addPreference(dummyPreference);
        }

        CheckBoxPreference recordAudio = Settings.RECORD_AUDIO.getPreference(getActivity(),
                getString(R.string.setting_record_audio_title), "");
        recordAudio.setOnPreferenceChangeListener(this);
        // An explicit order takes precedence over added-order numbering. This checkbox is sorted
        // by 4 against the numbers the other video entries get as they are added, not by when it
        // is added.
        recordAudio.setOrder(4);

        videoCategory.addPreference(recordAudio);

        videoCategory.addPreference(resolutionPreference());

        videoCategory.addPreference(orientationPreference());

        videoCategory.addPreference(bitratePreference());
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (TextUtils.equals(preference.getKey(), Settings.SHOW_RECORDING_NOTIFICATION.getKey())) {
            if (newValue instanceof Boolean) {
                if (!(Boolean) newValue) {

                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.setting_show_notification_warning_title)
                                .setMessage(R.string.setting_show_notification_warning_message)
                                .setPositiveButton(R.string.ok, null)
                                .show();
                    }
                }
            }
        }
        return true;
    }
}
