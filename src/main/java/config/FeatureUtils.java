/*
 * Holds three build switches read from bool resources. init copies them into static fields and the
 * getters return those copies, so a changed resource takes effect only on the next init.
 */
package config;

import android.content.Context;

import com.brisazo.monarch.R;

/**
 * Feature switches of this build, read once from the bool resources at start-up.
 */
public class FeatureUtils {

    private static boolean cameraFeatureEnabled;
    private static boolean cameraOnlyMode;
    private static boolean demoMode;

    /**
     * Call this before any getter; until then each getter returns false, the default of an unset
     * static boolean.
     */
    public static void init(Context context) {
        cameraFeatureEnabled = context.getResources().getBoolean(R.bool.feature_camera_enabled);
        cameraOnlyMode = context.getResources().getBoolean(R.bool.feature_camera_only_mode);
        demoMode = context.getResources().getBoolean(R.bool.feature_demo_mode);
    }

    /**
     * Cameras in the video player; the ExoPlayer path does not ask.
     */
    public static boolean isCameraFeatureEnabled() {
        return cameraFeatureEnabled;
    }

    /**
     * The vehicle list shows only camera vehicles whose power state is NORMAL.
     */
    public static boolean isCameraOnlyMode() {
        return cameraOnlyMode;
    }

    /**
     * Camera streams play without asking the server.
     */
    public static boolean isDemoMode() {
        return demoMode;
    }
}
