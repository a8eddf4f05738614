/*
 * A settings row made of an optional icon, a title, a text field, an optional action button and an
 * error line, configured from XML attributes. The constructor reads the attributes into fields and
 * inflates one of two layouts depending on autoComplete. It then looks up the child views by id,
 * pushes the stored values into them and sets the padding. Pressing the action button, or the
 * keyboard's GO or SEARCH action, calls the listener from setOnActionListener with this row as the
 * view. Padding depends on whether an action icon exists, so any path that adds one must call
 * updatePadding afterwards.
 */
package com.brisazo.monarch.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brisazo.monarch.R;

import app.fleet.MapUtils;

public class SettingsEditText extends RelativeLayout {

    private ImageView iconView;
    private TextView titleView;
    private TextView errorTextView;

    private Drawable icon;
    private Drawable actionIcon;
    private Drawable errorIcon;
    private String labelText;
    private String title;
    private boolean autoComplete = false;
    private View.OnClickListener clickListener;
    private LinearLayout textContainer;
    /**
     * Set only when maxLength is given; it then holds a single LengthFilter that replaces the
     * inflated field's filters.
     */
    private InputFilter[] inputFilters;
    /**
     * Boxed so null means the attribute was absent and the layout's own setting is left alone; the
     * same holds for inputType.
     */
    private Integer imeOptions;
    private Integer inputType;
    private String hint;

    private EditText editText;

    public SettingsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes (Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.settingsEditText);

        // Iterates only over attributes actually present in the XML, so fields for absent ones
        // keep their defaults.
        for (int index = 0; index < typedArray.getIndexCount(); index++) {
            int attrId = typedArray.getIndex(index);

            switch (attrId) {
                case R.styleable.settingsEditText_android_imeOptions:
                    imeOptions = typedArray.getInt(attrId, 0);
                    break;
                case R.styleable.settingsEditText_android_inputType:
                    inputType = typedArray.getInt(attrId, 0);
                    break;
                case R.styleable.settingsEditText_actionIcon:
                    actionIcon = typedArray.getDrawable(attrId);
                    break;
                case R.styleable.settingsEditText_titleText:
                    title = typedArray.getString(attrId);
                    break;
                case R.styleable.settingsEditText_iconDrawable:
                    icon = typedArray.getDrawable(attrId);
                    break;
                case R.styleable.settingsEditText_android_hint:
                    hint = typedArray.getString(attrId);
                    break;
                case R.styleable.settingsEditText_autoComplete:
                    autoComplete = typedArray.getBoolean(attrId, false);
                    break;
                case R.styleable.settingsEditText_android_maxLength:
                    // For example, maxLength 20 yields one LengthFilter(20), which rejects input
                    // beyond 20 characters.
                    int maxLength = typedArray.getInt(attrId, 0);
                    inputFilters = new InputFilter[1];
                    inputFilters[0] = new InputFilter.LengthFilter(maxLength);
                    break;
                case R.styleable.settingsEditText_labelText:
                    labelText = typedArray.getString(attrId);
                    break;
                default:
                    // Unrecognised attribute ids are only logged, never treated as errors.
                    Log.d("TAG", "Unknown attribute for " + this.getClass().toString() + ": " + attrId);
                    break;
            }
        }
        typedArray.recycle();

        // The code below uses edit_text, text_contener, icon, action_button, title and
        // error_message_text from whichever layout is inflated, without null checks.
        if (autoComplete) {
            inflate(context, R.layout.settings_line_edittext_autocomplete, this);
        } else {
            inflate(context, R.layout.settings_line_edittext, this);
        }

        editText = findViewById(R.id.edit_text);
        textContainer = findViewById(R.id.text_contener);

        iconView = findViewById(R.id.icon);
        actionButtonView = findViewById(R.id.action_button);
        titleView = findViewById(R.id.title);
        errorTextView = findViewById(R.id.error_message_text);

        // The views exist only after inflation, which is why the attribute values were first held
        // in fields.
        if (inputFilters != null) {
            editText.setFilters(inputFilters);
        }

        if (imeOptions != null) {
            editText.setImeOptions(imeOptions);
        }

        if (inputType != null) {
            setInputType(inputType);
        }

        // setLabelText writes the label into the hint; the hint attribute applied below runs
        // later, so a non-blank hint wins over the label.
        setLabelText(labelText);
        setIcon(icon);
        setActionButton(actionIcon);
        setTitle(title);

        if(!MapUtils.isBlank(hint)) {
            editText.setHint(hint);
        }

