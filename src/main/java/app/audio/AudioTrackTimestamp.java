/*
 * Pairs one AudioTrack with a single AudioTimestamp allocated once in the constructor, plus
 * mutable nanosecond and frame-position fields that callers fill in.
 */
package app.audio;

import android.media.AudioTimestamp;
import android.media.AudioTrack;

public final class AudioTrackTimestamp {
    public final AudioTrack audioTrack;
    public long nanoTime;
    public long positionFrames;
    public long rawPositionFrames;
    public final AudioTimestamp timestamp;

    public AudioTrackTimestamp(AudioTrack audioTrack) {
        this.audioTrack = audioTrack;
        this.timestamp = new AudioTimestamp();
    }
}
