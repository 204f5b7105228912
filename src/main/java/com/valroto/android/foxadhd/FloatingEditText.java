/*
 * Provides a text field that hides while a crop frame is being dragged and, when the drag ends,
 * moves to the frame's top or bottom edge and takes the frame's width. Its position is stored as
 * RelativeLayout margins plus width. Those values are saved with the float type in a Bundle so
 * they survive recreation.
 */
package com.valroto.android.foxadhd;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.talletec.android.tsllib.CropListener;
import com.talletec.android.tsllib.CropView;
import com.talletec.android.tsllib.CustomFontEditText;

public class FloatingEditText extends CustomFontEditText implements CropListener {
    /**
     * TOP aligns the field's top with the frame top; BOTTOM aligns its bottom with the frame
     * bottom.
     */
    private FloatType floatType = FloatType.TOP;

    public FloatingEditText(Context context) {
        super(context);
    }

    public FloatingEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Wraps the parent's state in a Bundle under "SUPER" so extra fields can be stored next to it.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();

        state.putParcelable("SUPER", super.onSaveInstanceState());
        state.putParcelable("margins", getMargins());
        state.putSerializable("floatType", floatType);
        state.putInt("width", getWidth());

        return state;
    }

    /**
     * Expects the Bundle built by `onSaveInstanceState`; the parent's state is restored first,
     * then margins, width and float type.
     */
    @Override
    public void onRestoreInstanceState(final Parcelable insState) {
        Bundle state = (Bundle) insState;

        super.onRestoreInstanceState(state.getParcelable("SUPER"));

        Rect margins = state.getParcelable("margins");
        int width = state.getInt("width");

        setMarginsAndWidth(margins.left, margins.top, margins.right, margins.bottom, width);
        floatType = (FloatType) state.getSerializable("floatType");
    }

    /**
     * Hidden during the drag and shown again in `onCropEnd`.
     */
    @Override
    public void onCropStart(CropView crop, Rect frame) {
        setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCropChange(CropView crop, Rect frame) {
    }

    @Override
    public void onCropEnd(CropView crop, Rect frame) {

        // Only moves the field if the frame origin or width differs from the field's.
        if (frame.left != getX() || frame.top != getY() || frame.width() != getWidth()) {
            if (floatType == FloatType.TOP) {
                setMarginsAndWidth(frame.left, frame.top, 0, 0, frame.width());
            } else {
                // For BOTTOM, the field's height is subtracted so its bottom edge lands on the
                // frame bottom. For example, frame.bottom 500 and height 60 give a top margin of
                // 440.
                setMarginsAndWidth(frame.left, frame.bottom - getHeight(), 0, 0, frame.width());
            }
        }

        setVisibility(View.VISIBLE);
    }

    private Rect getMargins() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();

        return new Rect(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);

    }

    /**
     * Requires RelativeLayout params. Changing width and margins together means one relayout
     * request covers both.
     */
    void setMarginsAndWidth(int left, int top, int right, int bottom, int width) {
        RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams) this.getLayoutParams();
        layout_params.setMargins(left, top, right, bottom);
        layout_params.width = width;


        this.setLayoutParams(layout_params);
        this.requestLayout();
    }

    public void setFloatType(FloatType type) {
        floatType = type;
    }

    public enum FloatType {
        TOP,
        BOTTOM,
    }
}
