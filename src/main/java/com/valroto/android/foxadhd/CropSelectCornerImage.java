/*
 * Draws an image handle that keeps itself pinned to one corner of a crop frame. On every crop
 * change it sets its RelativeLayout margins so its own box lines up with the chosen corner; start
 * and end events are ignored.
 */
package com.valroto.android.foxadhd;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talletec.android.tsllib.CropListener;
import com.talletec.android.tsllib.CropView;

public class CropSelectCornerImage extends ImageView implements CropListener {
    /**
     * Starts as UNDEFINED, which makes `onCropChange` do nothing until a corner is set.
     */
    private CornerPosition position = CornerPosition.UNDEFINED;

    public CropSelectCornerImage(Context context) {
        super(context);
    }

    public CropSelectCornerImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CropSelectCornerImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CornerPosition getPosition () {
        return this.position;
    }

    public void setPosition(CornerPosition newPosition) {
        position = newPosition;
    }

    /**
     * Assumes the view sits in a RelativeLayout, since the cast fails for any other parent's
     * layout params.
     */
    public void setMargins(int left, int top, int right, int bottom) {
        RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams) this.getLayoutParams();
        layout_params.setMargins(left, top, right, bottom);
        this.setLayoutParams(layout_params);
        this.requestLayout();
    }

    @Override
    public void onCropStart(CropView crop, Rect frame) {

    }

    /**
     * Right and bottom corners subtract the view's own size so the handle stays inside the frame.
     * For example, frame.right 300 with a 40 px wide handle gives a left margin of 260.
     */
    @Override
    public void onCropChange(CropView crop, Rect frame) {
        switch(position) {
            case TOP_LEFT:
                setMargins(frame.left, frame.top, 0, 0);
                break;
            case TOP_RIGHT:
                setMargins(frame.right - getWidth(), frame.top, 0, 0);
                break;
            case BOTTOM_LEFT:
                setMargins(frame.left, frame.bottom - getHeight(), 0, 0);
                break;
            case BOTTOM_RIGHT:
                setMargins(frame.right - getWidth(), frame.bottom - getHeight(), 0, 0);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCropEnd(CropView crop, Rect frame) {

    }

    public enum CornerPosition {
        UNDEFINED,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
    };
}
