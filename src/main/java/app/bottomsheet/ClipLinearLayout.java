/*
 * LinearLayout that, before drawing itself, widens the canvas clip bounds by 16dp on every side
 * and passes the result to clipRect.
 */
package app.bottomsheet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.fleet.MapUtils;

public class ClipLinearLayout extends LinearLayout {

	Rect clipRect = new Rect();
	/**
	 * Static, so all instances share it; each constructor sets it again to 16dp for its context.
	 */
	private static int cachedInset = 0;
	
	public ClipLinearLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		applyInset(context, attributeSet);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.getClipBounds(clipRect);
		clipRect.inset(-cachedInset, -cachedInset);
		
		canvas.clipRect(clipRect);
		canvas.save();
		canvas.restore();
		super.onDraw(canvas);
	}
	
	
	private void applyInset(Context context, AttributeSet as) {
		cachedInset = MapUtils.dpToPx(context, 16);
	}
}
