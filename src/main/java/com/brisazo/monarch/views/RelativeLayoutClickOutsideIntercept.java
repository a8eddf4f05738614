/*
 * Hides the soft keyboard and clears focus when a touch starts outside the EditText that currently
 * holds focus inside this layout. Children handle every event first. On ACTION_DOWN the code then
 * walks down the chain of focused children to find an EditText and checks the raw touch point
 * against that field's on-screen rectangle. It also asks the hosting NavigationActivity whether
 * the keyboard is showing, so the context must be that activity.
 */
package com.brisazo.monarch.views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.brisazo.monarch.activities.NavigationActivity;

public class RelativeLayoutClickOutsideIntercept extends RelativeLayout {

    public RelativeLayoutClickOutsideIntercept(Context context,  AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Dispatching first lets children react normally; the result is returned unchanged, so
        // hiding the keyboard never consumes the touch.
        boolean returnValue = super.dispatchTouchEvent(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getFocusedChild();
            // Descends through focused ViewGroups and stops at an EditText, at null, or at a
            // focused leaf that isn't a group.
            while (!(view instanceof EditText) && view != null && view instanceof ViewGroup) {
                view = ((ViewGroup)view).getFocusedChild();
            }
            if (view instanceof EditText) {
                Rect containerRect = new Rect();
                // Global visible rect is in screen coordinates, which is why it is compared with
                // getRawX/getRawY rather than getX/getY.
                view.getGlobalVisibleRect(containerRect);
                // If touch was outside editText, but keyboard is open
                if (!containerRect.contains((int) event.getRawX(), (int) event.getRawY())
                        && ((NavigationActivity) getContext()).isKeyboardVisible()) {
                    // Make keyboard hide
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    view.clearFocus();
                }
            }
        }

        return returnValue;
    }
}
