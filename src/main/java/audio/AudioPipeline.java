/*
 * Declares setup with PlaybackParameters, switching on or off, latency and position mapping in
 * microseconds, and the chain's output processors.
 */
package audio;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.audio.AudioProcessor;

/**
 * Chain of audio processors.
 */
public interface AudioPipeline {

    PlaybackParameters configure(PlaybackParameters parameters);

    boolean setEnabled(boolean enabled);

    long getLatencyUs();

    long mapPositionUs(long positionUs);

    AudioProcessor[] getOutputProcessors();
}
