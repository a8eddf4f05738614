/*
 * Tells whether a given Service class is running by asking the system ActivityManager for the
 * running services and matching class names.
 */
package com.brisazo.monarch.utils;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;

public class ServiceUtils {

    /**
     * Looks for the service among this app's running services, which the system still lists to
     * their own app.
     */
    public static boolean isServiceRunning(Context context, Class<? extends Service> serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            // When no ActivityManager is available, the service is reported as not running.
            return false;
        }
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            // Only the fully qualified class name is compared, not the app package of the
            // component, so any listed service with that class name counts.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
