/*
 * Checks the GPS provider and, when it is off, sends the user to location settings, reporting the
 * outcome through Callback. One activity serves as both host and callback, which the constructor's
 * bound enforces. requestGpsEnabled starts the flow and handleActivityResult finishes it.
 */
package location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Makes sure GPS is switched on before a location is asked for. When it is off, the system
 * location settings screen opens, and the activity hands its result back through
 * handleActivityResult.
 */
public class GpsSettingsHelper {

    public interface Callback {
        void onGpsStatusChanged(boolean enabled);

        void onGpsCanceled();
    }

    /**
     * Kept apart from the location permission request code (666).
     */
    private static final int REQUEST_GPS_SETTINGS = 667;

    private final Activity activity;
    private final Callback callback;

    /**
     * T must be an Activity that also implements Callback, so the same object fills both fields.
     */
    public <T extends Activity & Callback> GpsSettingsHelper(T activity) {
        this.activity = activity;
        this.callback = activity;
    }

    private boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as GPS off.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Reports an enabled GPS at once; otherwise opens the location settings screen.
     */
    public void requestGpsEnabled() {
        if (isGpsEnabled()) {
            callback.onGpsStatusChanged(true);
        } else {
            // Nothing is reported here; the answer comes only when handleActivityResult sees this
            // request code.
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_GPS_SETTINGS);
        }
    }

    /**
     * The settings screen returns no result of its own, so GPS is checked again: on means
     * enabled, still off means the user cancelled. Other request codes are ignored.
     */
    public void handleActivityResult(int requestCode, int resultCode) {
        if (requestCode != REQUEST_GPS_SETTINGS) {
            return;
        }
        if (isGpsEnabled()) {
            callback.onGpsStatusChanged(true);
        } else {
            callback.onGpsCanceled();
        }
    }
}
