/*
 * Checked exception for a failed audio track write. Its message comes from TextUtil.prefixed with
 * the error code and a fixed prefix, and it keeps the code, format and recoverable flag.
 */
package app.audio;

import app.common.ObjectRef;
import app.strings.TextUtil;

public final class AudioTrackWriteException extends Exception {
    public final int errorCode;
    public final ObjectRef format;
    public final boolean recoverable;

    public AudioTrackWriteException(int errorCode, ObjectRef format, boolean recoverable) {
        super(TextUtil.prefixed(errorCode, "AudioTrack write failed: "));
        this.recoverable = recoverable;
        this.errorCode = errorCode;
        this.format = format;
    }
}
