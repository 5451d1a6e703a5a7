/*
 * A view that draws a 270-degree white arc. While running, it turns the arc 12 degrees and redraws
 * every 30 ms, so one full turn takes about 30 frames, or 900 ms.
 */
package com.melsatia.telescope.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The focus spinner: an arc that turns while started.
 */
public class MyProgressBar extends View {
    private static final long FRAME_DELAY = 30;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean running;
    private float angle;

    public MyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void start() {
        running = true;
        invalidate();
    }

    public void stop() {
        // Only clears the flag: the next frame still draws but posts no further frame, so the arc
        // stops where it is.
        running = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        // Inset by the stroke width so the stroke, centred on the oval's edge, is not clipped by
        // the view bounds.
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, angle, 270, false, paint);
        if (running) {
            angle = (angle + 12) % 360;
            postInvalidateDelayed(FRAME_DELAY);
        }
    }
}
