package app.media;

/**
 * A track known by the url of its stream.
 */
public final class Track {
    public String url;
}
