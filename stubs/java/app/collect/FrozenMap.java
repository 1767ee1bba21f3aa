// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.collect;

import java.io.Serializable;

/**
 * Every lookup returns null, whatever the key.
 */
public class FrozenMap implements Serializable {
    public static final FrozenMap EMPTY = new FrozenMap();

    public Object get(Object key) {
        return null;
    }
}