        // Runs after setActionButton so it sees the final actionIcon.
        updatePadding();


    }

    /**
     * Does nothing until a listener has been set.
     */
    private void performAction () {
        if (clickListener != null) {
            clickListener.onClick(SettingsEditText.this);
        }
    }


    /**
     * Without an action icon, the row takes card padding on all sides and the text container none.
     * With an icon, the vertical padding moves onto the text container, the right padding shrinks
     * by 8 dp, and the container gets a negative right margin of the same size. For example, with
     * 32 px horizontal padding and an 8 dp value of 16 px, the right padding becomes 16 px and the
     * container reaches 16 px further right.
     */
    private void updatePadding () {
        int paddingVertical = (int) getResources().getDimension(R.dimen.card_vertical_padding);
        int paddingHorizontal = (int) getResources().getDimension(R.dimen.card_horizontal_padding);
        int defaultPadding = MapUtils.dpToPx(getContext(), 8);

        if (actionIcon == null) {
            setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
            textContainer.setPadding(0, 0, 0, 0);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textContainer.getLayoutParams();
            // Margins are adjusted only when the container already has layout params.
            if (params != null) {
                params.setMargins(0, 0, 0, 0);
                textContainer.setLayoutParams(params);
            }
        } else {
            // The action button brings its own padding, so the text container takes the vertical padding
            setPadding(paddingHorizontal, 0, paddingHorizontal - defaultPadding, 0);
            textContainer.setPadding(0, paddingVertical, 0, paddingVertical);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textContainer.getLayoutParams();
            if (params != null) {
                params.setMargins(0, 0, -defaultPadding, 0);
                textContainer.setLayoutParams(params);
            }
        }

        // Padding and margins changed, so a new layout pass is needed.
        requestLayout();
    }

    /**
     * Assigned in readAttributes; setActionButton needs it there.
     */
    private ImageView actionButtonView;

    /**
     * Null only hides the button; the stored actionIcon and any listeners set earlier stay as they
     * were. A non-null icon also replaces the field's editor action listener.
     */
    private void setActionButton (Drawable actionIcon) {
        if (actionIcon != null) {
            this.actionIcon = actionIcon;
            actionButtonView.setVisibility(VISIBLE);
            actionButtonView.setImageDrawable(actionIcon);
            actionButtonView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    performAction();
                }
            });

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    // Other IME actions, such as DONE, return false so the field's default
                    // handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH) {
                        performAction();
                        return true;
                    }
                    return false;
                }
            });
        } else {
            actionButtonView.setVisibility(GONE);
        }
    }

    /**
     * Null or zero-length text counts as empty; text of spaces only does not.
     */
    public boolean isTextEmpty () {
        if (editText.getText() == null) {
            return true;
        } else if (editText.getText().toString().isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * Focus is requested first so the keyboard opens for this field; SHOW_IMPLICIT lets the system
     * decline the request.
     */
    public void focusInput () {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Never returns null; a null Editable yields "".
     */
    public String getText () {
        if (editText.getText() == null) {
            return "";
        }


        return editText.getText().toString();
    }

    /**
     * Resolves the string resource and delegates to setError(String).
     */
    public void setError (int errorStringId) {
        setError(getContext().getString(errorStringId));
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
     * Null or empty labels are ignored, leaving the previous hint in place.
     */
    public void setLabelText (String label) {
        if (label != null && !label.isEmpty()) {
            labelText = label;
            editText.setHint(labelText);
        }
    }

    /**
     * If no action icon exists yet, this adds the default arrow button and recomputes padding,
     * even when the listener is null. If an icon exists, only the listener is replaced.
     */
    public void setOnActionListener (View.OnClickListener listener) {
        clickListener = listener;

        if (actionIcon == null) {
            setActionButton(getContext().getResources().getDrawable(R.drawable.ic_arrow_forward_black_24dp));
            updatePadding();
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

    /**
     * A blank text clears every compound drawable and hides the message. Otherwise the error icon
     * is loaded once and given bounds, because setCompoundDrawables, unlike the intrinsic-bounds
     * variant, draws with the bounds already set on the drawable.
     */
    public void setError (String errorText) {
        if (MapUtils.isBlank(errorText)) {
            editText.setCompoundDrawables(null, null, null, null);
            errorTextView.setVisibility(GONE);
        } else {
            if (errorIcon == null) {
                errorIcon = getContext().getResources().getDrawable(R.drawable.ic_error_red_24dp);
                errorIcon.setBounds(new Rect(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight()));
            }
            editText.setCompoundDrawables(null, null, errorIcon, null);
            errorTextView.setVisibility(VISIBLE);
            errorTextView.setText(errorText);
        }
    }

    public EditText getEditText () {
        return editText;
    }

    public void setInputType (int type) {
        getEditText().setInputType(type);
    }

    public void setText(String text) {
        editText.setText(text);
    }

}
