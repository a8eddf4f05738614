/*
 * Process-wide singleton that plays an HLS stream in a PlayerView through one ExoPlayer and turns
 * the player's state changes and errors into PlayerListener calls. On its first call,
 * startPlayback builds the player, binds the view, sets it to play when ready and prepares an HLS
 * source for the given URI. Later calls reuse that player with a new source. release stops and
 * drops the player, so the next startPlayback builds a new one and binds the view passed then. The
 * listener field is read as each event arrives, so events go to whichever listener was set last.
 */
package app.bottomsheet;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.TrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.ui.PlayerView;

import io.sentry.android.core.SentryLogcatAdapter;

import app.fleet.MapUtils;

public class VideoPlayerHelper {

    /**
     * onReady fires when the player becomes ready, and onStreamError for the input/output error
     * group. onErrorMessage carries a short text for the end of playback and for the other error
     * groups.
     */
    public interface PlayerListener{
        public void onReady();
        public void onStreamError();
        void onErrorMessage(String message);
    }
    private static final String TAG = VideoPlayerHelper.class.getName();
    private static DefaultBandwidthMeter.Builder bandwidthMeterBuilder;
    private ExoPlayer player;
    private static VideoPlayerHelper instance;
    private String userAgent;

    private PlayerListener listener;

    /**
     * Creates the single instance on first use. The method is synchronized so concurrent first
     * calls cannot build two.
     */
    public static synchronized VideoPlayerHelper getInstance() {
        
        if (instance == null) {
            instance = new VideoPlayerHelper();
        }
        return instance;
    }

    /**
     * Builds an HLS source for the URI. DefaultDataSource reads local and content URIs itself and
     * uses the given HTTP factory for network ones.
     */
    private MediaSource buildMediaSource(Context context, String uriString) {

        Uri parsedUri = Uri.parse(uriString);
        DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context,
                new DefaultHttpDataSource.Factory());
        return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(parsedUri));
    }

    /**
     * Builds a player with default settings, then copies in the parameters of a
     * DefaultTrackSelector that uses adaptive track selection.
     */
    private void createPlayer(Context context) {
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector =
                new DefaultTrackSelector(context, trackSelectionFactory);
        player = new ExoPlayer.Builder(context)
                .build();
        player.setTrackSelectionParameters(trackSelector.getParameters());
    }

    private String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes is 0 when the application label is not a string resource, and the plain label
        // text is used instead.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public void startPlayback(Context context, String uriString, PlayerView playerView) {
        // Returns without any change when the context or view is null or the URI is blank.
        if (context == null || MapUtils.isBlank(uriString) || playerView == null) {
            return;
        }
        bandwidthMeterBuilder = new DefaultBandwidthMeter.Builder(context);
        userAgent = Util.getUserAgent(context, getAppName(context));

        // The player is reused across calls. A PlayerView is bound only when the player is
        // created, so a different view passed later is not attached. The listener is added only
        // then too, so a reused player reports each event once.
        boolean created = player == null;
        if (created) {
            createPlayer(context);
            playerView.setPlayer(player);
        }
        // Play-when-ready is set before the source is prepared, so playback begins as soon as the
        // player is ready.
        resumePlayback();
        prepareSource(context, uriString);
        if (created) player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {

                Log.d(TAG, "onPlayerStateChanged: " + playbackState);
                // 3 is the ready state, 4 the ended state
                if (playbackState == Player.STATE_READY) {
                    // Ready is reported each time the state returns to ready, for example after
                    // buffering.
                    listener.onReady();
                } else if (playbackState == Player.STATE_ENDED) {
                    // Reaching the end of the stream is reported through onErrorMessage.
                    listener.onErrorMessage("ExoPlayer Stopped");
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // Codes outside the listed groups match no case and produce no listener call.
                switch (error.errorCode) {
                    // parsing, decoder and audio track errors
                    case 3001:
                    case 3002:
                    case 3003:
                    case 3004:
                    case 4001:
                    case 4002:
                    case 4003:
                    case 4004:
                    case 4005:
                    case 5001:
                    case 5002:
                        SentryLogcatAdapter.d(TAG, "ExoPlayer Error: Decoder/initialization " + error.errorCode);
                        listener.onErrorMessage("ExoPlayer Error Decoder/initialization");
                        break;
                    // The unspecified code gets its own message, while the rest of its group goes
                    // to onStreamError below.
                    case 1000:
                        SentryLogcatAdapter.d(TAG, "ExoPlayer Error: ERROR_CODE_UNSPECIFIED");
                        listener.onErrorMessage("ExoPlayer Error ERROR_CODE_UNSPECIFIED");
                        break;
                    // miscellaneous and input/output errors
                    case 1001:
                    case 1002:
                    case 1003:
                    case 1004:
                    case 2000:
                    case 2001:
                    case 2002:
                    case 2003:
                    case 2004:
                    case 2005:
                    case 2006:
                    case 2007:
                    case 2008:
                        SentryLogcatAdapter.d(TAG, "ExoPlayer Error: " + error.errorCode);
                        listener.onStreamError();
                        break;
                    // DRM errors
                    case 6000:
                    case 6001:
                    case 6002:
                    case 6003:
                    case 6004:
                    case 6005:
                    case 6006:
                    case 6007:
                    case 6008:
                        SentryLogcatAdapter.d(TAG, "ExoPlayer Error: DRM " + error.errorCode);
                        listener.onErrorMessage("ExoPlayer Error DRM");

                        break;
                }
            }
        });
    }

    private void pausePlayback() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
    }

    private void resumePlayback() {
        if (player != null) {
            player.setPlayWhenReady(true);
        }
    }

    private void prepareSource(Context context, String uriString) {
        MediaSource mediaSource = buildMediaSource(context, uriString);
        // The true flag resets the playback position to the start of the new source, and the false
        // flag leaves the player's other state as it is.
        player.prepare(mediaSource, true, false);
    }

    /**
     * Pauses, stops and releases the player, then clears the field so a later startPlayback
     * creates and binds a new player. Does nothing when no player exists.
     */
    public synchronized void release() {
        if (player != null) {
            pausePlayback();
            player.stop();
            player.release();
            player = null;

        }
    }

    /**
     * Ignored when no player exists, so a volume set before startPlayback does not carry over to
     * the new player.
     */
    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }
}
