/*
 * Wraps one long stored as a string in the default shared preferences; Premium keeps its ad-watch
 * timestamp in one. It can also build a list preference whose summary wraps the chosen entry's
 * label in the recording-delay text, and the summary updates on each change. getEntryForValue
 * works only after getPreference has set listPreference.
 */
package com.cyletor.screenrecording.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.cyletor.screenrecording.R;
import com.cyletor.screenrecording.ScreenRecordingApp;

public class LongSetting implements Preference.OnPreferenceChangeListener {
    public final String key;
    public ListPreference listPreference;
    public final String defaultValue;

    public LongSetting(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public Long get() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScreenRecordingApp.getInstance());
        // With nothing stored, the default string is parsed, so AD_WATCH_TIMESTAMP reads 0 until
        // it is set. A non-numeric string throws NumberFormatException.
        return Long.parseLong(prefs.getString(key, defaultValue));
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Walks entryValues to find the index of value and returns the label at that index. An
     * unmatched value runs the index past the end and throws.
     */
    public CharSequence getEntryForValue(CharSequence value) {
        CharSequence result;
        CharSequence[] entryValues = listPreference.getEntryValues();

        int index = 0;
        for (CharSequence entryValue : entryValues) {
            if (TextUtils.equals(entryValue, value)) {
                break;
            }
            ++index;
        }

        result = listPreference.getEntries()[index];
        return result;
    }

    public String getKey() {
        return key;
    }

    public ListPreference getPreference(Context context, String title, CharSequence[] entries, CharSequence[] entryValues) {
        listPreference = new ListPreference(context);
        listPreference.setKey(getKey());
        listPreference.setTitle(title);
        listPreference.setEntries(entries);
        listPreference.setEntryValues(entryValues);
        // Long.toString gives plain digits, for example 3000, so entry values must be written the
        // same way to match.
        listPreference.setValue(Long.toString(get()));
        listPreference.setSummary(ScreenRecordingApp.getInstance().getString(R.string.setting_recording_delay_summary, listPreference.getEntry()));
        listPreference.setOnPreferenceChangeListener(this);

        return listPreference;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        preference.setSummary(ScreenRecordingApp.getInstance().getString(R.string.setting_recording_delay_summary, getEntryForValue((CharSequence) newValue)));
        return true;
    }

    public void set(long value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScreenRecordingApp.getInstance());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, Long.toString(value));
        // commit() writes before returning, so a timestamp set just before UnlockPremiumActivity
        // calls finish() is already saved.
        edit.commit();
    }
}
