/*
 * Binds one string preference key and default to the app's default SharedPreferences, and builds a
 * ListPreference whose summary shows the label of the chosen value. getPreference stores the built
 * ListPreference in the preference field, and both getEntryForValue and onPreferenceChange read
 * that field, so getPreference must run first.
 */
package com.cyletor.screenrecording.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.cyletor.screenrecording.ScreenRecordingApp;

public class StringSetting implements ListPreference.OnPreferenceChangeListener {

    public final String key;
    public final String defaultValue;
    public ListPreference preference;


    public StringSetting(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    /**
     * Reads the default SharedPreferences on each call and returns defaultValue when the key is
     * absent.
     */
    public String get() {
        return PreferenceManager.getDefaultSharedPreferences(ScreenRecordingApp.getInstance()).getString(key, defaultValue);
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Finds the position of value among the entry values and returns the entry at that position.
     * Example: values [a, b] with value b give entry 1, and an unmatched value leaves index 0 and
     * returns the first entry.
     */
    public CharSequence getEntryForValue(CharSequence value) {
        int index = 0;
        int count = 0;
        for (CharSequence entryValue : preference.getEntryValues()) {
            if (TextUtils.equals(entryValue, value)) {
                index = count;
                break;
            }
            count++;
        }
        return preference.getEntries()[index];
    }

    public String getKey() {
        return key;
    }

    public ListPreference getPreference(Context context, String title, String description, CharSequence[] entries, CharSequence[] entryValues) {
        preference = new ListPreference(context);
        preference.setKey(getKey());
        preference.setTitle(title);
        preference.setSummary(description);
        preference.setEntries(entries);
        preference.setEntryValues(entryValues);
        preference.setValue(get());
        // Replaces the description set above with the label of the stored value.
        preference.setSummary(getEntryForValue(get()));
        preference.setOnPreferenceChangeListener(this);

        preference.getEntry();
        return preference;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        CharSequence match = getEntryForValue((CharSequence) newValue);
        preference.setSummary(match);
        return true;
    }
}
