package com.zalderio.mahindra.xuv500.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A {@link SeekBar} drawn and dragged vertically: the bottom is 0 and the top is the maximum.
 * It is the horizontal bar turned a quarter left, so width and height swap. Dragging reports
 * {@link SeekBar.OnSeekBarChangeListener#onStartTrackingTouch(SeekBar)} on touch down and
 * {@link SeekBar.OnSeekBarChangeListener#onStopTrackingTouch(SeekBar)} on release, where the
 * screens send the chosen value to the vehicle.
 */
public class CustomVerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener changeListener;

    /**
     * Creates the bar in code.
     *
     * @param context the context the bar lives in
     */
    public CustomVerticalSeekBar(Context context) {
        super(context);
    }

    /**
     * Creates the bar from a layout.
     *
     * @param context the context the bar lives in
     * @param attrs   the layout attributes
     */
    public CustomVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates the bar from a layout with a default style.
     *
     * @param context  the context the bar lives in
     * @param attrs    the layout attributes
     * @param defStyle the default style attribute
     */
    public CustomVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the listener told about progress changes and about the start and end of a drag.
     *
     * @param listener the listener, or null
     */
    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        changeListener = listener;
        super.setOnSeekBarChangeListener(listener);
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
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /**
     * Moves the progress with the finger along the vertical axis and tells the listener when the
     * drag starts and ends.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(this);
                }
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                trackTouch(event);
                setPressed(false);
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void trackTouch(MotionEvent event) {
        int height = getHeight();
        if (height <= 0) {
            return;
        }
        int progress = getMax() - (int) (getMax() * event.getY() / height);
        setProgress(Math.max(0, Math.min(getMax(), progress)));
        updateThumb();
    }

    /**
     * Places the thumb at the current progress, after the progress was set from code.
     */
    public void updateThumb() {
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    /**
     * Redraws the bar at the current progress, after the progress was set from code.
     */
    public void refresh() {
        updateThumb();
        invalidate();
    }
}
