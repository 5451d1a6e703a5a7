/*
 * Runs a normal SeekBar on its side. Measuring and sizing swap width and height, drawing is
 * rotated a quarter turn, and a touch's y is mapped to progress. The class keeps the change
 * listener itself and calls it from setProgress only when the value changes, with the fromUser
 * flag set during touches.
 */
package com.melsatia.telescope.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and touched vertically: 0 at the bottom, max at the top. It informs its own
 * listener, so that a touch reports the change as from the user.
 */
public class VerticalSeekBar extends SeekBar {
    private OnSeekBarChangeListener listener;
    private boolean fromUser;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        // The base setter is not called, so the base class keeps no listener and every callback
        // comes from this class.
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // After the -90 rotation, shifting by the height puts drawing x 0 at the bottom and x
        // height at the top, so progress 0 sits at the bottom.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        int oldProgress = getProgress();
        super.setProgress(progress);
        // The thumb is placed again at once, as the bar is drawn rotated.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        if (listener != null && getProgress() != oldProgress) {
            listener.onProgressChanged(this, getProgress(), fromUser);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onStartTrackingTouch(this);
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            fromUser = true;
            // The top edge gives max and the bottom gives 0. With max 100 and height 200, y 50
            // gives 100 - 25 = 75; SeekBar clamps values outside 0..max.
            setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
            fromUser = false;
        }
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && listener != null) {
            listener.onStopTrackingTouch(this);
        }
        return true;
    }
}
