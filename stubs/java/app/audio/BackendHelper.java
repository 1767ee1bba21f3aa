// Stand-in for the WireGuard tunnel library's future helpers: only the members the VPN service uses.
package app.audio;

import java.util.concurrent.CompletableFuture;

/**
 * complete forwards to CompletableFuture; fallbackFuture returns an unfinished future.
 */
public final class BackendHelper {
    public static void complete(CompletableFuture future, Object value) {
        future.complete(value);
    }

    public static CompletableFuture fallbackFuture() {
        return new CompletableFuture();
    }
}
