/*
 * An AsyncTaskLoader whose background load always returns null, so any delivered result is null.
 */
package com.brisazo.monarch.loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

public class NullLoader<T> extends AsyncTaskLoader<T> {
    public NullLoader(Context context) {
        super(context);
    }

    @Override
    public T loadInBackground() {
        return null;
    }
}
