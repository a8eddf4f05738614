/*
 * Gets the device location once for a caller-supplied callback, after checking permission and that
 * GPS is enabled. requestLocation stores the callback and sets waitingForLocation. If fine
 * location is not granted it asks for it, and the permission result calls requestLocation again;
 * otherwise GpsSettingsHelper is asked to enable GPS. onGpsStatusChanged(true) then leads to
 * fetchLocationUpdates, which uses a last-known fix under 60 s old or else shows a cancelable wait
 * dialog and listens on the network and GPS providers. The callback is cleared once it is called,
 * so each request gets at most one answer.
 */
package com.brisazo.monarch.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brisazo.monarch.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import location.GpsSettingsHelper;

public abstract class LocationActivity extends SplitActivity {
    private static final String TAG = LocationActivity.class.getName();
    private MaterialDialog progressDialog;
    /**
     * True from requestLocation until a fix arrives or the user presses Stop; a late fix or GPS
     * event after that is ignored.
     */
    private boolean waitingForLocation = false;
    /**
     * Pending receiver, cleared after use; calling requestLocation again before an answer replaces
     * it.
     */
    private LocationCallback callback;
    private LocationManager locationManager;
    /**
     * Listener of the current wait, kept so it can be removed on Stop, on the first fix or when
     * the activity is destroyed.
     */
    LocationListener locationListener;
    private GpsSettingsHelper gpsHelper;

    public interface LocationCallback {
        void onLocationFound(LatLng location);
    }

    /**
     * Only fine location is checked, but both fine and coarse are requested under code 666, which
     * onRequestPermissionsResult matches. It returns false while the prompt is open, so the caller
     * stops and resumes from the result.
     */
    private boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    666);
            return false;
        }
        return true;
    }


    /**
     * This returns the first provider's last fix that is newer than 60 s, not the freshest one. A
     * fix from 30 s ago is accepted and one from 90 s ago is not. enabledOnly is passed to
     * getProviders.
     */
    private Location findRecentLocation(boolean enabledOnly) {
        // This is a cutoff timestamp, not an age: fixes stamped after it pass.
        long acceptableAge = System.currentTimeMillis() - 60000;
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        List<String> locationProviders = manager.getProviders(enabledOnly);

        for (String provider : locationProviders) {
            Location lastLocation = manager.getLastKnownLocation(provider);
            if (lastLocation != null) {
                if (lastLocation.getTime() > acceptableAge) {
                    return lastLocation;
                }
            }
        }

        return null;
    }

    /**
     * Either permission is enough here; it guards each removeUpdates call.
     */
    private boolean hasAnyLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Answers at once from a recent cached fix from any provider, enabled or not. Otherwise it
     * waits for a live fix, asking for updates every 1000 ms with no minimum distance, and
     * registers only the providers the device has.
     */
    private void fetchLocationUpdates() {
        Location loc = findRecentLocation(false);
        if (loc != null) {
            if (callback != null) {
                callback.onLocationFound(new LatLng(loc.getLatitude(), loc.getLongitude()));
                callback = null;
            }
            waitingForLocation = false;
        } else {
            // A request still waiting ends here, before its dialog and listener are replaced.
            endWaitingRequest();
            progressDialog = new MaterialDialog.Builder(this)
                    .title(R.string.looking_for_location)
                    .content(R.string.please_wait)
                    .progress(true, 0)
                    .negativeText(R.string.stop)
                    .cancelable(true)
                    .backgroundColorRes(R.color.white)
                    .titleColor(getResources().getColor(R.color.black))
                    .contentColor(getResources().getColor(R.color.black))
                    .widgetColor(getResources().getColor(R.color.colorAccent))
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Stop ends the wait without calling the callback.
                            waitingForLocation = false;
                            if (hasAnyLocationPermission()) {
                                locationManager.removeUpdates(locationListener);
                            }
                        }
                    })
                    .build();
            progressDialog.show();
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    // The first fix from either provider ends the wait. Closing the dialog and
                    // removing the one shared listener stops both providers.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (hasAnyLocationPermission()) {
                        locationManager.removeUpdates(locationListener);
                    }

                    // A fix arriving after the user pressed Stop is dropped.
                    if (!waitingForLocation) {
                        return;
                    }

                    waitingForLocation = false;

                    if (callback != null) {
                        callback.onLocationFound(new LatLng(location.getLatitude(), location.getLongitude()));
                        callback = null;
                    }
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };
            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListener);
            }
            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
            }
        }
    }

    /**
     * Closes the dialog and unregisters the listener of any earlier wait. locationManager is set
     * whenever locationListener is, so it is non-null here.
     */
    private void endWaitingRequest() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (locationListener != null && hasAnyLocationPermission()) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * The flag and callback are set before the permission check, so the permission result can
     * resume this same request.
     */
    public void requestLocation(LocationCallback callback) {
        waitingForLocation = true;
        this.callback = callback;

        if (!checkLocationPermission())
            return;

        enableGps();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        gpsHelper.handleActivityResult(requestCode, resultCode);
        Log.i(TAG, "gps activity result");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gpsHelper = new GpsSettingsHelper(this);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before teardown, so no fix reaches a destroyed activity.
        endWaitingRequest();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A coarse grant alone does not resume the request, because checkLocationPermission tests
        // fine location only. A fine grant resumes only if a request is still waiting.
        if (requestCode == 666) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];

                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResult == PackageManager.PERMISSION_GRANTED) {

                    if (!waitingForLocation)
                        return;

                    requestLocation(callback);
                }
            }
        }
    }

    @Override
    public void onGpsStatusChanged(boolean enabled) {
        Log.i(TAG, "gps status " + enabled);
        // GPS changes with no pending request are ignored, and a disabled GPS leaves the request
        // waiting.
        if (!waitingForLocation)
            return;

        if (enabled) {
            fetchLocationUpdates();
        }
    }

    public void enableGps() {
        gpsHelper.requestGpsEnabled();
    }

    @Override
    public void onGpsCanceled() {
        Log.i(TAG, "gps status canceled");
    }
}
