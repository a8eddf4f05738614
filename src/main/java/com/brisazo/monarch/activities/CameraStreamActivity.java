/*
 * Requests a camera stream from the server in two steps and tracks its playback time for the
 * progress bar and the extend button, while subclasses supply showVideo and setVolume to render
 * and mute the player. A CamStatus in the launch intent starts requestStream with type 0. That
 * call polls startCameraStream until the server reports a stream, then requestStreamUrl fetches
 * the URL, marks the session streaming and calls showVideo. Elapsed time counts from
 * streamStartTime, which startTimer or startPlayback set and onErrorMessage resets to zero, and
 * pausedElapsed carries time across a reconnect. A 500 ms timer refreshes the bar and ends the
 * session once 60 s have passed.
 */
package com.brisazo.monarch.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;
import com.brisazo.monarch.model.CamStatus;
import com.brisazo.monarch.model.SimpleMessage;

import app.network.ApiClient;

import app.fleet.MapUtils;
import app.fleet.ToastHelper;

import io.sentry.android.core.SentryLogcatAdapter;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import config.FeatureUtils;

/**
 * Base activity that requests a camera stream from the server and drives the playback progress UI.
 */

public abstract class CameraStreamActivity extends ToastAwareActivity {
    protected static final String TAG = CameraStreamActivity.class.getName();
    /**
     * Static, so the mute choice is shared by every instance of any subclass and outlives a
     * recreated activity.
     */
    private static boolean muted = true;
    protected CamStatus camStatus;
    /**
     * Set true only once a stream URL is in hand or demo playback starts. While it is true, a new
     * intent starts no request and the extend button asks to lengthen rather than restart.
     */
    protected boolean streaming = false;
    protected String streamUrl;
    private Timer timer;
    /**
     * Length in milliseconds, taken from the CamStatus value times 1000; it only sets the progress
     * bar maximum.
     */
    private int streamDuration;
    /**
     * Wall-clock ms from which elapsed time is counted; zero means no clock is running. After a
     * reconnect it is set back by pausedElapsed so the count continues.
     */
    private long streamStartTime;
    /**
     * Elapsed ms saved by onStreamError; the next clock start uses it and sets it back to zero.
     */
    private long pausedElapsed;
    /**
     * Last state applied to the extend button, so its alpha is changed only when that state flips.
     */
    private boolean extendButtonEnabled = true;
    /**
     * Polls made while the server says the stream is not ready; capped at 30 and reset once it is
     * ready.
     */
    private int retryCount;

    /**
     * Shows the spinner with no text; the description is hidden so an earlier message such as the
     * reconnect notice does not linger.
     */
    protected void showProgress() {
        View progressContainer = findViewById(R.id.progress_view_contener);
        if (progressContainer != null) {
            progressContainer.setVisibility(View.VISIBLE);
        }

        TextView progressDescription = findViewById(R.id.progress_view_description);
        if (progressDescription != null) {
            progressDescription.setVisibility(View.GONE);
        }
    }

    protected void showProgressMessage(int res) {
        View progressContainer = findViewById(R.id.progress_view_contener);
        if (progressContainer != null) {
            progressContainer.setVisibility(View.VISIBLE);
        }

        TextView progressDescription = findViewById(R.id.progress_view_description);
        if (progressDescription != null) {
            progressDescription.setVisibility(View.VISIBLE);
            progressDescription.setText(res);
        }
    }

    protected void hideProgress() {
        View progressContainer = findViewById(R.id.progress_view_contener);
        if (progressContainer != null) {
            progressContainer.setVisibility(View.GONE);
        }

        TextView progressDescription = findViewById(R.id.progress_view_description);
        if (progressDescription != null) {
            progressDescription.setVisibility(View.GONE);
        }
    }

    protected void showPlayerControls() {
        View playerController = findViewById(R.id.player_controller);
        if (playerController != null) {
            playerController.setVisibility(View.VISIBLE);
        }
    }

