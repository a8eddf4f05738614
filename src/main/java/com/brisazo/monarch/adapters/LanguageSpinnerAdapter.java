/*
 * Backs a language spinner. The constructor finds the locales for which the app has a non-empty
 * language_name string, moves the current locale to the front, and precomputes a flag drawable and
 * a display name for each. getCount returns 1 while collapsed, so only the current language shows,
 * and expand() opens the full list. Row 0 is drawn into the external flagImageView, and touching
 * any other row passes that locale to LocaleHelper.setLocale. The lists locales, flags and
 * languageNames stay index-aligned, so position i is the same language in all three.
 */
package com.brisazo.monarch.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brisazo.monarch.R;

import app.fleet.AnimationUtils;
import app.fleet.LocaleHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageSpinnerAdapter
        extends
        BaseAdapter {
    private static final String TAG = LanguageSpinnerAdapter.class.getName();
    private final List<Locale> locales = new ArrayList<>();
    private final List<Drawable> flags = new ArrayList<>();
    private final List<String> languageNames = new ArrayList<>();
    private Activity activity;
    /**
     * This flag sits outside the list for the current language; its parent container is shown and
     * hidden along with it.
     */
    private ImageView flagImageView;

    private boolean collapsed = true;
    /**
     * Set once row 0 has been drawn in its collapsed form; after that, an expanded row 0 is shown
     * bold with its own flag.
     */
    private boolean firstItemShown = false;

    public LanguageSpinnerAdapter(final Activity activity, ImageView flagImageView) {
        this.activity = activity;
        this.flagImageView = flagImageView;

        Locale currentLocale = LocaleHelper.getLocale(activity);
        locales.clear();
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = activity.getWindowManager();
        wm.getDefaultDisplay().getMetrics(dm);
        Configuration conf = activity.getResources().getConfiguration();

        String[] assetLocales = activity.getAssets().getLocales();
        try {
            conf.locale = Locale.US;
            // Each probe builds a Resources object over the app's assets with a forced locale; a
            // non-empty language_name counts as that locale being available.
            Resources res = new Resources(activity.getAssets(), dm, conf);
            if (!res.getString(R.string.language_name)
                   .equals("")) {
                Log.d(TAG, "locale found - " + res.getString(R.string.language_name));
                locales.add(Locale.US);
            }
        } catch (Resources.NotFoundException e) {
        }
        try {
            conf.locale = Locale.UK;
            Resources res = new Resources(activity.getAssets(), dm, conf);
            if (!res.getString(R.string.language_name)
                   .equals("")) {
                Log.d(TAG, "locale found - " + res.getString(R.string.language_name));
                locales.add(Locale.UK);
            }
        } catch (Resources.NotFoundException e) {
        }
        for (String assetLocale : assetLocales) {
            // Only the part before the first underscore is kept, so "de_DE" becomes Locale("de").
            String locString = assetLocale.split("_")[0];
            try {
                conf.locale = new Locale(locString.toLowerCase());
                Resources res = new Resources(activity.getAssets(), dm, conf);
                // English locales are only added through the US and UK entries above
                if (!res.getString(R.string.language_name)
                       .equals("") && !assetLocale.toLowerCase().startsWith("en")) {
                    Log.d(TAG, "locale ?" + conf.locale.getCountry() + " / " + conf.locale.getLanguage());
                    // This linear check keeps a language reported by several asset locales from
                    // being added twice.
                    boolean found = false;
                    for (Locale locale : locales) {
                        if (locale.equals(conf.locale)) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        Log.d(TAG, "locale found - " + res.getString(R.string.language_name));
                        locales.add(conf.locale);
                    }
                }
            } catch (Resources.NotFoundException e) {
            }
        }

        // Moving the Current Locale to the first Index
        for (int index = 0; index < locales.size(); index++) {
            Locale locale = locales.get(index);
            if (currentLocale.equals(locale)) {
                Log.d(TAG, "locale current=" + (currentLocale.getDisplayLanguage()) + " found");
                // The current locale is removed and reinserted at 0. If it is not in the list
                // nothing moves, and index 0 is whichever locale was found first.
                locales.remove(index);
                locales.add(0, currentLocale);
                break;
            }
        }

        // fill lists
        flags.clear();
        languageNames.clear();

        for (int i = 0; i < locales.size(); i++) {
            // Each entry builds Resources with its own locale, so flag_national and language_name
            // resolve to that language's versions.
            dm = new DisplayMetrics();
            wm = activity.getWindowManager();
            wm.getDefaultDisplay().getMetrics(dm);
            conf = activity.getResources().getConfiguration();
            conf.locale = locales.get(i);
            Resources res = new Resources(activity.getAssets(), dm, conf);
            flags.add(res.getDrawable(R.drawable.flag_national));
            languageNames.add(res.getString(R.string.language_name));
        }

        //Reverts back to the current locale
        conf.locale = locales.get(0);
        // The activity's resources are left on the first list entry, which is the current locale
        // whenever it was found.
        activity.getResources().updateConfiguration(conf,
                dm);
    }

    @Override
    public int getCount() {
        // While collapsed only position 0, the current language, is offered.
        if (collapsed) {
            return 1;
        } else {
            return locales.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns a Locale; positions must stay below the expanded size.
        return locales.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, since the lists are not reordered after construction.
        return position;
    }

    @Override
    public View getView(final int position,
                        View convertView,
                        ViewGroup parent) {
        LanguageViewHolder holder;

        // On first inflation the holder is stored as the view's tag, and recycled views reuse it.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.settings_line_spinner_language_item,
                    parent,
                    false);

            holder = new LanguageViewHolder();
            holder.languageName = (TextView) convertView.findViewById(R.id.text1);
            holder.flag = (ImageView) convertView.findViewById(R.id.icon);

            convertView.setTag(holder);
        } else {
            holder = (LanguageViewHolder) convertView.getTag();
        }

        if (holder.flag != null) {
            holder.flag.setImageDrawable(flags.get(position));
        }
        holder.languageName.setText(languageNames.get(position));

        if (position == 0) {
            // Row 0 has two cases. In the expanded dropdown it is bold and shows its own flag.
            // Otherwise, on the collapsed spinner or its first draw, the flag goes into
            // flagImageView and the row's own flag container is hidden.
            if (firstItemShown && !collapsed) {
                holder.languageName.setTypeface(holder.languageName.getTypeface(),
                        Typeface.BOLD);
                ((View) holder.flag.getParent()).setVisibility(View.VISIBLE);
            } else {
                flagImageView.setVisibility(View.VISIBLE);
                ((View) flagImageView.getParent()).setVisibility(View.VISIBLE);
                flagImageView.setImageDrawable(flags.get(0));
                ((View) holder.flag.getParent()).setVisibility(View.GONE);
                firstItemShown = true;
                holder.languageName.setTypeface(holder.languageName.getTypeface(),
                        Typeface.NORMAL);
            }
        } else {
            // Other rows are reset to normal weight because a recycled view may still carry bold
            // from row 0.
            holder.languageName.setTypeface(holder.languageName.getTypeface(),
                    Typeface.NORMAL);
        }

        // A new listener is attached on each bind and captures this position; returning false
        // leaves the event to the spinner's own handling.
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v,
                                   MotionEvent event) {
                if (position != 0) {// the first item is the current language
                    // The external flag is hidden before the locale switch.
                    AnimationUtils.hideView((View) flagImageView.getParent());
                    LocaleHelper.setLocale(locales.get(position), activity);
                }
                return false;
            }
        });

        return convertView;
    }

    public void expand() {
        // Nothing sets collapsed back to true, so after expand() getCount keeps returning the full
        // size.
        this.collapsed = false;
    }

    /**
     * Caches the row's views in its tag so findViewById runs once per inflated view.
     */
    class LanguageViewHolder {
        TextView languageName;
        ImageView flag;
    }
}
