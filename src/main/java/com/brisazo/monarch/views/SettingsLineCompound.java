/*
 * A settings row with an icon, a title, a description and either a checkbox or a switch; a click
 * anywhere on the row toggles that button. Both constructors go through readAttributes: the XML
 * constructor passes its attributes and null, the code constructor passes no attributes and an
 * explicit choice. The checked field mirrors the button's state and is refreshed by isChecked,
 * setChecked and the wrapping change listener.
 */
package com.brisazo.monarch.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisazo.monarch.R;

import app.fleet.MapUtils;

public class SettingsLineCompound extends RelativeLayout {

    private ImageView iconView;
    private TextView titleView;
    private TextView descriptionView;

    private Drawable icon;
    private String title;
    private boolean checked;
    private String description;
    private int textColor;

    private CompoundButton compoundButton;
    /**
     * With null attributes every value falls back to its default, and the checkbox argument alone
     * decides the layout.
     */
    public SettingsLineCompound(Context context, boolean checkbox) {
        super(context);
        readAttributes(context, null, checkbox);
    }

    /**
     * Boxed so null means the XML checkbox attribute decides.
     */
    private void readAttributes (Context context, AttributeSet attrs, Boolean checkbox) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.settingsLineCompound, 0, 0);

        boolean isCheckbox;
        try {
            icon = typedArray.getDrawable(R.styleable.settingsLineCompound_iconDrawable);
            isCheckbox = typedArray.getBoolean(R.styleable.settingsLineCompound_checkbox, false);
            checked = typedArray.getBoolean(R.styleable.settingsLineCompound_checked, false);
            title = typedArray.getString(R.styleable.settingsLineCompound_titleText);
            description = typedArray.getString(R.styleable.settingsLineCompound_description);
            // -1 serves as the "not set" marker here and in setTextColor, so a color whose int
            // value is -1 is never applied.
            textColor = typedArray.getColor(R.styleable.settingsLineCompound_android_textColor, -1);
        } finally {
            typedArray.recycle();
        }

        // A value passed to the constructor overrides the XML attribute
        if (checkbox != null) {
            isCheckbox = checkbox;
        }

        if (isCheckbox) {
            inflate(context, R.layout.settings_line_checkbox, this);
        } else {
            inflate(context, R.layout.settings_line_switch, this);
        }

        compoundButton = findViewById(R.id.compound);
        iconView = findViewById(R.id.icon);
        titleView = findViewById(R.id.title);
        descriptionView = findViewById(R.id.description);

        if (title != null && !title.isEmpty()) {
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
        } else {
            titleView.setVisibility(GONE);
        }

        if (description != null && !description.isEmpty()) {
            descriptionView.setVisibility(VISIBLE);
            descriptionView.setText(description);
        } else {
            descriptionView.setVisibility(GONE);
        }

        if (textColor != -1) {
            titleView.setTextColor(textColor);
        }

        setIcon(icon);
        compoundButton.setChecked(checked);

        // Switch rows get the theme's selectable background for touch feedback; checkbox rows keep
        // the layout's background. A missing attribute yields id 0, which clears the background.
        if (!isCheckbox) {
            TypedArray backgroundAttr = context.obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
            int backgroundResId = backgroundAttr.getResourceId(0, 0);
            backgroundAttr.recycle();

            setBackgroundResource(backgroundResId);
        }

        int paddingVertical = (int) getResources().getDimension(R.dimen.card_vertical_padding);
        int paddingHorizontal = (int) getResources().getDimension(R.dimen.card_horizontal_padding);
        // The right padding is 8 dp less than the card padding.
        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal - MapUtils.dpToPx(context, 8), paddingVertical);

        // toggle() changes the button state, so the OnCheckedChangeListener set through
        // setOnCheckedChangeListener fires as well.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                compoundButton.toggle();
            }
        });
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        requestLayout();
    }

    /**
     * Reads the live button state and resyncs the field before returning it.
     */
    public boolean isChecked () {
        checked = compoundButton.isChecked();
        return checked;
    }

    /**
     * CompoundButton.setChecked calls the change listener when the state actually changes, so the
     * caller's callback may run here.
     */
    public void setChecked (boolean checked) {
        compoundButton.setChecked(checked);
        this.checked = checked;
    }

    public void setDescription (String descriptionText) {
        description = descriptionText;

        if (descriptionText != null && !descriptionText.isEmpty()) {
            descriptionView.setVisibility(VISIBLE);
            descriptionView.setText(descriptionText);
        } else {
            descriptionView.setVisibility(GONE);
        }
    }

    public void setIcon (Drawable drawable) {
        if (drawable != null) {
            icon = drawable;
            iconView.setVisibility(VISIBLE);
            iconView.setImageDrawable(drawable);
        } else {
            iconView.setVisibility(GONE);
        }
    }

    /**
     * Wraps the caller's listener so the checked field is updated before it runs; null detaches
     * any listener.
     */
    public void setOnCheckedChangeListener (CompoundButton.OnCheckedChangeListener listener) {
        if (listener != null) {
            compoundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checked = isChecked;
                    listener.onCheckedChanged(buttonView, isChecked);
                }
            });
        } else {
            compoundButton.setOnCheckedChangeListener(null);
        }
    }

    /**
     * Passing -1 stores it but leaves the title's current color unchanged.
     */
    public void setTextColor (int color) {
        textColor = color;

        if (textColor != -1) {
            titleView.setTextColor(textColor);
        }
    }

    public void setTitle (String text) {
        title = text;

        if (title != null && !title.isEmpty()) {
            titleView.setVisibility(VISIBLE);
            titleView.setText(text);
        } else {
            titleView.setVisibility(GONE);
        }
    }



    public SettingsLineCompound(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, null);
    }
}