    protected void hidePlayerControls() {
        View playerController = findViewById(R.id.player_controller);
        if (playerController != null) {
            playerController.setVisibility(View.GONE);
        }
    }


    /**
     * Shown by onStreamError while the reload is pending; the controls stay hidden until a new
     * stream is shown.
     */
    private void showReconnecting() {
        showProgressMessage(R.string.signal_lost_trying_to_reconnect);
        hidePlayerControls();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A running stream is left alone; otherwise the CamStatus in the intent starts a new
        // request.
        if (!streaming) loadCamStatusFromIntent();
    }

    /**
     * Started with SINGLE_TOP, an instance already on top receives the next stream here. It is
     * handled as in onCreate.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!streaming) loadCamStatusFromIntent();
    }


    /**
     * Reads the CamStatus under the NEW_STREAM extra; with none, nothing is requested and the
     * screen stays idle.
     */
    private void loadCamStatusFromIntent() {
        camStatus = (CamStatus) getIntent().getSerializableExtra("NEW_STREAM");
        if (camStatus != null) {
            requestStream(camStatus, 0);
        }
    }

    /**
     * Restarts the progress ticker. stopTimer first cancels any earlier timer so two never run at
     * once. The clock starts here only if it is not already running: with pausedElapsed at 12000
     * it starts 12 s in the past, so the bar resumes at 00:12.
     */
    public void startTimer() {
        Log.i(TAG, "startTimer");
        stopTimer();
        if (streamStartTime == 0) {
            streamStartTime = System.currentTimeMillis() - pausedElapsed;
            pausedElapsed = 0;
        }
        timer = new Timer();
        TimerTask updateProgress = new TimerTask() {
            @Override
            public void run() {
                // run executes on the Timer's own thread. The null check skips a tick that raced
                // with stopTimer, and the UI work is posted to the main thread.
                if (timer != null) {
                    // The 60 s limit is fixed here, and streamDuration only sets the bar's
                    // maximum. onErrorMessage zeroes the start time, so the update posted just
                    // after draws the stopped state.
                    if (getElapsedMs() >= 60000) {
                        Log.i(TAG, "Stream finished at 60s");
                        onErrorMessage("time end");
                    }
                    runOnUiThread(this::updateProgress);
                }
            }

            private void updateProgress() {
                updateProgressBar();
            }
        };
        // The first tick runs at once and then every 500 ms, so the shown seconds lag by at most
        // half a second.
        timer.scheduleAtFixedRate(updateProgress, 0, 500L);
    }

