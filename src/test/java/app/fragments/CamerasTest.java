/*
 * Checks the camera streaming path against a local fleet server, using Robolectric's media player
 * shadow. The cameras screen wakes a sleeping vehicle; a player then requests a stream, polls the
 * server once a second until the stream is ready, and passes its HLS URL to either the media3
 * PlayerView or the platform MediaPlayer. Before each test a new app process is set up, every data
 * source reports 60 s of media, and a create listener keeps the newest MediaPlayer in a field.
 * polls advances the main looper's clock one second at a time, so the app's timed polls run
 * without real waiting. Further tests cover the poll limit, mute and extend, refused or rejected
 * streams, reload after an early error, and how server codes map to states.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.media3.common.MediaItem;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.activities.PlayerExoActivity;
import com.brisazo.monarch.activities.PlayerVideoActivity;
import com.brisazo.monarch.model.CamStatus;
import com.brisazo.monarch.sugarModel.Vehicle;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.bottomsheet.VideoPlayerHelper;
import app.fleet.PowerState;
import app.fleet.SendStatus;
import login.LoginHelper;
import standin.host.Host;
import standin.server.FleetServer;

/**
 * Cameras (J17): a sleeping vehicle's cameras are woken, a stream is requested and polled until
 * the server has it, and its URL reaches each player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CamerasTest {

    private FleetServer server;
    /**
     * Set by the create listener, so it always refers to the most recently created MediaPlayer,
     * not the first.
     */
    private MediaPlayer mediaPlayer;

    /** A new process of the app, and the device's media framework plays whatever stream the app hands it. */
    @Before
    public void mediaFramework() throws Exception {
        server = Host.server();
        Host.newProcess();
        // MediaInfo(60000, 0) gives each source a 60000 ms duration and a zero preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = player);
    }

    /** The list row showing the text, scrolled into view. */
    private static View row(RecyclerView list, String text) {
        // Scrolls to each position and idles 100 ms, because only rows on screen have child views;
        // if no row holds the text, the search ends with an AssertionError.
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            Host.run(100);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (Host.withText(list.getChildAt(i), text) != null) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Lets the player's one-second stream polls run, a second of the device's clock at a time. */
    private static boolean polls(BooleanSupplier done) {
        // Up to 300 rounds, each moving the main looper's clock one second and then waiting
        // through Host.runUntil up to 200 ms; the final check is returned, so a timeout yields
        // false.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Host.runUntil(done, 200);
        }
        return done.getAsBoolean();
    }

    @Test
    public void wokenCamerasStreamToBothPlayers() throws Exception {
        NavigationActivity main = (NavigationActivity) Host.start("admin", "admin123");
        // Pickup 7 as stored without its cameras: the screen fetches them and waking polls those.
        for (Vehicle vehicle : ((VehicleListFragment) main.currentFragment).binding.getVehicles()) {
            if ("Pickup 7".equals(vehicle.getVehicleName())) {
                vehicle.setCamStatuses(null);
                vehicle.setCamStatusesAsSting(null);
            }
        }

        // camera_exo_icon leads to the media3 player, while Truck 101 below uses camera_icon and
        // leads to the MediaPlayer screen.
        row(main.findViewById(R.id.recycler_view), "Pickup 7").findViewById(R.id.camera_exo_icon).performClick();
        Host.runUntil(() -> main.currentFragment instanceof CamerasFragment, 3000);
        View cameras = main.currentFragment.getView();
        // The sleep panel shows first, and the Dash camera is listed only after the screen has
        // fetched the cameras.
        assertEquals(View.VISIBLE, cameras.findViewById(R.id.cameras_sleep).getVisibility());
        assertTrue(Host.runUntil(() -> Host.withText(cameras, "Dash") != null, 5000));
        cameras.findViewById(R.id.wake_up_button).performClick();
        // Waking counts as done once the waking indicator and the sleep panel are both gone,
        // within 10 s.
        assertTrue(Host.runUntil(() -> cameras.findViewById(R.id.waking_up_cameras).getVisibility() == View.GONE
                && cameras.findViewById(R.id.cameras_sleep).getVisibility() == View.GONE, 10000));

        row(cameras.findViewById(R.id.recycler_view), "Dash").performClick();
        PlayerExoActivity exo = (PlayerExoActivity) Host.next(3000);
        PlayerView playerView = exo.findViewById(R.id.player_view);
        // The PlayerView gets a player only after the stream polls report ready.
        assertTrue(polls(() -> playerView.getPlayer() != null));
        MediaItem item = playerView.getPlayer().getCurrentMediaItem();
        // Dash's stream is expected at /hls/13/live.m3u8 on the server.
        assertEquals(server.url() + "/hls/13/live.m3u8", item.localConfiguration.uri.toString());

        exo.findViewById(R.id.back_button_camera_stream).performClick();
        // The back button closes the media3 player, then onBackPressed returns from the cameras
        // screen to the vehicle list.
        main.onBackPressed();
        Host.runUntil(() -> main.currentFragment instanceof VehicleListFragment, 3000);
        row(main.findViewById(R.id.recycler_view), "Truck 101").findViewById(R.id.camera_icon).performClick();
        Host.runUntil(() -> main.currentFragment instanceof CamerasFragment, 3000);
        row(main.currentFragment.getView().findViewById(R.id.recycler_view), "Front road").performClick();
        PlayerVideoActivity video = (PlayerVideoActivity) Host.next(3000);
        // The mediaPlayer field now holds the player created for this screen, which must reach
        // STARTED.
        assertTrue(polls(() -> mediaPlayer != null && shadowOf(mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED));
        assertEquals(DataSource.toDataSource(server.url() + "/hls/11/live.m3u8"), shadowOf(mediaPlayer).getDataSource());
        video.findViewById(R.id.back_button_camera_stream).performClick();
        assertTrue(video.isFinishing());
    }

    private static Intent streamOf(int cameraId) {
        // Builds the NEW_STREAM extra from JSON with the given id, the description Cam <id> and a
        // duration of 60.
        CamStatus camera = new Gson().fromJson("{\"cameraId\":" + cameraId + ",\"description\":\"Cam " + cameraId + "\",\"duration\":60}", CamStatus.class);
        return new Intent(RuntimeEnvironment.getApplication(), PlayerVideoActivity.class).putExtra("NEW_STREAM", camera);
    }

    private long streamRequests(String path) {
        // Counts calls to the stream endpoint. The suffix is the camera id and a second number,
        // which is 0 on first requests; the mute test expects no 12/1 call after extend is
        // pressed.
        return server.requests().stream().filter(r -> r.path().equals("/api/v1/cameras/stream/" + path)).count();
    }

    @Test
    public void aStreamThatNeverGetsReadyIsGivenUpAfterThirtyPolls() throws Exception {
        // The session token is set directly instead of signing in, so the player's calls are
        // accepted.
        LoginHelper.sessionToken = server.newSession("admin");
        Activity player = Host.launch(PlayerVideoActivity.class, streamOf(14));

        assertTrue(polls(player::isFinishing));
        // 31 calls: the first request plus thirty polls, after which the player finishes with a
        // timeout notice.
        assertEquals(31, streamRequests("14/0"));
        assertEquals("Cannot show the video stream. Server timeout.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void muteTogglesTheSoundAndExtendOrANewCameraWaitWhileStreaming() throws Exception {
        LoginHelper.sessionToken = server.newSession("admin");
        ActivityController<PlayerVideoActivity> controller = Robolectric.buildActivity(PlayerVideoActivity.class, streamOf(12)).setup();
        PlayerVideoActivity player = controller.get();
        assertTrue(polls(() -> mediaPlayer != null && shadowOf(mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED));
        ImageView mute = player.findViewById(R.id.mute_unmute_button);
        // The starting volume and icon are recorded because either starting state is accepted.
        float sound = shadowOf(mediaPlayer).getLeftVolume();
        int icon = shadowOf(mute.getDrawable()).getCreatedFromResId();

        mute.performClick();
        // A click flips the volume between 0 and 1: from 1 it goes to 0 with the sound-off icon,
        // from 0 to 1 with the sound-on icon.
        assertEquals(1f - sound, shadowOf(mediaPlayer).getLeftVolume(), 0f);
        assertEquals(sound == 1f ? R.drawable.ic_offcamerasound_white_24dp : R.drawable.ic_oncamerasound_white_24dp,
                shadowOf(mute.getDrawable()).getCreatedFromResId());
        // A second click restores both the volume and the icon.
        mute.performClick();
        assertEquals(sound, shadowOf(mediaPlayer).getLeftVolume(), 0f);
        assertEquals(icon, shadowOf(mute.getDrawable()).getCreatedFromResId());

        // Pressing extend and then delivering a new intent for camera 11 while this stream plays
        // are both refused with a toast.
        player.findViewById(R.id.extend_stream_button).performClick();
        long otherCamera = streamRequests("11/0");
        controller.newIntent(streamOf(11));
        Host.run(500);
        assertEquals("You cannot extend the stream now", ShadowToast.getTextOfLatestToast());
        // Neither refusal reaches the server: no 12/1 request and no new 11/0 request.
        assertEquals(0, streamRequests("12/1"));
        assertEquals(otherCamera, streamRequests("11/0"));
        player.findViewById(R.id.back_button_camera_stream).performClick();
    }

    /** Playback started again on the shared player reports a stream's error once, not once a start. */
    @Test
    public void aStreamStartedAgainOnTheSharedPlayerReportsItsErrorOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerView view = new PlayerView(activity);
        int[] errors = new int[1];
        // Starting the same URL twice on the helper from getInstance must produce one error
        // callback, not two.
        VideoPlayerHelper player = VideoPlayerHelper.getInstance();
        player.setListener(new VideoPlayerHelper.PlayerListener() {
            public void onReady() {
            }

            public void onStreamError() {
                errors[0]++;
            }

            public void onErrorMessage(String message) {
            }
        });
        player.startPlayback(activity, server.url() + "/hls/99/live.m3u8", view);
        player.startPlayback(activity, server.url() + "/hls/99/live.m3u8", view);
        assertTrue(polls(() -> errors[0] > 0));
        // One more second passes so a late second error would still be counted.
        Host.elapse(1000);
        assertEquals(1, errors[0]);
        // Releases the player the helper holds once the error has been seen.
        player.release();
    }

    /**
     * A stream the server refuses (the session has expired) closes the player with a notice; one
     * whose address the device's player rejects ends with a notice, its progress hidden and the
     * player released.
     */
    @Test
    public void aStreamTheServerOrThePlayerRefusesEndsWithANotice() throws Exception {
        LoginHelper.sessionToken = server.newSession("admin");
        // With every session expired, the stream request is refused and the player closes with a
        // notice.
        server.expireSessions();
        Activity refused = Host.launch(PlayerVideoActivity.class, streamOf(12));
        assertTrue(polls(refused::isFinishing));
        assertEquals("Cannot play the stream.", ShadowToast.getTextOfLatestToast());

        LoginHelper.sessionToken = server.newSession("admin");
        // The shadow throws this IOException when this URL is set as a data source, so the device
        // player rejects it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(server.url() + "/hls/12/live.m3u8"), new IOException("rejected"));
        // Clears earlier toasts so the wait below sees only this launch's notice.
        ShadowToast.reset();
        Activity rejected = Host.launch(PlayerVideoActivity.class, streamOf(12));
        assertTrue(polls(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Cannot play the stream.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, rejected.findViewById(R.id.progress_view_contener).getVisibility());
        // The END state shows the MediaPlayer was released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
    }

    /**
     * A player error before playback has begun reloads the stream, whose clock then starts from
     * zero instead of ending it at once.
     */
    @Test
    public void anErrorBeforePlaybackBeginsLeavesTheReloadedStreamItsFullTime() throws Exception {
        int[] players = {0};
        // players counts created MediaPlayers: the first gets a preparation delay of -1 and later
        // ones get 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, players[0]++ == 0 ? -1 : 0));
        LoginHelper.sessionToken = server.newSession("admin");
        Activity player = Host.launch(PlayerVideoActivity.class, streamOf(12));
        assertTrue(polls(() -> players[0] == 1));
        // The error is injected into the first player before it has started.
        shadowOf(mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // The reload creates a second player, which must reach STARTED.
        assertTrue(polls(() -> players[0] == 2 && shadowOf(mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED));
        Host.run(1000);
        // A second later it is still playing, so the stream's clock did not carry over from the
        // failed attempt.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayer).getState());
        player.findViewById(R.id.back_button_camera_stream).performClick();
    }

    @Test
    public void serverCodesMapToPowerAndSendStates() {
        // Power codes 0, 1 and 2 map to NORMAL, SLEEP and OFF, and any other code, e.g. 7, maps to
        // UNKNOWN.
        assertEquals(PowerState.NORMAL, PowerState.fromCode(0));
        assertEquals(PowerState.SLEEP, PowerState.fromCode(1));
        assertEquals(PowerState.OFF, PowerState.fromCode(2));
        assertEquals(PowerState.UNKNOWN, PowerState.fromCode(7));
        // Send codes map 1 to SENT, 0 to NOT_SENT, -2 to NO_ACCESS, and both -1 and null to ERROR;
        // fromCode accepts null.
        assertEquals(SendStatus.SENT, SendStatus.fromCode(1));
        assertEquals(SendStatus.NOT_SENT, SendStatus.fromCode(0));
        assertEquals(SendStatus.NO_ACCESS, SendStatus.fromCode(-2));
        assertEquals(SendStatus.ERROR, SendStatus.fromCode(-1));
        assertEquals(SendStatus.ERROR, SendStatus.fromCode(null));
    }
}
