/*
 * A Drawable with empty draw, setAlpha and setColorFilter that reports itself TRANSPARENT. It
 * overrides no size methods, so its intrinsic width and height stay at Drawable's default of -1.
 */
package svg;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A drawable made from SVG art. MapUtils.drawableToBitmap draws one at its intrinsic size, like
 * a vector drawable. No SVG art ships with the app, so this one draws nothing.
 */
public class SvgDrawable extends Drawable {

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSPARENT;
    }
}
