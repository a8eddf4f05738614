/*
 * Names the signed-in user on crash reports: setUserName hands Sentry a new User holding only that
 * user name, which replaces any earlier one; init does nothing.
 */
package config;

import android.content.Context;

import io.sentry.Sentry;
import io.sentry.protocol.User;

/**
 * Crash report settings: the events sent to Sentry name the signed-in user.
 */
public class AppSettings {

    /**
     * Runs before Sentry is started by the application; the user is attached later, at sign-in,
     * by setUserName, so nothing has to be prepared here.
     */
    public static void init(Context context) {
    }

    public static void setUserName(String userName) {
        User user = new User();
        user.setUsername(userName);
        Sentry.setUser(user);
    }
}
