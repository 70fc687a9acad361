/*
 * Drives SwipeTouchListener with synthetic gestures and records which of its four swipe callbacks
 * fire. fling builds a fresh listener for each gesture, attaches it to a bare View and replays a
 * down, move, up sequence through swipe, so one assertion sees every gesture's outcome in call
 * order.
 */
package com.sydefen.apps.activeselling;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwipeTouchListenerTest {
    /**
     * Every fling's listener appends to this one list; JUnit makes a new test instance per test
     * method, so the list starts empty.
     */
    private final List<String> swipes = new ArrayList<String>();

    private void fling(float dx, float dy) {
        SwipeTouchListener listener = new SwipeTouchListener(RuntimeEnvironment.getApplication()) {
            public void onSwipeLeft() { swipes.add("left"); }
            public void onSwipeRight() { swipes.add("right"); }
            public void onSwipeUp() { swipes.add("up"); }
            public void onSwipeDown() { swipes.add("down"); }
        };
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnTouchListener(listener);
        swipe(view, dx, dy);
    }

    /** A 50 ms swipe by dx, dy pixels, through the view's touch listener. */
    static void swipe(View view, float dx, float dy) {
        long start = SystemClock.uptimeMillis();
        // Each gesture starts at (300, 300), moves halfway at 25 ms and lifts at the full offset,
        // so fling(150, 120) ends at (450, 420) after 50 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 300, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 25, MotionEvent.ACTION_MOVE, 300 + dx / 2, 300 + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
    }

    @Test
    public void largerAxisPastOneHundredPixelsWins() {
        fling(150, 120);
        fling(80, 150);
        fling(-150, 0);
        fling(0, -150);
        // As the expected list shows, an offset of exactly 100 on the larger axis, here and in
        // (-60, -100), gives no swipe; positive dy is reported as down because screen y grows
        // downward.
        fling(100, 0);
        fling(-60, -100);
        assertEquals(Arrays.asList("right", "down", "left", "up"), swipes);
    }
}
