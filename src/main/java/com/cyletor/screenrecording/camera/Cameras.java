package com.cyletor.screenrecording.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.cyletor.screenrecording.ScreenRecordingApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers for the legacy android.hardware.Camera API.
 */
public class Cameras {

    /**
     * The order matters: getAvailableCamcorderProfiles keeps it, so its result runs from highest
     * to lowest quality.
     */
    public static List<Integer> CAMCORDER_PROFILES = new ArrayList<>(Arrays.asList(
            CamcorderProfile.QUALITY_1080P, 
            CamcorderProfile.QUALITY_720P, 
            CamcorderProfile.QUALITY_480P));

    /**
     * Finds a camera [camera.facing] corresponding  to the given [cameraFacing] (BACK(0) or FRONT(1))
     * @param cameraFacing The desired camera facing(Camera.CameraInfo.CAMERA_FACING_BACK or FRONT)
     * @return The Camera.CameraInfo index associated with the param [cameraFacing], or 0 if none matches
     * */
    public static int findCameraFacing(int cameraFacing) {
        // Stays 0 when no camera matches, including when the device reports no cameras at all.
        int cameraId = 0;
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == cameraFacing) {
                cameraId = i;
                // Stopping at the first match returns the lowest id when several cameras face the
                // same way.
                break;
            }
        }

        return cameraId;
    }

    /**
     * Creates a list of available Camcorder Profiles that are supported by the device, highest
     * quality to lowest
     * @param cameraFacing The camera id to query the profiles for
     * @param camera The Camera object associated with the camera id
     * @return List of camcorder profiles for the given camera id
     * */
    public static List<CamcorderProfile> getAvailableCamcorderProfiles(int cameraFacing, Camera camera) {
        List<CamcorderProfile> profiles = new ArrayList<>();
        // A null camera yields an empty list, not an exception.
        if (camera != null) {
            camera.lock();
            camera.getParameters();
            camera.unlock();
            for (Integer profile : CAMCORDER_PROFILES) {
                // cameraFacing is used here as a camera id, because hasProfile and get take an id.
                if (CamcorderProfile.hasProfile(cameraFacing, profile)) {
                    profiles.add(CamcorderProfile.get(cameraFacing, profile));
                }
            }
        }

        return profiles;
    }

    /**
     * Opens the camera with the given id
     * @param cameraId The id of the camera to open
     * @return null if the camera could not be opened, Camera object if successful
     * */
    public static Camera getCameraInstance(int cameraId) {
        Camera c = null;
        try {
            c = Camera.open(cameraId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return c;
    }

    /**
     * Maps the display rotation constant to degrees. Any value outside the four cases leaves 0.
     */
    public static int getCurrentDisplayRotationDegrees(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        int rotation = defaultDisplay.getRotation();

        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        return degrees;
    }

    /**
     * Gives the clockwise rotation for this camera, from its mounting orientation and the current
     * display rotation.
     */
    public static int getRotation(int cameraId) {
        Camera.CameraInfo camInfo =
                new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, camInfo);
        int degress = getCurrentDisplayRotationDegrees(ScreenRecordingApp.getInstance().getApplicationContext());
        int result = 0;

        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {
            // Front example: orientation 270 and display 90 give (270+90)%360 = 0, then
            // (360-0)%360 = 0.
            result = (camInfo.orientation + degress) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        }
        else
            result = ( camInfo.orientation - degress  + 360) % 360;

        return result;
    }
}
