package com.drarenor.transitworld.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dashed line along the longer side of the view, e.g. the walking leg of a route timeline.
 */
public class DividerView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DividerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        paint.setColor(Color.GRAY);
        paint.setStyle(Paint.Style.STROKE);
        // Dashes and gaps are 4dp each, e.g. 8 px at density 2.
        paint.setPathEffect(new DashPathEffect(new float[]{4 * density, 4 * density}, 0));
        // Software drawing, since dashed lines are not drawn on hardware layers of older devices.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // A square view draws vertically. The stroke is as wide as the short side and runs through
        // its middle, so the dashes fill the view.
        if (height >= width) {
            paint.setStrokeWidth(width);
            canvas.drawLine(width / 2f, 0, width / 2f, height, paint);
        } else {
            paint.setStrokeWidth(height);
            canvas.drawLine(0, height / 2f, width, height / 2f, paint);
        }
    }
}
