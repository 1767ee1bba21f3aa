/*
 * Single-method callback that reports which list index the user chose.
 */
package app.ui;

/**
 * Receives the list position picked in a track list.
 */
public interface TrackSelectionCallback {
    void selectTrack(int selectedPosition);
}
