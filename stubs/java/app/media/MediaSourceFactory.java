// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.media;

import app.data.DataSourceFactory;

public class MediaSourceFactory {
    public MediaSourceFactory(DataSourceFactory builder) {
    }
}
