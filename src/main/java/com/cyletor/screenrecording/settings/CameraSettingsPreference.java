/*
 * Turns a dialog-style settings row into a launcher. Showing its dialog starts the camera settings
 * screen instead, unless a recording is running, in which case it only shows a toast. Nothing
 * happens if the owning activity is finishing or destroyed.
 */
package com.cyletor.screenrecording.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.provider.Settings;

import com.cyletor.screenrecording.GetPermissionsActivity;
import com.cyletor.screenrecording.R;
import com.cyletor.screenrecording.RecordingService;
import com.cyletor.screenrecording.camera.CameraSettingsActivity;
import com.cyletor.screenrecording.utilities.Toasts;

public class CameraSettingsPreference extends DialogPreference {

    public Activity mActivity;
    public String mKey;

    public CameraSettingsPreference(Activity parent, String key) {
        super(parent);
        mActivity = parent;
        mKey = key;
    }

    @Override
    public String getKey() {
        // Returns the key given to the constructor, which is the key this row reports.
        return mKey;
    }

    @Override
    public void showDialog(Bundle state) {
        if (mActivity != null && !mActivity.isFinishing() && !mActivity.isDestroyed()) {
            if (RecordingService.IsRecording()) {
                Toasts.showToast(R.string.cant_change_camera_settings_while_recording);
            } else {
                Intent startCameraSettings = new Intent(mActivity, CameraSettingsActivity.class);
                // The camera settings intent is not started directly. It is handed to
                // GetPermissionsActivity's launch intent together with the camera and overlay
                // permission names.
                mActivity.startActivity(GetPermissionsActivity.getActivityLaunchIntent(mActivity, startCameraSettings, Manifest.permission.CAMERA, Settings.ACTION_MANAGE_OVERLAY_PERMISSION));
            }
        }
    }
}
