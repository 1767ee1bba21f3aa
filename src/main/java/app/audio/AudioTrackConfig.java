/*
 * Holds the fixed parameters of one audio output track and builds the matching platform AudioTrack
 * from them. createAudioTrack is the entry point: it calls createTrackForApi, which picks a
 * construction path by SDK level and takes its attributes from buildAudioAttributes, then accepts
 * the track only if its state is 1. Any other state, or an argument the platform rejects, becomes
 * an AudioTrackInitException carrying the sample rate, channel count, buffer size, source format
 * and an offload flag.
 */
package app.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import app.common.AudioAttributesHolder;
import app.common.ObjectRef;
import app.processing.AudioConfig;
import app.util.Util;

import app.player.BuilderCompat;

public final class AudioTrackConfig {
    public final AudioConfig audioConfig;
    public final int bufferSize;
    public final int channelCount;
    public final int encoding;
    /**
     * A value of 1 requests offloaded playback on API 29 and above, and marks init failures as
     * offload.
     */
    public final int offloadMode;
    public final boolean offloadEnabled;
    public final int sampleRate;
    /**
     * Not used to build the track; it is only passed into AudioTrackInitException.
     */
    public final ObjectRef sourceFormat;
    public final boolean spatialized;
    public final int streamType;
    public final boolean tunnelingEnabled;
    public final int trackType;

    public AudioTrackConfig(ObjectRef sourceFormat, int streamType, int offloadMode, int trackType, int sampleRate, int channelCount, int encoding, int bufferSize, AudioConfig audioConfig, boolean offloadEnabled, boolean spatialized, boolean tunnelingEnabled) {
        this.sourceFormat = sourceFormat;
        this.streamType = streamType;
        this.offloadMode = offloadMode;
        this.trackType = trackType;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.encoding = encoding;
        this.bufferSize = bufferSize;
        this.audioConfig = audioConfig;
        this.offloadEnabled = offloadEnabled;
        this.spatialized = spatialized;
        this.tunnelingEnabled = tunnelingEnabled;
    }

    /**
     * With tunneling the holder is ignored and a fixed attribute set is built; otherwise the
     * holder's current attributes object is cast, so it must hold an AudioAttributes.
     */
    public static AudioAttributes buildAudioAttributes(AudioAttributesHolder audioAttributesHolder, boolean tunneling) {
        if (tunneling) {
            return new AudioAttributes.Builder().setContentType(3).setFlags(16).setUsage(1).build();
        }
        return (AudioAttributes) audioAttributesHolder.current().attributes;
    }

    public final AudioTrack createAudioTrack(AudioAttributesHolder audioAttributesHolder, int sessionId) throws AudioTrackInitException {
        int mode = this.offloadMode;
        try {
            AudioTrack track = createTrackForApi(audioAttributesHolder, sessionId);
            int state = track.getState();
            // Only a state of 1 is handed back to the caller; anything else takes the failure path
            // below.
            if (state == 1) {
                return track;
            }
            // The rejected track is released before throwing so its native resources are not kept,
            // and a failure while releasing is swallowed so the state error is the one reported.
            try {
                track.release();
            } catch (Exception ignored) {
            }
            boolean offload = mode == 1;
            int trackBufferSize = this.bufferSize;
            int trackSampleRate = this.sampleRate;
            int trackChannelCount = this.channelCount;
            throw new AudioTrackInitException(state, trackSampleRate, trackChannelCount, trackBufferSize, this.sourceFormat, offload, null);
        } catch (UnsupportedOperationException | IllegalArgumentException e) {
            boolean offload = mode == 1;
            int trackBufferSize = this.bufferSize;
            int trackSampleRate = this.sampleRate;
            int trackChannelCount = this.channelCount;
            throw new AudioTrackInitException(0, trackSampleRate, trackChannelCount, trackBufferSize, this.sourceFormat, offload, e);
        }
    }

    public final AudioTrack createTrackForApi(AudioAttributesHolder audioAttributesHolder, int sessionId) {
        int sdkInt = Util.SDK_INT;
        boolean tunneling = this.tunnelingEnabled;
        int trackSampleRate = this.sampleRate;
        int trackEncoding = this.encoding;
        int trackChannelCount = this.channelCount;
        int trackBufferSize = this.bufferSize;
        // API 29 and above use the builder, the only path here that can request offloaded
        // playback; BuilderCompat.configure is applied before buffer size, session and offload are
        // set.
        if (sdkInt >= 29) {
            AudioFormat audioFormat = Util.buildAudioFormat(trackSampleRate, trackChannelCount, trackEncoding);
            AudioAttributes audioAttributes = buildAudioAttributes(audioAttributesHolder, tunneling);
            return BuilderCompat.configure(BuilderCompat.newBuilder().setAudioAttributes(audioAttributes).setAudioFormat(audioFormat))
                    .setBufferSizeInBytes(trackBufferSize)
                    .setSessionId(sessionId)
                    .setOffloadedPlayback(this.offloadMode == 1)
                    .build();
        }
        // API 21 to 28 pass attributes and format straight to the constructor, so offload mode has
        // no effect there.
        if (sdkInt >= 21) {
            return new AudioTrack(buildAudioAttributes(audioAttributesHolder, tunneling), Util.buildAudioFormat(trackSampleRate, trackChannelCount, trackEncoding), trackBufferSize, 1, sessionId);
        }
        // Below 21 the holder is only null-checked.
        // A session id of 0 uses the constructor without a session id.
        return sessionId == 0 ? new AudioTrack(3, trackSampleRate, trackChannelCount, trackEncoding, trackBufferSize, 1) : new AudioTrack(3, trackSampleRate, trackChannelCount, trackEncoding, trackBufferSize, 1, sessionId);
    }
}
