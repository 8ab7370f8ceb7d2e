package com.telrovia.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

/**
 * TextureView that keeps the ratioWidth:ratioHeight aspect ratio inside the space it is offered.
 * If either value is 0, it takes the full size.
 */
public class AutoFitTextureView extends TextureView {

    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the ratio kept from the next measure pass on, e.g. 4 and 3 for 4:3.
     */
    public void setAspectRatio(int width, int height) {
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        if (0 == ratioWidth || 0 == ratioHeight) {
            //When the aspect ratio is not set, set width and height to actual render width and height.
            setMeasuredDimension(width, height);
        } else {
            //When it is set, scale by that scale
            if (width < height * ratioWidth / ratioHeight) {
                //If the screen is higher, the width is used as the standard
                setMeasuredDimension(width, width * ratioHeight / ratioWidth);
            } else {
                // Integer division truncates. With a 4:3 ratio, a 1920x1080 spec fails the test
                // above because 1920 is not below 1080*4/3=1440, so it lands here as 1440x1080. A
                // 1080x1920 spec takes the branch above and becomes 1080x810.
                setMeasuredDimension(height * ratioWidth / ratioHeight, height);
            }
        }
    }
}
