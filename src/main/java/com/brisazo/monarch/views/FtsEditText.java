/*
 * Edit text that renders its text with OpenSans-Light from the app assets, overriding the
 * constructor-time typeface and any later two-argument setTypeface call.
 */
package com.brisazo.monarch.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class FtsEditText extends AppCompatEditText {

    public FtsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont();
    }

    private void applyCustomFont() {
        Typeface customFont = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Light.ttf");
        setTypeface(customFont);
    }

    /**
     * Keeps the requested style but swaps the given typeface for the asset font. The font is
     * loaded from assets again on each call.
     */
    @Override
    public void setTypeface(Typeface tf, int style) {
        Typeface customFont = Typeface.createFromAsset(getContext().getAssets(), "OpenSans-Light.ttf");
        super.setTypeface(customFont, style);
    }
}
