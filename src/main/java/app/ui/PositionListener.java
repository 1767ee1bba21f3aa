/*
 * Single-method callback that delivers one millisecond position chosen on a seek bar.
 */
package app.ui;

/**
 * Receives a playback position in ms picked on the seek bar.
 */
public interface PositionListener {
    void onPosition(long time);
}
