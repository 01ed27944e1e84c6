/*
 * Describes one recorded video by its file path, pixel size, creation time and duration in
 * milliseconds. It is Serializable, so the whole object can be passed as one value. The
 * constructor stamps the creation time and reads the duration at once. getLength reads the
 * duration from the file's metadata only while the cached Length is still 0 and the file exists,
 * so a missing file or a failed read is retried on a later call.
 */
package com.cyletor.screenrecording.data;

import android.media.MediaMetadataRetriever;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cyletor.screenrecording.ScreenRecordingApp;

import java.io.File;
import java.io.Serializable;

public class Recording implements Serializable {

    public String VideoPath;
    public String AudioPath;
    public String ThumbnailPath;
    public int Width;
    public int Height;
    public long Length = 0;
    public long TimeMS;

    public Recording(String videoPath, int width, int height) {
        VideoPath = videoPath;
        Width = width;
        Height = height;
        TimeMS = System.currentTimeMillis();
        Length = getLength();
    }

    public long getFileSize() {
        File videoFile = new File(VideoPath);
        return videoFile.length();
    }

    public long getLength() {
        // For example, a 90-second clip reports "90000", which is cached so later calls skip the
        // metadata read.
        if(Length == 0 && new File(VideoPath).exists()) {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(VideoPath);
                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // A missing duration leaves Length at 0, which allows another attempt on the
                    // next call.
                    if(time != null)
                        Length = Long.parseLong(time);
                } finally {
                    // The release in finally frees the retriever even when setDataSource or
                    // parsing throws.
                    retriever.release();
                }
            } catch (Exception ex) {
                // Failures are reported to Crashlytics and as an app event, and the method then
                // returns the unchanged Length.
                FirebaseCrashlytics.getInstance().recordException(ex);
                ScreenRecordingApp.getInstance().sendEvent("Exception",
                        "Failed to get recording duration" + ex.getMessage(),
                        ex.toString());
            }
        }
        return Length;
    }
}
