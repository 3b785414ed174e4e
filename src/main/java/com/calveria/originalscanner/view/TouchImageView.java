/*
 * Pinch-to-zoom image view. Every touch event goes to a ScaleGestureDetector, whose onScale
 * callback scales the view's own matrix by the pinch factor around the pinch's focus point and
 * applies it to the image.
 */
package com.calveria.originalscanner.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 双指缩放的图片. The picture keeps the layout's scale type until the first pinch, which starts
 * from the matrix that scale type drew with.
 */
public class TouchImageView extends ImageView {

    private final Matrix matrix = new Matrix();

    private final ScaleGestureDetector detector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                if (getScaleType() != ScaleType.MATRIX) {
                    matrix.set(getImageMatrix());
                    // The copy must come before the switch, so the zoom starts from where the
                    // picture already sits instead of jumping.
                    setScaleType(ScaleType.MATRIX);
                }
                // postScale multiplies onto the stored matrix, so pinches compound: two pinches of
                // 1.5 give 2.25.
                matrix.postScale(d.getScaleFactor(), d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        // Returning true even for ACTION_DOWN keeps the rest of the gesture coming to this view;
        // with false, the detector would see only the first event.
        return true;
    }
}
