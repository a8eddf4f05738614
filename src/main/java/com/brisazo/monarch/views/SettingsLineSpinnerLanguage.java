/*
 * A spinner row for choosing the application language. It swaps in its own layout and a
 * LanguageSpinnerAdapter, sets a fixed title, and calls the adapter's expand whenever the spinner
 * performs a click. The context is cast to Activity for the adapter, so it must be one.
 */
package com.brisazo.monarch.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.brisazo.monarch.R;
import com.brisazo.monarch.adapters.LanguageSpinnerAdapter;

public class SettingsLineSpinnerLanguage extends SettingsLineSpinner {



    @Override
    protected void applyAttributes(final Context context, AttributeSet attrs) {
        // Set before calling super so the base inflates the language layout; this override runs
        // from the base constructor.
        layoutRes = R.layout.settings_line_spinner_language;

        super.applyAttributes(context, attrs);

        final LanguageSpinnerAdapter adapter = new LanguageSpinnerAdapter((Activity) context, iconView);
        spinner.setAdapter(adapter);

        setTitle(context.getString(R.string.application_language));

        spinner.setOnPerformClickListener(new SpinnerWithListener.OnPerformClickListener() {
            @Override
            public void onPerformClick() {
                adapter.expand();
            }
        });
    }

    public SettingsLineSpinnerLanguage(Context context,  AttributeSet attrs) {
        super(context, attrs);
    }

}
