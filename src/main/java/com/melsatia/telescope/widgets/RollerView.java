/*
 * Draws vertical ridges every 12 dp across its width, starting at an offset that setStep moves.
 * setStep does not redraw, so the caller must invalidate.
 */
package com.melsatia.telescope.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The zoom roller: evenly spaced ridges that a drag shifts sideways.
 */
public class RollerView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float spacing;
    private float offset;

    public RollerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        spacing = 12 * density;
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(2 * density);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setStep(float delta) {
        // The double modulo keeps the offset in [0, spacing) for negative deltas too: with spacing
        // 12 and offset 0, a step of -5 gives (-5 % 12 + 12) % 12 = 7.
        offset = ((offset + delta) % spacing + spacing) % spacing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (float x = offset; x < getWidth(); x += spacing) {
            canvas.drawLine(x, 0, x, getHeight(), paint);
        }
    }
}
