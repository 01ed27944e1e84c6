/*
 * Sizes a TextureView to the largest box of a chosen width:height ratio that fits in the space the
 * parent offers. setAspectRatio stores the ratio and requests layout, and onMeasure applies it.
 */
package com.cyletor.screenrecording;

import android.content.Context;
import android.view.TextureView;
import android.view.View;

public class ScaledTextureView extends TextureView {
    public int ratioWidth = 0;
    public int ratioHeight = 0;

    public ScaledTextureView(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // No ratio is applied until both parts are non-zero, so the view takes the offered size.
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height);
        } else {
            // Example: 1920x1080 offered with ratio 9:16 gives 1080*9/16 = 607, which is not more
            // than 1920, so the view measures 607 wide and 1080 high.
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
