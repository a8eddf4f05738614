/*
 * Draws its own card background behind an inflated header holding a name label. The card is filled
 * with the primary colour of an IconColorScheme inside rounded corners. When the scheme has a
 * secondary colour, a full-width horizontal band in that colour is added, inset from the top and
 * bottom. Corner radius and inset come from XML, with dp defaults. setCardBackgroundColor updates
 * both paints and triggers a redraw, and setText writes to the inflated name view.
 */
package com.brisazo.monarch.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.brisazo.monarch.R;

import app.fleet.MapUtils;
import app.fleet.IconColorScheme;

public class StripedBackgroundLinearLayout extends CardView {

    private float cornerRadius;
    private float stripeInset;
    private Paint backgroundPaint = new Paint();
    private Paint stripePaint = new Paint();
    /**
     * Only hasSecondary is consulted while drawing; the paints themselves get their colours in
     * setCardBackgroundColor.
     */
    private IconColorScheme colors = new IconColorScheme(Color.RED, Color.BLUE);
    private TextView nameView;

    @SuppressWarnings("unused")
    public StripedBackgroundLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setAntiAlias(true);
        stripePaint.setAntiAlias(true);
        initView(context, attrs);
    }

    /**
     * The rounded clip stays in effect for drawStripes and super.onDraw in the same pass, so the
     * band is cut off at the corners too.
     */
    private void drawBackground(Canvas canvas) {
        Path clipPath = new Path();
        RectF bounds = new RectF(canvas.getClipBounds());
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CCW);
        canvas.clipPath(clipPath);
        // After clipping, getClipBounds returns the bounding box of the rounded path, so this
        // fills the same area that was clipped.
        canvas.drawRect(new RectF(canvas.getClipBounds()), backgroundPaint);
    }

    private void drawStripes(Canvas canvas) {
        RectF stripeRect = new RectF(canvas.getClipBounds());
        // The inset is removed from both the top and the bottom: a 64px-tall card with a 16px
        // inset gets a band from y=16 to y=48.
        stripeRect.inset(0, stripeInset);
        canvas.drawRect(stripeRect, stripePaint);
    }

    private void initView(Context context, AttributeSet attrs) {

        // Defaults in pixels are computed first and then passed as the fallback to getDimension,
        // so XML values win when present.
        cornerRadius = MapUtils.dpToPx(context, 4);
        stripeInset = MapUtils.dpToPx(context, 8);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.StripedBackgroundLinearLayout,
                0,
                0);

        try {
            cornerRadius = typedArray.getDimension(R.styleable.StripedBackgroundLinearLayout_stripeCornerRadius, cornerRadius);
            stripeInset = typedArray.getDimension(R.styleable.StripedBackgroundLinearLayout_stripeInset, stripeInset);
        } finally {
            typedArray.recycle();
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // The header is inflated into this card; nameView must be found here before setText or
        // setCardBackgroundColor are called.
        inflater.inflate(R.layout.vehicle_item_header, this);

        nameView = findViewById(R.id.vehicle_name);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        // Without a secondary colour, only the rounded primary fill is drawn.
        if (colors.hasSecondary()) {
            drawStripes(canvas);
        }
        super.onDraw(canvas);
    }

    @SuppressWarnings("unused")
    public void setCardBackgroundColor(IconColorScheme colors) {
        this.colors = colors;
        backgroundPaint.setColor(colors.primaryColor);
        stripePaint.setColor(colors.secondaryColor);
        nameView.invalidate();
        invalidate();
    }

    public void setText(String text) {
        nameView.setText(text);
    }
}
