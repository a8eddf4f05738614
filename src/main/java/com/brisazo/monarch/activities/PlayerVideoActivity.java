/*
 * Plays the stream with the platform MediaPlayer on a SurfaceView. showVideo creates a player and
 * prepares it asynchronously, and onPrepared then fits the surface to the video's aspect ratio,
 * starts playback and starts the timer. onError allows one retry for an unknown/IO error through
 * onStreamError, ignores extra code -19 and otherwise releases the surface and player through
 * onErrorMessage. Pausing or stopping releases the player, and resuming rebuilds it when the base
 * class's streaming flag is set.
 */
package com.brisazo.monarch.activities;

import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import app.fleet.MapUtils;
import app.fleet.ToastHelper;

import com.brisazo.monarch.R;

public class PlayerVideoActivity extends CameraStreamActivity implements MediaPlayer.OnPreparedListener,
        SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String LOG_TAG = PlayerVideoActivity.class.getName();
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private SurfaceView surfaceView;
    /**
     * Cleared on every showVideo, so each start allows only one unknown/IO retry.
     */
    private boolean errorRetried;

    /**
     * Setting the field to null after release makes repeat calls do nothing. It also makes
     * setVolume and updateVideoLayout skip their work.
     */
    private synchronized void releasePlayer() {
        if (mediaPlayer != null) {
            Log.i(LOG_TAG, "releasePlayer");

            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private synchronized void releaseSurface() {
        if (surfaceHolder != null) {
            Log.i(LOG_TAG, "releaseSurface");

            // toggle the surface format to reset the surface
            surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
            surfaceHolder.setFormat(PixelFormat.OPAQUE);
        }
    }

    private void updateVideoLayout() {
        if (mediaPlayer == null) {
            return;
        }
        // Fits the video inside the screen while keeping its ratio. A 1280x720 video (about 1.78)
        // on a 1080x2340 screen (about 0.46) is wider, so the surface becomes 1080 wide and
        // 1080/1.78 ≈ 607 high.
        final float videoproportion = (float) mediaPlayer.getVideoWidth() / (float) mediaPlayer.getVideoHeight();

        final DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        final int screenWidth = mDisplayMetrics.widthPixels;
        final int screenHeight = mDisplayMetrics.heightPixels;
        final float screenProportion = (float) screenWidth / (float) screenHeight;

        final ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        if (videoproportion > screenProportion) {
            lp.width = screenWidth;
            lp.height = (int) ((float) screenWidth / videoproportion);
        } else {
            lp.width = (int) (videoproportion * (float) screenHeight);
            lp.height = screenHeight;
        }

        surfaceView.setLayoutParams(lp);
    }

    @Override
    protected void setVolume(final float volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    protected void showVideo() {
        Log.i(LOG_TAG, "startPlayer");

        errorRetried = false;

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        if (MapUtils.isNotBlank(streamUrl)) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            try {
                // A failure in setDataSource or prepareAsync is caught below, and the failed
                // player is released through onErrorMessage.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(streamUrl);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDisplay(surfaceHolder);
                // Returns at once; onPrepared or onError reports the result later.
                mediaPlayer.prepareAsync();
            } catch (final Exception e) {
                Log.i(LOG_TAG, "startPlayer: error in either data source, or prepare player");
                ToastHelper.showText(this, "Cannot play the stream.");
                onErrorMessage("startPlayer");
            }
        }
    }


    @Override
    public void onErrorMessage(final String message) {
        Log.i(LOG_TAG, "purge: " + message);
        releaseSurface();
        releasePlayer();
        super.onErrorMessage(message);
    }


    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateVideoLayout();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_stream_player);

        surfaceView = findViewById(R.id.surface_view_player);
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        Log.i(LOG_TAG, "Error called, what:" + describeError(what) + ", extra:" + describeError(extra));

        // The first unknown/IO error sets the flag and goes to onStreamError in the base class; a
        // second one falls through to onErrorMessage. Returning false makes MediaPlayer call
        // onCompletion, which only logs.
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_IO && !errorRetried) {
            errorRetried = true;
            onStreamError();
            return false;
        }

        /* not an error - MediaPlayer.MEDIA_ERROR_UNKNOWN, -19 = overlay? extra*/
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == -19) {
            return false;
        }

        onErrorMessage("onError");

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(LOG_TAG, "onPause Called");

        // The surface is hidden while paused and made visible again in onResume.
        surfaceView.setVisibility(View.GONE);
        releasePlayer();
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        Log.i(LOG_TAG, "onPrepared");

        updateMuteIcon();
        hideProgress();
        showPlayerControls();
        updateVideoLayout();
        // The layout is sized before playback starts, and the display is attached again
        // afterwards.
        mediaPlayer.start();
        startTimer();

        mediaPlayer.setDisplay(surfaceHolder);
    }

    @Override
    protected void onResume() {
        super.onResume();

        surfaceView.setVisibility(View.VISIBLE);

        Log.i(LOG_TAG, "onResume Called");

        if (streaming) {
            showVideo();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        Log.i(LOG_TAG, "onStop Called");

        releasePlayer();
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        // Attaches the display again whenever the surface changes, but only while a player and
        // holder exist.
        if (mediaPlayer != null && surfaceHolder != null) {
            mediaPlayer.setDisplay(surfaceHolder);
            Log.i(LOG_TAG, "surface changed");
        }
    }

    /**
     * Turns codes into log labels for both what and extra; unmatched codes give "unknown" plus the
     * number, e.g. 5 gives "unknown5".
     */
    private String describeError(final int code) {
        return switch (code) {
            case MediaPlayer.MEDIA_ERROR_SYSTEM -> "low level system error";
            case MediaPlayer.MEDIA_ERROR_MALFORMED -> "malformed";
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED -> "server died";
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT -> "timeout";
            case MediaPlayer.MEDIA_ERROR_UNKNOWN -> "unknown";
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> "unsupported";
            case MediaPlayer.MEDIA_ERROR_IO -> "IO";
            case -19 -> "overlay?";
            default -> "unknown" + code;
        };
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        Log.i(LOG_TAG, "onCompletion: stream ended");
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        Log.i(LOG_TAG, "surface created");
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        Log.i(LOG_TAG, "surface destroyed");
    }
}
