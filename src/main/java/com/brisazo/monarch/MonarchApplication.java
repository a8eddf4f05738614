/*
 * Application subclass that sets up process-wide services at start-up and exposes static access to
 * the app context, shared preferences and the session token. onCreate records the instance and
 * starts the Sugar ORM. It then applies the stored locale, reads the been_here and animation
 * settings, and initialises settings, feature flags, the network session, Sentry and Maps, in that
 * order. Last, it creates an index on the group table. getAppContext depends on onCreate having
 * stored the instance, and onTerminate clears it.
 */
package com.brisazo.monarch;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.util.Log;

import java.util.Locale;

import com.brisazo.monarch.model.Token;

import config.AppSettings;
import config.FeatureUtils;

import io.sentry.Hint;
import io.sentry.SentryEvent;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;

import login.LoginHelper;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;
import androidx.work.Configuration;

import com.google.android.gms.maps.MapsInitializer;

import app.network.NetworkUtils;

import app.fleet.AnimationUtils;
import app.fleet.LocaleHelper;
import app.fleet.MapUtils;

public class MonarchApplication extends Application implements Configuration.Provider {
    private static final String TAG = MonarchApplication.class.getName();
    public static String username;
    private static boolean beenHere;
    private static MonarchApplication instance = null;
    /**
     * Cached on the first getPreferences call; every later call returns that same object, whatever
     * context it is given.
     */
    private static SharedPreferences preferences;
    private NetworkUtils sessionManager;

    /**
     * Passes the name to AppSettings; the static username field is left unchanged.
     */
    public static void setUsername(String username) {
        Log.d(TAG, "added username to CL");
        AppSettings.setUserName(username);
    }

    /**
     * Reuses one NetworkUtils object but calls register with this application on every call.
     */
    private void initSession() {
        if (sessionManager == null) {
            sessionManager = new NetworkUtils();
        }
        sessionManager.register(this);
    }

    public static SharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences("SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Runs after super.attachBaseContext so the base context is in place before MultiDex loads
        // secondary dex files.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before the other initialisers run so getAppContext can already return a context
        // during them.
        instance = this;

        com.orm.SugarContext.init(this);

        Locale lang = LocaleHelper.getLocale(this);
        LocaleHelper.setLocale(lang, this);
        beenHere = getPreferences(this).getBoolean("been_here", false);
        // 150 dp converted to pixels for this device's screen density.
        AnimationUtils.slideOffset = MapUtils.dpToPx(this, 150);
        AnimationUtils.animationsEnabled =
                getPreferences(this).getBoolean(
                        "SETTINGS_SET_ANIMATIONS_PREF", true);
        AppSettings.init(this);
        FeatureUtils.init(this);
        // SERVICE
        initSession();
        initSentry();

        // A Maps initialisation failure is printed and ignored so start-up continues.
        try {
            MapsInitializer.initialize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // SUGAR
        try {
            // Without IF NOT EXISTS the statement fails once the index exists; the empty catch
            // lets later launches continue past that.
            com.orm.SugarRecord.executeQuery("CREATE INDEX name_index ON GROUP_SUGAR (NAME)");
        } catch (SQLException sqle) {
        }
    }

    @Override
    public void onTerminate() {
        // After this, getAppContext throws NullPointerException, as it also does before onCreate.
        instance = null;
        super.onTerminate();
        com.orm.SugarContext.terminate();
    }

    /**
     * WorkManager starts on first use with this configuration, since no start-up provider
     * initialises it.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Token getToken() {
        // Builds a new Token from LoginHelper.sessionToken as it is at call time.
        return new Token(LoginHelper.sessionToken);
    }

    public static String getAccessToken() {
        return getToken().getValue();
    }

    /**
     * Returns every event unchanged, so nothing is filtered or altered before sending.
     */
    private static SentryEvent beforeSend(SentryEvent event, Hint hint) {
        return event;
    }

    private static void configureSentry(SentryAndroidOptions options) {
        options.setBeforeSend((event, hint) -> beforeSend(event, hint));
    }

    private void initSentry() {
        SentryAndroid.init(this, options -> {
            configureSentry(options);
        });
    }

}
