// Stand-in for the media engine's internals: only the members the first commit's engine code uses.
package app.collect;

import app.functions.Mapper;

/**
 * The check accepts everything; transform returns null.
 */
public class CollectUtil {
    public static void checkNonnegative(int value, String name) {
    }

    public static Object transform(Object from, Mapper f) {
        return null;
    }
}
