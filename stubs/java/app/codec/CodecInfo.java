// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.codec;

import app.media.ObjectRef;

/**
 * isFormatSupported always returns false.
 */
public class CodecInfo {
    public String mimeType;

    public boolean isFormatSupported(ObjectRef format, boolean strict) {
        return false;
    }
}
