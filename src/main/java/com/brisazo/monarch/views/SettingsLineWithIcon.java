/*
 * Builds a settings row from XML attributes, showing an optional icon, title and description in a
 * layout inflated into the row itself. Each child view is shown only when its value is present: a
 * non-empty string or a non-null drawable. The public setters apply the same show-or-hide rule
 * after construction. The enabled flag does not touch the View's own enabled state. It only dims
 * the row and gates the wrapped click listener, so a disabled row ignores taps while still showing
 * ripple feedback.
 */
package com.brisazo.monarch.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisazo.monarch.R;

public class SettingsLineWithIcon extends RelativeLayout {

    private String title;
    private String description;
    private Drawable icon;
    private ImageView iconView;
    private TextView titleView;
    private TextView descriptionView;
    /**
     * Starts true and is read at click time by the wrapper installed in setOnClickListener, so
     * toggling it needs no re-registration.
     */
    private boolean enabled = true;

    @SuppressWarnings("unused")
    public SettingsLineWithIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {

        // Both default style arguments are 0, so values come only from the XML attributes and the
        // theme.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SettingsLineWithIcon,
                0,
                0);

        try {
            icon = typedArray.getDrawable(R.styleable.SettingsLineWithIcon_iconDrawable);
            title = typedArray.getString(R.styleable.SettingsLineWithIcon_titleText);
            description = typedArray.getString(R.styleable.SettingsLineWithIcon_description);

        } finally {
            // Recycling in finally returns the TypedArray to its pool even if a read throws;
            // values must be copied out before this point.
            typedArray.recycle();
        }

        // Passing this as the root attaches the layout's children to this row, which the
        // findViewById calls below depend on.
        inflate(context, R.layout.settings_line_with_icon, this);

        iconView = findViewById(R.id.icon);
        titleView = findViewById(R.id.title);
        descriptionView = findViewById(R.id.description);

        if (title == null || title.isEmpty()) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
        }

        if (description == null || description.isEmpty()) {
            descriptionView.setVisibility(GONE);
        } else {
            descriptionView.setVisibility(VISIBLE);
            descriptionView.setText(description);
        }

        if (icon != null) {
            iconView.setVisibility(VISIBLE);
            iconView.setImageDrawable(icon);
        } else {
            iconView.setVisibility(GONE);
        }

        TypedValue outValue = new TypedValue();
        // resolveRefs is true so resourceId holds the final drawable id, giving the row the
        // theme's standard touch ripple.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        setBackgroundResource(outValue.resourceId);
        // getDimension returns pixels as a float, and the int cast truncates, so 15.75px becomes
        // 15.
        int verticalPadding = (int) getResources().getDimension(R.dimen.card_vertical_padding);
        int horizontalPadding = (int) getResources().getDimension(R.dimen.card_horizontal_padding);
        this.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);

    }

    @SuppressWarnings("unused")
    public void setDescription(String description) {
        // A null or empty value hides the description line instead of showing a blank gap.
        if (description == null || description.isEmpty()) {
            descriptionView.setVisibility(GONE);
        } else {
            this.description = description;
            descriptionView.setVisibility(VISIBLE);
            descriptionView.setText(description);
        }
    }

    @SuppressWarnings("unused")
    @Override
    public void setEnabled(boolean enabled) {
        // The superclass is not called, so the view still receives touches; only the alpha (1.0 or
        // 0.5) and the flag change.
        this.enabled = enabled;
        if (enabled) {
            setAlpha(1.0f);
        } else {
            setAlpha(0.5f);
        }
    }

    @SuppressWarnings("unused")
    public void setIcon(Drawable icon) {
        if (icon != null) {
            this.icon = icon;
            iconView.setVisibility(VISIBLE);
            iconView.setImageDrawable(icon);
        } else {
            iconView.setVisibility(GONE);
        }
    }

    @SuppressWarnings({"unused", "NullableProblems"})
    @Override
    public void setOnClickListener(OnClickListener listener) {
        // The caller's listener is wrapped so the enabled check happens on every click; a null
        // listener still installs the wrapper, which then does nothing.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null && enabled) {
                    listener.onClick(view);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    public void setTitle(String title) {
        // A null or empty value collapses the title with GONE, so the description moves into its
        // space.
        if (title == null || title.isEmpty()) {
            titleView.setVisibility(GONE);
        } else {
            this.title = title;
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
        }
    }
}
