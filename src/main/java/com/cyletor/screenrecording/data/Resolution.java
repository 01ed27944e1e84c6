/*
 * Holds a width and height in pixels, with value equality, a side swap for orientation and a
 * display name.
 */
package com.cyletor.screenrecording.data;

import java.util.Locale;
import java.util.Objects;

/**
 * A recording size in pixels. Stored as JSON in the RECORDING_RESOLUTION setting.
 */
public class Resolution {

    public int Width;
    public int Height;

    public Resolution(int width, int height) {
        Width = width;
        Height = height;
    }

    /**
     * Swaps width and height, turning a landscape size into its portrait form.
     */
    public void rotate() {
        int width = Width;
        Width = Height;
        Height = width;
    }

    public String getName() {
        // Locale.US keeps the digits ASCII whatever the device locale: 1280 by 720 gives "1280 x
        // 720".
        return String.format(Locale.US, "%d x %d", Width, Height);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Resolution)) {
            return false;
        }
        Resolution other = (Resolution) object;
        // Both sides must match, as in hashCode, so a rotated 640 x 360 no longer equals the
        // original.
        return Width == other.Width && Height == other.Height;
    }

    @Override
    public int hashCode() {
        return Objects.hash(Width, Height);
    }
}
