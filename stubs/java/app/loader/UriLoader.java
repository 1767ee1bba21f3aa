// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.loader;

import android.net.Uri;

public class UriLoader {
    public boolean pending;

    public void load(Uri uri) {
    }
}
