/*
 * Image view that reflects a vehicle's camera in one of two player modes, chosen by bindExoPlayer
 * or bindVideoPlayer. Both set useExoPlayer and then rebuild the icon, so the flag must be written
 * first. The flag picks between a per-power-state icon and a single fixed icon. On click it is
 * passed, together with the vehicle, into the bundle for the CAMERAS screen.
 */
package com.brisazo.monarch.views;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.activities.PlayerExoActivity;
import com.brisazo.monarch.activities.PlayerVideoActivity;
import com.brisazo.monarch.model.AccessControl;
import com.brisazo.monarch.sugarModel.Vehicle;

import config.FeatureUtils;

import app.fleet.PowerState;
import app.fleet.ScreenType;

/**
 * The icon is shown only for camera vehicles and when AccessControl.hasAccessControl(Live_Stream) holds. Its click
 * opens the CAMERAS screen.
 */
public class CameraIconView extends AppCompatImageView {
    boolean useExoPlayer = false;

    public CameraIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void updateCameraIcon(Vehicle vehicle) {
        // The camera feature flag only hides the icon in video-player mode. ExoPlayer mode skips
        // this check.
        if (!FeatureUtils.isCameraFeatureEnabled() && !useExoPlayer) {
            this.setVisibility(GONE);
            return;
        }

        if (vehicle.isCam() && AccessControl.hasAccessControl(AccessControl.Live_Stream)) {
            this.setVisibility(VISIBLE);

            if (useExoPlayer) {
                PowerState camStatus = vehicle.getCamStatus();
                // OFF and UNKNOWN share the dimmed offline icon. There is no default branch, so
                // any other state keeps the previous image and alpha.
                switch (camStatus) {
                    case OFF:
                    case UNKNOWN:
                        this.setImageResource(R.drawable.ic_camera_offline_24dp);
                        this.setAlpha(0.5f);
                        break;
                    case SLEEP:
                        this.setImageResource(R.drawable.ic_camera_sleep_33dp);
                        this.setAlpha(0.5f);
                        break;
                    case NORMAL:
                        this.setImageResource(R.drawable.ic_camera_online_24dp);
                        this.setAlpha(1f);
                        break;
                }
            } else {
                this.setImageResource(R.drawable.ic_camera_beta_white_24dp);
            }

            // The listener captures the vehicle bound now. A later bind replaces it with the new
            // vehicle.
            this.setOnClickListener(view -> openCameraPlayer(vehicle, view));
        } else {
            this.setVisibility(GONE);
        }
    }

    private void openCameraPlayer(Vehicle vehicle, View v) {
        Bundle bundle = new Bundle();
        // The CAMERAS screen receives the vehicle under "VEHICLE" and the player mode under
        // "EXO_PLAYER".
        bundle.putSerializable("VEHICLE", vehicle);
        bundle.putBoolean("EXO_PLAYER", useExoPlayer);
        NavigationActivity.changeFragment(getContext(), ScreenType.CAMERAS, bundle);
    }

    private Class getPlayerActivityClass() {
        return useExoPlayer ? PlayerExoActivity.class : PlayerVideoActivity.class;
    }

    public void bindExoPlayer(Vehicle vehicle) {
        useExoPlayer = true;
        updateCameraIcon(vehicle);
    }

    public void bindVideoPlayer(Vehicle vehicle) {
        useExoPlayer = false;
        updateCameraIcon(vehicle);
    }
}
