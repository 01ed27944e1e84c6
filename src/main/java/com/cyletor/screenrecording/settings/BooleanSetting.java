/*
 * Wraps one boolean stored in the app's default shared preferences under a fixed key, with a
 * default used when nothing is stored. It can build a checkbox preference bound to the same key.
 * As a checked-change listener, it writes each toggle straight to storage.
 */
package com.cyletor.screenrecording.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import com.cyletor.screenrecording.ScreenRecordingApp;

public class BooleanSetting implements CompoundButton.OnCheckedChangeListener {

    public final String key;
    public final boolean defaultValue;

    public BooleanSetting(String key, Boolean defaultValue) {
        this.key = key;
        // The Boolean parameter is unboxed here, so passing null throws.
        this.defaultValue = defaultValue;
    }

    public Boolean get() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScreenRecordingApp.getInstance());
        return prefs.getBoolean(key, defaultValue);
    }

    public boolean getDefaultValue() {
        return defaultValue;
    }

    public String getKey() {
        return key;
    }

    public CheckBoxPreference getPreference(Context context, String title, String summary) {
        CheckBoxPreference pref = new CheckBoxPreference(context);
        pref.setKey(getKey());
        pref.setTitle(title);
        pref.setSummary(summary);
        // This default only seeds the checkbox. get() applies the same default itself, so both
        // agree before anything is saved.
        pref.setDefaultValue(getDefaultValue());
        pref.setOrder(1);
        return pref;
    }

    public void set(Boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ScreenRecordingApp.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        // apply() writes to disk in the background, but get() in the same process sees the new
        // value at once.
        editor.apply();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        set(b);
    }
}
