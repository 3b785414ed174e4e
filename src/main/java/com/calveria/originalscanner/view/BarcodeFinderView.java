package com.calveria.originalscanner.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * 条码定位框. Corner points come in image pixels (x0,y0 ... x3,y3) and are scaled to the preview
 * by the two ratios. With WRAP_CONTENT the view takes its parent's size, so the outline is drawn
 * in the parent's coordinates; previewWidth and previewHeight are not needed for that.
 */
public class BarcodeFinderView extends View {

    private final Paint paint = new Paint();

    private final Path path = new Path();

    public BarcodeFinderView(Context context, int[] cornerpoints, int previewWidth, int previewHeight, int topBarOffset,
                             float previewVerticalRatio, float previewHorizontalRatio) {
        super(context);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        for (int i = 0; i < 4; i++) {
            float x = cornerpoints[i * 2] * previewHorizontalRatio;
            float y = cornerpoints[i * 2 + 1] * previewVerticalRatio + topBarOffset;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }
}
