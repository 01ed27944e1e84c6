/*
 * Sizes a SurfaceView to the largest box of a chosen width:height ratio that fits in the space the
 * parent offers. Callers set the ratio with setAspectRatio, which stores it and asks for a new
 * layout, and onMeasure then applies it.
 */
package com.cyletor.screenrecording;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

public class ScaledSurfaceView extends SurfaceView {
    public int ratioWidth = 0;
    public int ratioHeight = 0;

    public ScaledSurfaceView(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // A zero on either side means no ratio is set, so the view takes the full offered size.
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height);
        } else {
            // Example: 1080x1920 offered with ratio 16:9 gives 1920*16/9 = 3413, which is more
            // than 1080, so width stays 1080 and height becomes 1080*9/16 = 607 (integer
            // division).
            if (width < height * ratioWidth / ratioHeight) {
                setMeasuredDimension(width, width * ratioHeight / ratioWidth);
            } else {
                setMeasuredDimension(height * ratioWidth / ratioHeight, height);
            }
        }
    }

    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        ratioWidth = width;
        ratioHeight = height;

        requestLayout();
    }
}
