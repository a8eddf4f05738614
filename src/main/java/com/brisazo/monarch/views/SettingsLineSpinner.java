/*
 * A settings row with a title, an icon and a spinner of strings, optionally preceded by an "empty"
 * placeholder item. Positions seen by callers exclude that placeholder: setSelection(int) adds
 * one, and the item listener subtracts one and reports the placeholder as "" and -1. setStringList
 * and setHasEmptyValue rebuild the adapter from the items list. Subclasses may change layoutRes
 * inside an override of applyAttributes before calling it, and they rely on spinner and iconView
 * being set afterwards.
 */
package com.brisazo.monarch.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisazo.monarch.R;

import app.fleet.MapUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingsLineSpinner extends RelativeLayout {

    protected ImageView iconView;
    private TextView titleView;

    private Drawable icon;
    private String title;
    private boolean hasEmptyItem;

    protected SpinnerWithListener spinner;
    private ArrayAdapter<String> adapter;
    private ArrayList<String> items = new ArrayList<>();
    private SpinnerItemListener itemListener;

    private boolean enabled = true;

    /**
     * Applies only to adapters built after it changes.
     */
    public int itemLayout = R.layout.settings_line_spiner_item_left;
    private int dropDownLayout = R.layout.settings_line_spiner_item_left;
    /**
     * Read by applyAttributes, which the constructor calls, so a subclass field initializer would
     * run too late; subclasses assign it inside their override before calling super.
     */
    protected int layoutRes = R.layout.settings_line_spinner;

    public interface SpinnerItemListener {
        void onItemChosen (String item, int id);
    }

    public SettingsLineSpinner (Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    protected void applyAttributes (Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.settingsLineSpinner, 0,  0);
        try {
            title = typedArray.getString(R.styleable.settingsLineSpinner_titleText);
            icon = typedArray.getDrawable(R.styleable.settingsLineSpinner_iconDrawable);
            hasEmptyItem = typedArray.getBoolean(R.styleable.settingsLineSpinner_hasEmptyItem, false);
        } finally {
            typedArray.recycle();
        }

        inflate(context, layoutRes, this);

        titleView = findViewById(R.id.title);
        spinner = findViewById(R.id.spinner);
        iconView = findViewById(R.id.icon);

        // Tapping anywhere on the row opens the spinner.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                spinner.performClick();
            }
        });

        if (title != null && !title.isEmpty()) {
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
        } else {
            titleView.setVisibility(GONE);
        }

        if (icon != null) {
            iconView.setVisibility(VISIBLE);
            iconView.setImageDrawable(icon);
        } else {
            iconView.setVisibility(GONE);
        }

        TypedValue touchValue = new TypedValue();
        // Resolves the theme's selectable background to a resource id for touch feedback.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, touchValue, true);
        setBackgroundResource(touchValue.resourceId);

        int smallPadding = MapUtils.dpToPx(context, 4);
        int paddingVertical = (int) getResources().getDimension(R.dimen.card_vertical_padding);
        int paddingHorizontal = (int) getResources().getDimension(R.dimen.card_horizontal_padding);
        setPadding(paddingHorizontal, paddingVertical, paddingHorizontal - smallPadding, paddingVertical);
    }

    /**
     * Only records the flag and sets alpha to 1 or 0.5.
     */
    @Override
    public void setEnabled(boolean enable) {
        enabled = enable;

        if (enable) {
            setAlpha(1f);
        } else {
            setAlpha(0.5f);
        }
    }

    /**
     * No-op when the value is unchanged. Otherwise it inserts the placeholder at position 0 or
     * removes item 0, keeping the rule that item 0 is the placeholder whenever hasEmptyItem is
     * true.
     */
    public void setHasEmptyValue (boolean has) {
        if (has != hasEmptyItem) {
            if (has) {
                items.add(0, getContext().getString(R.string.field_is_empty));
            } else {
                items.remove(0);
            }

            adapter = new ArrayAdapter<>(getContext(), itemLayout, items);
            adapter.setDropDownViewResource(dropDownLayout);
            spinner.setAdapter(adapter);

            hasEmptyItem = has;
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
     * The selection listener is attached on a touch and replaced with a new one on every touch.
     * Selections made before the user first touches the spinner, including the one set by
     * setAdapter, are therefore not reported.
     */
    public void setOnItemSelectedListener(SpinnerItemListener listener) {
        itemListener = listener;

        // The selection listener is attached only once the user touches the spinner
        spinner.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // For example, with items ["(empty)", "A", "B"], picking position 2
                        // reports ("B", 1) and picking position 0 reports ("", -1).
                        if (hasEmptyItem) {
                            if (position > 0) {
                                itemListener.onItemChosen(adapter.getItem(position), position - 1);
                            } else {
                                itemListener.onItemChosen("", -1);
                            }
                        } else {
                            itemListener.onItemChosen(adapter.getItem(position), position);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                return false;
            }
        });
    }

    /**
     * Blank selects position 0, which is the placeholder if present and otherwise the first real
     * item. Otherwise the first exact match is selected, unless it is already selected; with no
     * match the selection stays as it was. The loop needs an adapter, so setStringList must have
     * run first.
     */
    public void setSelection (String selection) {
        if (MapUtils.isBlank(selection)) {
            spinner.setSelection(0, false);
        } else {
            for (int index = 0; index < adapter.getCount(); index++) {
                String item = adapter.getItem(index);
                if (item != null && item.equals(selection) && spinner.getSelectedItemPosition() != index) {
                    spinner.setSelection(index, false);
                    break;
                }
            }
        }
    }

    /**
     * The placeholder is re-added first when enabled, so the same item-0 rule holds after each
     * rebuild.
     */
    public void setStringList (List<String> strings) {
        items.clear();

        if (hasEmptyItem) {
            items.add(getContext().getString(R.string.field_is_empty));
        }

        items.addAll(strings);

        adapter = new ArrayAdapter<>(getContext(), itemLayout, items);
        adapter.setDropDownViewResource(dropDownLayout);
        spinner.setAdapter(adapter);
    }

    /**
     * Null or empty hides the title but keeps the previous value in the field.
     */
    public void setTitle (String text) {
        if (text != null && !text.isEmpty()) {
            title = text;
            titleView.setVisibility(VISIBLE);
            titleView.setText(text);
        } else {
            titleView.setVisibility(GONE);
        }
    }

    /**
     * For example, index 0 with a placeholder selects spinner position 1.
     */
    public void setSelection (int index) {
        if (hasEmptyItem) {
            spinner.setSelection(index + 1, false);
        } else {
            spinner.setSelection(index, false);
        }
    }
}
