/*
 * Supplies the row views for an address autocomplete list. The superclass is built with the
 * caller's service and formatter, each row is inflated from a single text item layout, and each
 * suggestion is shown by its display text.
 */
package com.brisazo.monarch.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisazo.monarch.R;

import formatter.AutocompleteFormatter;
import model.AutocompletePlace;
import service.AutocompleteService;

public class AddressAutocompleteAdapter extends com.oscarsalguero.smartystreetsautocomplete.adapter.a_2 {

    public AddressAutocompleteAdapter(Context context, AutocompleteService autocompleteService, AutocompleteFormatter autocompleteFormatter) {
        super(context, autocompleteService, autocompleteFormatter);
    }

    @Override
    protected View newView(ViewGroup viewGroup) {
        return LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.autocomplete_text_item, viewGroup, false);
    }

    @Override
    protected void bindView(View view, AutocompletePlace autocompletePlace) {
        ((TextView) view).setText(autocompletePlace.getDisplayText());
    }
}
