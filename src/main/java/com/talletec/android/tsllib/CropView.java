/*
 * Shows an image with a crop rectangle in view coordinates laid over it. Everything outside the
 * rectangle is darkened and the rectangle gets a dashed border. A drag moves the rectangle and a
 * pinch resizes it; both stay inside an image box computed from the drawable size, the
 * image-matrix scale and the center point. Listeners hear start, change and end. The center is
 * given a position only by resetCropRect and by state restore, and resetCropRect first runs from
 * onDraw while the rectangle is empty. The getters turn the rectangle into an image-relative rect,
 * a rect in drawable pixels, or PNG bytes.
 */
package com.talletec.android.tsllib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class CropView extends ImageView {

	private final static String TAG = CropView.class.getName();

	private Point center;

	/**
	 * Static, so setCropDefaults changes the size used by every instance's later resets and the
	 * pinch minimum of every instance.
	 */
	private static int defaultCropSize = 300;
	public static int defaultMinCropSize = 100;

	private DashPathEffect dashEffect;
	private float strokeWidth;
	/**
	 * True only between a down inside the crop area and the next up or cancel; moves are ignored
	 * while it is false.
	 */
	private boolean dragging;
	private Rect cropRect;
	/**
	 * Last pointer position while dragging, so each move applies only the delta since the previous
	 * event.
	 */
	private Point lastTouch;
	private final Paint overlayPaint = new Paint();
	private final ArrayList<CropListener> cropListeners = new ArrayList<CropListener>();
	/**
	 * These four bands around the crop are refilled on every draw instead of being allocated for
	 * each frame.
	 */
	private final Rect topRect = new Rect();
	private final Rect rightRect = new Rect();
	private final Rect leftRect = new Rect();
	private final Rect bottomRect = new Rect();

	private boolean resizeEnabled = true;
	/**
	 * Scratch rect for the dirty area computed in setScreenCoordCropRect.
	 */
	private final Rect invalidRect = new Rect();
	/**
	 * Sees every touch event first whenever a drawable is set; its return value is ignored.
	 */
	private OnTouchListener clientTouchListener;
	private ScaleGestureDetector scaleDetector;

	public CropView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public CropView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		initView(context);
	}

	public CropView(Context context) {
		super(context);
		initView(context);
	}

	public static void setCropDefaults(int defaultSize, int minSize) {
		defaultCropSize = defaultSize;
		defaultMinCropSize = minSize;
	}

	private void initView(Context context) {
		float dashOn = getResources().getDimension(
				LibraryResources.DimenIds.crop_view_dash_spacing);
		float dashOff = dashOn;
		dashEffect = new DashPathEffect(new float[] { dashOn, dashOff },
				0);
		strokeWidth = getResources().getDimension(
				LibraryResources.DimenIds.crop_view_stroke_width);
		cropRect = new Rect();
		center = new Point();
		lastTouch = new Point();
		dragging = false;
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.OnScaleGestureListener() {

					public boolean onScale(ScaleGestureDetector scaleDetector) {
						float scaleFactor = scaleDetector.getScaleFactor();

						int inset;
						// Growing is capped at the shorter side of the image, and shrinking is
						// floored at defaultMinCropSize. Inset is the width minus the target
						// width, so it is positive when shrinking. Each side takes half of it, and
						// the right and bottom sides take an odd pixel.
						if (scaleFactor > 1) {
							inset = cropRect.width()
									- Math.min(getMaxCropSize(),
											(int) (scaleFactor * cropRect
													.width()));
						} else {
							inset = cropRect.width()
									- Math.max(defaultMinCropSize,
											(int) (scaleFactor * cropRect
													.width()));
						}
						// The same inset also changes the height, so the height moves by the same
						// number of pixels as the width, not in proportion. Example: width 201
						// with factor 0.9 gives 180, inset 21, 10 per side and width 181, then the
						// odd pixel brings it to 180. Width 201 with factor 1.1 gives 221 and
						// inset -20.
						cropRect.inset(inset / 2, inset / 2);
						cropRect.right -= inset % 2;
						cropRect.bottom -= inset % 2;
						// Resizing around the middle can push an edge past the image, so a zero
						// offset clamps the rect back inside. Listeners are told even when nothing
						// changed.
						moveWithinImage(cropRect, 0, 0);
						if (inset != 0) {
							invalidate();
						}
						notifyCropMoved(cropRect);
						// Returning true marks the event as handled, so the next factor is
						// relative to this step and the steps compound on the already resized
						// rect.
						return true;
					}

					@Override
					public boolean onScaleBegin(ScaleGestureDetector detector) {

						// Returning true lets the gesture go on to onScale calls.
						return true;
					}

					@Override
					public void onScaleEnd(ScaleGestureDetector detector) {
					}
				});
	}

	public int getMaxCropSize() {
		// The shorter side of the image box: a 400x300 box gives 300.
		Rect r = getImageBoundingBox();

		return Math.min(r.width(), r.height());
	}

	/**
	 * Offsets cropRect by dx and dy, whatever r is; callers pass cropRect as r. If r moved by the
	 * offset would stick out on an axis, that axis uses the distance to the image edge instead.
	 * Example: bound.left 0, r.left 10 and dx -25 give dx -10. Returns true when any offset was
	 * applied.
	 */
	private boolean moveWithinImage(Rect r, int dx, int dy) {
		// Only one side is tested on each axis, so a rect larger than the box is aligned to its
		// left or top edge. Example: bound 0..100, r -5..110 and dx 0 give dx 5, left 0 and right
		// 115.
		Rect bound = getImageBoundingBox();
		if (r.left + dx < bound.left) {
			dx = bound.left - r.left;
		} else if (r.right + dx > bound.right) {
			dx = bound.right - r.right;
		}
		if (r.top + dy < bound.top) {
			dy = bound.top - r.top;
		} else if (r.bottom + dy > bound.bottom) {
			dy = bound.bottom - r.bottom;
		}
		cropRect.offset(dx, dy);
		return ((dx != 0) || (dy != 0));
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		// The keys must match onRestoreInstanceState; the superclass state travels inside under
		// "SUPER".
		Bundle state = new Bundle();

		state.putParcelable("SUPER", super.onSaveInstanceState());
		state.putInt("left", cropRect.left);
		state.putInt("right", cropRect.right);
		state.putInt("top", cropRect.top);
		state.putInt("bottom", cropRect.bottom);
		state.putInt("centerX", center.x);
		state.putInt("centerY", center.y);

		return state;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable e) {
		// The cast assumes this state came from onSaveInstanceState. Missing crop keys keep the
		// current values, and missing center keys give 0.
		Bundle state = (Bundle) e;
		super.onRestoreInstanceState(state.getParcelable("SUPER"));
		cropRect.set(state.getInt("left", cropRect.left),
				state.getInt("top", cropRect.top),
				state.getInt("right", cropRect.right),
				state.getInt("bottom", cropRect.bottom));
		center.set(state.getInt("centerX"), state.getInt("centerY"));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// An empty rect, as on the first draw, is replaced by the default square centred in the
		// view.
		if ((cropRect.width() == 0) || (cropRect.height() == 0)) {
			resetCropRect();
		}
		overlayPaint.setColor(Color.BLACK);
		// 204 of 255 is about 80 percent opacity.
		overlayPaint.setAlpha(204);
		overlayPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		overlayPaint.setStrokeWidth(0f);
		overlayPaint.setPathEffect(null);
		// The top and bottom bands span the full canvas width, while left and right cover only the
		// crop's rows, so the four bands do not overlap.
		topRect.set(0, 0, canvas.getWidth(), cropRect.top);
		leftRect.set(0, cropRect.top, cropRect.left, cropRect.bottom);
		rightRect.set(cropRect.right, cropRect.top, canvas.getWidth(),
				cropRect.bottom);
		bottomRect.set(0, cropRect.bottom, canvas.getWidth(),
				canvas.getHeight());

		canvas.drawRect(topRect, overlayPaint);
		canvas.drawRect(leftRect, overlayPaint);
		canvas.drawRect(rightRect, overlayPaint);
		canvas.drawRect(bottomRect, overlayPaint);

		// The shared paint has every property used here set again, because the fill pass changed
		// all of them.
		overlayPaint.setColor(Color.WHITE);
		overlayPaint.setAlpha(255);
		overlayPaint.setStyle(Paint.Style.STROKE);
		overlayPaint.setStrokeWidth(strokeWidth);
		overlayPaint.setPathEffect(dashEffect);

		canvas.drawRect(cropRect, overlayPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		// With no drawable the event is not consumed. Otherwise true is returned so the rest of
		// the gesture keeps coming here.
		if (getDrawable() != null) {
			if (clientTouchListener != null) {
				clientTouchListener.onTouch(this, event);
			}
			if (resizeEnabled) {
				// The detector sees each event first, and drag handling is skipped while a pinch
				// is in progress so the two do not both move the rect.
				scaleDetector.onTouchEvent(event);
			}
			if (!resizeEnabled || !scaleDetector.isInProgress()) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (isTouchingCrop(event.getX(), event.getY())) {
						dragging = true;
						lastTouch.set((int) event.getX(), (int) event.getY());
						notifyCropStart(cropRect);
					} else {
						dragging = false;
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Listeners get an end on every up or cancel, even when no drag started.
					lastTouch.set(0, 0);
					dragging = false;
					notifyCropEnd(cropRect);
					break;
				case MotionEvent.ACTION_MOVE:
					if (dragging) {
						// Example: last touch (100, 100) and pointer (130, 90) give dx 30 and dy
						// -10.
						int dx = (int) event.getX() - lastTouch.x;
						int dy = (int) event.getY() - lastTouch.y;

						// insure that cropRect does not go outside of bmp
						// bounds
						if (moveWithinImage(cropRect, dx, dy)) {
							invalidate();
						}

						// This stores the real pointer position even after a clamped move, so the
						// rect moves back as soon as the finger reverses.
						lastTouch.set((int) event.getX(), (int) event.getY());
						notifyCropMoved(cropRect);
					}
					break;
				}
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * Listeners receive the view's own cropRect, not a copy, so a change they make to it changes
	 * the crop.
	 */
	private void notifyCropStart(Rect cropRect) {
		if (cropListeners.size() > 0) {
			for (CropListener l : cropListeners) {
				l.onCropStart(this, cropRect);
			}
		}
	}

	private void notifyCropMoved(Rect cropRect) {
		if (cropListeners.size() > 0) {
			for (CropListener l : cropListeners) {
				l.onCropChange(this, cropRect);
			}
		}
	}

	private void notifyCropEnd(Rect cropRect) {
		if (cropListeners.size() > 0) {
			for (CropListener l : cropListeners) {
				l.onCropEnd(this, cropRect);
			}
		}
	}

	/**
	 * Example: a 1080x1920 view with size 300 gives (390, 810, 690, 1110) and center (540, 960).
	 * This method does not call invalidate.
	 */
	public void resetCropRect() {
		center.set(getWidth() / 2, getHeight() / 2);
		int left = (getWidth() - defaultCropSize) / 2;
		int top = (getHeight() - defaultCropSize) / 2;
		cropRect.set(left, top, left + defaultCropSize, top + defaultCropSize);
		notifyCropMoved(cropRect);
	}

	private boolean isTouchingCrop(float x, float y) {
		// Copied so the leeway leaves cropRect untouched; a touch up to 10 px outside the crop
		// still counts.
		Rect detectorBounds = new Rect(cropRect);
		// Add a bit of leeway when determining if the user pressed
		// the crop rectangle to start dragging
		detectorBounds.inset(-10, -10);
		return detectorBounds.contains(Math.round(x), Math.round(y));
	}

	public void setClientOnTouchListener(OnTouchListener l) {
		clientTouchListener = l;
	}

	private Rect getImageBoundingBox() {
		float imageValues[] = new float[9];
		getImageMatrix().getValues(imageValues);
		Drawable d = getDrawable();
		Rect r;

		if (d != null) {
			int left, top, right, bottom;
			// Takes the image as centred on center and sized by its intrinsic size times the
			// matrix scale; the matrix translation is not used. Example: 800x600 at scale 0.5
			// around (540, 960) gives (340, 810, 740, 1110). Each radius is halved after rounding,
			// so an odd scaled size loses a pixel.
			int xRadius = Math.round(d.getIntrinsicWidth() * imageValues[Matrix.MSCALE_X]) / 2;
			int yRadius = Math.round(d.getIntrinsicHeight()
					* imageValues[Matrix.MSCALE_Y])
					/ 2;

			left = center.x - xRadius;
			top = center.y - yRadius;
			right = center.x + xRadius;
			bottom = center.y + yRadius;

			r = new Rect(left, top, right, bottom);
			assert getDrawable().getBounds().equals(r);
		} else {
			// Without a drawable, assume a full-width 16:9 area centred
			// vertically
			int height = getWidth() * 9 / 16;
			int top = (getHeight() - height) / 2;
			r = new Rect(0, top, getWidth(), top + height);
		}
		return r;
	}

	public void addCropListener(CropListener l) {
		cropListeners.add(l);
	}

	public Rect getScreenCroppedImageRect() {
		Rect r = getImageBoundingBox();
		// The crop's offset from the image box corner: crop left 390 and box left 340 give x 50.
		int x = cropRect.left - r.left;
		int y = cropRect.top - r.top;

		Log.v(TAG, "crop x,y " + cropRect.left + "," + cropRect.top);
		Log.v(TAG, "image x,y " + r.left + "," + r.top);
		Log.v(TAG, "relative x,y " + x + "," + y);

		return new Rect(x, y, x + cropRect.width(), y + cropRect.height());
	}

	/**
	 * A rectangle in the coordinate system of the image drawable scaled up or
	 * down to match the current size of the cropped region on the screen
	 */
	public Rect getImageCroppedImageRect() {
		Rect r = getScreenCroppedImageRect();
		Matrix m = new Matrix();
		// Maps cropRect through the inverse image matrix into drawable pixels. If the matrix
		// cannot be inverted, the screen-relative rect is returned instead.
		if (getImageMatrix().invert(m)) {
			RectF fr = new RectF(cropRect);
			m.mapRect(fr);
			fr.round(r);
		}
		Log.v(TAG, "scaled x,y,w,h " + r.left + "," + r.top + "," + r.width()
				+ "," + r.height());
		return r;
	}

	public void setEnableResize(boolean b) {
		resizeEnabled = b;
	}

	public Rect getScreenCoordCropRect() {
		// A copy, so callers cannot move the crop through it.
		return new Rect(cropRect);
	}

	public void setScreenCoordCropRect(Rect src) {
		// The dirty area covers both the old and the new position, grown by the stroke width; a
		// width of 3.0 adds 3 px on each side.
		invalidRect.set(src);
		invalidRect.union(cropRect);
		// Grow the dirty area by the stroke width so the dashed border is
		// fully redrawn
		invalidRect.inset((int) Math.floor(-strokeWidth),
				(int) Math.floor(-strokeWidth));
		// src itself becomes the crop rect, not a copy, so moveWithinImage then modifies the
		// caller's object, and later changes to src move the crop.
		cropRect = src;
		moveWithinImage(cropRect, 0, 0);
		notifyCropMoved(cropRect);
		invalidate(invalidRect);
	}

	/**
	 * The drawable must be a BitmapDrawable. The crop is taken from the bitmap at the rect given by
	 * getImageCroppedImageRect. PNG ignores the quality value of 100.
	 */
	public byte[] getCroppedImage() {
		BitmapDrawable drawable = (BitmapDrawable) getDrawable();
		Rect r = getImageCroppedImageRect();
		// Bitmap.createBitmap throws for a rect that reaches outside the bitmap.
		Bitmap b = Bitmap.createBitmap(drawable.getBitmap(), r.left, r.top,
				r.width(), r.height());
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, o);
		return o.toByteArray();
	}
}
