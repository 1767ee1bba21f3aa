/*
 * Fluent setup in which reset and attach return a Pipeline, and prepare maps a MediaItem to a
 * PayloadValue.
 */
package app.player2;

import app.media.Allocator;
import app.playback.MediaItem;

public interface Pipeline {
    Pipeline reset();
    PayloadValue prepare(MediaItem mediaItem);
    Pipeline attach(Allocator allocator);
}
