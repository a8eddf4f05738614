/*
 * A toolbar button inflated from a layout with an icon, a highlight background and separators. A
 * hamburger image and a numeric badge can be added on demand. setClicked tints the icons with the
 * accent colour, fades the highlight in and raises the elevation; the unclicked state reverses
 * this. setEnabled(false) overrides that look with the disabled tint, and re-enabling reapplies
 * the last clicked state. Click listeners are wrapped: when disabled, a tap shows a message
 * through the hosting NavigationActivity instead. The hamburger opens the drawer only after
 * setHamburger receives a DrawerLayout.
 */
package com.brisazo.monarch.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.NavigationActivity;

import app.fleet.AnimationUtils;
import app.fleet.MapUtils;

import app.bottomsheet.CounterBadge;

@SuppressWarnings("unused")
public class ToolbarIcon extends FrameLayout {

    private Drawable icon;
    private ImageView iconView;
    private ImageView hamburgerView;
    /**
     * Created lazily by setCounter, so it stays null until a non-zero count arrives.
     */
    private CounterBadge counterView;
    private int counter;
    /**
     * Remembers the last state passed to setClicked so setEnabled(true) can restore it.
     */
    private boolean clicked;
    private boolean enabled = true;
    private int accentColor;
    private int disabledColor;
    private int normalColor;
    private OnClickListener clickListener;
    /**
     * Keeps the wrapper that was actually registered with the superclass; the caller's listener
     * lives in clickListener.
     */
    private OnClickListener internalClickListener;
    private View background;
    private View leftSeparator;
    private View rightSeparator;
    private boolean hamburgerEnabled;
    private Context context;
    private int shadowContent;
    private int shadowFront;
    private int iconPadding;
    private DrawerLayout drawerLayout;
    private OnClickListener hamburgerClickListener;

    public ToolbarIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {

        this.context = context;
        int screenPadding = MapUtils.dpToPx(context, 4);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ToolbarIcon,
                0,
                0);

        try {
            icon = typedArray.getDrawable(R.styleable.ToolbarIcon_iconDrawable);
            counter = typedArray.getInteger(R.styleable.ToolbarIcon_counter, 0);
            hamburgerEnabled = typedArray.getBoolean(R.styleable.ToolbarIcon_hamburger, false);
            // The icon's vertical padding falls back to 4dp converted to pixels when iconInset is
            // not set.
            iconPadding = (int) typedArray.getDimension(R.styleable.ToolbarIcon_iconInset, screenPadding);
        } finally {
            typedArray.recycle();
        }

        accentColor = getResources().getColor(R.color.colorAccent);
        disabledColor = getResources().getColor(R.color.ic_red);
        shadowContent = (int) getResources().getDimension(R.dimen.shadow_content);
        normalColor = getResources().getColor(R.color.fts_dark_grey);
        shadowFront = (int) getResources().getDimension(R.dimen.shadow_front);

        inflate(context, R.layout.toolbar_icon, this);

        background = findViewById(R.id.background);
        rightSeparator = findViewById(R.id.background_right_separator);
        leftSeparator = findViewById(R.id.background_left_separator);
        iconView = findViewById(R.id.icon);
        iconView.setImageDrawable(icon);
        iconView.setPadding(0, iconPadding, 0, iconPadding);

        if (hamburgerEnabled) {
            // Passing null only adds the hamburger image; it gets no click handling until
            // setHamburger is called again with a DrawerLayout.
            setHamburger(null);
        }

        // A badge is created from XML only for positive counts.
        if (counter > 0) {
            setCounter(counter);
        }

        getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on its first callback, so it asks for
                        // exactly one extra layout pass after the first global layout.
                        ToolbarIcon.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        requestLayout();
                    }
                });

        setBackgroundColor(getResources().getColor(R.color.white));

    }

    private void onHamburgerClick(View v) {

        // Checked at click time; unlike the main click, a disabled hamburger tap is ignored
        // silently.
        if (hamburgerClickListener != null && enabled) {
            hamburgerClickListener.onClick(hamburgerView);
        }
    }

    @SuppressWarnings("unused")
    public void setClicked(boolean clicked) {

        // Both branches tint the hamburger only if it exists, because it is created lazily.
        if (clicked) {
            iconView.setColorFilter(accentColor);
            if (hamburgerView != null) {
                hamburgerView.setColorFilter(accentColor);
            }
            AnimationUtils.fadeIn(background);
            // Elevation becomes shadowContent while clicked and shadowFront otherwise.
            AnimationUtils.animateElevation(this, shadowContent);
        } else {
            iconView.setColorFilter(normalColor);
            if (hamburgerView != null) {
                hamburgerView.setColorFilter(normalColor);
            }
            AnimationUtils.animateElevation(this, shadowFront);
            AnimationUtils.fadeOut(background, true);

        }

        this.clicked = clicked;

    }

    public void setCounter(int count) {

        // A zero count before any badge exists returns without creating one. Once the badge
        // exists, zero is still passed on to setCount.
        if (counterView == null) {
            if (count == 0) {
                return;
            }
            // At density 2 these are 16px, 32px and 48px. The 48px badge is centred and then
            // shifted 32px right and 16px down.
            int topMargin = MapUtils.dpToPx(context, 8);
            int rightMargin = MapUtils.dpToPx(context, 16);
            int size = MapUtils.dpToPx(context, 24);
            counterView = new CounterBadge(context);
            LayoutParams layoutParams =
                    new LayoutParams(size, size);
            layoutParams.gravity = Gravity.CENTER;
            counterView.setLayoutParams(layoutParams);
            counterView.setGravity(Gravity.CENTER);
            // The elevation, equal to the right margin, keeps the badge drawn above the other
            // children.
            counterView.setElevation(rightMargin);
            counterView.setTranslationX(rightMargin);
            counterView.setTranslationY(topMargin);
            addView(counterView);
        }
        counterView.setCount(count);

    }

    @Override
    public void setEnabled(boolean enabled) {

        // The superclass is not called, so touches still arrive and the wrapper in
        // setOnClickListener decides what a tap does.
        this.enabled = enabled;
        if (enabled) {
            setClicked(clicked);
        } else {
            iconView.setColorFilter(disabledColor);
            if (hamburgerView != null) {
                hamburgerView.setColorFilter(disabledColor);
            }
            AnimationUtils.animateElevation(this, shadowContent);
            AnimationUtils.fadeOut(background, true);
        }

    }

    public void setHamburger(DrawerLayout drawerLayout) {

        // Repeated calls reuse the existing image, so only one hamburger is ever added.
        if (hamburgerView == null) {
            int rightMargin = MapUtils.dpToPx(context, 16);
            int width = MapUtils.dpToPx(context, 32);
            hamburgerView = new ImageView(context);
            // The hamburger is 32dp wide and as tall as the toolbar, and FIT_START with 16dp top
            // and bottom padding aligns the image within that box.
            LayoutParams layoutParams = new LayoutParams(
                    width, (int) getResources().getDimension(R.dimen.toolbar_height));
            hamburgerView.setLayoutParams(layoutParams);
            hamburgerView.setImageDrawable(getResources().getDrawable(R.drawable.ic_toolbar_hamburger));
            hamburgerView.setScaleType(ImageView.ScaleType.FIT_START);
            hamburgerView.setPadding(0, rightMargin, 0, rightMargin);
            hamburgerView.setElevation(rightMargin);
            addView(hamburgerView);
        }

        // A later call with another DrawerLayout replaces the target drawer and reinstalls the
        // same routing through onHamburgerClick.
        if (drawerLayout != null) {
            this.drawerLayout = drawerLayout;
            hamburgerClickListener = this::openDrawer;
            hamburgerView.setOnClickListener(this::onHamburgerClick);
        }

    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;

        super.setOnClickListener(internalClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The enabled flag is read on each tap, and the caller's listener may be null.
                if (enabled) {
                    if (clickListener != null) {
                        clickListener.onClick(v);
                    }
                } else {
                    ((NavigationActivity) context).showMessage(R.string.button_isnt_enabled);
                }
            }
        });
    }

    private void openDrawer(View view) {
        // Opens the drawer that slides in from the start edge.
        drawerLayout.openDrawer(GravityCompat.START);
    }

}
