package com.talletec.android.tsllib;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Seek bar with two thumbs that select a range between an absolute minimum and maximum. The
 * selection is kept as two normalized positions in [0, 1], min never above max (they may be
 * equal); subclasses convert those to and from values of type T.
 *
 * The listener is told only when a drag ends, never by the setters.
 */
public abstract class RangeSeekBar<T extends Number> extends View {

    /**
     * Called once per finished drag, with the selected values already converted to T.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    /**
     * pressedThumb holds the thumb being dragged. It is null when no drag is in progress.
     */
    private enum Thumb { MIN, MAX }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable thumbNormal;
    private final Drawable thumbPressed;
    private final float padding;

    /**
     * Invariant: 0 <= normalizedMinValue <= normalizedMaxValue <= 1, kept by the two normalized
     * setters.
     */
    private double normalizedMinValue = 0d;
    private double normalizedMaxValue = 1d;
    private Thumb pressedThumb = null;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, LibraryResources.StyleableAttrs.RangeSeekBar, defStyle, 0);
        Drawable normal = a.getDrawable(LibraryResources.StyleableAttrs.RangeSeekBar_thumb_normal);
        Drawable pressed = a.getDrawable(LibraryResources.StyleableAttrs.RangeSeekBar_thumb_pressed);
        a.recycle();
        // Either attribute may be missing. The library's own drawables are used in its place.
        thumbNormal = normal != null ? normal : getResources().getDrawable(LibraryResources.DrawableIds.seek_thumb_normal);
        thumbPressed = pressed != null ? pressed : getResources().getDrawable(LibraryResources.DrawableIds.seek_thumb_pressed);

        // The track is inset by half a thumb, so a thumb centered on either end stays inside.
        padding = thumbNormal.getIntrinsicWidth() * 0.5f;
        // The line is 3 density-independent pixels wide, for example 6 pixels at density 2.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    /**
     * The value at the normalized position (0 is the absolute minimum, 1 the absolute maximum).
     */
    protected abstract T normalizedToValue(double normalized);

    protected abstract double valueToNormalized(T value);

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public T getAbsoluteMinValue() {
        return normalizedToValue(0d);
    }

    public T getAbsoluteMaxValue() {
        return normalizedToValue(1d);
    }

    public T getSelectedMinValue() {
        return normalizedToValue(normalizedMinValue);
    }

    public T getSelectedMaxValue() {
        return normalizedToValue(normalizedMaxValue);
    }

    public void setSelectedMinValue(T value) {
        // A value above the current max is pulled down to it. To move the range from 0.2-0.4 up to
        // 0.6-0.8, set the max first, or the min stops at 0.4.
        setNormalizedMinValue(valueToNormalized(value));
    }

    public void setSelectedMaxValue(T value) {
        // A value below the current min is raised to it. When moving the range down, set the min
        // first.
        setNormalizedMaxValue(valueToNormalized(value));
    }

    /**
     * Clamped to [0, 1] and to at most the current max.
     */
    protected void setNormalizedMinValue(double value) {
        // Example: with the max at 0.4, asking for 0.7 gives 0.4 and asking for -0.2 gives 0.
        normalizedMinValue = Math.max(0d, Math.min(1d, Math.min(value, normalizedMaxValue)));
        invalidate();
    }

    /**
     * Clamped to [0, 1] and to at least the current min.
     */
    protected void setNormalizedMaxValue(double value) {
        // Example: with the min at 0.3, asking for 0.1 gives 0.3 and asking for 1.5 gives 1.
        normalizedMaxValue = Math.max(0d, Math.min(1d, Math.max(value, normalizedMinValue)));
        invalidate();
    }

    /**
     * Screen x, in pixels, of the min thumb's center.
     */
    protected float getScreenNormalizedMin() {
        return normalizedToScreen(normalizedMinValue);
    }

    /**
     * Screen x, in pixels, of the max thumb's center.
     */
    protected float getScreenNormalizedMax() {
        return normalizedToScreen(normalizedMaxValue);
    }

    protected double screenToNormalized(float screenX) {
        // Length of the track between the two insets. Example: width 200 and padding 10 give 180,
        // so x 100 maps to (100 - 10) / 180 = 0.5.
        float width = getWidth() - 2 * padding;
        // Before layout, or when the thumbs fill the view, there is no track. Returning 0 avoids
        // dividing by zero or by a negative length.
        if (width <= 0) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, (screenX - padding) / width));
    }

    protected boolean isThumbPressed() {
        return pressedThumb != null;
    }

    /**
     * Ends a drag that moved the whole selection: the listener gets the values it was left at.
     */
    protected void onRangeDragEnded() {
        invalidate();
        notifyListener();
    }

    private float normalizedToScreen(double normalized) {
        // Inverse of screenToNormalized: 0 maps to padding and 1 maps to getWidth() - padding.
        return (float) (padding + normalized * (getWidth() - 2 * padding));
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = evalPressedThumb(event.getX());
                // A touch that misses both thumbs gets View's default handling and starts no drag.
                if (pressedThumb == null) {
                    return super.onTouchEvent(event);
                }
                // Sets the view's pressed state. The pressed thumb is drawn from pressedThumb in
                // onDraw.
                setPressed(true);
                // Keep a scrolling parent from taking the drag over.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // The thumb jumps to the touch point at once, not only after the first move.
                trackTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    trackTouchEvent(event);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null) {
                    // A cancelled gesture keeps the last tracked position, and only UP applies its
                    // own x. The listener is told in both cases.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        trackTouchEvent(event);
                    }
                    pressedThumb = null;
                    setPressed(false);
                    invalidate();
                    notifyListener();
                }
                break;
        }
        // Reached for every event except a down that missed both thumbs, so the rest of a drag
        // keeps arriving here.
        return true;
    }

    private void trackTouchEvent(MotionEvent event) {
        // Called only while a thumb is pressed, so the else branch always means MAX.
        if (pressedThumb == Thumb.MIN) {
            setNormalizedMinValue(screenToNormalized(event.getX()));
        } else {
            setNormalizedMaxValue(screenToNormalized(event.getX()));
        }
    }

    /**
     * When both thumbs are under the touch, the one that can move away from the nearer end is
     * taken, so thumbs stacked at either end can still be pulled apart.
     */
    private Thumb evalPressedThumb(float touchX) {
        // A touch counts as on a thumb when it lands within half a thumb width of that thumb's
        // center.
        boolean minPressed = Math.abs(touchX - getScreenNormalizedMin()) <= padding;
        boolean maxPressed = Math.abs(touchX - getScreenNormalizedMax()) <= padding;
        if (minPressed && maxPressed) {
            // Example: both thumbs stacked at 1 on the right end. A touch in the right half picks
            // MIN, the thumb that can move left.
            return touchX / getWidth() > 0.5f ? Thumb.MIN : Thumb.MAX;
        } else if (minPressed) {
            return Thumb.MIN;
        } else if (maxPressed) {
            return Thumb.MAX;
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is the thumb's intrinsic height unless the spec limits it. The width is
        // whatever is offered.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(thumbNormal.getIntrinsicHeight(), heightMeasureSpec));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() * 0.5f;
        paint.setColor(Color.GRAY);
        canvas.drawLine(padding, centerY, getWidth() - padding, centerY, paint);
        paint.setColor(Color.rgb(51, 181, 229));
        // The selected segment is drawn over the gray track, between the two thumb centers.
        canvas.drawLine(getScreenNormalizedMin(), centerY, getScreenNormalizedMax(), centerY, paint);
        // Thumbs are drawn after the lines so they sit on top, and MAX is drawn last, so it covers
        // MIN when stacked.
        drawThumb(canvas, getScreenNormalizedMin(), pressedThumb == Thumb.MIN);
        drawThumb(canvas, getScreenNormalizedMax(), pressedThumb == Thumb.MAX);
    }

    private void drawThumb(Canvas canvas, float screenX, boolean pressed) {
        Drawable thumb = pressed ? thumbPressed : thumbNormal;
        int left = (int) (screenX - thumb.getIntrinsicWidth() * 0.5f);
        // Centers the thumb vertically in the view.
        int top = (getHeight() - thumb.getIntrinsicHeight()) / 2;
        thumb.setBounds(left, top, left + thumb.getIntrinsicWidth(), top + thumb.getIntrinsicHeight());
        thumb.draw(canvas);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("super", super.onSaveInstanceState());
        bundle.putDouble("min", normalizedMinValue);
        bundle.putDouble("max", normalizedMaxValue);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast requires the state to be the Bundle built by onSaveInstanceState.
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        // The values go straight into the fields, not through the setters, and the listener is not
        // told.
        normalizedMinValue = bundle.getDouble("min");
        normalizedMaxValue = bundle.getDouble("max");
        invalidate();
    }
}
