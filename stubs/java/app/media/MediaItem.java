// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.media;

public class MediaItem {
    public MediaItem(String id, MediaSourceFactory clipping, Object local, ExtractorSource live, MediaUtils metadata, MediaDefaults request) {
    }
}