    public synchronized void stopTimer() {
        if (timer != null) {
            Log.i(TAG, "The timer has stopped");
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Draws elapsed time as mm:ss, with minutes taken within the hour and seconds within the
     * minute. For example, 75,500 ms gives 1 minute and 75 - 60 = 15 seconds, shown as 01:15. The
     * bar counts whole seconds against streamDuration in seconds.
     */
    protected void updateProgressBar() {
        ProgressBar progressBar = findViewById(R.id.time_bar);
        TextView posText = findViewById(R.id.player_position);
        if (progressBar == null || posText == null) {
            return;
        }

        if (streamStartTime > 0) {
            long elapsed = getElapsedMs();
            progressBar.setProgress((int) (elapsed / 1000));
            progressBar.setMax(streamDuration / 1000);
            String text = String.format(Locale.US, "%02d:%02d",
                    Math.max(0L, MILLISECONDS.toMinutes(elapsed) - HOURS.toMinutes(MILLISECONDS.toHours(elapsed))),
                    Math.max(0L, MILLISECONDS.toSeconds(elapsed) - MINUTES.toSeconds(MILLISECONDS.toMinutes(elapsed)))
            );

            posText.setText(text);
            // The extend button lights up after 45 s, the point from which extendStream accepts an
            // extend.
            boolean enableExtend = streamStartTime == 0 || elapsed > 45000;
            updateExtendButton(enableExtend);
            Log.i(TAG, "view: video played: " + text);
        } else {
            posText.setText("");
            progressBar.setProgress(0);
            updateExtendButton(true);
            Log.i(TAG, "view: video is stopped");
        }
    }

    @Override
    public void onBackPressed() {
        // Clears the clock and the timer before the activity finishes.
        onErrorMessage("on back presed");
        super.onBackPressed();
    }

    /**
     * type selects the request: 0 is a new stream, 1 extends the running one and 2 resurrects it.
     * For 0 and 2 the spinner replaces the controls, while an extend leaves playback on screen.
     * The access token is read again for each call.
     */
    protected void requestStream(CamStatus camStatus, final int type) {
        // Demo mode skips the server: after 500 ms, startPlayback uses a fixed URL and a 60 s
        // duration. An extend restarts the clock at once.
        if (FeatureUtils.isDemoMode()) { //DEMO
            if (type == 1) {
                streamStartTime = System.currentTimeMillis();
            }
            new Handler().postDelayed(this::startPlayback, 500);
            return;
        }

        Log.i(TAG, "getCamerasStream " + (type == 0 ? "new" : type == 1 ? "extend" : "resurrect"));
        if (type != 1) {
            showProgress();
            hidePlayerControls();
        }
        String token = MonarchApplication.getAccessToken();
        Call<SimpleMessage> call = ApiClient.getMonarchApi().startCameraStream(camStatus.getCameraId(), type, token);
        call.enqueue(new Callback<SimpleMessage>() {

            @Override
            public void onResponse(Call<SimpleMessage> call, Response<SimpleMessage> response) {
                // An extend restarts the clock from now whatever the response, so elapsed time
                // drops back to zero; the body is only logged.
                if (type == 1) { //extend
                    streamStartTime = System.currentTimeMillis();
                    Log.i(TAG, "onResponse: stream extended, returning. Video duration is extended to : " + streamDuration / 1000 + "s");
                    Log.i(TAG, "onResponse: response.body().getMessage() equals : " + (response.body() != null ? response.body().getMessage() : "no body"));
                    Log.i(TAG, "onResponse: response.code() equals : " + response.code());
                    Log.i(TAG, "onResponse: response.message() equals : " + response.message());
                    Log.i(TAG, "onResponse: response.isSuccessful() equals : " + response.isSuccessful());
                    return;
                } else if (type == 2) { //resurrect
                    showVideo();
                    return;
                }

                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        // Message "1" means the stream is ready and its URL can be fetched. Any
                        // other message means not yet, and polling repeats one second apart for up
                        // to 30 retries before the activity closes.
                        if (response.body().getMessage().equals("1")) {
                            Log.i(TAG, "there is stream");
                            requestStreamUrl(camStatus, type);
                            retryCount = 0;
                        } else {
                            if (retryCount < 30) {
                                retryCount++;
                                Log.i(TAG, "Retrying requesting video " + retryCount + " time (max 30)");
                                new Handler().postDelayed(() -> retry(camStatus, type), 1000);
                            } else {
                                Log.i(TAG, "Cannot show the video stream. Server timeout.");
                                ToastHelper.showText(CameraStreamActivity.this, "Cannot show the video stream. Server timeout.");
                                onErrorMessage("timeout");
                                finish();
                            }
                        }
                        return;
                    }
                }
                // Reached on an unsuccessful code or a missing body: the session is cleared and
                // the screen closed.
                ToastHelper.showText(CameraStreamActivity.this, "Cannot play the stream.");
                onErrorMessage("response is empty");
                finish();
            }

            // Calls requestStream again with the same type, so the spinner is shown again and a
            // new call goes out.
            private void retry(CamStatus camStatus, int type) {
                requestStream(camStatus, type);
            }

            @Override
            public void onFailure(Call<SimpleMessage> call, Throwable t) {
                SentryLogcatAdapter.d(TAG, "getCamerasStream " + t.getMessage());
                ToastHelper.showText(CameraStreamActivity.this, "Cannot show the video stream. Server timeout.");
                onErrorMessage("on Failure 1");
                finish();
            }
        });
    }


