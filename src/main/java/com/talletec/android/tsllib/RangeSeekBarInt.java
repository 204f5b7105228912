/*
 * Maps the base class's normalized positions linearly onto the whole numbers of the range and
 * back, rounding to the nearest integer.
 */
package com.talletec.android.tsllib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

/**
 * Range seek bar over whole numbers, from min_range_value to max_range_value (0 and 100 when the
 * attributes are absent).
 */
public class RangeSeekBarInt extends RangeSeekBar<Integer> {
    private final int absoluteMin;
    private final int absoluteMax;

    public RangeSeekBarInt(Context context) {
        this(context, null);
    }

    public RangeSeekBarInt(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBarInt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, LibraryResources.StyleableAttrs.RangeSeekBarInt, defStyle, 0);
        absoluteMin = a.getInt(LibraryResources.StyleableAttrs.RangeSeekBarInt_min_range_value, 0);
        absoluteMax = a.getInt(LibraryResources.StyleableAttrs.RangeSeekBarInt_max_range_value, 100);
        a.recycle();
    }

    @Override
    protected Integer normalizedToValue(double normalized) {
        // With min 0 and max 100, 0.374 gives 37.4, which rounds to 37. Math.round returns a long
        // here, hence the cast.
        return (int) Math.round(absoluteMin + normalized * (absoluteMax - absoluteMin));
    }

    @Override
    protected double valueToNormalized(Integer value) {
        // The inverse of normalizedToValue: with min 10 and max 20, 15 gives 0.5. A value outside
        // the range gives a position outside [0, 1], which the setters clamp.
        return (value - absoluteMin) / (double) (absoluteMax - absoluteMin);
    }
}
