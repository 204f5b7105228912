package com.talletec.android.tsllib;

import android.graphics.Rect;

/**
 * Receives the start, every change and the end of a user crop gesture on a CropView, with the crop
 * bounds at each stage.
 */
public interface CropListener {
    /**
     * Dispatched on when the user touches the view to initiate the crop action.
     *
     * @param view   The view being cropped.
     * @param bounds The original bounds.
     */
    public void onCropStart(CropView view, Rect bounds);

    /**
     * Dispatched every time the crop changes.
     *
     * @param view   The view being cropped.
     * @param bounds The modified bounds.
     */
    public void onCropChange(CropView view, Rect bounds);

    /**
     * Dispatched when the user 'releases' the cropped image.
     *
     * @param view   The view being cropped.
     * @param bounds The final bounds.
     */
    public void onCropEnd(CropView view, Rect bounds);
}
