/*
 * Plays the camera stream through the shared VideoPlayerHelper instance, drawing into a media3
 * PlayerView. showVideo starts playback only for a non-blank streamUrl and registers this activity
 * as the listener. onReady then updates the controls on the UI thread and starts the timer, while
 * an error releases the player before the base class handles it. On pause or stop the player is
 * released, and on start or resume it is started again, but only once showVideo has set it.
 */
package com.brisazo.monarch.activities;

import android.os.Bundle;
import android.util.Log;

import androidx.media3.ui.PlayerView;

import app.bottomsheet.VideoPlayerHelper;

import app.fleet.MapUtils;

import com.brisazo.monarch.R;

public class PlayerExoActivity extends CameraStreamActivity implements VideoPlayerHelper.PlayerListener {

    /**
     * Null until showVideo runs with a non-blank URL; the lifecycle methods use null to mean
     * playback was never started.
     */
    private VideoPlayerHelper player;
    private PlayerView playerView;

    private void onPlayerPrepared() {
        updateMuteIcon();
        hideProgress();
        showPlayerControls();
    }

    /**
     * Detaching the player from the view keeps the view from holding a released player.
     */
    private void releasePlayer() {
        player.release();
        playerView.setPlayer(null);
    }

    @Override
    protected void setVolume(final float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    @Override
    public void showVideo() {
        Log.i(TAG, "startPlayer");

        if (MapUtils.isNotBlank(streamUrl)) {
            player = VideoPlayerHelper.getInstance();
            player.startPlayback(getApplicationContext(), streamUrl, playerView);
            player.setListener(this);
        }
    }

    @Override
    public void onReady() {
        Log.i(TAG, "onPrepared");

        // View updates are posted with runOnUiThread, while startTimer is called directly from the
        // callback.
        runOnUiThread(this::onPlayerPrepared);
        startTimer();
    }

    @Override
    public void onErrorMessage(final String message) {
        if (player != null) {
            // The player is released on the UI thread before the base class handles the message.
            runOnUiThread(this::releasePlayer);
        }
        super.onErrorMessage(message);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_activity);

        playerView = findViewById(R.id.player_view);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null) {
            Log.i(TAG, "onPause");

            player.release();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null) {
            Log.i(TAG, "onResume");

            showVideo();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (player != null) {
            Log.i(TAG, "onStart");

            showVideo();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (player != null) {
            Log.i(TAG, "onStop");
            player.release();
        }
    }
}
