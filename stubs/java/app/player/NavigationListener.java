// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.player;

import app.collect.FrozenMap;
import app.media.ObjectRef;

public class NavigationListener {
    public Object format;
    public int reason;
    public Object label;

    public NavigationListener(int capacity) {
    }

    public NavigationListener(ObjectRef format, int reason, String label) {
    }

    public void put(Object key, Object value) {
    }

    public FrozenMap build() {
        return null;
    }
}
