/*
 * Checked exception for a failed audio track setup that keeps the error code, the format and
 * whether the failure is recoverable.
 */
package app.audio;

import app.common.ObjectRef;

public final class AudioTrackInitException extends Exception {
    public final int errorCode;
    public final ObjectRef format;
    public final boolean recoverable;

    public AudioTrackInitException(int errorCode, int sampleRate, int channelMask, int bufferSize, ObjectRef format, boolean recoverable, RuntimeException cause) {
        // Example: code 3, rate 48000, mask 12 and size 4096 give "AudioTrack init failed 3
        // Config(48000, 12, 4096) " followed by the format's text, with " (recoverable)" added
        // only when flagged.
        super(new StringBuilder("AudioTrack init failed ").append(errorCode).append(" Config(").append(sampleRate).append(", ")
                .append(channelMask).append(", ").append(bufferSize).append(") ").append(format)
                .append(recoverable ? " (recoverable)" : "").toString(), cause);
        this.errorCode = errorCode;
        this.recoverable = recoverable;
        this.format = format;
    }
}
