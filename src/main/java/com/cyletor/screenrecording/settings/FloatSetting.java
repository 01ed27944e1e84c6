/*
 * Wraps one float stored as a string in the default shared preferences. It builds a list
 * preference whose summary places the chosen entry's label inside the opacity summary text.
 * Reading parses the stored string, or the default string when none is stored. getEntryForValue
 * uses listPreference, so getPreference must run before it or before onPreferenceChange.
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
import com.cyletor.screenrecording.utilities.Logg;

public class FloatSetting implements Preference.OnPreferenceChangeListener {
    public final String key;
    public ListPreference listPreference;
    public final String defaultValue;

    public FloatSetting(String key, String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public float get() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScreenRecordingApp.getInstance());
        return Float.parseFloat(prefs.getString(key, defaultValue));
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Returns the label at the same index as the matching value. For example, values {"0.5","1.0"}
     * with entries {"Half","Full"} map "1.0" to "Full". With no match, the index ends at the array
     * length and the lookup throws.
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
        // The value is Float.toString of the parsed float. A stored "1" therefore becomes "1.0",
        // and it matches only an entry value written that way.
        listPreference.setValue(Float.toString(get()));
        listPreference.setSummary(ScreenRecordingApp.getInstance().getString(R.string.setting_pip_opacity_summary, getEntryForValue(Float.toString(get()))));
        listPreference.setOnPreferenceChangeListener(this);

        return listPreference;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Logg.d("onPreferenceChange 1 - %s", newValue);
        preference.setSummary(ScreenRecordingApp.getInstance().getString(R.string.setting_pip_opacity_summary, getEntryForValue((CharSequence) newValue)));
        // Returning true lets the preference store the new value under its key.
        return true;
    }

    public void setValue(float value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScreenRecordingApp.getInstance());
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(getKey(), Float.toString(value));
        // commit() writes before returning, unlike apply() in BooleanSetting.
        edit.commit();
    }
}
