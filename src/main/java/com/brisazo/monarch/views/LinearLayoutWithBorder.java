/*
 * Linear layout that paints a backdrop in onDraw before its own drawing. The inset and colour are
 * fixed once in the constructor.
 */
package com.brisazo.monarch.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.fleet.MapUtils;

/**
 * Draws a white rectangle, inset by one dp, under the layout's content.
 */
public class LinearLayoutWithBorder extends LinearLayout {

    /**
     * Static, so the value last computed by any instance is used by all of them.
     */
    private static int borderWidth;
    private Paint borderPaint = new Paint();

    public LinearLayoutWithBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A view group without a background skips onDraw unless told otherwise.
        setWillNotDraw(false);
        readBorderAttributes(context, attrs);
    }

    private void drawBorder(Canvas canvas)
    {
        // The clip bounds cover only the region being redrawn. Paint's default FILL style makes
        // drawRect fill the area rather than outline it.
        RectF frame = new RectF(canvas.getClipBounds());
        frame.inset(borderWidth, borderWidth);
        canvas.drawRect(frame, borderPaint);
    }

    private void readBorderAttributes(final Context context, final AttributeSet attrs) {
        borderWidth = MapUtils.dpToPx(context, 1);
        borderPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Drawing before super puts the rectangle beneath the layout's own content.
        drawBorder(canvas);
        super.onDraw(canvas);
    }
}
