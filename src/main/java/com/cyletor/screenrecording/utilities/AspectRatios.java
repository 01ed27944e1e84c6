/*
 * Sizes a rectangle at the origin to an aspect ratio inside a desired width and height, keeping
 * one side and scaling the other.
 */
package com.cyletor.screenrecording.utilities;

import android.graphics.Rect;

public class AspectRatios {
    /**
     * The ratio is height over width. Example: 1080 by 1920 with aspect 16:9 gives 0.5625, and
     * 1080 × 0.5625 = 607.5 fits under 1920, so the result is 1080 by 607 after truncation.
     */
    public static Rect getSizeForAspect(int desiredWidth, int desiredHeight, int aspectX, int aspectY) {
        Rect desiredSize;
        double aspectRatio = (double) aspectY / aspectX;

        if (isScaledWidthExceeding(desiredWidth, desiredHeight, aspectRatio)) {
            desiredSize = getRectForHeight(desiredWidth, desiredHeight, aspectRatio);
        } else {
            desiredSize = getRectForWidth(desiredWidth, desiredHeight, aspectRatio);
        }
        return desiredSize;
    }

    /**
     * A zero width forces the height-based rectangle, and a zero height forces the width-based
     * one.
     */
    public static boolean isScaledWidthExceeding(int desiredWidth, int desiredHeight, double aspectRatio) {
        if (desiredWidth == 0) {
            return true;
        }
        if (desiredHeight == 0) {
            return false;
        }
        return desiredWidth * aspectRatio > desiredHeight;
    }

    public static Rect getRectForWidth(int desiredWidth, int desiredHeight, double aspectRatio) {
        return new Rect(0, 0, desiredWidth, (int) (desiredWidth * aspectRatio));
    }

    public static Rect getRectForHeight(int desiredWidth, int desiredHeight, double aspectRatio) {
        return new Rect(0, 0, (int) (desiredHeight / aspectRatio), desiredHeight);
    }
}
