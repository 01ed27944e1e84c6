/*
 * Wraps one integer stored as a string in the default shared preferences. It builds a list
 * preference whose summary shows the chosen entry's label. Reading parses the stored string, or
 * the default when nothing is stored, so a non-numeric string throws NumberFormatException.
 * getEntryForValue needs the listPreference created by getPreference.
 */
package com.cyletor.screenrecording.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.cyletor.screenrecording.ScreenRecordingApp;

public class IntegerSetting implements Preference.OnPreferenceChangeListener {
    public final String key;
    public ListPreference listPreference;
    public final String defaultValue;

    public IntegerSetting(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public Integer get() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScreenRecordingApp.getInstance());
        return Integer.parseInt(prefs.getString(key, defaultValue));
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Finds the index of value in entryValues and returns the label at that index. A value with no
     * match runs the index past the end, and the entries lookup throws.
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

    public ListPreference getPreference(Context context, String title, String summary, CharSequence[] entries, CharSequence[] entryValues) {
        listPreference = new ListPreference(context);
        listPreference.setKey(getKey());
        listPreference.setTitle(title);
        // This summary is replaced a few lines later by the current entry's label.
        listPreference.setSummary(summary);
        listPreference.setEntries(entries);
        listPreference.setEntryValues(entryValues);
        listPreference.setValue(Integer.toString(get()));
        // getEntry() looks up the label for the value just set, so setValue must come first. With
        // no matching entry value, getEntry() gives null.
        listPreference.setSummary(listPreference.getEntry());
        listPreference.setOnPreferenceChangeListener(this);

        listPreference.getEntry();

        return listPreference;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        preference.setSummary(getEntryForValue((CharSequence) newValue));
        return true;
    }

    public void setValue(Integer value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScreenRecordingApp.getInstance());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(getKey(), Integer.toString(value));
        // commit() writes synchronously before returning.
        edit.commit();
    }
}
