// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.codec;

/**
 * setError and finishFlush do nothing; fields are plain state.
 */
public class CodecCallback {
    public final Object lock = new Object();
    public boolean shutDown;
    public long pendingFlushCount;

    public void setError(IllegalStateException e) {
    }

    public void finishFlush() {
    }
}
