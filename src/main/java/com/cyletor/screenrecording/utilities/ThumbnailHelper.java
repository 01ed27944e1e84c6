/*
 * Writes a PNG thumbnail from a recording's video file to its thumbnail path, and reports any
 * failure to Crashlytics and as an app event.
 */
package com.cyletor.screenrecording.utilities;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cyletor.screenrecording.ScreenRecordingApp;
import com.cyletor.screenrecording.data.Recording;

import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbnailHelper {

    public static void GenerateThumbnail(Recording recording) {
        Bitmap thumbnailBitmap;
        FileOutputStream out = null;
        try {
            // createVideoThumbnail can return null, and the exception that compress then throws is
            // caught below like any other.
            thumbnailBitmap = ThumbnailUtils.createVideoThumbnail(recording.VideoPath, MediaStore.Video.Thumbnails.MINI_KIND);
            out = new FileOutputStream(recording.ThumbnailPath);
            // PNG is lossless, so the quality value 90 has no effect.
            thumbnailBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            ScreenRecordingApp.getInstance().sendEvent("Exception","Error making thumbnail", e.toString());
            e.printStackTrace();
        } finally {
            // The stream is closed in finally whether or not writing succeeded, and close failures
            // are reported the same way.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                ScreenRecordingApp.getInstance().sendEvent("Exception","Error closing FileOutputStream", e.toString());
                e.printStackTrace();
            }
        }
    }
}