    private void updateCameraLabel() {
        TextView title = findViewById(R.id.camera_description);
        if (camStatus != null && title != null) {
            title.setText(getResources().getString(R.string.camera_label, camStatus.getDescription()));
        }
    }


    /**
     * Shared teardown for every stop path: it zeroes the clock, marks the session not streaming
     * and stops the timer. It can be called from the timer thread, so the UI reset is posted to
     * the main thread, where the bar then draws its stopped state.
     */
    public void onErrorMessage(String reason) {
        Log.d(TAG, "purge: reason:" + reason);
        streamStartTime = 0;
        streaming = false;
        stopTimer();
        runOnUiThread(this::resetPlayerUi);

    }

    public void onStreamError() {
        // The elapsed time must be saved before onErrorMessage zeroes streamStartTime, so the next
        // start resumes from it; with no clock running (zero start time) the time saved before is
        // kept. A fresh request follows after 1 s.
        if (streamStartTime > 0) {
            pausedElapsed = System.currentTimeMillis() - streamStartTime;
        }
        onErrorMessage("miracle");
        // This is posted after the reset that hides the spinner, so the reconnect message shows on
        // top of it.
        runOnUiThread(this::showReconnecting);
        new Handler().postDelayed(this::reloadStream, 1000);
    }

    private void resetPlayerUi() {
        updateProgressBar();
        hideProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timer so its task stops running once the activity is gone.
        onErrorMessage("onDestroy");
    }

    /**
     * Listeners are attached again on each resume. The subclass layout must contain these three
     * views, because these lookups have no null checks.
     */
    @Override
    protected void onResume() {
        super.onResume();
        View extendButton = findViewById(R.id.extend_stream_button);
        extendButton.setOnClickListener(this::onExtendClicked);

        View muteButton = findViewById(R.id.mute_unmute_button);
        muteButton.setOnClickListener(this::onMuteClicked);

        View backButton = findViewById(R.id.back_button_camera_stream);
        backButton.setOnClickListener(this::onBackClicked);

        updateCameraLabel();
    }

    private void onBackClicked(View view) {
        onErrorMessage("back clicked");
        finish();
    }

    private void onMuteClicked(View view) {
        toggleMute();
    }

    /**
     * Flips the shared static flag, then updateMuteIcon applies the volume and the icon.
     */
    private void toggleMute() {
        muted = !muted;
        updateMuteIcon();
    }

    private void onExtendClicked(View view) {
        extendStream();
    }

    /**
     * With nothing streaming, the button starts a new stream. While streaming, an extend is sent
     * only from 45 s on: at 50 s the clock restarts on response, and at 30 s the user gets a toast
     * instead.
     */
    private void extendStream() {
        if (!streaming) {
            requestStream(camStatus, 0);
        } else if (getElapsedMs() >= 45000) {
            requestStream(camStatus, 1);
            Log.i(TAG, "stream extended");
        } else {
            ToastHelper.showText(this, "You cannot extend the stream now");
        }
    }

    /**
     * Milliseconds since streamStartTime, clamped at zero; it is meaningful only while
     * streamStartTime is nonzero.
     */
    protected int getElapsedMs() {
        return (int) Math.max(0, System.currentTimeMillis() - streamStartTime);
    }

