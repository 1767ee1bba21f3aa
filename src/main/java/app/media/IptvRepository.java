package app.media;

/**
 * A source known by the url it serves from.
 */
public final class IptvRepository {
    public String url;
}
