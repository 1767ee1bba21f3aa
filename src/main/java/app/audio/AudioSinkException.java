/*
 * Checked exception declared by AudioSink.configure that carries the format reference involved; it
 * is built either around a FormatError cause or from a plain message.
 */
package app.audio;

import app.common.ObjectRef;
import app.transform.FormatError;

public final class AudioSinkException extends Exception {
    public final ObjectRef config;

    public AudioSinkException(FormatError cause, ObjectRef config) {
        super(cause);
        this.config = config;
    }

    public AudioSinkException(String message, ObjectRef config) {
        super(message);
        this.config = config;
    }
}
