/*
 * Lays the handle out at its open offset or its closed position, and always lays the content out
 * at its open place just past the handle. While a finger or an animation moves the handle,
 * `dispatchDraw` shifts the content by the handle's distance from the open spot. A gesture that
 * starts on the handle is taken by `onInterceptTouchEvent`, moved through `moveHandle`, and ended
 * by `release`, which chooses open or closed; `animateTo` then runs the handle there and `settle`
 * commits the state. `expanded` is the settled state, while `tracking` and `animator` mark a
 * handle in motion and freeze `onLayout`. `handle` and `content` come from `onFinishInflate`,
 * which must run before any measure, layout or touch.
 */
package com.talletec.android.tsllib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Drawer whose content slides in after a handle, like android.widget.SlidingDrawer: dragging or
 * tapping the handle opens and closes it, and every change between open and closed is sent as a
 * local broadcast that registerStateReceiver listens for.
 */
public class SlidingDrawer extends ViewGroup {
    /**
     * Action of the local broadcast that `settle` sends; `registerStateReceiver` filters on it.
     */
    private static final String ACTION_STATE_CHANGE = "com.talletec.SlidingDrawer.DrawerStateChange";
    private static final String EXTRA_IS_OPEN = "isOpen";
    /**
     * Compared with the orientation attribute; any other value gives the horizontal layout.
     */
    private static final int ORIENTATION_VERTICAL = 1;
    private static final int ANIMATION_DURATION_MS = 250;

    /**
     * Asked when the handle is let go. Returning true lets the drawer settle as the drag or tap
     * says; returning false sends it back closed.
     */
    public interface OnDrawerTappedListener {
        /**
         * `wasOpen` is the state when the gesture began, `slid` the absolute pixels the handle
         * moved, and the threshold is the one `release` itself uses to tell a tap from a drag.
         */
        boolean onDrawerReleased(boolean wasOpen, float slid, float twentyDpAsPixels);
    }

    private final int handleId;
    private final int contentId;
    private final boolean vertical;
    /**
     * Handle position when open, measured from the top (or left); the content's size is also
     * reduced by it.
     */
    private final int topOffset;
    /**
     * Added to the closed position: height 800, handle 60 and `bottomOffset` 10 give 750, so the
     * handle hangs 10 px past the edge.
     */
    private final int bottomOffset;
    private final boolean allowSingleTap;
    private final boolean animateOnClick;
    /**
     * Tap-versus-drag threshold in pixels; at density 2 this is 40.
     */
    private final float twentyDpAsPixels;
    private final int minimumFlingVelocity;
    private final Rect handleFrame = new Rect();

    private View handle;
    private View content;
    /**
     * Settled state; only `settle` changes it.
     */
    private boolean expanded = false;
    private boolean tracking = false;
    private boolean wasOpen;
    /**
     * Handle top (or left) when the gesture began; `release` measures `slid` from it.
     */
    private int startPosition;
    /**
     * Finger-to-handle offset, so the handle doesn't jump to the finger: finger at 530 over handle
     * top 500 gives 30, and a move to 600 puts the handle at 570.
     */
    private int touchDelta;
    private VelocityTracker velocityTracker;
    /**
     * Non-null only while an animation runs; `animateTo`'s end listener and `stopAnimation` both
     * clear it.
     */
    private ValueAnimator animator;
    private OnDrawerTappedListener tappedListener;

