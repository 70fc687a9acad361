/*
 * Touch listener that feeds each event to a GestureDetector, whose listener turns flings into
 * left, right, up or down callbacks. It also restores the view's horizontal position when the
 * finger lifts.
 */
package com.sydefen.apps.activeselling;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class SwipeTouchListener implements View.OnTouchListener {
    Context context;
    private int dragOffset;
    private float originalX;
    private final GestureDetector gestureDetector;

    public SwipeTouchListener(Context context) {
        this.context = context;
        gestureDetector = new GestureDetector(context, new SwipeGestureListener());
    }

    // The swipe callbacks are meant to be overridden by subclasses.
    public void onSwipeLeft() {
        throw null;
    }

    public void onSwipeRight() {
        throw null;
    }

    public void onSwipeDown() {
        throw null;
    }

    public void onSwipeUp() {
        throw null;
    }

    public boolean onTouch(View v, MotionEvent event) {
        // The detector sees every event first, and its result is what onTouch returns.
        boolean retVal = gestureDetector.onTouchEvent(event);
        final int X = (int) event.getRawX();

        // ACTION_MASK strips the pointer index bits so multi-touch variants still match.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            originalX = v.getX();
            dragOffset = X - (int) originalX;
            break;

        case MotionEvent.ACTION_UP:
            // Puts the view back at the X it had when the touch began.
            v.setX(originalX);
        }

        return retVal;
    }

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Both thresholds are 100: pixels per second for velocity and pixels for distance.
         */
        private static final int SWIPE_VELOCITY = 100;
        private static final int SWIPE_DISTANCE = 100;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for ACTION_DOWN keeps the gesture's later events coming; without it
            // onFling would not fire.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            float distanceX = e2.getX() - e1.getX();
            float distanceY = e2.getY() - e1.getY();
            Log.d("MOVE", "X:" + distanceX + " Y:" + distanceY);
            // Horizontal wins when its distance exceeds the vertical one, so dx -150, dy 40 and
            // velocityX -900 call onSwipeLeft. The vertical test does not compare against dx, so
            // dx 300, dy 150, velocityX 50 and velocityY 500 call onSwipeDown.
            if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY) {
                if (distanceX > 0) {
                    onSwipeRight();
                }
                else {
                    onSwipeLeft();
                }
                return true;
            }
            else if (Math.abs(distanceY) > SWIPE_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY) {
                if (distanceY > 0) {
                    onSwipeDown();
                }
                else {
                    onSwipeUp();
                }
                return true;
            }

            return false;
        }
    }
}
