/*
 * A RelativeLayout for use inside scroll views that can stop its scrolling ancestors from taking
 * over a gesture, and that widens its drawing clip. When setScrollEnabled(false) is in effect,
 * ACTION_DOWN walks up every parent. It asks NestedScrollView and ScrollView ancestors not to
 * intercept and switches off pullEnabled on any PullableNestedScrollView. ACTION_UP restores both
 * whatever the flag says. onDraw insets the clip by a padding computed in the constructor.
 */
package com.brisazo.monarch.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.core.widget.NestedScrollView;

import app.fleet.MapUtils;

public class RelativeLayoutNestedInScrollView extends RelativeLayout {

    private boolean scrollEnabled = true;

    /**
     * Static, so it is shared by all instances; each constructor overwrites it with the 8 dp value
     * for its own context.
     */
    private static int insetPadding;

    /**
     * Reused on every draw to receive the canvas clip bounds.
     */
    Rect clipBounds = new Rect();

    public RelativeLayoutNestedInScrollView(Context context,  AttributeSet attrs) {
        super(context, attrs);

        initInsetPadding(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        ViewParent parent = this.getParent();
        switch (event.getAction()) {
            // Runs regardless of scrollEnabled, so a release always hands scrolling back, even if
            // the flag changed during the gesture.
            case MotionEvent.ACTION_UP: {
                // Give scrolling back to all scrolling ancestors
                while (parent != null) {
                    if (parent instanceof NestedScrollView || parent instanceof ScrollView) {
                        parent.requestDisallowInterceptTouchEvent(false);
                    }

                    if (parent instanceof PullableNestedScrollView) {
                        ((PullableNestedScrollView) parent).pullEnabled = true;
                    }

                    parent = parent.getParent();
                }

                break;
            }

            case  MotionEvent.ACTION_DOWN: {
                // Block scrolling of all scrolling ancestors while scrolling is disabled
                if (!scrollEnabled) {
                    while (parent != null) {
                        if (parent instanceof NestedScrollView || parent instanceof ScrollView) {
                            parent.requestDisallowInterceptTouchEvent(true);
                        }

                        if (parent instanceof PullableNestedScrollView) {
                            ((PullableNestedScrollView) parent).pullEnabled = false;
                        }

                        parent = parent.getParent();
                    }
                }

                break;
            }
        }

        // The event then continues normally; this method never consumes it itself.
        return super.dispatchTouchEvent(event);
    }



    @Override
    protected void onDraw(Canvas canvas) {
        // Enlarge the clip area so content may draw slightly outside the bounds
        canvas.getClipBounds(clipBounds);
        // Negative insets grow the rect on every side; with insetPadding of 16 px, a clip of
        // (0,0,100,50) becomes (-16,-16,116,66).
        clipBounds.inset(-insetPadding, -insetPadding);
        canvas.clipRect(clipBounds);
        canvas.save();
        canvas.restore();
        super.onDraw(canvas);

    }

    private void initInsetPadding(Context context, AttributeSet attrs) {
        insetPadding = MapUtils.dpToPx(context, 8);
    }

    /**
     * Takes effect at the next ACTION_DOWN; a gesture already under way keeps its current blocking
     * until its ACTION_UP.
     */
    public void setScrollEnabled (boolean enabled) {
        scrollEnabled = enabled;
    }
}
