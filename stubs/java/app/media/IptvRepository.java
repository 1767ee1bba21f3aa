// Stand-in for a type the first commit names only in FilterPredicate's default case, which nothing constructs.
package app.media;

/**
 * A source known by the url it serves from.
 */
public final class IptvRepository {
    public String url;
}
