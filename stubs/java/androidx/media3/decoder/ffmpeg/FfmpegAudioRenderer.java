// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package androidx.media3.decoder.ffmpeg;

import app.media.AudioEventDispatcher;

/**
 * Only two public fields; no renderer behaviour exists here.
 */
public class FfmpegAudioRenderer {
    public AudioEventDispatcher events;
    public boolean wakeupRequested;
}
