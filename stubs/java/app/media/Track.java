// Stand-in for a type the first commit names only in FilterPredicate's default case, which nothing constructs.
package app.media;

/**
 * A track known by the url of its stream.
 */
public final class Track {
    public String url;
}
