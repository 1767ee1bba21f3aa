/*
 * Wraps a stream and counts the bytes it delivers, allowing at most 8,000,000 before it throws
 * IOException.
 */
package app.ui;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Caps a guide stream (the decompressed size of a gzipped response) at 8,000,000 bytes. */
public final class LimitedInputStream extends FilterInputStream {
    private static final int MAX = 8 * 1000 * 1000;
    public int remaining = MAX;

    public LimitedInputStream(InputStream stream) {
        super(stream);
    }

    @Override public int read() throws IOException {
        if (remaining <= 0) throw new IOException("Guide header too large");
        int result = super.read();
        if (result != -1) remaining--;
        return result;
    }

    @Override public int read(byte[] buffer, int offset, int count) throws IOException {
        if (remaining <= 0) throw new IOException("Guide header too large");
        // The request is clamped to the remaining allowance, so one read never passes the cap.
        // Once remaining hits zero, the next read throws even if the source has ended.
        int read = super.read(buffer, offset, Math.min(count, remaining));
        if (read > 0) remaining -= read;
        return read;
    }
}
