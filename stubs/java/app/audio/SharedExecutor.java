// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.audio;

import java.util.concurrent.ExecutorService;

/**
 * Bare static fields; nothing here creates the executor.
 */
public class SharedExecutor {
    public static final Object LOCK = new Object();
    public static int refCount;
    public static ExecutorService executor;
}
