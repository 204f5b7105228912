package com.talletec.android.tsllib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame layout that keeps the aspect ratio aspectRatioWidth:aspectRatioHeight (1:1 when absent)
 * within the space it is given. With onlyAdjustHeight the width is taken as given and only the
 * height follows from it.
 */
public class FixedAspectRatioFrameLayout extends FrameLayout {
    private final int aspectRatioWidth;
    private final int aspectRatioHeight;
    private final boolean onlyAdjustHeight;

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, LibraryResources.StyleableAttrs.FixedAspectRatioFrameLayout);
        // Neither ratio value may be 0, because onMeasure divides by both.
        aspectRatioWidth = a.getInt(LibraryResources.StyleableAttrs.FixedAspectRatioFrameLayout_aspectRatioWidth, 1);
        aspectRatioHeight = a.getInt(LibraryResources.StyleableAttrs.FixedAspectRatioFrameLayout_aspectRatioHeight, 1);
        onlyAdjustHeight = a.getBoolean(LibraryResources.StyleableAttrs.FixedAspectRatioFrameLayout_onlyAdjustHeight, false);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Example: with a ratio of 16:9, a width of 320 gives a height of 180.
        int heightForWidth = width * aspectRatioHeight / aspectRatioWidth;

        // Too tall for the given height (when there is one), the width is narrowed instead.
        if (onlyAdjustHeight || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED || heightForWidth <= height) {
            height = heightForWidth;
        } else {
            // Example: with a ratio of 16:9 and only 90 pixels of height, the width becomes 160.
            width = height * aspectRatioWidth / aspectRatioHeight;
        }

        // Both sides are passed as EXACTLY, so the children are measured against the adjusted
        // size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
