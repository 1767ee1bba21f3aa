/*
 * Cancellation flag shared between threads; volatile makes a write visible to every reader.
 */
package app.ui;

public final class StopFlag {
    public volatile boolean cancelled;
}
