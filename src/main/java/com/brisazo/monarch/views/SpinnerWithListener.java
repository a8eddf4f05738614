/*
 * Extends a spinner so an optional listener is told each time performClick runs, just before the
 * normal spinner click handling opens its dropdown.
 */
package com.brisazo.monarch.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public class SpinnerWithListener extends AppCompatSpinner {

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface OnPerformClickListener {
        void onPerformClick();
    }

    private OnPerformClickListener clickListener;

    @Override
    public boolean performClick() {

        if (clickListener != null) {
            clickListener.onPerformClick();
        }

        // The listener always runs first, and the regular click result is returned unchanged, so
        // the spinner's behaviour is otherwise kept.
        return super.performClick();
    }

    @SuppressWarnings("unused")
    public SpinnerWithListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public void setOnPerformClickListener(OnPerformClickListener listener) {
        clickListener = listener;
    }

}
