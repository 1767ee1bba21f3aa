package app.model;

/**
 * What a TMDB lookup found for a title (AppUi.loadMediaInfo): the poster URL and the overview, each
 * "" when not found.
 */
public final class ImageDetails {
    public final Object url;
    public final Object text;

    public ImageDetails(String url, String text) {
        this.url = url;
        this.text = text;
    }
}
