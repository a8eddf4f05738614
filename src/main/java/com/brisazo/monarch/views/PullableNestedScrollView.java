/*
 * Scroll view that turns a downward drag that starts at the top into pull distances sent to a
 * listener, then decides on release whether to expand. It only watches events in
 * dispatchTouchEvent. touchStartY, pullDistance and atTop last for one gesture, while
 * thresholdReached carries over between gestures as the expanded state. While a pull is in
 * progress it returns false for moves, so the scroll content does not move with the finger.
 */
package com.brisazo.monarch.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.core.widget.NestedScrollView;

import app.fleet.MapUtils;

public class PullableNestedScrollView extends NestedScrollView {

    private static final String TAG = PullableNestedScrollView.class.getName();

    private PullListener pullListener;

    private float touchStartY = 0, pullDistance = 0;

    /**
     * Upper limit for the reported distance. It defaults to 150 dp and can be changed with
     * setMarginToExpand.
     */
    private int marginToExpand;
    private boolean atTop = false,
            thresholdReached = false;

    public boolean pullEnabled = true;

    public PullableNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        marginToExpand = MapUtils.dpToPx(context, 150);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (pullEnabled)
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartY = ev.getY();
                    // A gesture counts as a pull only if it begins with the content scrolled to
                    // the top.
                    atTop = getScrollY() == 0;
                    if (thresholdReached)
                        touchStartY -= marginToExpand;
                    break;
                case MotionEvent.ACTION_MOVE:
                    pullDistance = ev.getY() - touchStartY;
                    // Once expanded, a drag upward by more than the margin makes the distance
                    // negative, and such moves are swallowed.
                    if (pullDistance < 0 && atTop && thresholdReached)
                        return false;
                    if (pullDistance > marginToExpand)
                        pullDistance = marginToExpand;
                    if (pullListener != null && atTop)
                        if (pullDistance > 0) {
                            pullListener.onPull(pullDistance);
                            smoothScrollTo(0, 0);
                        } else {
                            pullListener.onPull(0);
                        }
                    Log.i(TAG, pullDistance + " " + atTop);
                    // These moves never reach the scroll view, so its content stays put while
                    // being pulled.
                    if (atTop && pullDistance >= 0)
                        return false;
                    break;
                case MotionEvent.ACTION_UP:
                    // Integer half of the margin: with a margin of 450, a release beyond 225
                    // expands, and anything else collapses.
                    if (pullDistance > marginToExpand / 2 && atTop)
                        thresholdReached = true;
                    else
                        thresholdReached = false;

                    // A gesture that never moved leaves the distance at 0 and reports no release.
                    if (pullListener != null && pullDistance != 0) {
                        if (pullDistance < 0) pullDistance = 0;
                        if (pullDistance > marginToExpand) pullDistance = marginToExpand;
                        pullListener.onRelease(thresholdReached, (int) pullDistance);
                    }
                    if (thresholdReached)
                        smoothScrollTo(0, 0);
                    // Per-gesture state is cleared so the next ACTION_DOWN starts fresh.
                    // thresholdReached is kept.
                    touchStartY = 0;
                    pullDistance = 0;
                    atTop = false;
                    break;
            }
        return super.dispatchTouchEvent(ev);
    }

    public void setMarginToExpand(int marginToExpand) {
        this.marginToExpand = marginToExpand;
    }

    public void setOnPullListener(PullListener listener) {
        pullListener = listener;
    }

    public interface PullListener {
        void onPull(float distance);

        void onRelease(boolean expand, int height);
    }
}
