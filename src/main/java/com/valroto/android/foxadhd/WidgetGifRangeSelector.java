/*
 * Draws an integer range seek bar from bitmaps: a timeline track built from a start cap, repeated
 * tiles and an end cap, a tinted fill over the selected part with centred arrows, and a thumb at
 * each end. Touch handling adds one gesture to the inherited thumb dragging: pressing on, or
 * moving into, the area between the thumbs drags the whole selection sideways, while other touches
 * go to the base class. The bitmaps are decoded on construction, recycled and nulled on detach,
 * and decoded again on the next attach.
 */
package com.valroto.android.foxadhd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.talletec.android.tsllib.RangeSeekBarInt;

public class WidgetGifRangeSelector extends RangeSeekBarInt {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap thumbBitmap;
    private float thumbHalfWidth;
    private int fillHeight;

    private Bitmap timelineStartBitmap;
    private Bitmap timelineTileBitmap;
    private Bitmap timelineEndBitmap;
    private Bitmap arrowsBitmap;


    private int innerFillColor;
    /**
     * While set, move and release events go to the range drag here instead of to the base class.
     */
    private boolean draggingRange = false;
    private float innerInset;

    private final RectF rangeBounds = new RectF();
    private final RectF tileBounds = new RectF();

    /**
     * X of the last handled touch; each drag step moves by the difference from it, so it is
     * updated on every step.
     */
    private float lastTouchX;


    public WidgetGifRangeSelector(Context context) {
        super(context);
        initBitmaps(context);
    }

