/*
 * Robolectric tests for the camera overlay: opening camera settings from the settings tab,
 * dragging the overlay, double-tapping to switch cameras, saving, and refusals. setUp resets the
 * static recording state, records an ad watch as just now, grants the camera and overlay
 * permissions, registers a back and a front camera and launches MainActivity. A shadow that makes
 * the back camera throw on open checks that a failed switch keeps the overlay working.
 */
package com.cyletor.screenrecording;

import static com.cyletor.screenrecording.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.cyletor.screenrecording.camera.CameraSettingsActivity;
import com.cyletor.screenrecording.premium.Premium;
import com.cyletor.screenrecording.settings.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {
    MainActivity main;

    @Before
    public void setUp() {
        // Static state survives between tests, so the manager and recording flag are reset before
        // each one.
        RecordingManager.sInstance = null;
        RecordingService.sRecording = false;
        Premium.AD_WATCH_TIMESTAMP.set(System.currentTimeMillis());
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        ShadowSettings.setCanDrawOverlays(true);
        // Each camera is registered under the id equal to its facing constant, so the overlay can
        // open either one.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * A single-pointer event at (50, 50), with the down time and event time both equal to time.
     */
    static MotionEvent touch(long time, int action) {
        return MotionEvent.obtain(time, time, action, 50, 50, 0);
    }

    @Test
    public void overlayMovesSwitchesCameraAndSaves() {
        // The preference first routes through GetPermissionsActivity, which then starts the real
        // target.
        clickPreference(settingsFragment(main), "CAMERA_SETTINGS_PREFERENCE");
        Intent permissions = shadowOf(main).getNextStartedActivity();
        assertEquals(GetPermissionsActivity.class.getName(), permissions.getComponent().getClassName());
        GetPermissionsActivity trampoline = Robolectric.buildActivity(GetPermissionsActivity.class, permissions).setup().get();
        Intent target = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(CameraSettingsActivity.class.getName(), target.getComponent().getClassName());

        CameraSettingsActivity activity = Robolectric.buildActivity(CameraSettingsActivity.class, target).setup().get();
        // A null controller argument to runService gives the overlay service the test inspects.
        PIPOverlayService overlay = runService(PIPOverlayService.class, null).get();
        assertTrue(overlay.cardView.isAttachedToWindow());
        assertEquals(activity.getString(R.string.camera_settings_guide), overlay.guideText.getText().toString());

        long t = SystemClock.uptimeMillis();
        overlay.onTouch(overlay.cardView, touch(t, MotionEvent.ACTION_DOWN));
        // Dragging from (50, 50) to (130, 90) moves the card by 80 and 40, and the new position is
        // already saved during the move.
        overlay.onTouch(overlay.cardView, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 130, 90, 0));
        assertEquals(80f, Settings.PIP_X_PORTRAIT.get(), 0.5f);
        assertEquals(40f, Settings.PIP_Y_PORTRAIT.get(), 0.5f);
        overlay.onTouch(overlay.cardView, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 130, 90, 0));

        // The overlay starts on the front camera; a down, an up 50 ms later and a second down at
        // 150 ms count as a double tap and switch to the back.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, (int) Settings.CAMERA_FACING.get());
        t += 1000;
        overlay.onTouch(overlay.cardView, touch(t, MotionEvent.ACTION_DOWN));
        overlay.onTouch(overlay.cardView, touch(t + 50, MotionEvent.ACTION_UP));
        overlay.onTouch(overlay.cardView, touch(t + 150, MotionEvent.ACTION_DOWN));
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, (int) Settings.CAMERA_FACING.get());

        // Saving from the overlay finishes the settings activity.
        overlay.saveButton.performClick();
        assertTrue(activity.isFinishing());
    }

    /** The back camera is held by another app. */
    @Implements(Camera.class)
    public static class BackCameraBusy extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Only the back camera is busy; the front one opens through the normal shadow.
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) throw new RuntimeException("Camera in use");
            return ShadowCamera.open(cameraId);
        }
    }

    @Test
    @Config(shadows = BackCameraBusy.class)
    public void doubleTapToABusyCameraKeepsTheOverlay() {
        // Started with editing and the save button on, without going through the settings screens.
        PIPOverlayService.start(app(), true, true);
        PIPOverlayService overlay = runService(PIPOverlayService.class, null).get();
        long t = SystemClock.uptimeMillis();
        overlay.onTouch(overlay.cardView, touch(t, MotionEvent.ACTION_DOWN));
        overlay.onTouch(overlay.cardView, touch(t + 50, MotionEvent.ACTION_UP));
        overlay.onTouch(overlay.cardView, touch(t + 150, MotionEvent.ACTION_DOWN));
        // The double tap tries the busy back camera and shows the failure toast.
        assertEquals(app().getString(R.string.failed_to_acquire_camera), ShadowToast.getTextOfLatestToast());

        overlay.onTouch(overlay.cardView, touch(t + 200, MotionEvent.ACTION_UP));
        // Started 800 ms after the last up, so this down begins a drag, not another tap; the card
        // must still move and stay attached.
        overlay.onTouch(overlay.cardView, touch(t + 1000, MotionEvent.ACTION_DOWN));
        overlay.onTouch(overlay.cardView, MotionEvent.obtain(t + 1000, t + 1020, MotionEvent.ACTION_MOVE, 130, 90, 0));
        assertEquals(80f, Settings.PIP_X_PORTRAIT.get(), 0.5f);
        assertTrue(overlay.cardView.isAttachedToWindow());
    }

    @Test
    public void refusedWhileRecording() {
        // With a recording running, the preference only shows a toast and starts no activity.
        RecordingService.sRecording = true;
        clickPreference(settingsFragment(main), "CAMERA_SETTINGS_PREFERENCE");
        assertEquals(main.getString(R.string.cant_change_camera_settings_while_recording), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