    public SlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, LibraryResources.StyleableAttrs.SlidingDrawer);
        vertical = a.getInt(LibraryResources.StyleableAttrs.SlidingDrawer_orientation, ORIENTATION_VERTICAL) == ORIENTATION_VERTICAL;
        topOffset = (int) a.getDimension(LibraryResources.StyleableAttrs.SlidingDrawer_topOffset, 0);
        bottomOffset = (int) a.getDimension(LibraryResources.StyleableAttrs.SlidingDrawer_bottomOffset, 0);
        allowSingleTap = a.getBoolean(LibraryResources.StyleableAttrs.SlidingDrawer_allowSingleTap, true);
        animateOnClick = a.getBoolean(LibraryResources.StyleableAttrs.SlidingDrawer_animateOnClick, true);
        handleId = a.getResourceId(LibraryResources.StyleableAttrs.SlidingDrawer_handle, 0);
        contentId = a.getResourceId(LibraryResources.StyleableAttrs.SlidingDrawer_content, 0);
        a.recycle();
        // A zero id means the attribute was absent.
        if (handleId == 0 || contentId == 0 || handleId == contentId) {
            throw new IllegalArgumentException("The handle and content attributes must name two different children.");
        }

        twentyDpAsPixels = 20 * getResources().getDisplayMetrics().density;
        minimumFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
    }

    public static void registerStateReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION_STATE_CHANGE));
    }

    public static void unregisterStateReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public void setOnDrawerTappedListener(OnDrawerTappedListener listener) {
        tappedListener = listener;
    }

    public boolean isOpened() {
        return expanded;
    }

    /**
     * Opens at once, without animation.
     */
    public void open() {
        // Cancels any running animation without letting its end listener settle to the old target.
        stopAnimation();
        settle(true);
    }

    /**
     * Closes at once, without animation.
     */
    public void close() {
        stopAnimation();
        settle(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        handle = findViewById(handleId);
        content = findViewById(contentId);
        if (handle == null || content == null) {
            throw new IllegalArgumentException("The handle and content attributes must name children of the drawer.");
        }
        // Closed at start, matching `expanded` false.
        content.setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);

        // The content fills what the open handle leaves below (or beside) it.
        if (vertical) {
            // Height 800, handle 60 and `topOffset` 20 give 720, so the content exactly fills the
            // space below the open handle.
            int height = heightSize - handle.getMeasuredHeight() - topOffset;
            content.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else {
            int width = widthSize - handle.getMeasuredWidth() - topOffset;
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
        }

        // Takes the spec sizes whatever their mode.
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // While the handle follows a finger or an animation, it keeps the place they gave it.
        if (tracking || animator != null) {
            // A layout pass now would snap the handle back to its settled place; `settle` requests
            // a layout once the motion ends.
            return;
        }

        int handleWidth = handle.getMeasuredWidth();
        int handleHeight = handle.getMeasuredHeight();
        int handleLeft;
        int handleTop;
        if (vertical) {
            // Centres the handle across the drawer.
            handleLeft = (r - l - handleWidth) / 2;
            handleTop = expanded ? topOffset : closedPosition();
            // The content is always placed at its open spot; visibility and `dispatchDraw` decide
            // whether it is seen.
            content.layout(0, topOffset + handleHeight, content.getMeasuredWidth(),
                    topOffset + handleHeight + content.getMeasuredHeight());
        } else {
            handleLeft = expanded ? topOffset : closedPosition();
            handleTop = (b - t - handleHeight) / 2;
            content.layout(topOffset + handleWidth, 0, topOffset + handleWidth + content.getMeasuredWidth(),
                    content.getMeasuredHeight());
        }
        handle.layout(handleLeft, handleTop, handleLeft + handleWidth, handleTop + handleHeight);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        final long drawingTime = getDrawingTime();
        drawChild(canvas, handle, drawingTime);

        // The content is laid out at its open place, so while it moves it is drawn shifted by the
        // handle's distance from the open position.
        if (tracking || animator != null) {
            canvas.save();
            if (vertical) {
                // With `topOffset` 20 and handle top 420, the content is drawn 400 px below its
                // layout, so it stays directly under the handle.
                canvas.translate(0, handle.getTop() - topOffset);
            } else {
                canvas.translate(handle.getLeft() - topOffset, 0);
            }
            drawChild(canvas, content, drawingTime);
            canvas.restore();
        } else if (expanded) {
            // A settled, closed drawer draws no content.
            drawChild(canvas, content, drawingTime);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Only a gesture that starts on the handle is taken; the content's own gestures stay its own.
        handle.getHitRect(handleFrame);
        // Taking the down event makes the rest of the gesture go to `onTouchEvent`.
        if (event.getAction() != MotionEvent.ACTION_DOWN || !handleFrame.contains((int) event.getX(), (int) event.getY())) {
            return false;
        }

        // A grab during an animation takes the handle where the animation left it.
        stopAnimation();
        tracking = true;
        wasOpen = expanded;
        handle.setPressed(true);
        // The content must be visible before a drag from closed so `dispatchDraw` can draw it
        // following the handle.
        content.setVisibility(VISIBLE);
        startPosition = handlePosition();
        touchDelta = (int) (vertical ? event.getY() : event.getX()) - startPosition;
        // Recycled in `release`; `onTouchEvent` uses it only while `tracking` is true.
        velocityTracker = VelocityTracker.obtain();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!tracking) {
            return false;
        }

        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                moveHandle((int) (vertical ? event.getY() : event.getX()) - touchDelta);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture settles like a released one, so the drawer never stays half
                // open.
                release();
                break;
        }
        return true;
    }

    private void release() {
        // Pixels per second, the same unit as `minimumFlingVelocity`.
        velocityTracker.computeCurrentVelocity(1000);
        float velocity = vertical ? velocityTracker.getYVelocity() : velocityTracker.getXVelocity();
        velocityTracker.recycle();
        velocityTracker = null;
        tracking = false;
        handle.setPressed(false);

        int position = handlePosition();
        float slid = Math.abs(position - startPosition);
        // A listener that returns false closes the drawer whatever the gesture was.
        if (tappedListener != null && !tappedListener.onDrawerReleased(wasOpen, slid, twentyDpAsPixels)) {
            animateTo(false);
        } else if (slid < twentyDpAsPixels && Math.abs(velocity) < minimumFlingVelocity) {
            // A tap toggles the drawer, if taps are allowed; otherwise it stays as it was.
            if (!allowSingleTap) {
                // Without taps, a small move just returns the handle to where it started.
                animateTo(wasOpen);
            } else {
                playSoundEffect(SoundEffectConstants.CLICK);
                if (animateOnClick) {
                    animateTo(!wasOpen);
                } else {
                    // Jumps to the toggled state without animating.
                    settle(!wasOpen);
                }
            }
        } else if (Math.abs(velocity) >= minimumFlingVelocity) {
            // The open position is at the top (or left), so a fling that way opens.
            animateTo(velocity < 0);
        } else {
            // Midpoint rule: `topOffset` 0 and closed 740 give 370, so a handle released at 300
            // opens and one at 400 closes.
            animateTo(position < (topOffset + closedPosition()) / 2);
        }
    }

    private void animateTo(final boolean open) {
        // Starts from the handle's current place, so a release mid-drag continues smoothly.
        animator = ValueAnimator.ofInt(handlePosition(), open ? topOffset : closedPosition());
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveHandle((Integer) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared before `settle` so the layout it requests is no longer skipped by
                // `onLayout`.
                animator = null;
                settle(open);
            }
        });
        animator.start();
    }

    /**
     * A stopped animation leaves the handle where it is, without settling.
     */
    private void stopAnimation() {
        if (animator != null) {
            // Listeners go first so that cancelling doesn't reach `onAnimationEnd` and settle.
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
    }

    private void settle(boolean open) {
        // Visibility is set even when the state doesn't change; the broadcast is sent only on a
        // change, so opening an open drawer sends nothing.
        content.setVisibility(open ? VISIBLE : GONE);
        if (open != expanded) {
            expanded = open;
            Intent intent = new Intent(ACTION_STATE_CHANGE);
            intent.putExtra(EXTRA_IS_OPEN, open);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
        // `moveHandle` only offsets the handle; this layout puts it at the settled place.
        requestLayout();
        invalidate();
    }

    private void moveHandle(int position) {
        // Clamps between open and closed: with `topOffset` 20 and closed 750, 900 becomes 750.
        position = Math.max(topOffset, Math.min(position, closedPosition()));
        if (vertical) {
            // Shifts the handle by the difference without a layout pass.
            handle.offsetTopAndBottom(position - handle.getTop());
        } else {
            handle.offsetLeftAndRight(position - handle.getLeft());
        }
        invalidate();
    }

    private int handlePosition() {
        return vertical ? handle.getTop() : handle.getLeft();
    }

    private int closedPosition() {
        // Uses the drawer's current size, so it is meaningful only after a layout.
        return vertical ? getHeight() - handle.getMeasuredHeight() + bottomOffset
                : getWidth() - handle.getMeasuredWidth() + bottomOffset;
    }
}