    public WidgetGifRangeSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBitmaps(context);
    }

    public WidgetGifRangeSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBitmaps(context);
    }

    private void initBitmaps(Context context) {
        thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gif_slider);
        thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gif_slider);
        // The track ends are inset by half a thumb, so a thumb centred at either end stays inside
        // the view.
        thumbHalfWidth = thumbBitmap.getWidth() * 0.5f;

        fillHeight = getResources().getDimensionPixelSize(R.dimen.gif_range_selector_fill_height);

        arrowsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gif_arrows);

        innerInset = getResources().getDimension(R.dimen.gif_range_selector_inner_inset);
        innerFillColor = getResources().getColor(R.color.gif_range_selector_inner_fill);

        timelineStartBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gif_timeline_start);
        timelineTileBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gif_timeline_tile);
        timelineEndBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gif_timeline_end);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Bitmaps are null only after a detach, so the first attach after construction keeps the
        // ones already decoded.
        if (thumbBitmap == null) {
            initBitmaps(getContext());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Bitmaps are recycled and nulled when detached; onAttachedToWindow decodes them again.
        timelineTileBitmap.recycle();
        timelineStartBitmap.recycle();
        timelineEndBitmap.recycle();
        arrowsBitmap.recycle();
        thumbBitmap.recycle();

        timelineTileBitmap = null;
        timelineStartBitmap = null;
        timelineEndBitmap = null;
        arrowsBitmap = null;
        thumbBitmap = null;
    }

    @Override
    protected synchronized void onDraw(final Canvas canvas) {
        // The track band runs horizontally between the half-thumb margins and is vertically
        // centred with height fillHeight. Example: a height of 60 and fillHeight of 20 give top 20
        // and bottom 40.
        rangeBounds.set(thumbHalfWidth, (getHeight() - fillHeight) * 0.5f, getWidth() - thumbHalfWidth, (getHeight() + fillHeight) * 0.5f);
        tileBounds.set(rangeBounds);
        tileBounds.right = tileBounds.left + timelineStartBitmap.getWidth();
        // With a null source rectangle the whole bitmap is scaled into the destination, so each
        // piece is stretched to the band's height.
        canvas.drawBitmap(timelineStartBitmap, null, tileBounds, paint);

        tileBounds.offset(timelineStartBitmap.getWidth(), 0);
        tileBounds.right = tileBounds.left + timelineTileBitmap.getWidth();
        // Tiles repeat up to the track's right edge; the last one is narrowed to end there and is
        // therefore squeezed rather than cut. Example: 30-wide tiles starting 10 into a 100-wide
        // track fill 10-40, 40-70 and 70-100.
        while (tileBounds.left < rangeBounds.right) {
            if (tileBounds.right > rangeBounds.right)
                tileBounds.right = rangeBounds.right;
            canvas.drawBitmap(timelineTileBitmap, null, tileBounds, paint);
            tileBounds.offset(timelineTileBitmap.getWidth(), 0);
        }


        // The end cap is drawn last, over the tiles, flush with the right edge.
        tileBounds.right = rangeBounds.right;
        tileBounds.left = tileBounds.right - timelineEndBitmap.getWidth();
        canvas.drawBitmap(timelineEndBitmap, null, tileBounds, paint);

        // From here rangeBounds is reused for the selected part, keeping the band's vertical
        // extent.
        rangeBounds.left = getScreenNormalizedMin();
        rangeBounds.right = getScreenNormalizedMax();

        // Shrinks the fill by innerInset at the top and bottom only.
        rangeBounds.inset(0, innerInset);
        paint.setColor(innerFillColor);
        canvas.drawRect(rangeBounds, paint);

        // The arrows are drawn only if they fit; the inset leaves a box exactly as wide as the
        // bitmap and centred in the selection. Example: a 200-wide selection and 50-wide arrows
        // take 75 off each side.
        if (rangeBounds.width() > arrowsBitmap.getWidth()) {
            rangeBounds.inset((rangeBounds.width() - arrowsBitmap.getWidth()) / 2f, 0);
            canvas.drawBitmap(arrowsBitmap, null, rangeBounds, paint);
        }

        // Integer division happens before conversion, so an odd difference rounds down: a height
        // of 61 and a 40-high thumb give a top of 10.
        final float top = (getHeight() - thumbBitmap.getHeight()) / 2;
        // Each thumb is centred on the x position of its selected value.
        canvas.drawBitmap(thumbBitmap, getScreenNormalizedMin() - (thumbBitmap.getWidth() / 2), top, paint);
        canvas.drawBitmap(thumbBitmap, getScreenNormalizedMax() - (thumbBitmap.getWidth() / 2), top, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                final float currentX = event.getX();
                // A press between the thumbs starts a range drag and is kept from the base class,
                // so it cannot also grab a thumb.
                draggingRange = isTouchInSelection(currentX);
                lastTouchX = currentX;
                if (!draggingRange)
                    super.onTouchEvent(event);
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (draggingRange) {
                    draggingRange = false;
                    // When the whole range was dragged, onRangeDragEnded takes the place of the
                    // base class's handling of the release.
                    onRangeDragEnded();
                } else {
                    super.onTouchEvent(event);
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final float currentX = event.getX();

                if (draggingRange) {
                    // Example: a move from 120 to 135 gives a delta of 15, moving both ends 15
                    // pixels right.
                    final float delta = currentX - lastTouchX;
                    lastTouchX = currentX;

                    // Shift the whole selection while it stays within the absolute bounds
                    if ((delta < 0 && getSelectedMinValue().intValue() > getAbsoluteMinValue().intValue()) ||
                        (delta > 0 && getSelectedMaxValue().intValue() < getAbsoluteMaxValue().intValue())) {
                        // Both ends move by the same screen delta, converted back to normalized
                        // values. A left shift is skipped once the selected minimum equals the
                        // absolute minimum, and a right shift once the maximum equals the absolute
                        // maximum.
                        setNormalizedMinValue(screenToNormalized(getScreenNormalizedMin() + delta));
                        setNormalizedMaxValue(screenToNormalized(getScreenNormalizedMax() + delta));
                    }
                } else if (!isThumbPressed() && isTouchInSelection(currentX)) {
                    // A move that enters the selection with no thumb pressed starts a range drag
                    // here; the shift begins with the next move event.
                    lastTouchX = currentX;
                    draggingRange = true;

                } else {
                    super.onTouchEvent(event);
                }

                break;
            }

            default:
                super.onTouchEvent(event);
        }

        // Every event is reported as handled, whichever branch ran.
        return true;
    }

    private boolean isTouchInSelection(float touchX) {
        // Strict bounds with a full thumb width of margin inside each thumb centre. Example: ends
        // at 100 and 300 with a 40-wide thumb accept only touches between 140 and 260.
        return touchX > getScreenNormalizedMin() + thumbBitmap.getWidth() &&
                touchX < getScreenNormalizedMax() - thumbBitmap.getWidth();
    }

}
