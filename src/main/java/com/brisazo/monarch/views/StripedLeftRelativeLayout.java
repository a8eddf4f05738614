/*
 * Paints a slanted colour stripe down the left edge, behind the children of a relative layout. The
 * primary stripe is a full-height trapezoid, wider at the top than at the bottom. When the colour
 * scheme has a secondary colour, a shorter trapezoid is drawn over it, inset from the top and
 * bottom by stripeHeight. Its right edge lies on the same slanted line as the primary stripe.
 * Nothing is drawn until setCardBackgroundColor supplies a scheme. Both draw methods reuse one
 * Path, resetting it each time.
 */
package com.brisazo.monarch.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.brisazo.monarch.R;

import app.fleet.MapUtils;
import app.fleet.IconColorScheme;

public class StripedLeftRelativeLayout extends RelativeLayout {

    private Paint fillPaint = new Paint();
    private Paint stripePaint = new Paint();
    private Rect clipRect = new Rect();
    /**
     * Shared by both stripe drawers; each one resets it before building its own outline.
     */
    private Path stripePath = new Path();
    private float stripeHeight; // vertical inset of the slanted stripe
    private float stripeOffset; // stripe width at the bottom edge
    private float stripeSlant; // extra stripe width at the top edge
    private IconColorScheme colors;

    @SuppressWarnings("unused")
    public StripedLeftRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        stripePaint.setStyle(Paint.Style.FILL);
        stripePaint.setAntiAlias(true);
        // A view group without a background skips onDraw unless told otherwise.
        setWillNotDraw(false);
        initView(context, attrs);
    }

    private void drawPrimaryStripe(Canvas canvas) {
        RectF stripeRect = new RectF(canvas.getClipBounds());
        stripePath.reset();
        stripePath.moveTo(stripeRect.left, stripeRect.top);
        // The top edge spans stripeOffset plus stripeSlant and the bottom edge spans only
        // stripeOffset. With the defaults at density 2, that is 20px at the top and 8px at the
        // bottom.
        stripePath.lineTo(stripeRect.left + stripeOffset + stripeSlant, stripeRect.top);
        stripePath.lineTo(stripeRect.left + stripeOffset, stripeRect.bottom);
        stripePath.lineTo(stripeRect.left, stripeRect.bottom);
        stripePath.lineTo(stripeRect.left, stripeRect.top);
        canvas.drawPath(stripePath, fillPaint);
    }

    /**
     * Draws the secondary stripe, inset vertically by stripeHeight, with its right
     * edge following the same slant as the primary stripe.
     */
    private void drawSecondaryStripe(Canvas canvas) {
        RectF rect = new RectF(canvas.getClipBounds());
        // The x of the slanted edge at a given y is offset plus slant times the fraction of height
        // left below. Example: height 100, stripeHeight 32, offset 8, slant 12 gives topStep 0.32
        // and bottomStep 0.68. The upper corner lands at x=8+12*0.68=16.16 and the lower one at
        // x=8+12*0.32=11.84, both on the primary stripe's edge.
        double topStep = stripeHeight / rect.height();
        double bottomStep = (rect.height() - stripeHeight) / rect.height();

        stripePath.reset();
        stripePath.moveTo(rect.left, rect.top + stripeHeight);
        // The upper corner uses bottomStep because that y sits closer to the top, where the stripe
        // is widest.
        stripePath.lineTo((float) (rect.left + stripeOffset + stripeSlant * bottomStep), rect.top + stripeHeight);
        stripePath.lineTo((float) (rect.left + stripeOffset + stripeSlant * topStep), rect.bottom - stripeHeight);
        stripePath.lineTo(rect.left, rect.bottom - stripeHeight);
        stripePath.lineTo(rect.left, rect.top + stripeHeight);
        canvas.drawPath(stripePath, stripePaint);
    }

    private void initView(Context context, AttributeSet attrs) {

        stripeHeight = MapUtils.dpToPx(context, 16);
        stripeOffset = MapUtils.dpToPx(context, 4);
        stripeSlant = MapUtils.dpToPx(context, 6);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.StripedLeftRelativeLayout,
                0,
                0);
        try {
            // Only height and offset can be set from XML; stripeSlant always keeps its 6dp
            // default.
            stripeHeight = typedArray.getDimension(R.styleable.StripedLeftRelativeLayout_stripeHeight, stripeHeight);
            stripeOffset = typedArray.getDimension(R.styleable.StripedLeftRelativeLayout_stripeOffset, stripeOffset);
        } finally {
            typedArray.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A null scheme means no stripes, and only the layout's normal drawing runs.
        if (colors != null) {
            canvas.getClipBounds(clipRect);
            drawPrimaryStripe(canvas);
            if (colors.hasSecondary()) {
                drawSecondaryStripe(canvas);
            }
        }
        // Stripes are painted first, so whatever super.onDraw draws sits on top of them.
        super.onDraw(canvas);
    }

    @SuppressWarnings("unused")
    public void setCardBackgroundColor(IconColorScheme colors) {
        this.colors = colors;
        fillPaint.setColor(colors.primaryColor);
        stripePaint.setColor(colors.secondaryColor);
        // invalidate is needed because changing the paint colours alone does not trigger a redraw.
        invalidate();
    }

}
