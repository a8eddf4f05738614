package com.brisazo.monarch.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView that sets its own height to the item count × (first row height + divider height), so
 * every row is shown without scrolling. For example, 5 rows of 48px with a 1px divider give 245px.
 */
public class WrapHeightListView extends ListView {

    @Override
    protected void onDraw(Canvas canvas) {
        setVerticalScrollBarEnabled(false);

        //Size the list to fit all items once the first item is laid out
        if (getCount() > 0 && getChildAt(0) != null) {

            //retrieve the height of an item
            int height = (getChildAt(0).getHeight() + getDividerHeight());

            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = getCount() * height;
            setLayoutParams(params);

        } else {
            // With no items, or before the first row is laid out, the list wraps its content, so
            // items added later still get a row laid out.
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            setLayoutParams(params);
        }

        super.onDraw(canvas);
    }

    @SuppressWarnings("unused")
    public WrapHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
