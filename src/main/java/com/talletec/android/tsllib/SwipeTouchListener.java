package com.talletec.android.tsllib;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * SwipeTouchListener assists with the processing of gesture events.
 *
 * Override {@link #handleTap(View, android.view.MotionEvent)} to provide your own tap gesture handling.
 * Override the default implementation of any method to process those series of events.
 *
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class SwipeTouchListener implements View.OnTouchListener {

    // All touch events go through this detector, which calls GestureHandler for swipes and taps.
    final GestureDetector gestureDetector;
    final GestureHandler gestureListener = new GestureHandler();

    @SuppressWarnings("FieldCanBeLocal")
    private View currentView;

    public SwipeTouchListener(Context ctx){
        gestureDetector = new GestureDetector(ctx, gestureListener);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The touched view is saved here because the gesture callbacks get only motion events; the
        // swipe and tap hooks receive this view.
        currentView = v;
        return gestureDetector.onTouchEvent(event);
    }

    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        private static final int SWIPE_MIN_DISTANCE = 60;
        private static final int SWIPE_MAX_DEVIATION = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown is needed, or the detector ignores the rest of the
            // gesture and no fling or tap is reported.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffAbsX = Math.abs(e1.getX() - e2.getX());
                float diffAbsY = Math.abs(e1.getY() - e2.getY());

                // An exact diagonal counts as horizontal.
                boolean horizontalSwipe = diffAbsX >= diffAbsY;
                boolean isFling;

                // The deviation is measured across the swipe direction.
                if(horizontalSwipe) {
                    // A horizontal fling must drift less than 250 px vertically and move faster
                    // than 100 px/s horizontally.
                    isFling = diffAbsY < SWIPE_MAX_DEVIATION && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY;
                } else {
                    isFling = !horizontalSwipe && diffAbsX < SWIPE_MAX_DEVIATION && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY;
                }

                if(isFling) {
                    if (horizontalSwipe) {
                        float diffX = e1.getX() - e2.getX();
                        // The distance must also be over 60 px, e.g. a drag from x=200 to x=100
                        // gives diffX=100, a left swipe.
                        if (diffX > SWIPE_MIN_DISTANCE) {
                            // right to left swipe
                            onSwipeLeft(currentView);
                        } else if (-diffX > SWIPE_MIN_DISTANCE) {
                            // left to right swipe
                            onSwipeRight(currentView);
                        }
                    } else {
                        float diffY = e1.getY() - e2.getY();
                        if (diffY > SWIPE_MIN_DISTANCE) {
                            // bottom to top swipe up
                            onSwipeUp(currentView);
                        } else if (-(diffY) > SWIPE_MIN_DISTANCE) {
                            // top to bottom swipe down
                            onSwipeDown(currentView);
                        }
                    }
                }
            } catch (Exception e) {
                // An exception from a swipe hook or null events is logged and swallowed, so the
                // touch stream keeps going.
                e.printStackTrace();
            }

            // It always returns false, so the fling is never reported as consumed even when a
            // swipe hook ran.
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e){
            return handleTap(currentView, e);
        }
    }

    /**
     * Handle single tap gesture.
     */
    public boolean handleTap(View view, MotionEvent motionEvent){
        // The default passes the tap on to the view's own click handling.
        return view.performClick();
    }

    /**
     * Called when a right to left fling gesture is detected.
     *
     * @param view The view
     */
    public void onSwipeLeft(final View view){

    }

    /**
     * Called when a left to right fling gesture is detected.
     *
     * @param view The view
     */
    public void onSwipeRight(final View view){

    }

    /**
     * Called when a bottom to top fling gesture is detected.
     *
     * @param view The view
     */
    public void onSwipeUp(final View view){

    }

    /**
     * Called when a top to bottom fling gesture is detected.
     *
     * @param view The view
     */
    public void onSwipeDown(final View view){

    }
}