    /**
     * Second step, after the server reports the stream ready: fetches the URL. Only a non-blank
     * URL marks the session streaming and leads to showVideo; otherwise the screen closes.
     * streamStartTime is not touched here.
     */
    private void requestStreamUrl(CamStatus camStatus, final int type) {

        String token = MonarchApplication.getAccessToken();
        Call<SimpleMessage> call = ApiClient.getMonarchApi().getCameraStream(camStatus.getCameraId(), token);

        call.enqueue(new Callback<SimpleMessage>() {

            @Override
            public void onResponse(Call<SimpleMessage> call, Response<SimpleMessage> response) {
                // streamUrl is assigned inside the condition, so it holds the body message even
                // when that message is blank and the else branch runs.
                if (response.isSuccessful() && response.body() != null && MapUtils.isNotBlank(streamUrl = response.body().getMessage())) {
                    // The player expects an HLS playlist, so DASH manifest URLs are rewritten
                    if (streamUrl.contains(".mpd")) {
                        streamUrl = streamUrl.replace(".mpd", ".m3u8");
                    }
                    Log.i(TAG, "We have video url: " + streamUrl);

                    // The CamStatus duration is read as seconds, so 60 becomes 60,000 ms.
                    streamDuration = camStatus.getDuration() * 1000;
                    streaming = true;
                    updateProgressBar();
                    updateCameraLabel();
                    showVideo();
                } else {
                    SentryLogcatAdapter.d(TAG, "getCamerasStreamURL: response.body() is empty");
                    ToastHelper.showText(CameraStreamActivity.this, "Cannot play the stream.");
                    onErrorMessage("response is empty");
                    finish();
                }
            }

            @Override
            public void onFailure(Call<SimpleMessage> call, Throwable t) {
                SentryLogcatAdapter.d(TAG, "getCamerasStreamURL: " + t.getMessage());
                ToastHelper.showText(CameraStreamActivity.this, "Cannot play the stream.");
                onErrorMessage("on Failure 2");
                finish();
            }
        });
    }


    /**
     * Applies the static flag through the subclass's setVolume and swaps the icon. If the button
     * is missing it returns early, and the volume is left unchanged.
     */
    protected void updateMuteIcon() {
        ImageView muteButton = findViewById(R.id.mute_unmute_button);
        if (muteButton == null) {
            return;
        }

        if (muted) {
            setVolume(1.f);
            muteButton.setImageResource(R.drawable.ic_oncamerasound_white_24dp);
        } else {
            setVolume(0.f);
            muteButton.setImageResource(R.drawable.ic_offcamerasound_white_24dp);
        }
    }

    /**
     * Dims the button to half opacity when disabled and restores it when enabled, acting only on a
     * change of state. This only changes the look: clicks still reach onExtendClicked.
     */
    protected void updateExtendButton(boolean enable) {
        ImageView extendButton = findViewById(R.id.extend_stream_button);
        if (extendButton == null) {
            return;
        }

        if (extendButtonEnabled && !enable) {
            extendButton.setAlpha(0.5f);
            extendButtonEnabled = false;
        } else if (!extendButtonEnabled && enable) {
            extendButton.setAlpha(1.f);
            extendButtonEnabled = true;
        }
    }

    /**
     * Called once a stream is ready, after streamUrl and streaming are set, and again when a
     * resurrect is answered.
     */
    protected abstract void showVideo();

    protected abstract void setVolume(float volume);

    /**
     * Called by onStreamError. It asks for a new stream with type 0, so the request polls again
     * and fetches a fresh URL instead of resurrecting.
     */
    protected void reloadStream() {
        requestStream(camStatus, 0);
    }

    /**
     * Demo path, run from a Handler post. It starts the clock unless it is already running,
     * resuming from pausedElapsed as startTimer does, then fixes the URL and a 60 s duration. The
     * UI work is forwarded to the main thread.
     */
    private void startPlayback() {
        if (streamStartTime == 0) {
            streamStartTime = System.currentTimeMillis() - pausedElapsed;
            pausedElapsed = 0;
        }
        streamUrl = "https://bitdash-a.akamaihd.net/content/MI201109210084_1/m3u8s/f08e80da-bf1d-4e3d-8899-f0f6155f6efa.m3u8";
        streamDuration = 60 * 1000;
        streaming = true;
        runOnUiThread(this::startPlaybackUi);
    }

    private void startPlaybackUi() {
        updateProgressBar();
        updateCameraLabel();
        showVideo();
    }
}
