/*
 * Stores the chosen app language in preferences under APPLICATION_LANGUAGE and applies it.
 * getLocale parses the stored string and caches the result in currentLocale. setLocale writes the
 * string back in the same language_country form and updates the default locale and the resource
 * configuration.
 */
package app.fleet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;

import java.util.Locale;

public class LocaleHelper {
    private static Locale currentLocale;

    public static Locale getLocale(Context context) {
        // The stored value is a language, or a language_country pair, and defaults to the device
        // language. A pair such as "en_US" gives that language and country.
        String locale = MonarchApplication.getPreferences(context).getString("APPLICATION_LANGUAGE", Locale.getDefault().getLanguage());

        // Other values become a language tag by swapping '_' for '-', so "pt_BR" becomes "pt-BR".
        if (locale.equals("en_GB")) {
            currentLocale = Locale.UK;
        } else {
            currentLocale = Locale.forLanguageTag(locale.replace('_', '-'));
        }

        return currentLocale;
    }

    @SuppressLint("ApplySharedPref")
    public static void setLocale(Locale locale, Context context) {
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        String lang = locale.getLanguage();

        // Only language and country are stored, so German for Austria is saved as "de_AT" and any
        // variant is dropped.
        if (!locale.getCountry().isEmpty()) {
            lang += "_" + locale.getCountry();
        }

        // commit writes synchronously, so the value is saved before System.exit below ends the
        // process.
        MonarchApplication.getPreferences(context)
                .edit()
                .putString("APPLICATION_LANGUAGE", lang).commit();

        Locale.setDefault(locale);

        conf.locale = locale;
        conf.setLocale(locale);
        res.updateConfiguration(conf, res.getDisplayMetrics());

        // Relaunch the current activity with the new locale and end the old process
        if (context instanceof Activity) {
            // The LANGUAGE_CHANGE extra marks the relaunch in the new instance's intent.
            Intent intent = new Intent(context, context.getClass());
            intent.putExtra("LANGUAGE_CHANGE", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ((Activity) context).startActivityForResult(intent, 0);
            ((Activity) context).overridePendingTransition(R.anim.fade_in, R.anim.popup_exit);
            System.exit(0);
        }
    }
}
