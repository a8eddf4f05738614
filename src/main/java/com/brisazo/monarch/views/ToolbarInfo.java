/*
 * A toolbar strip with left, right and alert text views inflated from a layout. On large screens
 * it sizes itself by weight, counting the ToolbarIcon siblings. The alert view's width is animated
 * to fit new text, and the right text is cross-faded when it changes. Right text is used only when
 * NavigationActivity.isLargeScreen is set. Otherwise updateLayoutParams clears and hides it, and
 * setRightText returns at once. The context must be an Activity, because it is cast during
 * construction and used for resources and screen checks.
 */
package com.brisazo.monarch.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.NavigationActivity;

import app.fleet.AnimationUtils;
import app.fleet.MapUtils;

public class ToolbarInfo extends LinearLayout {

    public TextView leftTextView;
    public TextView rightTextView;
    public TextView alertTextView;
    private Activity activity;
    /**
     * Holds the last requested right text and is compared against new requests to skip repeats; it
     * is empty when nothing is shown.
     */
    private String rightText = "";
    /**
     * True while a fade-out is running, so overlapping calls do not start a second fade.
     */
    private boolean rightTextAnimating = false;

    @SuppressWarnings("unused")
    public ToolbarInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Constructing with a context that is not an Activity throws here.
        this.activity = (Activity) context;

        inflate(context, R.layout.toolbar_info, this);

        leftTextView = findViewById(R.id.toolbar_info_text_left);
        rightTextView = findViewById(R.id.toolbar_info_text_right);
        alertTextView = findViewById(R.id.toolbar_info_text_alert);
        setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.white));
        setOrientation(HORIZONTAL);
    }

    public void animateWidthToText(final TextView textView) {
        int start;
        // A GONE view starts from zero width, since its measured width is stale.
        if (textView.getVisibility() != View.GONE) {
            start = textView.getMeasuredWidth();
        } else {
            start = 0;
        }
        boolean hasText = !MapUtils.isBlank(textView.getText().toString());
        Rect textBounds = new Rect();
        String textToMeasure = textView.getText().toString();
        // The text is measured in upper case, so the target width fits its capitalised form.
        textView.getPaint().getTextBounds(textToMeasure.toUpperCase(), 0,
                textView.getText().length(), textBounds);
        // The base width is two card paddings plus 24dp. At density 2 with a 16px padding:
        // 32+48=80px. With 100px of text and 16px drawable padding, the target is 196px. Starting
        // from 80px, the animation then grows the view by 116px.
        int target = (int) (activity.getResources().getDimension(R.dimen.card_horizontal_padding) * 2);
        target += MapUtils.dpToPx(activity, 24);
        if (hasText) {
            target += textView.getCompoundDrawablePadding();
            target += textBounds.width();
        }

        final int startWidth = start;
        final int finalTarget = target - startWidth;
        // When the width would not change, the view just returns to WRAP_CONTENT without
        // animating.
        if (finalTarget == 0) {
            textView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
            textView.requestLayout();
            return;
        }

        // Setting 1px before making the view visible keeps it from showing at its full
        // wrap-content size before the first frame applies startWidth.
        textView.getLayoutParams().width = 1;
        textView.setVisibility(VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {

                if (interpolatedTime == 1) {
                    // The last frame restores WRAP_CONTENT, so later text changes size the view
                    // naturally instead of keeping a fixed pixel width.
                    textView.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
                } else {
                    textView.getLayoutParams().width = startWidth + (int) (finalTarget * interpolatedTime);
                }

                textView.requestLayout();

            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration(300);
        textView.startAnimation(animation);
    }

    public void updateLayoutParams() {
        try {
            // Expects the parent to be a LinearLayout; a null parent makes the loop throw a
            // NullPointerException, which is caught and logged below.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
            }
            if (NavigationActivity.isLargeScreen) {
                int iconCount = 0;
                // The weight equals the number of ToolbarIcon siblings: three icons give weight 3
                // with width 0, so the strip shares space in proportion to that count.
                for (int i = 0; i < ((ViewGroup) getParent()).getChildCount(); i++) {
                    if (((ViewGroup) getParent()).getChildAt(i) instanceof ToolbarIcon) {
                        iconCount++;
                    }
                }
                layoutParams.weight = iconCount;
                layoutParams.width = 0;
            } else {
                layoutParams.weight = 0;
                layoutParams.width = LayoutParams.WRAP_CONTENT;
                // On small screens the right text is cleared and hidden, so a later setRightText
                // call starts from empty.
                rightText = "";
                rightTextView.setVisibility(GONE);
            }
            setLayoutParams(layoutParams);
            requestLayout();
            setVisibility(VISIBLE);
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs once the view has a parent, which the sibling count in updateLayoutParams needs.
        updateLayoutParams();

    }

    public void setAlert(int mode) {

        switch (mode) {
            case 2: {
                // In landscape or on a large screen the offline label is shown with 8dp drawable
                // padding. Otherwise the text and padding are cleared, and the width animates down
                // to the base size.
                if (MapUtils.isLandscape(activity) || MapUtils.isLargeScreen(activity)) {
                    alertTextView.setCompoundDrawablePadding(MapUtils.dpToPx(activity, 8));
                    alertTextView.setText(getResources().getString(R.string.offline));
                    animateWidthToText(alertTextView);
                } else {
                    alertTextView.setCompoundDrawablePadding(0);
                    alertTextView.setText("");
                    animateWidthToText(alertTextView);
                }
                break;
            }
            // Mode 3 only starts flashing the alert view; any other mode than 2 or 3 does nothing.
            case 3:
                AnimationUtils.startFlashing(alertTextView);
                break;
        }
    }

    public void setRightText(String text) {

        if (!NavigationActivity.isLargeScreen) {
            return;
        }

        // Blank text fades the view out and resets rightText, so the same text sent later is shown
        // again.
        if (MapUtils.isBlank(text)) {
            AnimationUtils.fadeOut(rightTextView, true);
            rightText = "";
            return;
        }

        if (rightText.equals(text)) {
            return;
        }

        rightText = text;

        if ((rightTextView.getAlpha() > 0.1f) && (rightTextView.getVisibility() == VISIBLE)) {
            // While a fade-out is running, further calls only update rightText; the end callback
            // reads rightText then, so the latest value wins.
            if (!rightTextAnimating) {
                rightTextAnimating = true;
                AnimationUtils.fadeOutThen(rightTextView, new AnimationUtils.AnimationEndListener2() {
                    @Override
                    public void onAnimationEnd() {
                        rightTextAnimating = false;
                        AnimationUtils.fadeIn(rightTextView);
                        // The text is parsed as HTML, so markup in it is rendered rather than
                        // shown literally.
                        rightTextView.setText(Html.fromHtml(rightText));
                    }
                });
            }
        } else {
            // A GONE view is made visible at alpha 0 so fadeIn starts from fully transparent.
            if (rightTextView.getVisibility() == GONE) {
                rightTextView.setVisibility(VISIBLE);
                rightTextView.setAlpha(0);
            }
            AnimationUtils.fadeIn(rightTextView);
            rightTextView.setText(Html.fromHtml(rightText));
        }
    }
}
