// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.collect;

/**
 * expandedCapacity always returns 0.
 */
public class CollectionBuilder {
    public static int expandedCapacity(int oldCapacity, int minCapacity) {
        return 0;
    }
}
