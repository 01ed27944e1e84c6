/*
 * Declares every persisted app setting as a static typed object with a key and a default, and
 * derives values from them. Class initialization reads the legacy SharedPreferences file named by
 * LEGACY_TAG to seed the audio and orientation defaults, and it resolves the default storage
 * directory. So ScreenRecordingApp.getInstance() must already return a context when Settings is
 * first used. getRecordingResolution turns stored JSON into a Resolution, with a device fallback,
 * and getRecordingSettingMatrix folds several flags into one decimal number.
 */
package com.cyletor.screenrecording.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyletor.screenrecording.ScreenRecordingApp;
import com.cyletor.screenrecording.data.Orientation;
import com.cyletor.screenrecording.data.Resolution;
import com.cyletor.screenrecording.utilities.FileUtilities;
import com.cyletor.screenrecording.utilities.ResolutionHelper;

import java.lang.reflect.Type;

public class Settings {

    /**
     * The legacy tag is both the SharedPreferences file name and the prefix of each legacy key.
     */
    public static final String LEGACY_TAG = "com.cyletor.screenrecording.MainActivity";
    public static final String LEGACY_ORIENTATION_KEY = LEGACY_TAG + ".ORIENTATION_KEY";
    public static final String LEGACY_RESOLUTION_KEY = LEGACY_TAG + ".RESOLUTION_KEY";
    public static final String LEGACY_RECORD_AUDIO_KEY = LEGACY_TAG + ".RECORD_AUDIO_KEY";

    /**
     * Evaluated once at class load, so the legacy audio choice only becomes the default, and a
     * stored RECORD_AUDIO value wins over it.
     */
    public static final BooleanSetting RECORD_AUDIO = new BooleanSetting("RECORD_AUDIO", getLegacyRecordWithAudioSetting());
    /**
     * A null default means no stored JSON, which makes getRecordingResolution use the device
     * fallback.
     */
    public static final StringSetting RECORDING_RESOLUTION = new StringSetting("RECORDING_RESOLUTION", null);
    public static final StringSetting RECORDING_ORIENTATION = new StringSetting("RECORDING_ORIENTATION", getLegacyOrienationSetting());
    /**
     * Numeric settings take their defaults as strings.
     */
    public static final IntegerSetting RECORDING_BITRATE = new IntegerSetting("RECORDING_BITRATE", "10000000");
    /**
     * Computing this default also creates the default directory on disk.
     */
    public static final StringSetting STORAGE_LOCATION = new StringSetting("STORAGE_LOCATION", FileUtilities.GetDefaultStorageDirectory().getAbsolutePath());

    public static final BooleanSetting ENABLE_PIP = new BooleanSetting("ENABLE_PIP", Boolean.FALSE);
    public static final BooleanSetting ADJUST_CAMERA_WHILE_RECORDING = new BooleanSetting("ADJUST_CAMERA_WHILE_RECORDING", Boolean.FALSE);
    public static final IntegerSetting CAMERA_FACING = new IntegerSetting("CAMERA_FACING", Integer.toString(Camera.CameraInfo.CAMERA_FACING_FRONT));

    public static final FloatSetting PIP_OPACITY = new FloatSetting("PIP_OPACITY", "1.0");
    public static final StringSetting PIP_SHAPE = new StringSetting("PIP_SHAPE", "rectangle");

    public static final FloatSetting PIP_SIZE_LANDSCAPE = new FloatSetting("PIP_SIZE_LANDSCAPE", "0.25");
    public static final FloatSetting PIP_X_LANDSCAPE = new FloatSetting("PIP_X_LANDSCAPE", "0.0");
    public static final FloatSetting PIP_Y_LANDSCAPE = new FloatSetting("PIP_Y_LANDSCAPE", "0.0");

    public static final FloatSetting PIP_SIZE_PORTRAIT = new FloatSetting("PIP_SIZE_PORTRAIT", "0.25");
    public static final FloatSetting PIP_X_PORTRAIT = new FloatSetting("PIP_X_PORTRAIT", "0.0");
    public static final FloatSetting PIP_Y_PORTRAIT = new FloatSetting("PIP_Y_PORTRAIT", "0.0");

    public static final BooleanSetting SHOW_RECORDING_NOTIFICATION = new BooleanSetting("SHOW_RECORDING_NOTIFICATION", Boolean.TRUE);
    public static final LongSetting RECORDING_DELAY_LENGTH = new LongSetting("RECORDING_DELAY_LENGTH", "0");
    public static final BooleanSetting STOP_RECORDING_WITH_SCREEN_OFF = new BooleanSetting("STOP_RECORDING_WITH_SCREEN_OFF", Boolean.FALSE);

    /**
     * Returns Orientation.ORIENTATION_CURRENT when the legacy file has no orientation entry.
     */
    public static String getLegacyOrienationSetting() {
        Context context = ScreenRecordingApp.getInstance();
        SharedPreferences preferences = context.getSharedPreferences(LEGACY_TAG, Context.MODE_PRIVATE);
        return preferences.getString(LEGACY_ORIENTATION_KEY, Orientation.ORIENTATION_CURRENT);
    }

    public static boolean getLegacyRecordWithAudioSetting() {
        Context context = ScreenRecordingApp.getInstance();
        SharedPreferences preferences = context.getSharedPreferences(LEGACY_TAG, Context.MODE_PRIVATE);
        return preferences.getBoolean(LEGACY_RECORD_AUDIO_KEY, false);
    }

    /**
     * The fallback is computed on every call, even when the stored JSON parses. A parse exception
     * is printed and swallowed, and a null result from Gson also yields the fallback.
     */
    public static Resolution getRecordingResolution(Activity activity) {
        Resolution fallbackResolution = ResolutionHelper.getDefaultRecordingResolution(activity);
        String resJson = Settings.RECORDING_RESOLUTION.get();
        Resolution result = null;
        if (resJson != null) {
            try {
                // The anonymous TypeToken subclass captures Resolution as the target type for
                // Gson.
                Type type = new TypeToken<Resolution>() {
                }.getType();
                Gson gson = new Gson();
                result = gson.fromJson(resJson, type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (result == null) {
            result = fallbackResolution;
        }
        return result;
    }

    /**
     * Each flag adds 7 when on or 1 when off at its own decimal place, from millions down to
     * hundreds, and then the delay value is added. Example: PIP off, audio on, notification on,
     * screen-off stop off, default storage and delay 0 give 1000000 + 700000 + 70000 + 1000 + 700
     * = 1771700.
     */
    public static long getRecordingSettingMatrix() {
        long matrixNumber = 0;
        matrixNumber += Settings.ENABLE_PIP.get() ? 7000000 : 1000000;
        matrixNumber += Settings.RECORD_AUDIO.get() ? 700000 : 100000;
        matrixNumber += Settings.SHOW_RECORDING_NOTIFICATION.get() ? 70000 : 10000;
        matrixNumber += Settings.STOP_RECORDING_WITH_SCREEN_OFF.get() ? 7000 : 1000;
        matrixNumber += usingDefaultStorageLocation() ? 700 : 100;
        matrixNumber += Settings.RECORDING_DELAY_LENGTH.get();
        return matrixNumber;
    }

    public static boolean usingDefaultStorageLocation() {
        // Compares the stored path text with the default path, and TextUtils.equals treats two
        // nulls as equal.
        return TextUtils.equals(Settings.STORAGE_LOCATION.get(), FileUtilities.GetDefaultStorageDirectory().getPath());
    }

}
