/*
 * Derives recording sizes from the physical screen size.
 */
package com.cyletor.screenrecording.utilities;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.cyletor.screenrecording.data.Resolution;

import java.util.ArrayList;
import java.util.List;

public class ResolutionHelper {

    /**
     * The screen's real size in landscape form (width at least height), then count smaller sizes,
     * each half the one before. Every side is rounded down to an even number for the encoder.
     */
    public static List<Resolution> getRecordingResolutionsForScreenSize(Activity activity, int count) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        // Taking max and min gives the same list in portrait and landscape.
        int width = Math.max(metrics.widthPixels, metrics.heightPixels);
        int height = Math.min(metrics.widthPixels, metrics.heightPixels);

        List<Resolution> resolutions = new ArrayList<>();
        for (int i = 0; i <= count; i++) {
            // Shifting halves each side and & ~1 clears the low bit: a 2340 x 1080 screen with
            // count 2 gives 2340 x 1080, 1170 x 540 and 584 x 270, count + 1 entries in all.
            resolutions.add(new Resolution((width >> i) & ~1, (height >> i) & ~1));
        }
        return resolutions;
    }

    public static Resolution getDefaultRecordingResolution(Activity activity) {
        // Count 0 yields one entry, the full screen size made even.
        return getRecordingResolutionsForScreenSize(activity, 0).get(0);
    }
}
