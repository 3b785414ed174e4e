package com.calveria.originalscanner.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * 摄像头预览. Shrinks one side to keep the ratio set by setAspectRatio; a ratio that is not
 * above 0 (NaN included) leaves the layout's size unchanged.
 */
public class SimpleUVCCameraTextureView extends TextureView {

    private double mRequestedAspect = -1.0; // 宽/高

    public SimpleUVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double aspectRatio) {
        mRequestedAspect = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mRequestedAspect > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            if (width > height * mRequestedAspect) {
                width = (int) (height * mRequestedAspect);
            } else {
                height = (int) (width / mRequestedAspect);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
